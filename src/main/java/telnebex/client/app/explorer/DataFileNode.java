/*
 * Collects DataFileInfo records in a table keyed by ID, renders them as an HTML summary table and
 * turns their Hierarchy strings into a Swing tree. Records are added with addDataFileInfo, and
 * polish must then run before getHierarchy, which otherwise returns null. Key-variable lookups go
 * straight through the same table.
 */
package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

public class DataFileNode extends DocNode {

	/**
	 * Maps ID to DataFileInfo; adding a second record with the same ID replaces the first.
	 */
	Hashtable FileInfo = new Hashtable();
	DefaultMutableTreeNode Hierarchy;

	public DataFileNode() {
		super("fileDscr");
	}

	public void addDataFileInfo(DataFileInfo dfi) {
		FileInfo.put(dfi.getID(), dfi);
	}
	
	public DataFileInfo getDataFileInfo(String ID) {
		return (DataFileInfo)FileInfo.get(ID);
	}

	/**
	 * An unknown ID makes get return null, so this method and getKeyVarForAnalysis throw a
	 * NullPointerException rather than returning null.
	 */
	public String getKeyVar(String ID) {
		return ((DataFileInfo) FileInfo.get(ID)).getKeyVar();
	}

	public String getKeyVarForAnalysis(String ID) {
		return ((DataFileInfo) FileInfo.get(ID)).getKeyVarForAnalysis();
	}

	public Enumeration getAllDataFileInfo() {
		return FileInfo.elements();
	}

	public boolean isMultiFile() {
		return (FileInfo.size() > 1);
	}

    @Override
	public String  toHtml(){
		StringBuffer html = new StringBuffer("<h3><font color=\"#945210\">Summary of the data files</font></h3>" +
                "<p></p>");
		html.append("<table border=\"1\"><tr><td><b>fileName</b></td><td><b>ID</b></td>" +
				"<td><b>fileCont</b></td><td><b>Structure</b></td><td><b>type</b></td><td><b>keyVar</b></td><td><b>varQnty</b></td><td><b>recGrp</b></td></tr>");

		// Rows come in Hashtable enumeration order, not in the order the files were added.
		Enumeration e = FileInfo.elements();
		while(e.hasMoreElements()){
            DataFileInfo dfi = (DataFileInfo) e.nextElement();
            html.append("<tr><td>" + dfi.getName() + "</td><td>" + dfi.getID() +
                "</td><td>" + dfi.getContent() + "</td><td>" + dfi.getStructure() +
                "</td><td>" + dfi.getType() + "</td><td>" + dfi.getKeyVar() +
                "</td><td>" + dfi.getVarQnty() + "</td><td>" + dfi.getHierarchy() + "</td></tr>");
		}
		html.append("</table>");
		// Characters above 127 in any field become numeric entities.
		return escapeNonASCII(html.toString());
	}

    @Override
	public String toPlainHtml() {
        return "<h3><font color=\"#945210\">" + getName() + "</font></h3>" +
                "<p>" + Content + "<p>";
    }

    @Override
	public String toPlainText() {
        return "  \n" + getName() + "\n"
                    + removeTags(Content.toString()) + "\n";
    }

	/*
	builds the hierarchy tree of the data files from their hierarchy descriptions;
	files without a parent are put under the root node
	 */
	public void polish() {
		Hashtable nodesById = new Hashtable();
		Enumeration infosForNodes = getAllDataFileInfo();
		while(infosForNodes.hasMoreElements()) {
			DataFileInfo fileInfo = (DataFileInfo)infosForNodes.nextElement();
			nodesById.put(fileInfo.getID(), new DefaultMutableTreeNode(fileInfo.getID()));
		}
		Enumeration infosForLinks = getAllDataFileInfo();
		while(infosForLinks.hasMoreElements()) {
			DataFileInfo fileInfo = (DataFileInfo)infosForLinks.nextElement();
			// Child IDs are split on whitespace, and "none" and IDs with no record are skipped.
			// Because add moves a node away from any earlier parent, a child named by two files
			// ends under the one enumerated last. Example: A with "B C", B with "none" and C empty
			// gives Root, then A, with B and C under A.
			StringTokenizer childIds = new StringTokenizer(fileInfo.getHierarchy());
			while(childIds.hasMoreTokens()) {
				String childId = childIds.nextToken();
				if(!childId.equals("none") && nodesById.get(childId) != null) ((DefaultMutableTreeNode)nodesById.get(fileInfo.getID())).add((DefaultMutableTreeNode)nodesById.get(childId));
			}
		}
		Hierarchy = new DefaultMutableTreeNode("Root");

		Enumeration nodes = nodesById.elements();
		while(nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			// Each node's toString is its ID, so removing by it takes the same node out of the map
			// while attaching it to Root.
			if(node.getParent() == null) Hierarchy.add((DefaultMutableTreeNode)nodesById.remove(node.toString()));
		}
		nodesById.clear();
	}

	public DefaultMutableTreeNode getHierarchy() {
		return Hierarchy;
	}

}
