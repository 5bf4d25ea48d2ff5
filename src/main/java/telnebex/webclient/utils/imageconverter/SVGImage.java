package telnebex.webclient.utils.imageconverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import telnebex.webclient.utils.ServletUtils;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps standard SVG Documents in an easier to use class. 
 * It provides easy access to its nodetree and allows for easy writing to a
 * file.
 */
public class SVGImage
{
    /**
     * All edits go to this DOM, and save() serializes it.
     */
    protected Document xml;

    protected SVGGraphics2D canvas;

    /**
     * This is null for an image created empty until save() makes a temp file. For a loaded image,
     * save() writes back over this same file.
     */
    protected File originalFile;

    /**
     * A value of zero or less means "not known yet", and the getters then read the root attribute
     * instead.
     */
    protected int width;

    protected int height;
    
    private static final Logger logger = Logger.getLogger(SVGImage.class);
    

    /**
     * Create an empty SVG document.
     */
    public SVGImage() {
        // No file is attached here; the file is only created by save().
        createNewSVGImage();
    }


    /**
     * Load the SVG image as a DOM from the specified file.
     *
     * @param fileName file to load the SVG image from 
     * @throws SVGException in case of any exceptions
     */
    public SVGImage(String fileName) throws SVGException {
        this(new File(fileName));
    }


    /**
     * Load the SVG image as a DOM from the specified file.
     *
     * @param file file to load the SVG image from 
     * @throws SVGException in case of any exceptions
     */
    public SVGImage(File file) throws SVGException {
        originalFile = file;
        // The file is parsed immediately, so an unreadable file fails the constructor with
        // SVGException.
        loadSVGFromFile();
    }


    /**
     * Add an attribute to the root element of the DOM tree.
     *
     * @param attributeToAdd attribute to add
     */
    public void addAttributeToRoot(Attr attributeToAdd) {
        xml.getDocumentElement().setAttributeNode(attributeToAdd);
    }


    /**
     * Get a list of all attributes defined for the root element of the DOM tree.
     *
     * @return list containing all attributes defined for the root element of the DOM tree
     */
    public NamedNodeMap getRootAttributes() {
        return xml.getDocumentElement().getAttributes();
    }


    /**
     * Get the child nodes of the document representing the SVG image.
     *
     * @return child nodes of the document representing the SVG image.
     */
    public NodeList getNodeTree() {
        return xml.getChildNodes();
    }


    /**
     * Create a grouping element for the DOM tree.
     * The returned element has to be appended to the tree, e.g. via
     * {@link #appendNodeToRoot}.
     *
     * @return new grouping element which has to be appended to the tree
     */
    public Element addGroupingElement() {
        return xml.createElement("g");
    }


    /**
     * Import a Node from another Document in this document
     * (necessary to use the node for this image).
     *
     * @param newNode elements to add
     * @return new Node to append to the tree
     */
    public Node importChildNode(Node newNode) {
        // A deep import copies the whole subtree into this document and leaves the source document
        // unchanged.
        return xml.importNode(newNode, true);
    }


    /**
     * Append a new node to the DOM tree on the root level.
     *
     * @param element to add to the DOM tree
     */
    public void appendNodeToRoot(Element element) {
        xml.getDocumentElement().appendChild(element); //append new grouping to main g
    }


    /**
     * Set the width and height of the image to create.
     *
     * @param width width in pixels for the image
     * @param height height in pixels for the image
     */
    public void setDimensions(int width, int height) {
        setWidth(width);
        setHeight(height);
    }


    /**
     * Set width of the image to create.
     *
     * @param width in Pixels
     */
    public void setWidth(int width) {
        // Besides the field, the root width attribute is rewritten so the saved document carries
        // it.
        this.width = width;

        Attr attribute = xml.createAttribute("width");
        attribute.setNodeValue(Integer.toString(width));
        xml.getDocumentElement().setAttributeNode(attribute);
    }


    /**
     * Set height of the image to create.
     *
     * @param height in Pixels
     */
    public void setHeight(int height) {
        this.height = height;

        Attr attribute = xml.createAttribute("height");
        attribute.setNodeValue(Integer.toString(height));
        xml.getDocumentElement().setAttributeNode(attribute);
    }


    /**
     * Get the width of the image.
     *
     * @return width of the image in pixels
     */
    public int getWidth() {
        // The XML value is read lazily; a result of 0 means the attribute is re-read on the next
        // call. The attribute must be a plain integer: "100px" or "10.5" make Integer.parseInt
        // throw NumberFormatException.
        if (width <= 0) {
            width = getWidthFromXML();
        }
        return width;
    }


