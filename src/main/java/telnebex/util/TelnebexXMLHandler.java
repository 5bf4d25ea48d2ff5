package telnebex.util;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of the SAX handlers that SAXParserControl drives. It is content, error and lexical
 * handler at once. The lexical events are ignored here; subclasses override the ones they need
 * (e.g. startCDATA).
 */
public abstract class TelnebexXMLHandler extends DefaultHandler implements LexicalHandler {

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
	}

	public void endDTD() throws SAXException {
	}

	public void startEntity(String name) throws SAXException {
	}

	public void endEntity(String name) throws SAXException {
	}

	public void startCDATA() throws SAXException {
	}

	public void endCDATA() throws SAXException {
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
	}
}
