/*
 * Renders the distributor part of a description. Each child tagged "distrbtr" becomes a name with
 * an optional link, abbreviation and affiliation, and each "distDate" child that has a date
 * attribute becomes a labelled date. Whether the node shows children in a tree depends on
 * isChildOfDocDscr: under a "docDscr" ancestor it acts as a normal branch, and elsewhere it
 * reports itself as a leaf and hides its children. The rendering and lookup methods always read
 * the real children through children(true).
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class DistributorNode extends DocNode {

    public DistributorNode(String label, String name, Attributes attributes) {
        // The label becomes the displayed name (the user object) and the name argument becomes the
        // tag; content starts empty.
        super(label, "", name, false, "", attributes);
    }

    public String getContent() {
        StringBuffer buffer = new StringBuffer();
        Enumeration _enum = children(true);
        List dists = new Vector();
        while(_enum.hasMoreElements()) {
            DocNode docNode = (DocNode) _enum.nextElement();
            if(docNode.getTag().equals("distrbtr")) dists.add(docNode);
        }
        buffer.append("<div class=\"ddicontent\">");
        for (int i=0;i<dists.size();i++) {
            DocNode found = (DocNode) dists.get(i);
            String  url = found.getURL();
            // Only URI attributes that pass isWebAddress become anchors; any other URI can still
            // show as escaped text below.
            boolean link = url != null && isWebAddress(url);
            if(link){
                buffer.append("<a href=\"");
                buffer.append(escape(url).toString());
                buffer.append("\" target=\"new\">");
            }
            // The text falls back to the escaped URI when the child has no content, so a
            // distributor given only a URI still shows something.
            String  content = found.getContent();
            if(content!=null && content.length()>0){
                buffer.append(content);
            } else if(url!=null){
                buffer.append(escape(url).toString());
            }
            
            String abbreviation = found.getAttribute("abbr");
            if(abbreviation !=null){
                buffer.append(" (");
                buffer.append(escape(abbreviation).toString());
                buffer.append(")");
            }
            if(link)
                buffer.append("</a>");
            buffer.append("</div>");
            String affiliation = found.getAttribute("affiliation");
            if(affiliation !=null){
                buffer.append("<div class=\"distDdicontent\">");
                buffer.append("Affiliation: ");
                buffer.append(escape(affiliation).toString());
                buffer.append("</div>");
            }
        }
        // Dates are gathered in a second pass, so all distributor entries come before any date in
        // the output.
        _enum = children(true);
        List dates = new Vector();
        while(_enum.hasMoreElements()) {
            DocNode docNode = (DocNode) _enum.nextElement();
            if(docNode.getTag().equals("distDate")) dates.add(docNode);
        }
        for (int i=0;i<dates.size();i++) {
            DocNode found = (DocNode) dates.get(i);
            String  date = found.getAttribute("date");
            if(date !=null){
                buffer.append("<div class=\"distDate\">");
                buffer.append(found.getName());
                buffer.append("</div>");
                buffer.append("<div class=\"distDatecontent\">");
                buffer.append(escape(date).toString());
                buffer.append("</div>");
            }
        }
        return buffer.toString();
    }

    private static boolean isWebAddress(String url) {
        int colon = url.indexOf(':');
        if(colon < 0) return true;
        String prefix = url.substring(0, colon);
        if(prefix.indexOf('/') >= 0 || prefix.indexOf('?') >= 0 || prefix.indexOf('#') >= 0) return true;
        String scheme = prefix.trim().toLowerCase();
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp") || scheme.equals("mailto");
    }

    public List getSubNodes() {
        Enumeration _enum = children(true);
        List dists = new Vector();
        while(_enum.hasMoreElements()) {
            DocNode docNode = (DocNode) _enum.nextElement();
            // Under a docDscr ancestor every child is returned; elsewhere only children tagged
            // "distrbtr" are returned.
            if(isChildOfDocDscr(this)) {
                dists.add(docNode);
            } else {
                if(docNode.getTag().equals("distrbtr")) dists.add(docNode);
            }
        }
        return dists;
    }

    public List getDateNodes() {
        if(isChildOfDocDscr(this)) {
            return new Vector();
        }
        Enumeration _enum = children(true);
        List dates = new Vector();
        while(_enum.hasMoreElements()) {
            DocNode docNode = (DocNode) _enum.nextElement();
            if(docNode.getTag().equals("distDate")) dates.add(docNode);
        }
        return dates;
    }

    /**
     * Works with children(): outside docDscr the node is a leaf and children() yields an empty
     * enumeration, so tree views show it without children.
     */
    public boolean isLeaf() {
        boolean docDscr = isChildOfDocDscr(this);
        if(docDscr) {
            return false;
        } else {
            return true;
        }
        
    }

    public String toHtml() {
        StringBuffer buffered = new StringBuffer();
        buffered.append("<div class=\"ddititle\">");
        buffered.append(getName());
        buffered.append("</div>");
        buffered.append("<div class=\"ddicontent\">");
        // Unlike DocNode.toHtml, the title and wrapper are emitted even when getContent produces
        // nothing.
        buffered.append(getContent());
        buffered.append("</div>");
        return buffered.toString();
    }

    public Enumeration children() {
        boolean docDscr = isChildOfDocDscr(this);
        return children(docDscr);
    }

    public Enumeration children(boolean real){
        if(real) {
            return super.children();
        } else {
            return EMPTY_ENUMERATION;
        }
    }

    /**
     * Reads children(true) because the inherited version uses children(), which is empty outside
     * docDscr.
     */
    public DocNode getChildTagged(String tags) {
        Enumeration e = children(true);
        while(e.hasMoreElements()){
            DocNode tmp = (DocNode) e.nextElement();
            if(tmp.getTag().equalsIgnoreCase(tags))
                return tmp;
        }
        return null;
    }

}