    /**
     * Get the higth of the image.
     *
     * @return higth of the image in pixels
     */
    public int getHeight() {
        if (height <= 0) {
            height = getHeightFromXML();
        }
        return height;
    }


    /**
     * Save the image represented by this class to disk.
     *
     * @throws SVGException in case of any errors
     */
    public void save() throws SVGException {
        if (originalFile == null) {
            originalFile = createNewFile();
            // The first save of a new image adds 10 to its width. For example, a width of 300 and a
            // height of 200 are written as width="310" and viewBox="0 0 310 200".
            setWidth(getWidth() + 10);
        }

        setViewBox();
        
        Writer out = null;
        try {
            // The document is written as UTF-8 regardless of the platform's default encoding.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(originalFile), "UTF-8"));
            DOMUtilities.writeDocument(xml, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.error("Could not save SVG Image.");
            // The original IOException is only reflected in this message and the log entry.
            throw new SVGException("Unable to save temporary file while creating image");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("Could not close SVG Image file.");
                }
            }
        }
    }

    
    /**
     * Get the file representing this image. The method does not return the in-memory image,
     * but the file saved using the {@link #save} method. Thus it is important that this method
     * is called after the save method is called.
     *
     * @return static representation of this image
     */
    public File getFile() {
        return originalFile;
    }


    /**
     * Set the viewBox attribute to match this images dimensions.
     */
    protected void setViewBox() {
        Attr viewboxAttribute = xml.createAttribute("viewBox");
        // The viewBox always starts at 0,0, so content that lies at negative coordinates falls
        // outside it.
        StringBuilder viewboxValue = new StringBuilder("0 0 ").append(getWidth()).append(' ').append(getHeight());
        viewboxAttribute.setValue(viewboxValue.toString());
        xml.getDocumentElement().setAttributeNode(viewboxAttribute);
    }


    /**
     * Create a new temporary file to write the image to.
     *
     * @return file to write the image to.
     */
    protected File createNewFile() throws SVGException {

        File file = null;
        try {
            file = ServletUtils.createTempFile("svgimage", ".svg");       
        } catch (IOException e) {
            logger.error("Could not create new SVG Image");
            throw new SVGException("Could not create temporary file for writing SVG image");
        }
        return file;
    }


    /**
     * Create an empty SVG document.
     */
    protected void createNewSVGImage() {
        DOMImplementation domImplementation = SVGDOMImplementation.getDOMImplementation();
        // The document needs the SVG namespace so that Batik builds it as an SVG document.
        String svgNS = "http://www.w3.org/2000/svg";
        xml = domImplementation.createDocument(svgNS, "svg", null);
    }


    /**
     * Load the SVG image from the file this {@link SVGImage} is connected to.
     *
     * @throws SVGException in case of any exceptions
     */
    protected void loadSVGFromFile() throws SVGException {
        String uri = originalFile.toURI().toString();
        SAXSVGDocumentFactory documentFactory = getDocumentFactory();
        
        try {
            xml = documentFactory.createSVGDocument(uri);
        } catch (IOException e) {
            logger.error("Could not load SVG Image from file '" + uri + "'");
            throw new SVGException("Could not load SVG image from file");
        }
    }

    
    /**
     * Get the SAXSVGDocumentFactory used to load existing SVG files from disk.
     *
     * @return factory instance for loading SVG files from disk
     */
    protected SAXSVGDocumentFactory getDocumentFactory() {
        String documentParser = XMLResourceDescriptor.getXMLParserClassName();
        return new SAXSVGDocumentFactory(documentParser);
    }


    /**
     * Get the width of the existing image on disk.
     *
     * @return width of the current SVG image loaded from disk
     */
    protected int getWidthFromXML() {
        int width = 0;
        
        String widthString = getNamedRootAttribute("width");
        // A missing or empty attribute counts as 0, which makes the getters treat the size as
        // unknown.
        if (widthString == null || "".equalsIgnoreCase(widthString)) {
            width = 0;
        } else {
            width = Integer.parseInt(widthString);
        }
        return width;
    }
    
    
    /**
     * Get the height of the existing image on disk.
     *
     * @return height of the current SVG image loaded from disk
     */
    protected int getHeightFromXML() {
        int height = 0;

        String heightString = getNamedRootAttribute("height");
        if (heightString == null || "".equalsIgnoreCase(heightString)) {
            height = 0;
        } else  {
            height = Integer.parseInt(heightString);
        }
        return height;
    }


    /**
     * Get a named root attribute of the SVG image parsed from disk.
     *
     * @param attributeName name of attribute to get
     * @return named root attribute
     */
    protected String getNamedRootAttribute(String attributeName) {
        // DOM returns an empty string, not null, when the attribute is absent.
        return xml.getDocumentElement().getAttribute(attributeName);
    }


}
