package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

public class DataFileNode extends DocNode {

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
		StringBuffer TmpContent = new StringBuffer("<h3><font color=\"#945210\">Summary of the data files</font></h3>" +
                "<p></p>");
		TmpContent.append("<table border=\"1\"><tr><td><b>fileName</b></td><td><b>ID</b></td>" +
				"<td><b>fileCont</b></td><td><b>Structure</b></td><td><b>type</b></td><td><b>keyVar</b></td><td><b>varQnty</b></td><td><b>recGrp</b></td></tr>");

		Enumeration e = FileInfo.elements();
		while(e.hasMoreElements()){
            DataFileInfo dfi = (DataFileInfo) e.nextElement();
            TmpContent.append("<tr><td>" + dfi.getName() + "</td><td>" + dfi.getID() +
                "</td><td>" + dfi.getContent() + "</td><td>" + dfi.getStructure() +
                "</td><td>" + dfi.getType() + "</td><td>" + dfi.getKeyVar() +
                "</td><td>" + dfi.getVarQnty() + "</td><td>" + dfi.getHierarchy() + "</td></tr>");
		}
		TmpContent.append("</table>");
		return escapeNonASCII(TmpContent.toString());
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
		Hashtable tmpHT = new Hashtable();
		Enumeration _enum = getAllDataFileInfo();
		while(_enum.hasMoreElements()) {
			DataFileInfo tmpDFI = (DataFileInfo)_enum.nextElement();
			tmpHT.put(tmpDFI.getID(), new DefaultMutableTreeNode(tmpDFI.getID()));
		}
		Enumeration _enum1 = getAllDataFileInfo();
		while(_enum1.hasMoreElements()) {
			DataFileInfo tmpDFI = (DataFileInfo)_enum1.nextElement();
			StringTokenizer tmpST = new StringTokenizer(tmpDFI.getHierarchy());
			while(tmpST.hasMoreTokens()) {
				String tmpToken = tmpST.nextToken();
				if(!tmpToken.equals("none") && tmpHT.get(tmpToken) != null) ((DefaultMutableTreeNode)tmpHT.get(tmpDFI.getID())).add((DefaultMutableTreeNode)tmpHT.get(tmpToken));
			}
		}
		Hierarchy = new DefaultMutableTreeNode("Root");

		Enumeration _enum2 = tmpHT.elements();
		while(_enum2.hasMoreElements()) {
			DefaultMutableTreeNode tmpDMTN = (DefaultMutableTreeNode)_enum2.nextElement();
			if(tmpDMTN.getParent() == null) Hierarchy.add((DefaultMutableTreeNode)tmpHT.remove(tmpDMTN.toString()));
		}
		tmpHT.clear();
	}

	public DefaultMutableTreeNode getHierarchy() {
		return Hierarchy;
	}

}
