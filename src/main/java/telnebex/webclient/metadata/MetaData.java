/*
 * Builds a Swing tree of display nodes for one study's DDI metadata. createTree fetches the DDI
 * skeleton, parses it with WebParser and adds children for the document description, the study
 * description, the file descriptions and a grouped supplements node, recursing through
 * createDescriptionNode and createFileDesc. Each node keeps its tag as key, HTML content and
 * source DocNode. MetaDataCache calls createTree and then setNodeOrder, after which getNodeByKey
 * and getOrder walk the finished tree in preorder, and display names are looked up in the shared
 * translation bundle.
 */
package telnebex.webclient.metadata;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;
import telnebex.client.app.explorer.DocNode;
import telnebex.client.app.explorer.FileTxtNode;
import telnebex.client.app.explorer.MaterialNode;
import telnebex.client.app.explorer.OtherMatNode;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaData extends DefaultMutableTreeNode {

  private Log log = (Log)LogFactory.getLog(getClass());
  /**
   * Passed by reference to every child, so the whole tree uses one bundle; when it is null,
   * getName returns the raw tag.
   */
  ResourceBundle translation;
  
  /** XML wrapper used when the content is requested with xmlchar. */
  private final String xmlstart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <span xmlns:ch=\"http://xmlchar.sf.net/ns#\">";
  private final String xmlend = "</span>";
  
  private Study study;
  
  private String name;
  private String content;
  private int order;
  
  private String label;
  
  // for each tree do we need to collect materialTags, since
  // they can be represented in many trees.
  private Hashtable othermatnodes = new Hashtable();
  
  /**
   * True for grouping nodes that have no single DDI element of their own: the supplements parent
   * and the per-tag material parents.
   */
  private boolean isVirutal = false;
  
  private DocNode docnode;
  
  // The original ddiContent.
  private String ddiContent;
    
  public void createTree() {
    try {
      // Any failure from the fetch or the parse lands in the catch below, keeping only the
      // children added before it.
      ddiContent = study.GetDDISkeleton().execute().getContent();
      WebParser parser = new WebParser(false, translation);
      DocNode node = parser.parse(ddiContent);
      DocNode current;
      
      current = node.getChildTagged("docDscr");
      if (WebProperties.getInstance(false).showDocumentDescription()&&
    		  current !=null) {
        MetaData data = new MetaData(study, current.getTag(), current.getContent(), current, translation);
        createDescriptionNode(data, current, false);
        add(data);
      }
    
      current = node.getChildTagged("stdyDscr");
      if (current != null) {
        MetaData data = new MetaData(study, current.getTag(), current.getContent(), current, translation);
        createDescriptionNode(data, current, false);
        add(data);
      }
    
    // Consecutive fileDscr siblings all go under one node built from the first; the loop stops at
    // the first sibling with another tag, e.g. fileDscr, fileDscr, dataDscr processes two. When
    // there is no fileDscr, data stays null but the loop body never runs.
    if (WebProperties.getInstance(false).showFileDescription()) {
      DocNode currentfile = node.getChildTagged("fileDscr");
      MetaData data = null;
      if (currentfile != null) {
        data = new MetaData(study, currentfile.getTag(), currentfile.getContent(), currentfile, translation);
        add(data);
      }
      while(currentfile != null) {
        createFileDesc(data, currentfile, false);
        currentfile = (DocNode) currentfile.getNextSibling();
        if (currentfile != null) {
         if (!currentfile.getTag().equals("fileDscr")) {
           currentfile = null;
         } 
        } 
          
      } 
    }
	  // Creating a top-node for "Supplements" tags
	  current = node.getChildTagged("otherMat");  
	  // One virtual parent with empty content is built over the parent of the first otherMat, and
	  // every otherMat child of that parent becomes an entry showing its HTML and, when set, its
	  // label.
	  if( current != null){
		  DocNode top = (DocNode) current.getParent();
		  MetaData other = new MetaData(study, 
				  current.getTag(), 
				  "",top, 
					  translation);
		  other.setIsVirtualParent(true);
		  for (Enumeration e = top.children(); e.hasMoreElements();) {
			  DocNode docNode = (DocNode) e.nextElement();
			  if (docNode.getTag().equals("otherMat")) {
				  String label =((OtherMatNode)docNode).getLabel();
				  MetaData cur = new MetaData(study, 
							docNode.getTag(), 
							docNode.toHtml(), 
							docNode, 
							translation);
				  if(label != null)
					  cur.setLabel(label);
				  other.add(cur);
			  }
		  }
		  add(other);  
	  }  	
	  
    } catch (Exception e) {
    	// RuntimeExceptions are rethrown after printing; checked exceptions are only logged, so
    	// the caller keeps a partial tree.
    	e.printStackTrace();
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      log.error("Could not create metadata.");
    }
  }
  
  /**
   * Null until createTree has fetched the skeleton.
   */
  public String getDDIXml() {
    
    return ddiContent;
  }

  
  /**
   * Each fileTxt child starts a new group, and the non-fileTxt siblings after it nest under the
   * latest group; siblings before any fileTxt attach to data directly. E.g. fileTxt, notes,
   * fileTxt, notes gives two groups with one notes entry each.
   */
  private void createFileDesc(MetaData data, DocNode current, boolean xmlchar) {
       
    Enumeration enumeration = current.children();
    MetaData filenode = null;
    while (enumeration.hasMoreElements()) {
      DocNode o = (DocNode) enumeration.nextElement();
      StringBuffer content = new StringBuffer();
      content.append(o.toHtml());
      String label = null;
      if (o instanceof FileTxtNode) {
        label = ((FileTxtNode) o).getLabel();
      }
      MetaData cur = new MetaData(study, o.getTag(), content.toString(), o, translation);
      if (label != null) {
        cur.setLabel(label);
      }
      
      if (o.getTag().equals("fileTxt")) {
        filenode = cur;
        data.add(cur);
        StringBuffer childtext = new StringBuffer();
        createAllChildrenToString(o, xmlchar, childtext);
        // The fileTxt entry's content is replaced by the concatenated HTML of all its descendants,
        // because the view renders only one level.
        cur.setContent(childtext.toString());
      } else {

        if (filenode != null) {
          filenode.add(cur);
        } else {
          data.add(cur);
        }
      } 
      
    }
    
  } // END createfileDesc
  
  private void setContent(String s) {
    content = s;
  }

  /**
   * Creating a StringBuffer with all the children of the specified Doc node.
   * This is used for the content of the children. Velocity will only include
   * one level of the tree. 
   */
  private void createAllChildrenToString(DocNode current,boolean xmlchar, StringBuffer buffer) {

    Enumeration enumeration = current.children();
    while (enumeration.hasMoreElements()) {
      DocNode o = (DocNode) enumeration.nextElement();
      // Each child's HTML is appended before recursing into it, so descendants come out in
      // preorder.
      buffer.append(o.toHtml());
      MetaData cur = new MetaData(study, o.getTag(), content.toString(), o, translation);
      if (o instanceof OtherMatNode) {
        cur.setIsLeaf(true);
      }
      if (o instanceof telnebex.client.app.explorer.MaterialNode) {
        String curlabel = ((MaterialNode)o).getLabel();
        if (curlabel != null) {
        cur.setLabel(curlabel);
        }
      }
      createAllChildrenToString(o, xmlchar, buffer);
    }
    
  } // END createAllChildrenToString
  
   
  /**
   * Mirrors the DocNode subtree under data recursively. MaterialNode children go under one virtual
   * parent per tag, kept in this node's othermatnodes map; the parent is attached where the tag
   * first appears, and later occurrences anywhere in either description join it. Recursion still
   * continues from the material entry itself.
   */
  private void createDescriptionNode(MetaData data, DocNode current, boolean xmlchar) {

    Enumeration enumeration = current.children();
    while (enumeration.hasMoreElements()) {
      DocNode o = (DocNode) enumeration.nextElement();
      StringBuffer content = new StringBuffer();
      content.append(o.toHtml());      
      
      MetaData cur = new MetaData(study, o.getTag(), content.toString(), o, translation);
      if (o instanceof OtherMatNode) {
        cur.setIsLeaf(true);
      } 
      if (o instanceof telnebex.client.app.explorer.MaterialNode) {
        if (!othermatnodes.containsKey(o.getTag())) {
          StudyMaterialParent parent = new StudyMaterialParent(o.getName(), o.getTag(), o.getAttributes());
          MetaData top = new MetaData(study, parent.getTag(), parent.toHtml(), parent, translation);
          top.setIsVirtualParent(true);
          othermatnodes.put(parent.getTag(), top);
          data.add(top);
        }
        MetaData top = (MetaData) othermatnodes.get(o.getTag());
        String curlabel = ((MaterialNode)o).getLabel();
        if (curlabel != null) {
        cur.setLabel(curlabel);
        }
        top.add(cur);
      } else {
        data.add(cur);
      }
      createDescriptionNode(cur,o, xmlchar);
    }
    
      
  }
  
  private void setIsVirtualParent(boolean b) {
    
    isVirutal = b;
  }
  
  public boolean getIsVirtualParent() {
    return isVirutal;
  }
  
   
  /**
   * Root constructor: loads the study from the Protocol database by url and fetches the DDI
   * translation bundle; child nodes use the private constructor and share both.
   */
  public MetaData(String url, String name, String content, HttpServletRequest request) throws Exception {
    
    super(name);
    study = (Study) Protocol.getDB().retrieve(url);
    this.name = name;
    this.content = content;
    translation = WebviewTranslation.getDDITranslation();
  }
  
  private MetaData(Study study, String name, String content, DocNode docnode, ResourceBundle translation) {
    super(name);
    this.study = study;
    this.name = name;
    this.content = content;
    this.docnode = docnode;
    this.translation = translation;
  }
  
  public String getContent() {
    return getContent(false);
  }
  
  /**
   * Wraps the stored content in a span; with xmlchar the wrapper adds an XML declaration and a
   * namespace. E.g. content "a" without xmlchar gives "<span>a</span>".
   */
  public String getContent(boolean xmlchar) {

    StringBuffer contentbuf = new StringBuffer();
    
    // we need to set some info to the context in case of xmlchar.
    if (xmlchar) {
      contentbuf.append(this.xmlstart);
    } else {
      contentbuf.append("<span>");
    }
    contentbuf.append(content);
    if (xmlchar) {
      contentbuf.append(this.xmlend);
    } else {
      contentbuf.append("</span>");
    }
    return contentbuf.toString();
  }
  
  public String getUnchangedContent() {
    return content;
  }
 
  public String getName() {
 	
 	// The lower-cased tag is the bundle key, e.g. stdyDscr looks up stdydscr; a missing key makes
 	// ResourceBundle throw MissingResourceException.
 	if (translation != null) { 
    return translation.getString(name.toLowerCase()); 
 	}
 	return name;
  }
  
  /**
   * A label set from a material, file or supplement node takes precedence over the translated
   * name.
   */
  public String getLabel() {
    if (label == null) {
      return getName();
    }
    return label;
  }

  public DocNode getDocNode() {
    return docnode;
  }
  
  public void setLabel(String label) {
    this.label = label; 
  }
  
  public String getKey() {
    return name;
  }
  
  /**
   * Preorder search starting with this node itself; returns the first node whose raw tag equals
   * key, or null.
   */
  public MetaData getNodeByKey(String key) {
    
    for (Enumeration e = preorderEnumeration(); e.hasMoreElements();) {
      MetaData data = (MetaData) e.nextElement();
      if (data.getKey().equals(key)) {
        return data;
      }
    }
    return null;
  }
  
  
  private void setOrder(int order) {
    this.order = order;
  }
  
  public int getOrder() {
    return order;
  }
  
  /**
   * Numbers nodes in preorder from 0 starting at this node, e.g. root 0, its first child 1, that
   * child's first child 2.
   */
  public void setNodeOrder() {
    int counter = 0;
    for (Enumeration e = preorderEnumeration(); e.hasMoreElements();) {
      MetaData data = (MetaData) e.nextElement();
      data.setOrder(counter);
      counter ++;
    }
  }
  
  boolean leaf = false;
  /**
   * Set for OtherMatNode entries so they show as leaves even if children were added; otherwise a
   * node is a leaf when it has no children.
   */
  @Override
  public boolean isLeaf() {
    if (!leaf) {
      return super.isLeaf();
    } else {
      return true;
    }
  }
  
  public void setIsLeaf(boolean leaf) {
    this.leaf = leaf;
  }
  
  public static void main(String args[]) throws Exception {
  }
   
}
