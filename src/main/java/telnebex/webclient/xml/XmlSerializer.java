package telnebex.webclient.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import telnebex.api.faster.Study;
import telnebex.api.utils.XMLUtils;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * The XmlSerializer class writes the DDI xml of the current study
 * to the response, either transformed to HTML, as a redirect to the
 * PDF version, or as a zipped XML file.
 */
public class XmlSerializer {
    
	private Log logger = LogFactory.getLog(XmlSerializer.class);

	
	
    public void setUp(HttpServletRequest req, HttpServletResponse res,ServletContext context)
    		throws IOException, WebException{

    	// The study comes from the per-request Parameters; without one a WebException is thrown
    	// before anything is written to the response.
    	Study study = Parameters.get().getStudy();
    	if (study == null) {
    		throw new WebException("No study defined");
    	}
        
        //get XML
           String xml = null;
           try {
        	   // A failure here is only printed; xml then stays null, and the html and xml
        	   // formats below end in a WebException.
        	   xml = study.GetDDI().execute().getContent();
           } catch (Exception e) {
        	   e.printStackTrace();
           }
        // let the output depend on the format parameter
        String format = req.getParameter("format");
        // default to html
        if (format==null)
           format = "html";
        if (xml == null && (format.equals("html") || format.equals("xml"))) {
           throw new WebException("Could not fetch the DDI");
        }
        // Format matching is case-sensitive; an unrecognised format writes nothing but still ends
        // in the StopExecutionException below.
        if (format.equals("html")){
         // XSL
         String xslFile = "/xsl/dditohtml.xsl"; 
         createHtml(res, context, xml, xslFile);
        } else if (format.equals("pdf")) { 
           createPDF(req,res, study);
        } else if (format.equals("xml")){
          String encoding = "UTF-8";
          res.setContentType("application/zip");
          // The zip stream wraps the response output stream, so closing it in writeAsZip also
          // closes the response.
          ZipOutputStream zipoutputstream = new ZipOutputStream(res.getOutputStream());
          try {
                   writeAsZip(xml, encoding, zipoutputstream, study.getShortId());
          } catch(Exception e) {
        	  logger.error(e,e);
          }
        }
        // Thrown on every path that completes, including the PDF redirect and unknown formats, so
        // the caller stops further rendering once the response is written.
        throw new StopExecutionException("stop");
    }
    
    private void writeAsZip(String xml, String encoding,
                    ZipOutputStream zipoutputstream, String id) {
      ZipEntry zipentry = new ZipEntry(id + ".xml");
      try {
              // The size is the byte count in the given encoding, not the character count: "é" is
              // one char but two UTF-8 bytes. ZipOutputStream rejects an entry whose declared size
              // differs from the bytes written.
              zipentry.setSize(xml.getBytes(encoding).length);
              zipoutputstream.putNextEntry(zipentry);
              zipoutputstream.write(xml.getBytes(encoding));
              zipoutputstream.closeEntry();
              zipoutputstream.flush();
              // Closing finishes the archive by writing the central directory; without it the
              // client gets a truncated zip.
              zipoutputstream.close();
      } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
      } catch (IOException e) {
              e.printStackTrace();
      }
    }

    
    /**
     * Redirects to a PDF version of the DDI
     * @param req
     * @param res
     * @param study
     * @throws IOException 
     */
    private void createPDF(HttpServletRequest req, HttpServletResponse res, Study study) throws IOException {
    	String server = URLUtils.getServerAddressFromRequest(req);
        String studyURL = study.getID().toString();
        // The query starts with "?&", so each later parameter can be appended with a leading "&".
        String mode = "/pdf?&mode=ddiToPDF&executepdf=true&study=";
        
        String s = req.getParameter("s");
        String gs = req.getParameter("gs");
        
        StringBuilder redirectURL = new StringBuilder();
        
        redirectURL.append(server)
        	.append(req.getContextPath()) 
        	.append(mode)
        	.append(studyURL);
        if (s != null) {
        	redirectURL.append("&s=").append(encodeParameter(s));
        }
        if (gs != null) {
        	redirectURL.append("&gs=").append(encodeParameter(gs));
        }
        
        /* Add the language parameter. */
        String language = req.getParameter("language");
        // A missing parameter is left out of the redirect URL.
        if (language != null) {
        	redirectURL.append("&language=")
        	.append(encodeParameter(language));
        }
        
        res.sendRedirect(redirectURL.toString());
    }
    
    private static String encodeParameter(String value) throws UnsupportedEncodingException {
        // UTF-8 form encoding turns spaces into "+" and non-ASCII characters into percent escapes.
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
    
    /**
     * Creates an HTML version of the DDI
     * 
     * @param res
     * @param context
     * @param xml
     * @param xslFile
     * @throws IOException
     */
    private void createHtml(HttpServletResponse res,
    		ServletContext context, String xml, String xslFile) throws IOException {
    	// The content type must be set before getWriter so the writer encodes in UTF-8.
    	res.setContentType("text/html; charset=UTF-8");
        PrintWriter out = res.getWriter();
    	// Use standard JAXP method  
        // This block of code transforms the XML with the stylesheet.  
        try{
          TransformerFactory tFactory =
           TransformerFactory.newInstance();
          Source xmlSource = new SAXSource(getInputSource(xml));
          Transformer transformer;
          try (InputStream xslIn = context.getResource(xslFile).openStream()) {
            Source xslSource = new StreamSource(xslIn);
            transformer = tFactory.newTransformer(xslSource);
          }
        	// Last part transform takes place here.
          transformer.transform(xmlSource,
          new StreamResult(out));

        } catch (Exception e){
        	// Errors go into the HTML response itself, after any output the transformer has
        	// already written.
        	e.printStackTrace(out);
        }

        out.flush();
        out.close();
    }
    
    private InputSource getInputSource(String xml)
    throws UnsupportedEncodingException {
    
        // The string is turned into bytes using the encoding named in its own XML declaration, so
        // the parser, which reads that declaration, decodes them the same way. A missing or blank
        // encoding falls back to UTF-8.
        String encoding = XMLUtils.scanXMLDecl(XMLUtils.getXMLDecl(xml),"encoding");
        if ((encoding == null) || encoding.trim().equals("")) {
                encoding = "UTF-8";
        }
        return new InputSource(
         new ByteArrayInputStream(xml.getBytes(encoding)));
    }
}
