package telnebex.webclient.utils.imageconverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides functionality to add one SVG file to another using standard XML interfaces.<br>
 * Images are placed side by side from left to right.<br>
 * Images are not scaled.<br>
 * If an image is supposed to be scaled, you need to convert it using the {@link ImageConverter}
 * before adding it to the merger.
 * <br><br>
 * Images get added in the sequence they are add. To enforce a fixed output order one can use the
 * <code>addReferenceFile</code> method making this image the initial image fitting of the size
 * of all other images.
 */
public class SVGImageMerger {

    /**
     * The list order is the left-to-right order of the merged images.
     */
    protected List<SVGImage> files = new ArrayList<SVGImage>();

    protected SVGImage resultImage;


    /**
     * Add a file to be added to the result image.
     *
     * @param file at the end of the list
     * @throws SVGException in case of any errors
     */
    public void addFile(File file) throws SVGException {
        files.add(new SVGImage(file));
    }


    /**
     * Add a file as a reference image.
     * This file is added at position 0 in the list of files making it the initial image of
     * the result image. Hence in case the images should get ordered, this file needs to be
     * called firs.
     *
     * @param file fixed position 0 in the list of image files
     * @throws SVGException in case of any errors
     */
    public void addReferenceFile(File file) throws SVGException {
        // Each reference file goes to the front, so a later call places its file before an earlier
        // one.
        files.add(0, new SVGImage(file));
    }


    /**
     * Get the resulting image.
     * 
     * @return merged image
     */
    public File getResultImage() {
        // doMerging must run first; before that resultImage is null.
        return resultImage.getFile();
    }


    /**
     * Do the merging of the images and save the resulting image.
     *
     * @throws SVGException in case of any errors
     */
    public void doMerging() throws SVGException {

        // create a new image to hold all other images
        resultImage = new SVGImage();
        
	// Root attributes come from the first image and are copied before any nodes are added.
	addChildImagesToRoot();
        writeDocumentToFile();
    }
    


    /**
     * Copy the nodes of all images to the resulting image.
     * The first image in the {@link #files} list is used as a base for getting the root element.
     * Hence the root attributes form the root of the first image in the group are used as the root
     * attributes of the resulting image.
     */
    private void addChildImagesToRoot() {
        boolean first = true;

        // An empty list yields an image with no content; save() then writes width="10" and
        // viewBox="0 0 10 0".
        for (SVGImage sourceImage : files) {
            if (first) {
                copyRootAttributes(sourceImage);
                first = false;
            }
            copyNodes(sourceImage);
        }
    }


    /**
     * Get the SAXSVGDocumentFactory used to load existing SVG files from disk.
     *
     * @return factory instance for loading SVG files from disk
     */
    protected SAXSVGDocumentFactory getDocumentFactory() {
        String xmlParserName = XMLResourceDescriptor.getXMLParserClassName();
        return new SAXSVGDocumentFactory(xmlParserName);
    }


    /**
     * Copy root attributes of the given image to the result image.
     * Skipping the width and height attributes as they depend on the results of the merging and
     * not on the input values.
     *
     * @param sourceImage where to get the root attributes
     */
    protected void copyRootAttributes(SVGImage sourceImage) {
        NamedNodeMap rootAttributes = sourceImage.getRootAttributes();
	int numberOfAttributes = rootAttributes.getLength();

        for (int i=0; i<numberOfAttributes; i++) {
            Attr someAttributeToCopy = (Attr)rootAttributes.item(i);
            
            // Width and height are skipped because fitSize sets them from the merged sizes. A
            // copied viewBox is replaced on save.
            if (attributeIsNotWidthOrHeight(someAttributeToCopy)) {
                resultImage.addAttributeToRoot(someAttributeToCopy);
            }
        }
    }


    /**
     * Determine if the given attribute is not the width or height attribute.
     *
     * @param attribute to check
     * @return <code>false</code> if this attribute represents the width or height of an image,
     * <code>true</code> otherwise
     */
    protected boolean attributeIsNotWidthOrHeight(Attr attribute) {
        String attributeName = attribute.getName();
        return !"width".equalsIgnoreCase(attributeName) && !"height".equalsIgnoreCase(attributeName);
    }


    /**
     * Adds all child nodes of root of current image to the result image.
     * Do this by adding the nodes to a new grouping node (g) which is added to the result image.
     *
     * @param sourceImage whose elements to copy to the new sub image
     */
    protected void copyNodes(SVGImage sourceImage) {
        Element element = resultImage.addGroupingElement(); //create new grouping
        // These are the document's children, not the root's, so each group wraps the source's
        // whole root element.
        NodeList children = sourceImage.getNodeTree();
        int numberOfChildren = children.getLength();

        for (int i=0; i<numberOfChildren; i++) {
            Node childNode = children.item(i);
            childNode = resultImage.importChildNode(childNode);
            element.appendChild(childNode); //append copy to new grouping
        }

        // The offset must be taken before fitSize grows the width. For example, with widths 300
        // and 200, the second group gets translate(300,0) and the total width becomes 500.
        positionNewSubImage(element);
        fitSize(sourceImage);
        resultImage.appendNodeToRoot(element);
    }


    /**
     * Set the transform attribute of the given element to make the sub image begin at the right
     * edge of the background image (i.e. on the right side of existing other images).
     *
     * @param elementContainingSubImage element to add the transformation to
     */
    protected void positionNewSubImage(Element elementContainingSubImage) {
        int positionX = resultImage.getWidth();
        StringBuilder transformValue = new StringBuilder();

        // The first image sits at x=0 and gets no transform.
        if (positionX > 0) {
            transformValue.append("translate(").append(positionX).append(",0)");
            elementContainingSubImage.setAttribute("transform", transformValue.toString()); ////change grouping location to align images behind each other
        }
    }


    /**
     * Set the dimensions of the background image to the new total width and max height.
     *
     * @param addedElement image which has been added
     */
    protected void fitSize(SVGImage addedElement) {
	// A fresh result image has no width attribute, so this reads 0 on the first pass.
	int rootWidth = resultImage.getWidth();
        int rootHeight = resultImage.getHeight();
       
        rootWidth += addedElement.getWidth();

        // The height becomes the tallest added image's height, while the widths add up.
        if (rootHeight < addedElement.getHeight()) {
            rootHeight = addedElement.getHeight();
        }

        resultImage.setDimensions(rootWidth, rootHeight);
    }


    /**
     * Write the result image to its file.
     *
     * @throws SVGException in case of any errors
     */
    protected void writeDocumentToFile() throws SVGException {
        resultImage.save();
    }
}
