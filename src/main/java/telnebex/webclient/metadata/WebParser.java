package telnebex.webclient.metadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import telnebex.api.utils.XMLUtils;
import telnebex.client.app.explorer.DocNode;
import telnebex.client.app.explorer.ExtLinkNode;
import telnebex.client.app.explorer.FileTxtNode;
import telnebex.client.app.explorer.KeywordNode;
import telnebex.client.app.explorer.MaterialNode;
import telnebex.client.app.explorer.TelnebexAbstractNode;
import telnebex.client.app.explorer.OtherMatNode;
import telnebex.client.app.explorer.TimePeriodNode;
import telnebex.client.app.explorer.VirtualImplNode;
import telnebex.client.app.explorer.VirtualNode;
import telnebex.util.TelnebexXMLHandler;
import telnebex.util.SAXParserControl;
import telnebex.util.StringBufferStackFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * WebParser transforms a Telnebex DDI XML string into a hierarchical data structure.
 * It uses SAX to parse the XML.
 *
 */
public class WebParser extends TelnebexXMLHandler {

	//Actual objects
	private Hashtable table;
	SAXParserControl parserControl;
	private InputSource input;
	private StringBufferStackFactory elementBuffer;
	private Stack stack;

	/**
	 * Starts as a placeholder "root" node. After parsing it is replaced by its first child, the
	 * node of the document element.
	 */
	private DocNode Root;

	//Fields for logic in parser
	private boolean insideDataDscr = false;//If the parser is inside <dataDscr>
	private boolean escapexmlchar; //If metadata is stored in xmlchar format
	private ResourceBundle translation;


	//Simple nodes
	private KeywordNode keywordNode;
	private KeywordNode topcClassNode;
	private DocNode datacollNodeDoc;
	private DocNode timeMethNodeDoc;
	private DocNode timeMethNodeStudy;
	private KeywordNode universeDoc;
	private KeywordNode universeStudy;
	private KeywordNode geographicalcoverDoc;
	private KeywordNode geographicalcoverStudy;
	private KeywordNode geographicalunitDoc;
	private KeywordNode geographicalunitStudy;
	private KeywordNode samplingDoc;
	private KeywordNode samplingStudy;
	private KeywordNode AuthEntyNodeDoc;
	private AuthEntyNode AuthEntyNodeStudy;
	private TimePeriodNode timePeriodNodeDoc;
	private TimePeriodNode timePeriodNodeStudy;
	private VirtualNode othIdNodeDoc;
	private VirtualNode othIdNodeStudy;
	private VirtualNode producerNodeDoc;
	private VirtualNode producerNodeStudy;

	private boolean insideDocDscr;
	private boolean insideStudyDscr;
	private TimePeriodNode collDateDoc;
	private TimePeriodNode collDateStudy;
	private boolean insideStudyCitation;
	private boolean insideGeoBndBox = false;
	private boolean insideBoundPoly;



	/**
	 * Creates a new WebParser
	 *
	 * @param escapexmlchar
	 *            if metadata in ddi is stored as xmlchars
	 * @param translation
	 *            the translation to use in presenting the document
	 */
	public WebParser(boolean escapexmlchar, ResourceBundle translation) {
		this.translation = translation;
		parserControl = new SAXParserControl();
		parserControl.setContentHandler(this);
		parserControl.setErrorHandler(this);
		parserControl.setLexicalHandler(this);
		parserControl.setNamespaceAware(true);
		this.escapexmlchar = escapexmlchar;
		this.Root = new DocNode("root");
		// Keys are element names whose node was already attached to its parent in getNewNode.
		// endElement does not attach those nodes again. Only the keys are used, and they are never
		// removed.
		this.table = new Hashtable();
	}

	/**
	 * Parses a Telnebex DDI XML document. The result is polished with MetaDataPolisher.
	 * @param ddiXML the xml to parse
	 * @return Root as a DocNode
	 * @throws IOException if the input stream cannot be read
	 * @throws SAXException if the stream cannot be parsed
	 */
	public DocNode parse(String ddiXML) throws IOException, SAXException{
		return this.parse(ddiXML, false);
	}
	
