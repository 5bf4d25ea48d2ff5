/*
 * Renders one external-link element as an HTML fragment. The constructor copies every XML
 * attribute into the node's own table. toHtml reads the title, URI and role keys from that table
 * and writes a linked title, a plain title or a bare URI link, followed by an optional role line.
 * getAttributes returns that same table.
 */
package telnebex.client.app.explorer;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class ExtLinkNode extends DocNode {

    /**
     * Keyed by qualified attribute name, and toHtml looks up the exact keys title, URI and role,
     * so case matters.
     */
    public Hashtable atts = new Hashtable();

    public ExtLinkNode(String label, String name, Attributes atts) {
        super(label, "", name, false, "", atts);

        // collect ext link attributes
        for (int i = 0, lengde = atts.getLength(); i < lengde; i++) {
            this.atts.put(atts.getQName(i), atts.getValue(i));
        }
    }

    public String toHtml() {
        StringBuffer buffer = new StringBuffer();

        String title = null;
        if (atts.containsKey("title"))
            title = (String) atts.get("title");

        String uri = null;
        if (atts.containsKey("URI"))
            uri = (String) atts.get("URI");

        String role = null;
        if (atts.containsKey("role"))
            role = (String) atts.get("role");

        buffer.append("<div class=\"extlink\">");

        // For title Report and URI a.html the output is <div class="extlink"><a href="a.html"
        // target="_new">Report</a><br /></div>; an empty string counts as absent, and with neither
        // value no link line is written.
        if (title != null && title.length() > 0) {
            if (uri != null && uri.length() > 0) {
                buffer.append("<a href=\"");
                buffer.append(escapeAttribute(uri));
                buffer.append("\" target=\"_new\">");
                buffer.append(escapeNotCData(title).toString());
                buffer.append("</a>");
                buffer.append("<br />");
            } else {
                buffer.append(escapeNotCData(title).toString());
                buffer.append("<br />");
            }
        } else if (uri != null && uri.length() > 0) {
            buffer.append("<a href=\"");
            buffer.append(escapeAttribute(uri));
            buffer.append("\" target=\"_new\">");
            // With no title, the escaped URI also serves as the visible link text.
            buffer.append(escapeAttribute(uri));
            buffer.append("</a>");
            buffer.append("<br />");
        }

        // The role goes in its own inner div, below the link line and inside the outer extlink
        // div.
        if (role != null && role.length() > 0) {
            buffer.append("<div>");
            buffer.append(escapeNotCData(role));
            buffer.append("</div>");
        }

        buffer.append("</div>");

        return buffer.toString();
    }

    public Hashtable getAttributes() {
        return atts;
    }

    /**
     * Escapes the five HTML-special characters so the value can sit inside a double-quoted
     * attribute. For example, a&b"c becomes a&amp;b&quot;c.
     */
    private static String escapeAttribute(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
