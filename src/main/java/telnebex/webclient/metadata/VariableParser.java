package telnebex.webclient.metadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import telnebex.api.utils.XMLUtils;
import telnebex.util.TelnebexXMLHandler;
import telnebex.util.SAXParserControl;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The class VariableParser extracts the variable IDs in a Telnebex ddi XML document
 */
public class VariableParser extends TelnebexXMLHandler{

	SAXParserControl parserControl;
	private List<String> elements;

	public VariableParser(){
		parserControl = new SAXParserControl();
		parserControl.setContentHandler(this);
		parserControl.setErrorHandler(this);
		parserControl.setLexicalHandler(this);
		parserControl.setNamespaceAware(true);
	}

	/**
	 * Parses a Telnebex ddi XML document.
	 * @param ddiXML the XML document as a string
	 * @param validate if <code>true</code> the document is validated by the parser.
	 * @return a Vector of <code>String</code>s containing the variable ID's
	 */
	public List<String> parse(String ddiXML, boolean validate) throws SAXException, IOException{
		// The declared encoding turns the string back into bytes, so the parser decodes them with
		// the encoding the declaration names. Without a declared encoding, UTF-8 is used.
		String xmldecl = XMLUtils.getXMLDecl(ddiXML);
		String encoding = XMLUtils.scanXMLDecl(xmldecl, "encoding");
		if(encoding==null||encoding.trim().equals(""))
			encoding = "UTF-8";

		// Each call makes a new list, so a list returned earlier is not changed by a later parse.
		elements = new Vector<String>();

		InputSource input = new InputSource(new ByteArrayInputStream(ddiXML.getBytes(encoding)));
		parserControl.setValidating(validate);
		parserControl.setInputSource(input);

		try{
			parserControl.parse();
		} catch (SAXParseException spe){
			// The position is logged and the exception rethrown, so the caller still sees the
			// failure.
			System.err.println("SPE at line " + spe.getLineNumber() + ", column " + spe.getColumnNumber());
			spe.printStackTrace();
			throw spe;
		}

		return this.elements;
	}

	/**
	 * A StartElement Event Handler for SAX.
	 * this method receives one notification for each XML start-tag and collects
	 * the ID attribute of every var element.
	 * @param uri namespace uri of the element
	 * @param localname local name of the element
	 * @param qName String of the specific start-tag
	 * @param attributes Attributes object containing the Attributes for this start-tag
	 * @throws SAXException SAXExceptions from the parser will be thrown
	 */
	public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException{
		
		// Matching is on the qualified name, so a prefixed var element is not collected. A var
		// without an ID attribute adds null to the list.
		if (qName.equals("var")) {
			elements.add(attributes.getValue("ID"));	
		}
	}

}