	/**
	 * Parses a Telnebex DDI XML document. The result is polished with MetaDataPolisher.
	 * @param ddiXML the xml to parse
	 * @param validate if <code>true</code> the document will be validated by the parser
	 * @return Root as a DocNode
	 * @throws IOException if the input stream cannot be read
	 * @throws SAXException if the stream cannot be parsed
	 */
	public DocNode parse(String ddiXML, boolean validate) throws IOException, SAXException{
		String xmldecl = XMLUtils.getXMLDecl(ddiXML);
		String encoding = XMLUtils.scanXMLDecl(xmldecl, "encoding");
		// Without a declared encoding, UTF-8 is used to turn the string back into bytes.
		if(encoding==null||encoding.trim().equals(""))
			encoding = "UTF-8";

		this.input = new InputSource(new ByteArrayInputStream(ddiXML.getBytes(encoding)));
		return this.parse(validate);
	}

	/**
	 * Internal parsing method for validation
	 * @param validate intermediate method for validation
	 * @return Root as a DocNode
	 * @throws IOException if the input stream cannot be read
	 * @throws SAXException if the stream cannot be parsed
	 */
	private DocNode parse(boolean validate) throws SAXException, IOException{

		parserControl.setValidating(validate);
		parserControl.setInputSource(input);

		//Logical fields
		elementBuffer = new StringBufferStackFactory();
		stack = new Stack();

		try{
			parserControl.parse();
		} catch (SAXParseException spe){
			System.err.println("SPE at line " + spe.getLineNumber() + ", column " + spe.getColumnNumber());
			spe.printStackTrace();
			throw spe;
		}
		//Remove top-level nodeinfo...
		Root = (DocNode)Root.getFirstChild();
		Root.removeFromParent();
		MetaDataPolisher polisher = new MetaDataPolisher();
		polisher.polish(Root);
		return Root;
	}



	/**
	 * A StartElement Event Handler for SAX.
	 * this method receives one notification for each XML start-tag. If this start-tag
	 * contains any attributes, they will be passed in as an Attributes object.
	 * @param uri namespace uri of the element
	 * @param localname String of the local part (no prefix)
	 * @param qName String of the specific start-tag
	 * @param attributes Attributes object containing the Attributes for this start-tag
	 * @throws SAXException SAXExceptions from the parser will be thrown
	 */
	public void startElement(String uri, String localname, String qName, Attributes attributes) throws SAXException{
		// Any exception is printed and a plain node stands in, so parsing goes on with the next element.
		try{
		//Everything inside dataDscr is skipped
		elementBuffer.pushNew();
		// No node is pushed for dataDscr or anything inside it. endElement returns before popping
		// the node stack for the same elements, so the stack stays balanced.
		if (qName.equals("dataDscr")) {
			insideDataDscr = true;
			return;
		}
		if (insideDataDscr) {
			return;
		}
		
		//Bounding boxes and polygons are skipped
		if (qName.equals("geoBndBox")) {
			insideGeoBndBox = true;
			return;
		}
		if (insideGeoBndBox) {
			return;
		}
		if (qName.equals("boundPoly")) {
			insideBoundPoly = true;
			return;
		}
		if (insideBoundPoly) {
			return;
		}
		
		// The section flags are set before getNewNode, so contact, timePrd and the other split
		// elements pick their docDscr or stdyDscr variant. This also applies to the docDscr node
		// itself.
		if (qName.equals("docDscr")) {
			insideDocDscr = true;
		} else if (qName.equals("stdyDscr")) {
			insideStudyDscr = true;
		}
		//Determines if the contact node is from studydescription or citation
		if (insideStudyDscr && qName.equals("citation")) {
			insideStudyCitation = true;
		}
		//Software elements get no node of their own
		if (((insideStudyDscr) || (insideDocDscr)) && qName.equals("software")) {
			return;
		}

		DocNode n = getNewNode(qName, attributes);
		stack.push(n);
		
		}catch(Exception e) {
			e.printStackTrace();
			stack.push(new DocNode(qName, "", qName, false, "", attributes));
		}
		
	}

	/**
	 * notifies the parser that another pair of angled brackets ended. The collected
	 * character data of the element is added to its node, and the node is attached
	 * to its parent unless it was already attached when it was created.
	 * @param uri namespace uri of the element
	 * @param localname localName String
	 * @param qName String of the specific end-tag
	 * @throws SAXException SAXExceptions from the parser will be thrown
	 */
	
