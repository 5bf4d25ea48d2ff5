/*
 * A Swing tree node for one element of a document description. The user object is the displayed
 * name, and the node also carries a tag, a content buffer, an information buffer and the element's
 * attributes copied into a table. Content is filled through append, which escapes each piece, and
 * setCData changes which escape method append calls. Renderers turn the node into HTML or plain
 * text, using helpers that strip tags, turn bare "http" text into links and encode non-ASCII
 * characters. Lookup methods search children by name or tag, and isChildOfDocDscr walks up the
 * ancestors.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.webclient.utils.HTMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class DocNode extends DefaultMutableTreeNode {

	StringBuffer Content;
	StringBuffer information;
	String Tag = "";
	String code = "";
	boolean VariableNode = false;
	boolean VariableGroupNode = false;
    private static Log logger = LogFactory.getLog(DocNode.class);
    boolean isGeographic = false;
    /**
     * -1 means no map. getMapType returns one of two constant strings for 0 and 1, and an empty
     * string for any other value.
     */
    int maptype = -1; //none

    protected Attributes attributes ;
    protected boolean cdata;
    /**
     * Built from the SAX attributes and keyed by qualified name. Constructors that take no
     * Attributes leave it null, which getURL, getAttribute and getHasContent treat as having no
     * attributes.
     */
    protected Hashtable atts;

	public DocNode(String name, String content, String tag, boolean VN, String code) {
		super(name);
		Content = new StringBuffer(content);
		information = new StringBuffer("");
		Tag = tag;
		this.code = code;
		VariableNode = VN;
		// The group flag comes from the tag alone, compared case-insensitively, so a node tagged
		// "VarGrp" is a variable group whatever VN says.
		if (Tag.equalsIgnoreCase("vargrp")) {
			VariableGroupNode = true;
		}
	}

    public DocNode(String name, String content, String tag, boolean VN, String code, Attributes attributes) {
        this(name, content, tag, VN, code);
        this.attributes = attributes;
        addAttributes(attributes);
    }

    private void addAttributes(Attributes attributes) {
        atts = new Hashtable();
        if(attributes!=null){
            int lengde = attributes.getLength();
            for (int i = 0; i < lengde; i++) {
                atts.put(attributes.getQName(i), attributes.getValue(i));
            }
        }
    }

	public DocNode(String tag) {
		super(tag);
		Tag = tag;
		Content = new StringBuffer("");
		information = new StringBuffer("");
	}

	/**
	 * Argument order differs between constructors: this one takes (tag, label), while the
	 * three-string constructor takes (tag, content, label).
	 */
	public DocNode(String tag, String label) {
		super(label);
		Tag = tag;
		Content = new StringBuffer();
		information = new StringBuffer();
	}

    public DocNode(String tag, String label, Attributes attributes) {
        this(tag, label);
        addAttributes(attributes);
    }

    public DocNode(String tag, String content, String label) {
		super(label);
		Content = new StringBuffer(content);
		information = new StringBuffer("");
		Tag = tag;
	}

    public void setGeographic(boolean state){
        isGeographic = state;
    }

    public boolean isGeographic() {
        return isGeographic;
    }
    
    private static final String WORLDMAP = "http://maps.example/kart/verden.zip";
    private static final String NORWAY = "http://maps.example/kart/norge.zip";



    public String getMapType() {
        if(maptype == 0) return NORWAY;
        if(maptype == 1) return WORLDMAP;
        return "";
    }

    public void setMapType(int i) {
        maptype = i;
    }

	public void setContent(String content) {
		Content = new StringBuffer(content);
	}

	public String toHtmlOld() {
		if (Content.toString().trim().length() > 0) {
            // Distributor content is used as is. Other content has its anchor tags rewritten and
            // bare http text turned into links before non-ASCII escaping.
            if(getTag().equals("distrbtr")) {
                return escapeNonASCII("<span class=\"remainheader\"><div class=\"doctitle\"><font class=\"header\" color=\"#945210\">" + getName() + "</font></div></span><p></p>" +
                    "<span class=\"desctext\">" + getContent() +
                    "</span><p></p>");
            } else {
                return escapeNonASCII("<span class=\"remainheader\"><div class=\"doctitle\"><font class=\"header\" color=\"#945210\">" + getName() + "</font></div></span><p></p>" +
                    "<span class=\"desctext\">" + detectHttpTags(removeAnchorTags(getContent())) +
                    "</span><p></p>");
            }
        } else {
            return "";
        }
    }

    public String toHtml() {
        StringBuffer buffer = new StringBuffer();
        // A node whose content is only whitespace renders as an empty string, so it adds nothing
        // to a page.
        if (Content.toString().trim().length() > 0) {
            buffer.append("<div class=\"ddititle\">");
            buffer.append(getName());
            buffer.append("</div>");
            buffer.append("<div class=\"ddicontent\">");
            buffer.append(getContent());
            buffer.append("</div>");
        }
        return buffer.toString();
    }

    public boolean getHasContent() {
        // Attributes count as content, so a node with only attributes, such as a URI, still
        // reports that it has content.
        return Content.toString().trim().length() > 0 || (atts != null && atts.size()>0);
    }

    public void setURI(boolean is) {

    }

    public String toPlainHtml() {
        return "<span class=\"remainheader\"><div class=\"doctitle\"><font class=\"header\" color=\"#945210\">" + getName() + "</font></div></span><p></p>" +
                    "<span class=\"desctext\">" + getContent() +
                    "</span><p></p>";
    }

    public String toPlainText() {
        return "  \n" + getName() + "\n"
                    + removeTags(getContent()) + "\n";
    }

	public String getContent() {
		StringBuffer generated = new StringBuffer();
        // Content is returned trimmed, while the buffer itself keeps any surrounding whitespace.
        return generated.append(Content.toString()).toString().trim();
	}

	public String getInformation() {
		return information.toString().trim();
	}

	public void append(String ToAppend) {
        append(ToAppend, true);
    }

    public void append(String ToAppend, boolean escapexmlchar) {
        String current = "";
        // cdata, set by setCData, chooses escape over escapeNotCData; both pass the text to
        // HTMLUtils.escapeHtml with true.
        if(cdata)
           current = escape(ToAppend).toString();
        else {
            current = escapeNotCData(ToAppend).toString();
        }
        Content.append(current);

    }

    public StringBuffer escapeNotCData(String s) {
        return new StringBuffer(new HTMLUtils().escapeHtml(s, true));
    }
    protected StringBuffer escape(String s) {
        return new StringBuffer(new HTMLUtils().escapeHtml(s, true));
    }


    public void appendInfo(String ToAppend) {
		information.append(ToAppend);
	}

	public String getTag() {
		return Tag;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return (String) getUserObject();
	}

	public boolean isVariableNode() {
		return VariableNode;
	}

	public boolean isVariableGroupNode() {
		return VariableGroupNode;
	}

	public String getValueOfChildNamed(String Name) {
		Enumeration e = children();
		while (e.hasMoreElements()) {
			DocNode tmp = (DocNode) e.nextElement();
			// Names are compared case-insensitively and the first match wins. When nothing matches
			// this returns null, whereas getValueOfChildTagged returns an empty string.
			if (tmp.getName().equalsIgnoreCase(Name))
				return tmp.getContent();
		}
		return null;
	}

	public DocNode getChildNamed(String Name) {
		Enumeration e = children();
		while (e.hasMoreElements()) {
			DocNode tmp = (DocNode) e.nextElement();
			if (tmp.getName().equalsIgnoreCase(Name))
				return tmp;
		}
		return null;
	}

	public DocNode getChildTagged(String tags) {
		Enumeration e = children();
		while(e.hasMoreElements()){
            DocNode tmp = (DocNode) e.nextElement();
            if(tmp.getTag().equalsIgnoreCase(tags))
                return tmp;
        }
        return null;
	}

	public String getValueOfChildTagged(String tags){
        Enumeration e = children();
        while(e.hasMoreElements()){
            DocNode tmp = (DocNode) e.nextElement();
            if(tmp.getTag().equalsIgnoreCase(tags))
                return tmp.getContent();
        }
        return "";
    }

	public DocNode getParentNode() {
		return (DocNode) getParent();
	}

	public DocNode getFirstChildNode() {
		return (DocNode) getFirstChild();
	}

	public boolean hasChildren() {
		int c = getChildCount();
		if (c > 0)
			return true;
		else
			return false;
	}

	/**
	** Removing all tags from a text string
	*/
    //TODO: make sure all kinds of tags are removed
    public static String removeTags(String s) {
        StringBuffer SB              = new StringBuffer();
        // The tokenizer returns '<' and '>' as tokens, so inTag tracks whether the text between
        // them is a tag name. Tags starting with 'p' start a new line, a lone "b" adds a space if
        // the line already has text, "/b" makes the next token start with a space, other tags are
        // dropped, and text runs are collapsed to single-spaced words. Example:
        // "<b>Title</b><p>Body  text" gives "Title\nBody text".
        StringTokenizer token          = new StringTokenizer(s, "<>", true);
        String tmp            = new String();
        int linecount = 0;
        boolean inTag = false;
        boolean	title_check	=	false;
        while (token.hasMoreTokens()) {
            tmp = token.nextToken();
            if(tmp.equals("<") && !inTag) { inTag = true; continue; }
            else if(tmp.equals(">") && inTag) { inTag = false; continue; }
            if(title_check) {
                if(!(inTag && tmp.charAt(0) == 'p')) SB.append(' ');

                title_check = false;

            }
            if(inTag) {

                if(tmp.charAt(0) == 'p') {
                    SB.append('\n');

                    linecount = 0;

                }else if(tmp.length() == 1 && tmp.charAt(0) == 'b') {
                    if(linecount > 0) SB.append(' ');
                }else if(tmp.equals("/b")) title_check = true;
                else continue;

            }else if(tmp.trim().length()==0) continue;
            else {

                StringTokenizer st = new StringTokenizer(tmp);
                int     tokenCount    = st.countTokens();
                if(tokenCount > 0) {
                    // Each word is also printed to standard output as it is appended.
                    for (int it=0;it<tokenCount-1;it++) { String word = st.nextToken() + " "; SB.append(word); System.out.print(word); }
                    String lastWord = st.nextToken(); SB.append(lastWord); System.out.print(lastWord);
                }
                linecount++;
            }

        }

        return SB.toString();
    }

    public String getType() {
        return "DocNode";
    }

    protected String removeAnchorTags(String s) {


		StringBuffer SB              = new StringBuffer();
        StringTokenizer token          = new StringTokenizer(s, "<>", true);
        String tmp            = new String();
        boolean inTag = false;
        while (token.hasMoreTokens()) {
            tmp = token.nextToken();
            if(tmp.equals("<") && !inTag) {inTag = true; continue;}
            else if(tmp.equals(">") && inTag) {inTag = false; continue;}
            // The last else belongs to if(inTag), so text outside tags is copied unchanged. Anchor
            // open and close tags are dropped, "p" and "/p" both become " <p></p>" because the
            // slash is cut off, and any other tag is rebuilt with a leading space.
            if(inTag) if(tmp.startsWith("a") || tmp.startsWith("/a")) continue;
            else if(tmp.equals("p") || tmp.equals("P")) SB.append(" <" + tmp + "></p>");
            else if(tmp.equals("/p") || tmp.equals("/P")) SB.append(" <" + tmp.substring(1, tmp.length()) + "></p>");
            else SB.append(" <" + tmp + ">");
            else SB.append(tmp);
        }

		return SB.toString();
	}

    protected String escapeNonASCII(String s) {
        StringBuffer sb = new StringBuffer();
        int l = s.length();
        char[] chars = new char[l];
        s.getChars(0, l, chars, 0);
        for(int i = 0; i < l; i++) {
            // Each UTF-16 char of 128 or more becomes a decimal entity; for example, 'é' (233)
            // becomes "&#233;".
            if(chars[i]<128) sb.append(chars[i]);
            else sb.append("&#" + (int)chars[i] + ";");
        }
        return sb.toString();
    }

    protected String detectHttpTags(String s){
		return detectHttpTags(s, "http").toString();
	}

    String url = "";
    public void setURL(String _url){
        url = _url;
    }

    public String getURL() {
        if(atts==null) return null;
        if(!atts.containsKey("URI")) return null;
        return (String) atts.get("URI");
    }

    public String getAttribute(String attribute) {
        if(atts==null) return null;
        if(!atts.containsKey(attribute)) return null;
        return (String) atts.get(attribute);
    }

    public void setCData() {
        this.cdata=true;
    }

    private StringBuffer detectHttpTags(String s, String what){
        try {
            // Matches are found from the end backwards, so each replacement changes only text
            // after the next match to handle, and indexes taken from the unchanged string s stay
            // valid in sb. The lowercase copy makes the match case-insensitive, and a null input
            // is caught and gives an empty buffer.
            int from = s.toLowerCase().lastIndexOf(what, s.length());
            if (from == -1) {
                return new StringBuffer(s);
            } else {
                boolean TagToChange = true;
                StringBuffer sb = new StringBuffer(s);
                while (TagToChange) {
                    replaceFrom(sb, from);
                    // Searching from from-2 steps past the current match.
                    if ((from = s.toLowerCase().lastIndexOf(what, from - 2)) == -1) {
                        TagToChange = false;
                    }
                }
                return sb;
            }
        } catch (NullPointerException e){
            return new StringBuffer();
        }
    }

    private void replaceFrom(StringBuffer sb, int from) {
        // The URL ends at the first space after its start; when there is none it ends at the first
        // '<', or else at the end of the buffer.
        int to = sb.toString().indexOf(' ', from);
        if(to == -1) to = sb.toString().indexOf('<',from);
        if(to == -1) to = sb.length();
        String URL = sb.toString().substring(from, to);
        try {
            // Text already preceded by href=" is left as it is. When fewer than six characters
            // precede the match, substring throws, the error is logged and the text is still
            // wrapped as a link.
            String s = sb.toString().substring(from - 6, from);
            if (s.equalsIgnoreCase("href=\"")) {
                sb.replace(from, to, URL);
                return;
            }
        } catch (Exception e) {
            logger.error(e, e);
        }

        int start = 0;
        int end = URL.length();
        String[] unwanted = {".", ",", "?", "!", ";", ":", ")"};
        String url = "";
        String urlend = "";

        String found = URL.substring(URL.length() - 1, URL.length());
        for (String s : unwanted) {
            if (s.equals(found)) {
                end = URL.length() - 1;
                break;
            }
        }

        url = URL.substring(start, end);
        if (end != URL.length()) urlend = URL.substring(end);

        sb.replace(from, to, "<a href=\"" + url + "\" target=\"_new\">" + url + "</a>" + urlend);
    }

    public boolean isChildOfDocDscr(){
        return isChildOfDocDscr(this);
    }

    public boolean isChildOfDocDscr(DocNode node) {
        // The node itself counts, so a node tagged "docDscr" returns true; otherwise the check
        // repeats on each ancestor up to the root.
        if(node.getTag().equals("docDscr")) return true;
        else {
            DocNode parent = (DocNode) node.getParent();
            if(parent==null) return false;
            else {
                return isChildOfDocDscr(parent);
            }
        }
    }

    public Hashtable getAttributes() {
        return atts;
    }
}
