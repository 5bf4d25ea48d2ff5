/*
 * Renders an other-material element as HTML: a title block, linked when the URI attribute exists,
 * then content blocks for the txt, notes and citation children. Each getter scans children() and
 * returns the content of the first child whose tag matches exactly, case included, or null if
 * there is none. toHtml calls the getters to decide which blocks to emit.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;

import org.xml.sax.Attributes;

public class OtherMatNode extends DocNode {

	
	public OtherMatNode(String label, String name, Attributes attributes){
		super(label, "", name, false, "", attributes);
	}
	
	
	@Override
	public String toHtml(){
		StringBuffer buffer = new StringBuffer();
		String url = getUrl();
		String label = getLabel();
		// The title div is written when either the label or the URL exists; with a URL but no
		// label, the escaped URL itself becomes the link text.
		if (label!=null || url!=null) {
			buffer.append("<div class=\"ddititle\">");
			if (url!=null) {
				buffer.append("<a href=\"" + escapeAttribute(url) + "\" target=\"_new\">");
			}
			if (label!=null) {
				buffer.append(label);
			}
			else {
				buffer.append(escapeAttribute(url));
			}
			if (url!=null) {
				buffer.append("</a>");
			}
			buffer.append("</div>");
		}
		String txt = getTxt();
		if (txt!=null) {
			buffer.append("<div class=\"ddicontent\">");
			buffer.append(txt);
			buffer.append("</div>");
		}
		txt = getNotes();
		if (txt!=null) {
			buffer.append("<div class=\"ddicontent\">");
			buffer.append(txt);
			buffer.append("</div>");
		}
		txt = getCitation();
		if (txt!=null) {
			buffer.append("<div class=\"ddicontent\">");
			buffer.append(txt);
			buffer.append("</div>");
		}
		return buffer.toString();
	}
	
	
	/**
	 * Replaces the five characters that matter inside a double-quoted attribute with entities; for
	 * example a&b"c becomes a&amp;b&quot;c.
	 */
	private static String escapeAttribute(String value) {
		StringBuffer out = new StringBuffer(value.length());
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
	
	public String getUrl() {
		// Looks up the attribute by its exact key in atts; without URI the result is null and
		// toHtml writes no anchor.
		if (atts.containsKey("URI")){
			return (String)atts.get("URI");
		}
		return null;
	}
	
	public String getLabel(){
		Enumeration elements = children();
		while (elements.hasMoreElements()){
			DocNode docNode = (DocNode)elements.nextElement();
			if (docNode.getTag().equals("labl")){
				return docNode.getContent();
			}
		}
		return null;
	}
	
	public String getTxt(){
		Enumeration elements = children();
		while (elements.hasMoreElements()){
			DocNode docNode = (DocNode)elements.nextElement();
			if (docNode.getTag().equals("txt")){
				return docNode.getContent();
			}
		}
		return null;
	}
		
	public String getNotes(){
		Enumeration elements = children();
		while (elements.hasMoreElements()){
			DocNode docNode = (DocNode)elements.nextElement();
			if (docNode.getTag().equals("notes")){
				return docNode.getContent();
			}
		}
		return null;
	}
	
	public String getCitation(){
		Enumeration elements = children();
		while (elements.hasMoreElements()){
			DocNode docNode = (DocNode)elements.nextElement();
			if (docNode.getTag().equals("citation")){
				return docNode.getContent();
			}
		}
		return null;
	}
	
	
}