	public void endElement(String uri, String localname, String qName) throws SAXException{

		try {
		
		// The buffer is popped before any return, to match the unconditional pushNew in
		// startElement.
		String s = elementBuffer.pop().toString().trim();
		
		// The end tags of the skipped wrappers clear their flag and return. Their inner end tags
		// are dropped by the check below.
		if (qName.equals("dataDscr")) {
			insideDataDscr = false;
			return;
		}
		if (qName.equals("geoBndBox")) {
			insideGeoBndBox = false;
			return;
		}
		if (qName.equals("boundPoly")) {
			insideBoundPoly = false;
			return;
		}
		if (((insideStudyDscr) || (insideDocDscr)) && qName.equals("software")) {
			return;
		}
		if ((insideDataDscr)||(insideGeoBndBox)||(insideBoundPoly)) {
			return;
		}
		// Flags are cleared before the node is popped. The popped node still belongs to this
		// element, which was built while the flags were set.
		if (insideStudyDscr && qName.equals("citation")) {
			insideStudyCitation = false;
		}
		if (qName.equals("docDscr")) {
			insideDocDscr = false;
		} else if (qName.equals("stdyDscr")) {
			insideStudyDscr = false;
		}

		// Start and end tags follow the same skip rules, so the top node belongs to this end tag.
		DocNode n = (DocNode) this.stack.pop();

		// Names in the table share one node across occurrences, so each element's text is added to
		// that node rather than replacing it. Time period text is dropped, because periods come
		// from attributes in getNewNode.
		if (table.containsKey(qName)) {
			//dealing with keywords, timePeriod, and authEnty here
			if (n instanceof KeywordNode) {
				((KeywordNode)n).addKeyword(s, escapexmlchar);
			} else if (n instanceof TimePeriodNode) {
			} else if (n instanceof AuthEntyNode) {
				((AuthEntyNode)n).addContent(s, escapexmlchar);
			} else {
				n.append(s, escapexmlchar);
			}
		} else {
			// Outside the table, time period nodes also ignore their text.
			if (n instanceof KeywordNode) {
				((KeywordNode)n).addKeyword(s, escapexmlchar);
			} else if (!(n instanceof TimePeriodNode) && !(n instanceof VirtualImplNode)) {
				n.append(s, escapexmlchar);
			}
		}

		// Nodes named in the table were attached when first created and are not attached again.
		// A node that has no parent yet is attached here.
		if (!table.containsKey(qName) || n.getParent() == null) {
			try {
				// After the pop, the top of the stack is this element's enclosing node.
				DocNode parent = (DocNode) stack.peek();
				parent.add(n);
			} catch (EmptyStackException e) {
				// An empty stack means a top-level element, which goes under the placeholder root.
				Root.add(n);
			}
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates a new DocNode for a given qName
	 * @param name the elements qName
	 * @param attributes the attributes in the element
	 * @return a new DocNode
	 */
	private DocNode getNewNode(String name, Attributes attributes) {
		String shownName = name;
		// Without a translation, the element name is shown as is. Contact inside docDscr uses the
		// key "contactDoc", inside the study citation "contactStudyContact", and elsewhere
		// "contactStudy". Other names are lowercased, so "AuthEnty" looks up "authenty".
		if (translation != null) {
			try {
			//Test if it is one of the renamed contact elements
			if (name.equals("contact") && insideDocDscr) {
				shownName = translation.getString(name.toLowerCase() + "Doc");
			} else if (name.equals("contact")) {
				if (insideStudyCitation) {
					shownName = translation.getString(name.toLowerCase() + "StudyContact");
				} else {
					shownName = translation.getString(name.toLowerCase() + "Study");
				}
			} else {
				shownName = translation.getString(name.toLowerCase());
			}
			} catch (MissingResourceException e) {
				shownName = null;
			}
		}
		if ( shownName == null) {
			shownName = name;
		}
		if (name.equals("relMat") ||
			name.equals("relStdy") ||
			name.equals("relPubl")||
			name.equals("othRefs")) {
			return new MaterialNode(shownName, name, attributes);
		} else if (name.equals("abstract")) {
			return new TelnebexAbstractNode(shownName, name, attributes);
		} else if (name.equals("fileTxt")) {
			return new FileTxtNode(shownName, name, attributes);
		} else if (name.equals("timePrd")) {
			// One node per section collects every timePrd, and each occurrence only adds its
			// attributes as a period. The node is attached to the enclosing node of the first
			// occurrence only.
			if (insideDocDscr) {
				if (timePeriodNodeDoc == null) {
					timePeriodNodeDoc = new TimePeriodNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(timePeriodNodeDoc);
					// Registering the name keeps endElement from attaching this shared node again.
					table.put(name, "dummy");
				}
				timePeriodNodeDoc.addPeriod(attributes);
				return timePeriodNodeDoc;
			} else {
				if (timePeriodNodeStudy == null) {
					timePeriodNodeStudy = new TimePeriodNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(timePeriodNodeStudy);
					table.put(name, "dummy");
				}
				timePeriodNodeStudy.addPeriod(attributes);
				return timePeriodNodeStudy;
			}
		} else if (name.equals("collDate")) {
			if (insideDocDscr) {
				if (collDateDoc == null) {
					// collDate works like timePrd: one node per section, one period per
					// occurrence.
					collDateDoc = new TimePeriodNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(collDateDoc);
					table.put(name, "dummy");
				}
				collDateDoc.addPeriod(attributes);
				return collDateDoc;
			} else {
				if (collDateStudy == null) {
					collDateStudy = new TimePeriodNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(collDateStudy);
					table.put(name, "dummy");
				}
				collDateStudy.addPeriod(attributes);
				return collDateStudy;
			}
		} else if (name.equals("keyword")) {
			// Every keyword element in the document, in either section, goes to this one node.
			if (keywordNode == null) {
				keywordNode = new KeywordNode(shownName, name, attributes);
				DocNode parent = (DocNode) stack.peek();
				parent.add(keywordNode);
				table.put(name, "dummy");
			}
			return keywordNode;
		} else if (name.equals("topcClas")) {
			if (topcClassNode == null) {
				topcClassNode = new KeywordNode(shownName, name, attributes);
				DocNode parent = (DocNode) stack.peek();
				parent.add(topcClassNode);
				table.put(name, "dummy");
			}
			return topcClassNode;
		} else if (name.equals("AuthEnty")) {
			// In docDscr each AuthEnty gets its own node. In the study part one container gathers
			// every entity and receives their text.
			if (insideDocDscr) {
				AuthEntyNodeDoc = new KeywordNode(shownName, name, attributes);
				DocNode parent = (DocNode) stack.peek();
				parent.add(AuthEntyNodeDoc);
				table.put(name, "dummy");
				return AuthEntyNodeDoc;
			} else {
				if (AuthEntyNodeStudy == null) {				
					AuthEntyNodeStudy = new AuthEntyNode(shownName, name, null);
					DocNode parent = (DocNode) stack.peek();
					parent.add(AuthEntyNodeStudy);
					table.put(name, "dummy");
				}
				AuthEntyNodeStudy.addEntity(new AuthEntyNode(shownName, name, attributes));
				return AuthEntyNodeStudy;
			}
		} else if (name.equals("ExtLink")) {
			return new ExtLinkNode(shownName, name, attributes);
		} else if (name.equals("dataCollector") && insideDocDscr) {
			if (datacollNodeDoc == null) {
				datacollNodeDoc = new KeywordNode(shownName, name, attributes);
				DocNode parent = (DocNode) stack.peek();
				parent.add(datacollNodeDoc);
				table.put(name, "dummy");
			}
			return datacollNodeDoc;
		} else if (name.equals("universe")) {
			if (insideDocDscr) {
				if (universeDoc == null) {
					universeDoc = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(universeDoc);
					table.put(name, "dummy");
				}
				return universeDoc;
			} else {
				if (universeStudy == null) {
					universeStudy = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(universeStudy);
					table.put(name, "dummy");
				}
				return universeStudy;
			}
		} else if (name.equals("geogCover")) {
			if (insideDocDscr) {
				if (geographicalcoverDoc == null) {
					geographicalcoverDoc = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(geographicalcoverDoc);
					table.put(name, "dummy");
				}
				return geographicalcoverDoc;
			} else {
				if (geographicalcoverStudy == null) {
					geographicalcoverStudy = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(geographicalcoverStudy);
					table.put(name, "dummy");
				}
				return geographicalcoverStudy;
			}
		} else if (name.equals("geogUnit")) {
			if (insideDocDscr) {
				if (geographicalunitDoc == null) {
					geographicalunitDoc = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(geographicalunitDoc);
					table.put(name, "dummy");
				}
				return geographicalunitDoc;
			} else {
				if (geographicalunitStudy == null) {
					geographicalunitStudy = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(geographicalunitStudy);
					table.put(name, "dummy");
				}
				return geographicalunitStudy;
			}
		} else if (name.equals("sampProc")) {
			if (insideDocDscr) {
				if (samplingDoc == null) {
					samplingDoc = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode) stack.peek();
					parent.add(samplingDoc);
					table.put(name, "dummy");
				}
				return samplingDoc;
			} else {
				if (samplingStudy == null) {
					samplingStudy = new KeywordNode(shownName, name, attributes);
					DocNode parent = (DocNode)stack.peek();
					parent.add(samplingStudy);
					table.put(name, "dummy");
				}
				return samplingStudy;
			}
		} else if (name.equals("timeMeth")) {
			if (this.insideDocDscr) {
				if (this.timeMethNodeDoc == null){
					// This plain DocNode is shared, so the text of every timeMeth in the section
					// is appended to it.
					this.timeMethNodeDoc = new DocNode(shownName, "", name, false,"", attributes);
					DocNode parent = (DocNode)this.stack.peek();
					parent.add(this.timeMethNodeDoc);
					this.table.put(name, "dummy");
				}
				return this.timeMethNodeDoc;
			} else {
				if (this.timeMethNodeStudy == null){
					this.timeMethNodeStudy = new DocNode(shownName, "", name, false,"", attributes);
					DocNode parent = (DocNode)this.stack.peek();
					parent.add(this.timeMethNodeStudy);
					this.table.put(name, "dummy");
				}
				return this.timeMethNodeStudy;
			}
		} else if (name.equals("othId")) {
			// In docDscr a new container is made for each othId, while the study part shares one.
			// The returned child is already inside its container, so endElement only adds text to
			// it.
			if (insideDocDscr) {
				othIdNodeDoc = new VirtualNode(shownName, name);
				DocNode parent = (DocNode) stack.peek();
				parent.add(othIdNodeDoc);
				table.put(name, "dummy");
				VirtualImplNode node = new VirtualImplNode(shownName, name, attributes);
				othIdNodeDoc.add(node);
				return node;
			} else {
				if (othIdNodeStudy == null) {
					othIdNodeStudy = new VirtualNode(shownName, name);
					DocNode parent = (DocNode) stack.peek();
					parent.add(othIdNodeStudy);
					table.put(name, "dummy");
				}
				VirtualImplNode node = new VirtualImplNode(shownName, name, attributes);
				othIdNodeStudy.add(node);
				return node;
			}
		} else if (name.equals("producer")) {
			// producer follows the same rule as othId: a new container for each occurrence in
			// docDscr, one shared container in the study part.
			if (insideDocDscr) {
				producerNodeDoc = new VirtualNode(shownName, name);
				DocNode parent = (DocNode) stack.peek();
				parent.add(producerNodeDoc);
				table.put(name, "dummy");
				VirtualImplNode node = new VirtualImplNode(shownName, name, attributes);
				producerNodeDoc.add(node);
				return node;
			} else {
				if (producerNodeStudy == null) {
					producerNodeStudy = new VirtualNode(shownName, name);
					DocNode parent = (DocNode) stack.peek();
					parent.add(producerNodeStudy);
					table.put(name, "dummy");
				}
				VirtualImplNode node = new VirtualImplNode(shownName, name, attributes);
				producerNodeStudy.add(node);
				return node;
			}
		} else if (name.equals("fundAg")) {
			return new FundingAgencyNode(shownName, name, attributes);
		
		} else if (name.equals("distrbtr")) {
			return new Distributor(shownName, name, attributes);
		
		} else if (name.equals("depositr")) {
			// depositr is shown the same way as distrbtr
            return new Distributor(shownName, name, attributes);
		
		} else if (name.equals("contact")) {
			return new ContactNode(shownName, name, attributes);
		
		} else if (name.equals("depDate") || name.equals("distDate")) {
			return new DateNode(shownName, name, attributes);
		
		} else if (name.equals("otherMat")) {
			return new OtherMatNode(shownName, name, attributes);
		}
		//Else if it is not defined above
		return new DocNode(shownName, "", name, false,"", attributes);
	}

	/**
	 * Receive notification of character data.
	 *
	 * <p>
	 * The Parser will call this method to report each chunk of character data.
	 * SAX parsers may return all contiguous character data in a single chunk, or
	 * they may split it into several chunks; however, all of the characters in
	 * any single event must come from the same external entity, so that the
	 * Locator provides useful information.
	 * </p>
	 *
	 * <p>
	 * The application must not attempt to read from the array outside of the
	 * specified range.
	 * </p>
	 *
	 * <p>
	 * Note that some parsers will report whitespace using the
	 * ignorableWhitespace() method rather than this one (validating parsers must
	 * do so).
	 * </p>
	 *
	 * @param buf
	 *            The characters from the XML document.
	 * @param offset
	 *            The start position in the array.
	 * @param len
	 *            The number of characters to read from the array.
	 * @throws SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#characters()
	 */
	public void characters(char[] buf, int offset, int len) throws SAXException{
		/* The text is collected in a buffer and added to the node when the element ends. */
		elementBuffer.peek().append(buf, offset, len);
	}

	/**
	 * Handles the LexicalHandler startCDATA() method.
	 */

	public void startCDATA(){
		((DocNode)stack.peek()).setCData();
	}

}
