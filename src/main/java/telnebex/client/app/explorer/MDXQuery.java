/*
 * Holds a cube query as a tree node with four children, stored in the dimensions Vector in AXES
 * order: three tabulation axes (columns, rows, pages) and a slicer for measures. The query can be
 * rendered as MDX text or as an XML cube request, report its cell count, and move variables
 * between axes. getEmptyCube turns the query into a Matrix describing the result layout. When
 * dimmifyMeasures is set, the slicer's measures are folded into one combined measure plus a
 * virtual measure dimension. Every axis lookup casts a child by index, so the child order built by
 * init must be kept.
 */
package telnebex.client.app.explorer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import telnebex.client.app.explorer.data.ContentType;
import telnebex.client.app.explorer.data.MDXMeasureVariable;
import telnebex.client.app.explorer.data.MDXTabulateVariable;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.MeasureTabulateCategory;
import telnebex.client.app.explorer.data.MeasureVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.util.i18n;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MDXQuery implements TreeNode, Serializable, Cloneable{

    /**
     * Used only in getEmptyCube, to log exceptions thrown while placing variables in the Matrix;
     * the build then carries on.
     */
    private static Log logger = LogFactory.getLog(MDXQuery.class);

    /**
     * Indices into dimensions: init adds columns, rows and pages in this order and appends the
     * slicer last, so HEADER=0, STUB=1, LAYERS=2 and SLICER=3 must match that order.
     */
    public static final int[] AXES = {0, 1, 2, 3};
    public static final int HEADER  = AXES[0];
    public static final int STUB = AXES[1];
    public static final int LAYERS = AXES[2];
    public static final int SLICER = AXES[3];
    /**
     * Serves as both code and name of the single combined measure that getEmptyCube builds when
     * measures are dimmified.
     */
    public static final String commonCode = "common";

    /**
     * These instance fields must stay above axisNames, because field initializers run in textual
     * order and axisNames would otherwise capture nulls.
     */
    String headerStr = i18n.getString("client_611");
    String stubStr = i18n.getString("client_612");
    String layerStr = i18n.getString("client_613");
    
    
    /**
     * axisNames and internalAxisNames are parallel and indexed by axis number; the internal names
     * become MDX axis names and XML element names.
     */
    private final String[] axisNames = {headerStr, stubStr, layerStr };
    private final String[] internalAxisNames = {"columns", "rows", "pages"};
    /**
     * Equals 3, so loops bounded by NUMBER_OF_AXES cover the three tabulation axes and never the
     * slicer.
     */
    private final int NUMBER_OF_AXES = axisNames.length;
    private final String slicerName = i18n.getString("client_614");
    private final String internalSlicerName = "slicer";

    /**
     * When true, getEmptyCube merges all slicer measures into one measure with a virtual measure
     * dimension, and getXMLRequestContrib passes cellCodes to the slicer.
     */
    private boolean dimmifyMeasures;

    private TreeNode parent;

    /**
     * Always holds four children after construction, and nothing shown removes them, so isLeaf
     * stays false.
     */
    private Vector dimensions;
    private ResourceBundle translation;
    public static final String VIRTUAL = "virtual";

    /**
     * The translation bundle is taken from Parameters.get() at construction and later supplies
     * labels for the virtual measure dimension; dimensions must exist before init fills it.
     */
    public MDXQuery(String name, boolean useVirtualMsrDim){
        dimmifyMeasures = useVirtualMsrDim;
        dimensions = new Vector();
	translation = Parameters.get().getTranslation();
        init();
    }

    public MDXQuery(String name){
      this(name, false);
    }

    /**
     * Adds one MDXAxisDimension per axis name, then the slicer, so the slicer lands at index
     * NUMBER_OF_AXES, which equals SLICER.
     */
    private void init(){
        for (int i = 0; i < NUMBER_OF_AXES; i++){
            MDXAxisDimension axis = new MDXAxisDimension(i, this, axisNames[i]);
            dimensions.add(axis);
        }
        dimensions.add(new MDXSlicerDimension(this, slicerName));
    }

    public MDXQuery(boolean useVirtualMsrDim){
       this(new String(""), useVirtualMsrDim);
    }

    public MDXQuery(){
      this(false);
    }

    /**
     * Returns the index of the first tabulation axis whose dimensions include varCode, or -2 when
     * none does; the slicer is not searched.
     */
    public int axisContainsVariable(String varCode){
        int axisNumber = -2;
        for (int i = 0; i < NUMBER_OF_AXES; i++){
            if ( ((MDXAxisDimension)dimensions.elementAt(i)).containsDimension(varCode)){
                axisNumber = i;
                break;
            }
        }
        return axisNumber;
    }

    /**
     * Only the slicer is checked, by measure code; tabulation axes are ignored.
     */
    public boolean  slicerContainsVariable(String varCode){
        return ((MDXSlicerDimension)getAxis(SLICER)).containsMeasure(varCode);
    }


    /**
     * The TreeNode methods below expose dimensions directly, so child index i is axis i.
     */
    public Enumeration children(){
        return dimensions.elements();
    }
    public boolean getAllowsChildren(){
        return (!(isLeaf()));
    }
    public TreeNode getChildAt(int childIndex){
        return (TreeNode)dimensions.elementAt(childIndex);
    }
    public int getChildCount(){
        return dimensions.size();
    }
    public int getIndex(TreeNode node){
        return dimensions.indexOf(node);
    }
    public TreeNode getParent(){
        return parent;
    }

    /**
     * Does not clear the slicer; it hands a new MDXMeasureVariable wrapping current to the
     * slicer's addMeasureVariable.
     */
    public void setSlicer(MeasureVariable current){
        MDXSlicerDimension axis = (MDXSlicerDimension)dimensions.elementAt(SLICER);
        axis.addMeasureVariable(new MDXMeasureVariable(current) );
    }


    public void setParent(TreeNode parent){
        this.parent = parent;
    }

    public boolean isLeaf(){
        return dimensions.isEmpty();
    }

    /**
     * The label ends with the product from getCellCount, e.g. two variables with 3 and 4
     * categories give "... (... = 12)".
     */
    public String toString(){
        int cellCount = getCellCount();
        String nameStr = i18n.getString("client_618");
        String cellCountStr = i18n.getString("client_610");
        return nameStr + " (" + cellCountStr + " = " + cellCount + ")";
    }

    /**
     * Non-empty axes are emitted in index order, each followed by " on " and its internal name,
     * with ", " between them; the where clause is added only when the slicer contributes text.
     */
    public String getMDXContrib(){
        StringBuffer mdxBuf = new StringBuffer("select\n");
        boolean isNotFirstAxis = false;
        for (int i = 0; i < NUMBER_OF_AXES; i++){
            if ( ! axisIsEmpty(i)){
                if (isNotFirstAxis){
                    mdxBuf.append(", ");
                }

                mdxBuf.append(getAxis(i).getMDXContrib());
                mdxBuf.append(" on " + internalAxisNames[i]);
                isNotFirstAxis = true;
            }
        }
        String slicer = getAxis(SLICER).getMDXContrib();
        if ( ! slicer.equals("")){
            mdxBuf.append("where " + slicer);
        }
        return mdxBuf.toString();
    }


    /**
     * Same request with no cell codes, so neither the slicer nor the axes get a cell filter.
     */
    public String getXMLRequestContrib() throws InsufficientQueryException{
      return getXMLRequestContrib(null);
    }


    /**
     * The output is a cubeRequest element with the literal cubename placeholder, an optional
     * slicer element first, then a columns, rows or pages element for each non-empty axis, in that
     * order.
     */
    public String getXMLRequestContrib(List cellCodes) throws InsufficientQueryException{

        StringBuilder mdxBuf = new StringBuilder();
        try{
          mdxBuf.append("<cubeRequest cubename='@cubepath@'>");

          MDXSlicerDimension slicer =  (MDXSlicerDimension) getAxis(SLICER);
            // When measures are slicer, cellCodes should not be sent.
          String slicerStr = slicer.getXMLRequestContrib(dimmifyMeasures ? cellCodes : null);
          if (!slicerStr.equals("")){
              mdxBuf.append("<");
              mdxBuf.append(internalSlicerName);
              mdxBuf.append(">");
              mdxBuf.append(slicerStr);
              mdxBuf.append("</");
              mdxBuf.append(internalSlicerName);
              mdxBuf.append(">");
          }

          // A single non-additive measure in the slicer makes every axis build its part with
          // isAdditive false.
          boolean isAdditive = true;
          if (slicer.nonAdditivityExists())
            isAdditive = false;

          for (int i = 0; i < NUMBER_OF_AXES; i++){
              if ( ! axisIsEmpty(i)){
                mdxBuf.append("<");
                mdxBuf.append(internalAxisNames[i]);
                mdxBuf.append(">");
                mdxBuf.append(getAxis(i).getXMLRequestContrib(isAdditive, cellCodes));
                mdxBuf.append("</");
                mdxBuf.append(internalAxisNames[i]);
                mdxBuf.append(">");
              }
          }
          
          mdxBuf.append("</cubeRequest>");
        }

        catch(InsufficientQueryException iExp){
          // Any InsufficientQueryException from the slicer or an axis is replaced by a new one
          // carrying this fixed message.
          throw new InsufficientQueryException("Header, stub and measures must be specified");
        }

        return mdxBuf.toString();

    }

    /**
     * Valid only for indices 0 to 3; the cast covers tabulation axes.
     */
    private boolean axisIsEmpty(int axisNumber){
        return ((MDXAxisDimension)getChildAt(axisNumber)).isEmpty();
    }


    /**
     * Unlike the String overload, this one returns -1 both for a null variable and when no
     * tabulation axis holds its code.
     */
    public int axisContainsVariable(MDXTabulateVariable var){
        int axisNumber = -1;
        if (var != null){
            for (int i = 0; i < NUMBER_OF_AXES; i++){
                if (((MDXAxisDimension) dimensions.elementAt(i)).containsDimension(var.getCode())) {
                    axisNumber = i;
                    break;
                }
            }
        }
        return axisNumber;
    }

    /**
     * numDims counts every variable on rows, columns and pages, plus one for the virtual measure
     * dimension when measures are dimmified; e.g. stub 2, header 1, layers 0 with dimmify gives 4.
     */
    public Matrix getEmptyCube(boolean collapseLayersDims, int measureDimension, Integer measureOrder){
        int numDims = dimmifyMeasures? 1 : 0;

        MDXAxisDimension stub = getAxis(STUB);
        MDXAxisDimension header = getAxis(HEADER);
        MDXAxisDimension layers = getAxis(LAYERS);
        MDXSlicerDimension slicer = (MDXSlicerDimension) getAxis(SLICER);

        numDims += stub.getChildCount();
        numDims += header.getChildCount();
        numDims += layers.getChildCount();

        Matrix m = new Matrix(numDims);

        // Without dimmify, there is one Matrix measure per slicer child; with dimmify, there is
        // exactly one combined measure.
        MeasureVariable[] measures = new MeasureVariable[dimmifyMeasures? 1 : slicer.getChildCount()];
        if(!dimmifyMeasures){
            for(int i = 0; i < measures.length; i++){
                measures[i] = (MeasureVariable) slicer.getChildAt(i);
            }
        }
        else{
            //We want to find the lowest additivity between the measures
            int additivy = MeasureVariable.NON_ADDITIVE;
            // Keeps the smallest additivity among the slicer measures, starting from NON_ADDITIVE,
            // so an empty slicer leaves NON_ADDITIVE.
            for(int i = 0; i < slicer.getChildCount(); i++){
                MeasureVariable tmpMv = (MeasureVariable) slicer.getChildAt(i);
                if(tmpMv.getAdditivity() < additivy){
                    additivy = tmpMv.getAdditivity();
                }
            }

            measures[0] = new MDXMeasureVariable(
                    new MeasureVariable(commonCode, commonCode, additivy));
        }

        m.setMeasures(measures);
        // Is this correct? Perhaps is should always be 'Value' in case the additivity of the 
        // of the measures differ
        if (dimmifyMeasures){
        	// With a combined measure, measure 0 is the only choice and its field is set to
        	// ContentType.N.
        	m.setSelectedMeasure(0);
        	m.setSelectedMeasureField(ContentType.N);	              	
        }
 
        // Every stub variable is set on the Matrix, but addToStub is skipped for the first one
        // unless numDims < 2; with numDims 4, variable 0 is only set while variables 1 and up are
        // added to the stub.
        for(int i = 0; i < stub.getChildCount(); i++){
            m.setVariable((TabulateVariable) stub.getChildAt(i));
            if(i > 0 || numDims < 2){
                try{
                    m.addToStub();
                }
                catch(Exception e){
                    // A failed placement is only logged, so the returned Matrix can lack that
                    // variable's placement.
                    logger.error(e, e);
                }
            }
        }


        for(int i = 0; i < header.getChildCount(); i++){
            m.setVariable((TabulateVariable) header.getChildAt(i));
            // addToHeader is called only for the first header variable, and only when the stub is
            // empty and there are at least two dimensions.
            if( i == 0 && numDims >= 2 && stub.getChildCount() == 0){
                try{
                    m.addToHeader();    
                }
                catch(Exception e){
                    logger.error(e, e);
                }
            }
        }

        for(int i = 0; i < layers.getChildCount(); i++){
            TabulateVariable tmpVar = (TabulateVariable)
                    layers.getChildAt(i);
            // This changes the query's own layer variable, not a copy: its selected level is reset
            // to 0 when collapsing is requested and the Matrix is strictly additive.
            if(collapseLayersDims && m.isStrictlyAdditive()){
                tmpVar.setSelectedLevel(0);
            }
            m.setVariable(tmpVar);
            if( i == 0 && numDims >= 2 && stub.getChildCount() == 0){
                try{
                    m.addToHeader();    
                }
                catch(Exception e){
                    logger.error(e, e);
                }
            }
            try{
                // Every layer variable is added to layers, whether or not it was first added to
                // the header.
                m.addToLayers();
            }
            catch(Exception e){
                logger.error(e, e);
            }
        }

        if(dimmifyMeasures){
            // The virtual measure dimension is set after all real variables; it goes to the header
            // only when layers and stub are empty and numDims >= 2, then always to layers.
            MeasureDimensionVariable dimMeasure = createVirtualMeasureDimension(slicer, measures);
            m.setVariable(dimMeasure);

            if(layers.getChildCount() == 0 && numDims >= 2 && stub.getChildCount() == 0){
                try{
                    m.addToHeader();
                }
                catch(Exception e){
                    logger.error(e, e);
                }
            }

            try{
                m.addToLayers();
            }
            catch(Exception e){
                logger.error(e, e);
            }

            // If measure dimension in stub or header, then we use position to set requested order
            // if measure dimension is in layers then there are 2 possiblities: 1) not possible to
            // get matrix for measure dimension or 2) only one measure is associated with a layer so that
            // the order of measure variable are not affected. So in the latter case it is the same as above
            if(measureDimension == STUB || measureDimension == HEADER){
                // The array has room for every axis variable plus the measure dimension. E.g. stub
                // A,B, header C, layers D, STUB with order 1: stubCounter is 3, i=1 writes the
                // measure, i=2 reads child 1, giving A,M,B,C,D; with order null the measure is
                // appended after the stub, giving A,B,M,C,D.
                String [] requested = new String[stub.getChildCount() + header.getChildCount() +
                                                 layers.getChildCount() + 1];
                int counter = 0;
                // When measure dimension is not choosen, then then measure dimension is
                // appended at the outmost level in the dimension of choosen
                int stubCounter = measureDimension == STUB && measureOrder != null ?
                                    stub.getChildCount() + 1 : stub.getChildCount();
                int headerCounter = measureDimension == HEADER && measureOrder != null ?
                                    header.getChildCount() + 1 : header.getChildCount();

                boolean ADDED_MEASURE = false;
                for(int i = 0; i < stubCounter; i++){
                    if( measureDimension == STUB && measureOrder != null && measureOrder.intValue() == i){
                        requested[counter] = dimMeasure.getCode();
                        ADDED_MEASURE = true;
                    }
                    else{
                        // Once the measure has taken slot i, later slots read the child one index
                        // back, so no stub child is skipped.
                        int childPlacement = ADDED_MEASURE ? i - 1 : i;
                        TabulateVariable variable = (TabulateVariable) stub.getChildAt(childPlacement);
                        requested[counter] = variable.getCode();
                    }
                    counter++;
                }

                if(measureDimension == STUB && measureOrder == null){
                    requested[counter] = dimMeasure.getCode();
                    counter++;
                }

                ADDED_MEASURE = false;
                for(int i = 0; i < headerCounter; i++){
                    if( measureDimension == HEADER && measureOrder != null && measureOrder.intValue() == i){
                        requested[counter] = dimMeasure.getCode();
                        ADDED_MEASURE = true;
                    }
                    else{
                        // Same shift as for the stub, applied to header children after the measure
                        // has been placed.
                        int childPlacement = ADDED_MEASURE ? i - 1 : i;
                        TabulateVariable variable = (TabulateVariable) header.getChildAt(childPlacement);
                        requested[counter] = variable.getCode();
                    }
                    counter++;
                }

                if(measureDimension == HEADER && measureOrder == null){
                    requested[counter] = dimMeasure.getCode();
                    counter++;
                }

                for(int i = 0; i < layers.getChildCount(); i++){
                    TabulateVariable variable = (TabulateVariable) layers.getChildAt(i);
                    requested[counter] = variable.getCode();
                    counter++;
                }

                // After the requested order is set, the measure dimension is taken out of layers
                // and, for STUB only, added to the stub.
                m.setRequestedOrder(requested);
                m.removeFromLayers();
                if(measureDimension == STUB){
                    m.addToStub();
                }
            }
        }
        // Set on every path, with or without dimmify.
        m.setContentType(ContentType.MEASURES);
        return m;
    }

    /**
     * Builds a variable coded VIRTUAL with an all-level root, then one category per enabled
     * statistic of each slicer measure, in the fixed order sum, avg, count, min, max, value, named
     * by measure name plus suffix. E.g. name pop, label Population, with sum and avg gives pop_sum
     * "Population, sum" and pop_avg "Population, average"; with sum alone, the label is plain
     * "Population".
     */
    private MeasureDimensionVariable createVirtualMeasureDimension(MDXSlicerDimension slicer,
                        MeasureVariable [] measures){
        List<MeasureVariable> measureVars = new ArrayList<MeasureVariable>(slicer.getChildCount());
        TabulateVariable tmpVar = new TabulateVariable(VIRTUAL, translation.getString("meas"),
                0);
        // Sized for six statistics per measure, the most one measure can enable.
        List<TabulateCategory> subset = new ArrayList<TabulateCategory>(slicer.getChildCount() * 6);
        tmpVar.setIsAlphaNumeric(true);
        tmpVar.addCategory(new TabulateCategory("ALL-LEVEL", translation.getString("ALL_LEVEL"), 0.0, true), 0,i18n.getString("table_96"));
        for(int i = 0; i < slicer.getChildCount(); i++){
            MeasureVariable tmpMv = (MeasureVariable) slicer.getChildAt(i);
            measureVars.add(tmpMv);
            boolean singleMeasureType = isMeasureSingleType(tmpMv);

            if(tmpMv.getHasSum()){
                MeasureTabulateCategory msrCat = new MeasureTabulateCategory(tmpMv.getName() + "_sum",
                        tmpMv.getLabel() + (singleMeasureType ? "" : ", sum"), 0.0, true);
                assignValues(subset, msrCat, tmpMv, tmpVar);
            }

            if(tmpMv.getHasAvg()){
                MeasureTabulateCategory msrCat = new MeasureTabulateCategory(tmpMv.getName() + "_avg",
                        tmpMv.getLabel() + (singleMeasureType ? "" : ", average"), 0.0, true);
                assignValues(subset, msrCat, tmpMv, tmpVar);
            }


            if(tmpMv.getHasCount()){
                MeasureTabulateCategory msrCat = new MeasureTabulateCategory(tmpMv.getName() + "_count",
                        tmpMv.getLabel() + (singleMeasureType ? "" : ", count"), 0.0, true);
                assignValues(subset, msrCat, tmpMv, tmpVar);
            }


            if(tmpMv.getHasMin()){
                MeasureTabulateCategory msrCat = new MeasureTabulateCategory(tmpMv.getName() + "_min",
                        tmpMv.getLabel() + (singleMeasureType ? "" : ", min"), 0.0, true);
                assignValues(subset, msrCat, tmpMv, tmpVar);
            }


            if(tmpMv.getHasMax()){
                MeasureTabulateCategory msrCat = new MeasureTabulateCategory(tmpMv.getName() + "_max",
                        tmpMv.getLabel() + (singleMeasureType ? "" : ", max"), 0.0, true);
                assignValues(subset, msrCat, tmpMv, tmpVar);
            }

            if(tmpMv.getHasValue()){
                MeasureTabulateCategory msrCat = new MeasureTabulateCategory(tmpMv.getName() + "_value",
                        tmpMv.getLabel(), 0.0, true);
                assignValues(subset, msrCat, tmpMv, tmpVar);
            }
        }
        // finish runs only after every category is added. The same measureVars list is given to
        // the dimension and to measures[0], which getEmptyCube fills with the combined measure
        // before calling here.
        tmpVar.finish();
        MeasureDimensionVariable mtv = new MeasureDimensionVariable(tmpVar);
        mtv.setMeasureVariables(measureVars);
        measures[0].setMeasureVariables(measureVars);
        // subset holds only measure categories, not the ALL-LEVEL root, so selected category 0 is
        // the first measure statistic.
        mtv.setCategories(subset.toArray(new TabulateCategory[0]));
        mtv.setSelectedCategory(0);
        return mtv;
    }


    /**
     * Each category is recorded in subset, added to tmpVar at level 1 under the MEASURES label and
     * attached under the root category, and gets the source measure's decimals and rounding.
     */
    private void assignValues(List<TabulateCategory> subset,
                              MeasureTabulateCategory msrCat, MeasureVariable tmpMv, TabulateVariable tmpVar) {
        subset.add(msrCat);

        msrCat.setPreferredNumberOfDecimals(tmpMv.getDecimals());
        msrCat.setOrignalMeasureVariable(tmpMv);
        tmpVar.addCategory(msrCat, 1, translation.getString("MEASURES"));
        tmpVar.getRootCategory().addSubCategory(msrCat);
        msrCat.setRoundTo(tmpMv.getRoundTo());
    }

    //Rather than checking the measure code, we check the number of measure types that have been chosen
    private boolean isMeasureSingleType(MeasureVariable tmpMv) {
        int numberOfTypes = 0;

        if(tmpMv.getHasAvg())
            numberOfTypes++;
        if(tmpMv.getHasCount())
            numberOfTypes++;
        if(tmpMv.getHasMax())
            numberOfTypes++;
        if(tmpMv.getHasMin())
            numberOfTypes++;
        if(tmpMv.getHasSum())
            numberOfTypes++;
        if(tmpMv.getHasValue())
            numberOfTypes++;

        // Zero or one enabled statistic counts as single; e.g. sum alone gives 1 and true, sum
        // plus avg gives 2 and false, which adds suffixes to labels.
        boolean singleMeasureType = numberOfTypes < 2;
        return singleMeasureType;
    }


    /**
     * The result for SLICER is cast again by callers that need slicer methods.
     */
    public MDXAxisDimension getAxis(int axisNumber){
         return (MDXAxisDimension)getChildAt(axisNumber);
    }


    /**
     * Multiplies category counts over all variables on the three tabulation axes, skipping the
     * slicer; with every axis empty the result is 1.
     */
    public int getCellCount(){
        int cellCount = 1;
        for (int i = 0; i < NUMBER_OF_AXES; i++){
            if ( ! axisIsEmpty(i)){
                Enumeration e = getChildAt(i).children();
                while (e.hasMoreElements()){
                    cellCount *= ((TabulateVariable)e.nextElement()).getNumCategories();
                }
            }
        }
        return cellCount;
    }

    /**
     * Moves only the first variable whose code matches, removing it before adding it to newAxis;
     * when none matches, nothing changes.
     */
    public void moveBetweenAxes(int oldAxisNumber, int newAxisNumber, String code){
        MDXAxisDimension oldAxis = getAxis(oldAxisNumber);
        MDXAxisDimension newAxis = getAxis(newAxisNumber);

        for (int i = 0; i < oldAxis.getChildCount(); i++) {

            String tmpVarCode = ((MDXTabulateVariable) oldAxis.getChildAt(i)).getCode();
            if (tmpVarCode.equals(code)){
                newAxis.addVariable((MDXTabulateVariable)oldAxis.remove(i));
                break;
            }
        }

    }

    /**
     * Searches the tabulation axes in order; a match found on newAxisNumber itself is skipped and
     * the search goes on, so a variable already on the target stays put.
     */
    public void moveBetweenAxes(int newAxisNumber, String code){

        for (int i = 0; i < NUMBER_OF_AXES; i++){

            MDXAxisDimension currentAxis = getAxis(i);
            boolean didFindVariable = false;

            for (int j = 0; j < currentAxis.getChildCount(); j++) {
                String tmpVarCode = ((MDXTabulateVariable) currentAxis.getChildAt(j)).getCode();
                if (tmpVarCode.equals(code)){
                    didFindVariable = true;
                    break;
                }
            }

            if((i != newAxisNumber) && didFindVariable){
              moveBetweenAxes(i, newAxisNumber, code);
              return;
            }
        }
    }

    /**
     * Both axes are emptied before refilling, and each keeps the other's original order through
     * addVariable. Passing the same axis twice re-adds its variables unchanged, since the second
     * list is then empty.
     */
    public void switchAxes(int firstAxisNumber, int otherAxisNumber) {
        MDXAxisDimension firstAxis = getAxis(firstAxisNumber);
        MDXAxisDimension otherAxis = getAxis(otherAxisNumber);

        List firstList = new ArrayList(firstAxis.getChildCount());
        List otherList = new ArrayList(otherAxis.getChildCount());

        //Remove all the content on the first and other axis
        while(firstAxis.getChildCount() > 0){
            firstList.add(firstAxis.remove(0));
        }
        while(otherAxis.getChildCount() > 0){
            otherList.add(otherAxis.remove(0));
        }

        //Switch over the content between the two axis
        ListIterator itr = firstList.listIterator();
        while(itr.hasNext()){
            otherAxis.addVariable((MDXTabulateVariable) itr.next());
        }

        itr = otherList.listIterator();
        while(itr.hasNext()){
            firstAxis.addVariable((MDXTabulateVariable) itr.next());
        }

    }

    /**
     * The method returns a dump of the content of the axis
     * @return the dump string
     */
    public String dump()
    {
        StringBuffer buffer = new StringBuffer();
        MDXAxisDimension axis;

        buffer.append("MDXQuery.dump\n");
        buffer.append("Dumping all the axes and its content\n");

        // AXES.length - 1 is 3, so only columns, rows and pages are dumped, not the slicer.
        for(int i=0; i < AXES.length -1; i++)
        {
            axis = (MDXAxisDimension) this.getChildAt(i);
            buffer.append(axis.dump());
        }

        return buffer.toString();
    }
}
