package telnebex.client.app.explorer;

import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import telnebex.client.app.explorer.data.MDXMeasureVariable;
import telnebex.client.app.explorer.data.MDXTabulateVariable;
import telnebex.client.app.explorer.data.MeasureVariable;

public class MDXSlicerDimension extends MDXAxisDimension {
	
	int axisNo = MDXQuery.SLICER;
	int axisPos = 0;

	MDXSlicerDimension(MDXQuery ParentNode, String axisName) {
		super(MDXQuery.SLICER, ParentNode, axisName);
	}

	MDXSlicerDimension(MDXQuery ParentNode, String axisName, int axisNo, int axisPos) {
		this(ParentNode, axisName);
		this.axisNo = axisNo;
		this.axisPos = axisPos;
	}

	/**
	 * returns the MDX axis number for this node
	 */	
	public int getAxisNo() {
		return axisNo;
	}

	/**
	 * sets the MDX axis number for this node
	 */	
	public void setAxisNo(int axisNo) {
		this.axisNo = axisNo;
	}

	/**
	 * returns the MDX axis pos for this node
	 */	
	public int getAxisPos() {
		return axisPos;
	}
	
	/**
	 * sets the MDX axis pos for this node
	 */	
	public void setAxisPos(int axisPos) {
		this.axisPos = axisPos;
	}

    /**
     * Adds a measure variable to the slicer.
     * A measure with the same code may only be present once on the slicer.
     *
     * @param measureVar
     * @return TreePath of the variable added
     * @throws IllegalStateException if the measure is already present on the slicer
     */
    public TreePath addMeasureVariable(MDXMeasureVariable measureVar) {
        MDXMeasureVariable thisMeasureVar = measureVar;
        String thisVarCode = thisMeasureVar.getCode();
        boolean partOfSlicer = ((MDXQuery)this.getParent()).slicerContainsVariable(thisVarCode);
        if (partOfSlicer){
            throw new java.lang.IllegalStateException("Already present on the slicer");
        }
        insert(thisMeasureVar);
        return new TreePath(new Object[] {this.getParent(), this, thisMeasureVar});
    }

	// returns the MDX representation of the measures on this slicer,
	// e.g. { a, b }
	@Override
	public String getMDXContrib(){
		StringBuffer b = new StringBuffer();

		if(this.getChildCount() == 0){
			return "";
		}

		b.append("{ ");
		Enumeration e = children();
		while(e.hasMoreElements()){
			MDXTabulateVariable	mdxVar = (MDXTabulateVariable)e.nextElement();
			b.append(mdxVar.getMDXContrib());
			if(e.hasMoreElements()){
				b.append(", ");
			}
		}
		b.append(" }");

		return b.toString();
	}

	public String getXMLRequestContrib(List cellCodes) throws InsufficientQueryException {
		StringBuffer b = new StringBuffer();
		// variable codes of the requested cells, with the statistic suffix removed
		TreeSet set = new TreeSet();
		if(cellCodes!=null){
			for(int i=0;i<cellCodes.size();i++){
				String[] strings = (String[])cellCodes.get(i);
				String code = strings[strings.length -1];
				if(code.endsWith("_avg")){
					code = code.substring(0, code.length()-4);
				}else if(code.endsWith("_count")){
					code = code.substring(0, code.length()-6);
				}
				else if(code.endsWith("_max")){
					code = code.substring(0, code.length()-4);
				}
				else if(code.endsWith("_min")){
					code = code.substring(0, code.length()-4);
				}
				else if(code.endsWith("_sum")){
					code = code.substring(0, code.length()-4);
				}
				else if(code.endsWith("_value")){
					code = code.substring(0, code.length()-6);
				}
				set.add(code);
			}
		}
		try {
			if(this.getChildCount() == 0){
				throw new InsufficientQueryException();
			}
			Enumeration e = children();
			while(e.hasMoreElements()){
				MDXMeasureVariable mv = (MDXMeasureVariable)e.nextElement();
				//do not ask for values which are not in the value table!
				if(cellCodes!=null) {
					if(set.contains(mv.getCode())){
						b.append(mv.getXMLRequestContrib());
					}
				}
				else{
					b.append(mv.getXMLRequestContrib());
				}
			}
		} catch (InsufficientQueryException iExp) {
			// rethrow
			throw new InsufficientQueryException();
		}

		return b.toString();
	}
	
	@Override
	protected void insert(TreeNode child, int index) {
		variables.insertElementAt(child, index);
		((MeasureVariable)child).setParent(this);
	}
	
	@Override
	protected void insert(TreeNode child) {
		((MeasureVariable)child).setParent(this);
		variables.add(child);
	}

	public boolean containsMeasure(String varCode) {
		int numOfMeasures = this.getChildCount();
		boolean containsMeasure = false;

		for (int i = 0; i < numOfMeasures; i++) {
			MDXMeasureVariable var = (MDXMeasureVariable) this.getChildAt(i);
			if (varCode.equals(var.getCode())) {
				containsMeasure = true;
				break;
			}
		}
		return containsMeasure;
	}
	
	public boolean nonAdditivityExists() {
		boolean nonAdditivityExists = false;
		Enumeration elements = children();
		while (elements.hasMoreElements()) {
			if (((MDXMeasureVariable)elements.nextElement()).getAdditivity() == MeasureVariable.NON_ADDITIVE) {
				nonAdditivityExists = true;
				break;
			}
		}
		return nonAdditivityExists;	
	}
}
