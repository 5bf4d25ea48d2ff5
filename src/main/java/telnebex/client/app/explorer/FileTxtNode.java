/*
 * Wraps a file element whose label comes from its fileName child, and which can flatten its whole
 * subtree into a list with itself first.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class FileTxtNode extends DocNode {
    public FileTxtNode(String label, String name, Attributes atts) {
        super(label, "", name, false, "", atts);
    }

    /**
     * Uses the first direct child tagged fileName and cuts at the last dot, so data.v2.txt gives
     * data.v2; returns null if there is no such child.
     */
    public String getLabel() {
        for (Enumeration _enum = children(); _enum.hasMoreElements();) {
            DocNode node = (DocNode) _enum.nextElement();

            if (node.getTag().equals("fileName")) {
                String filename = node.getContent();

                if (filename.indexOf(".") != -1)
                    return filename.substring(0, filename.lastIndexOf("."));

                return filename;
            }
        }

        return null;
    }

    public List getAllNodes() {
        List list = new Vector();

        list.add(this);

        traverseAll(this, list);

        return list;
    }

    /**
     * Depth-first, pre-order: each child is listed before its own descendants.
     */
    private void traverseAll(DocNode node, List list) {
        for (Enumeration _enum = node.children(); _enum.hasMoreElements();) {
            DocNode current = (DocNode) _enum.nextElement();

            list.add(current);

            traverseAll(current, list);
        }
    }
}
