package telnebex.webclient.search;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class for parsing the DDI structure wrt fastsearch queries.
 */
public class FastSearchNodes extends DefaultHandler {
    /**
     * Built eagerly when the class loads, so both XML files are parsed once, on first use of the
     * class.
     */
    private static FastSearchNodes fastSearchNodes = new FastSearchNodes();
    private SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser parser;

    protected Stack<String> stack;
    protected Stack<DefaultMutableTreeNode> nodes;
    // the codeBook tag will generate monster trees containing everything...
    // hence it should not be added childnodes. This does not mean that it ends up
    // in any tree
    final String codeBook = "codeBook";

    private DefaultMutableTreeNode study, resource, topNode;

    private static final String attributeSep = ".";

    public static FastSearchNodes getInstance() {
        return fastSearchNodes;
    }

    private FastSearchNodes() {
        try {
            factory.setValidating(false);
            factory.setFeature("http://xml.org/sax/features/validation", false);
            parser = factory.newSAXParser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both loads share stack, nodes, topNode and the parser, so each resets that state first.
        // They must therefore run one after the other.
        loadStudy();
        loadResource();
    }

    /**
     * load the resource node into memory from the xml-file "resource.xml". The file is in
     * the class path...
     */
    private void loadResource() {
        stack = new Stack<String>();
        nodes = new Stack<DefaultMutableTreeNode>();
        resource = new FastSearchNode(null, null, false);

        // The DDI XML file does not have a structure with a forced top-element, so for simplicity
        // create one artificial
        topNode = resource;

        InputStream validXML = Thread.currentThread().
                getContextClassLoader().getResourceAsStream("config/resource.xml");

        // A missing file leaves the top node without children, which the availability checks below
        // then report as false.
        if (validXML != null) {
            try {
                parser.parse(validXML, this);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * load the study node into memory from the xml-file "study.xml". The file is in
     * the class path...
     */
    private void loadStudy() {
        stack = new Stack<String>();
        nodes = new Stack<DefaultMutableTreeNode>();
        study = new FastSearchNode(null, null, false);
        // The DDI XML file does not have a structure with a forced top-element, so for simplicity
        // create one artificial
        topNode = study;

        InputStream validXML = Thread.currentThread().
                getContextClassLoader().getResourceAsStream("config/study.xml");

        if (validXML != null) {
            try {
                parser.parse(validXML, this);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get study node...
     */
    public DefaultMutableTreeNode getStudyNode() {
        return study;
    }

    /**
     * Is there any contents in the DDI structure?
     */
    public boolean isDDISearchAvailable() {
        return study != null && study.getChildCount() > 0;
    }

    /**
     * get resource node....
     */
    public DefaultMutableTreeNode getResourceNode() {
        return resource;
    }

    public boolean isResourceSearchAvailable() {
        return resource != null && resource.getChildCount() > 0;
    }

    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
            throws SAXException {
        stack.push(qName);
        String path = getCurrentPath();
        String isLeaf = attributes.getValue("leaf");
        boolean leaf = "true".equals(isLeaf);
        DefaultMutableTreeNode node = new FastSearchNode(path, qName, leaf);
        // The codeBook element gets no attribute children.
        if (!qName.equals(codeBook)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                // ignore "leaf" attributes but add all others
                String attr = attributes.getQName(i);
                if (!"leaf".equals(attr)) {
                    // Each attribute becomes a child whose field and tag are suffixed with "." and
                    // the attribute name. It is flagged as an attribute and shares the element's
                    // leaf flag.
                    FastSearchNode attrNode = new FastSearchNode(path + attributeSep + attr, qName + attributeSep + attr, leaf);
                    attrNode.setIsAttribute(true);
                    node.add(attrNode);
                }
            }
        }
        nodes.push(node);
    }

    public void endElement(String uri, String localName,
                           String qName)
            throws SAXException {
        stack.pop();
        DefaultMutableTreeNode finished = nodes.pop();
        // The outermost element has no open parent, so it goes under the artificial top node.
        if (nodes.isEmpty()) topNode.add(finished);
        else nodes.peek().add(finished);
    }

    /**
     * Drops the first stack entry, the outermost element whatever its name. It keeps only the
     * first catgry and the first varGrp, matched ignoring case. Example: codeBook, dataDscr,
     * varGrp, varGrp, var gives "dataDscr.varGrp.var". The outermost element itself gets "".
     */
    private String getCurrentPath() {
        // get the list without "codeBook", so copy down one tag
        String[] array = stack.toArray(new String[0]);
        // startElement pushes before calling this, so array always has at least one entry.
        String[] result = new String[array.length - 1];
        System.arraycopy(array, 1, result, 0, result.length);

        // add no "codebook", but still remember the delimiter "."
        StringBuffer buffer = new StringBuffer();
        boolean catgryAdded = false;
        boolean sectionAdded = false;

        boolean first = true;
        for (String tag : result) {
            // skip redundant <catgry> tags
            if (catgryAdded && tag.equalsIgnoreCase("catgry")) {
                continue;
            }

            // skip redundant <varGrp> tags
            if (sectionAdded && tag.equalsIgnoreCase("varGrp")) {
                continue;
            }

            if (tag.equalsIgnoreCase("catgry")) {
                catgryAdded = true;
            }
            if (tag.equalsIgnoreCase("varGrp")) {
                sectionAdded = true;
            }

            if (!first) buffer.append(attributeSep);
            buffer.append(tag);
            first = false;
        }

        return buffer.toString();
    }
}
