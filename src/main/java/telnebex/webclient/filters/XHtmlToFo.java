/*
 * Renders an XHTML string as a PDF HTTP response. A stylesheet read from the web application turns
 * the XHTML into XSL-FO, and Apache FOP takes that FO as SAX events and writes PDF bytes into a
 * memory buffer. Only after the transform finishes are the content type, length and bytes written
 * to the response.
 */
package telnebex.webclient.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

/**
 * Rendering xhtml as pdf by transforming it to XSL-FO xml first and then to pdf using Apache FOP
 */

public class XHtmlToFo {
	private Log log = LogFactory.getLog(getClass());
	private TransformerFactory transformerFactory;

	protected void generatePdf(HttpServletResponse response, ServletContext servletContext, String xhtml) throws TransformerException, IOException, FOPException {
		transformerFactory = TransformerFactory.newInstance();
	    FopFactory fopFactory = FopFactory.newInstance();
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // FOP writes into the in-memory buffer rather than the response, so the exact content
	    // length is known before anything is sent.
	    Fop fop = fopFactory.newFop("application/pdf", out);
	    
	    Transformer transformer;
	    // The stream is closed as soon as the stylesheet is compiled, because the transformer no
	    // longer needs it.
	    try (InputStream xsltIn = servletContext.getResource("/xsl/xhtml2fo.xsl").openStream()) {
	    	Source xsltSrc = new StreamSource(xsltIn);
	    	transformer = transformerFactory.newTransformer(xsltSrc);
	    }
	    // The FO output is never serialized; the transformer feeds it straight into FOP's handler.
	    Result res = new SAXResult(fop.getDefaultHandler());
	    Source src = new StreamSource(new StringReader(xhtml));
	    transformer.transform(src, res);
		// The PDF file is now in out
		
		// Now set the response.
		response.setContentType("application/pdf");
		response.setContentLength(out.size());
					
		// send the PDF file on the network.
		response.getOutputStream().write(out.toByteArray()); 
		response.getOutputStream().flush();
	}

}
