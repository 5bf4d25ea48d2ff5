/*
 * Collects keyword strings for one keyword section and renders them as an HTML list under the
 * node's name; addKeyword fills the list, and getContent and toHtml read it in insertion order.
 */
package telnebex.client.app.explorer;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * This class represents the keywordText section of the doccument.
 *
 */
public class KeywordNode extends DocNode {

    /** Holds the vector that represents the keywords */
    List keywords = new Vector();

    public KeywordNode(String label, String name, Attributes atts) {
        super(label, "", name, false, "", atts);

        // collect keywordText attributes
        for (int i = 0, lengde = atts.getLength(); i < lengde; i++) {
            this.atts.put(atts.getQName(i), atts.getValue(i));
        }
    }

    /**
     * The inherited cdata flag picks between escape and escapeNotCData for each keyword.
     */
    public void addKeyword(String keyword, boolean escapexmlchar) {
        if (cdata)
            keywords.add(escape(keyword).toString());
        else
            keywords.add(escapeNotCData(keyword).toString());
    }

    /**
     * Returns HTML markup rather than raw text: one li per keyword inside a keywordnode ul, or an
     * empty ul when no keyword was added.
     */
    public String getContent() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("<ul class=\"keywordnode\">");

        for (int i = 0; i < keywords.size(); i++) {
            String s = (String) keywords.get(i);
            buffer.append("<li>");
            buffer.append(s);
            buffer.append("</li>");
        }

        buffer.append("</ul>");

        return buffer.toString();
    }

    public String toHtml() {
        final StringBuffer buffered = new StringBuffer();

        buffered.append("<div class=\"ddititle\">");
        buffered.append(getName());
        buffered.append("</div>");

        buffered.append("<div class=\"ddicontent\">");
        buffered.append(getContent());
        buffered.append("</div>");

        return buffered.toString();
    }

    /**
     * Returns the stored list itself, so additions made through it appear in later rendering.
     */
    public List getKeywords() {
        return keywords;
    }
}
