package telnebex.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Drives a JAXP SAX parser: the handlers, the parser features and the input are set first, then
 * parse() runs. One instance can be reused; each parse() builds a reader with the current
 * settings, so a changed validation flag or a new input source takes effect on the next parse.
 */
public class SAXParserControl {

	private static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

	private ContentHandler contentHandler;
	private ErrorHandler errorHandler;
	private LexicalHandler lexicalHandler;
	private boolean namespaceAware;
	private boolean validating;
	private InputSource inputSource;

	public void setContentHandler(ContentHandler contentHandler) {
		this.contentHandler = contentHandler;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setLexicalHandler(LexicalHandler lexicalHandler) {
		this.lexicalHandler = lexicalHandler;
	}

	public void setNamespaceAware(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	public void setInputSource(InputSource inputSource) {
		this.inputSource = inputSource;
	}

	/**
	 * Parses the current input source, reporting the events to the handlers that are set.
	 *
	 * @throws SAXException a parse error (a SAXParseException carries its position), or a parser
	 *             that cannot be configured
	 * @throws IOException if the input cannot be read
	 */
	public void parse() throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setValidating(validating);

		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}

		if (contentHandler != null)
			reader.setContentHandler(contentHandler);
		if (errorHandler != null)
			reader.setErrorHandler(errorHandler);
		if (lexicalHandler != null)
			reader.setProperty(LEXICAL_HANDLER_PROPERTY, lexicalHandler);

		reader.parse(inputSource);
	}
}
