package telnebex.webclient.spider;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.cube.CubeCache;
import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.cube.data.CubeData;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * Provides the data and form elements for the spider chart page.
 */
public class SpiderClient
{
    /**
     * Stays null when the context is not a Cube or its data never reached the cache; the public
     * getters dereference it.
     */
    private TabulateVariable geoVariable;
    private TabulateData data;
    private Cube cube;
    private MeasureDimensionVariable measureDimensionVariable;
    private Hashtable<String, List<TabulateCategory>> measureLookupTable;

    /**
     * Can block for about 40 seconds while setUp polls the cube cache.
     */
    public SpiderClient() throws Exception
    {
        setUp();
    }

    /**
     * 1. get the cube <br>
     * 2. wait till the cube is available in the cache before carrying on. <br>
     * 3. Get the tabulate data<br>
     */
    private void setUp() throws Exception
    {
    	
        // geoVariable, data and cube are only set when the request context is a Cube.
        RDFObject object = Parameters.get().getContext();
        if (object instanceof Cube)
        {
            CubeCache cubeCache = CubeOperation.getCubeCache(Parameters.get()
                    .getRequest());
            CubeData cubeData = cubeCache.get(object.getID().toString());
            int counter = 0;
            // Polls at most 100 times with a 400 ms sleep, so about 100 × 400 ms = 40 s before
            // giving up on the cache entry.
            while (cubeData == null && counter < 100)
            {
                Thread.yield();
                // An interruption here ends setUp with InterruptedException, passed on through the
                // constructor.
                Thread.sleep(400);
                Thread.yield();
                cubeData = cubeCache.get(object.getID().toString());
                counter++;
            }
            // If the data never arrived, data stays null and the measure lookup below, which reads
            // data, is skipped.
            if (cubeData != null)
            {
                data = cubeData.getData();
                geoVariable = findGeoVariable();
                cube = (Cube) object;
            }
        }
       
        if (data == null)
        {
            return;
        }
        // Find the measure variable
        measureDimensionVariable = findMeasureVariable();
        // populate measureLookupTable
        createMeasureLookupTable();

    }
    
    /**
     * @return The label of the selected geoCat, null unless the geographic
     *         variable has exactly two categories
     */
    public String getSelectedRegionLabel()
    {
        // Looks the geographic variable up again instead of using the geoVariable field.
        TabulateVariable geo = findGeoVariable();
        Category[] categories = geo.getCategories();
        // if only geoVar and the reference category then
        if (categories.length == 2)
        {
            // With exactly two categories, the one whose code differs from the reference code is
            // returned; if neither matches it, the first is.
            String other = getReferenceCategoryCode();
            for (Category category : categories)
            {
                if (!category.getCode().equals(other))
                {
                    return category.getLabel();
                }
            }

        }
        return null;
    }

    
    /**
     * Fills the measureLookupTable, grouping the measures of the measure
     * dimension variable by their code without its last "_" part.
     */
    private void createMeasureLookupTable()
    {
        // Requires a measure dimension variable; each of its root's direct children is one
        // measure.
        TabulateCategory rootCategory = measureDimensionVariable
                .getRootCategory();
        measureLookupTable = new Hashtable<String, List<TabulateCategory>>(
                rootCategory.getChildCount());
        Enumeration measures = rootCategory.children();
        while (measures.hasMoreElements())
        {
       	
            TabulateCategory measure = (TabulateCategory) measures
                    .nextElement();
            String keyBase = measure.getCode();
 
            
            // Key is the code up to its last "_": "income_2" gives "income", "a_b_c" gives "a_b".
            // A code without "_" makes lastIndexOf return -1 and substring throws.
            String key = keyBase.substring(0, keyBase.lastIndexOf("_"));
           
            List<TabulateCategory> measureList = measureLookupTable.get(key);
            if (measureList == null)
            {
                measureList = new LinkedList<TabulateCategory>();
            }
            measureList.add(measure);
            // Needed for a newly created list; re-putting an existing list is harmless. Within a
            // key, measures keep child order.
            measureLookupTable.put(key, measureList);
        }
    }

    /**
     * Gets the measures that belong to the given variable.
     * 
     * @param variable The variable whose name is looked up
     * @return The measures whose code key equals the variable's name, or null
     */
    private List<TabulateCategory> getMeasures(Variable variable)
    {
       
        // Returns null when no measure code prefix equals the variable name.
        return measureLookupTable.get(variable.getName());
    }

    
    /**
     * @return The variable that is flagged as geographical
     */
    private TabulateVariable findGeoVariable()
    {
        // Returns the first variable of type 2 in table order, or null when there is none.
        int length = data.getTable().getOrderOfVars().length;
        for (int i = 0; i < length; i++)
        {
            TabulateVariable current = data.getTable().getVariable(i);
            // type 2 marks the geographic variable
            if (current.getType() == TabulateVariable.GEOGRAPHICAL)
            {
                return current;
            }
        }
        return null;
    }
    
    /**
     * @return The category tree for the variable flagged as geographic
     */
    public TreeNode getGeoCategoryTree()
    {
        // Requires setUp to have found the cube data.
        return geoVariable.getRootCategory();
    }

    
    /**
     * @return The code of the reference category
     */
    public String getReferenceCategoryCode()
    {
    	// A non-empty request parameter wins; otherwise the root code is used, or its only child's
    	// code when the root has exactly one child.
    	Parameters parameters = Parameters.get(); 
        String code = parameters.getReferenceCatCode(); 
        if (code == null || code.length() == 0)
        {
            TabulateCategory root = geoVariable.getRootCategory();
            if (root.getChildCount() == 1)
            {
                root = (TabulateCategory) root.getFirstChild();
            }
            code = root.getCode();
        }
        return code;
    }

    /**
     * @return The code for the variable flagged as geographic, appended by
     *         "subset"
     */
    public String getGeoName()
    {
        // The "subset" suffix matches the field names getForm builds for each variable.
        return geoVariable.getCode() + "subset";
    }


    
    /**
     * @return The measures in the cube
     */
    public TreeNode getMeasureTree()
    {
        // The unlabelled root only groups the top-level sections. Any exception is printed and the
        // tree built so far is returned.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        try
        {
            List<Section> sections = cube.getStudy().getSections();
            if (sections != null && sections.size() > 0)
            {
                for (Section section : sections)
                {
                    // Only top-level sections are checked for the "_defaultSection" suffix;
                    // subsections are filtered for emptiness alone.
                    if (!isDefaultSection(section) && !isEmptySection(section))
                    {
                        SpiderTreeNode spiderTreeNode = new SpiderTreeNode(
                                section);
                        root.add(spiderTreeNode);
                        addSubSection(section, spiderTreeNode);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return root;
    }

    private boolean isEmptySection(Section section)
    {
    	 // If a getter throws, counts read so far stay: a failing getSubSections leaves both at 0,
    	 // so the section counts as empty.
    	 int	numberOfSubSections		= 0;	
    	 int	numberOfChildVariables	= 0;
    	 
    	try
    	{
    		numberOfSubSections	= section.getSubSections().size();
    		numberOfChildVariables= section.getVariables().size();
    	}
    	catch ( Exception e ) {}
    	
        return numberOfSubSections <= 0 && numberOfChildVariables <= 0;
    }
	
	
	
    private boolean isDefaultSection(Section section)
    {
    	URL sectionURI = section.getID();
    	String sectionURIAsString = sectionURI.toString(); 
    	
    	String token = "_defaultSection"; 
    	
    	
    	if ( sectionURIAsString.endsWith(token) ){
    		return true;
    	}
    		
    	return false;
    }

    
    
    /**
     * A section can contain subSections and variables. Non-empty subSections
     * are added recursively; for each variable its measures are added.
     * 
     * @param section The section to add sub-SectionTreeNodes to
     * @param sectionTreeNode The node representing this section
     */
    private void addSubSection(Section section,
            DefaultMutableTreeNode sectionTreeNode)
    {
        try
        {
            // Subsections are added before measures, so in each node subsection children precede
            // measure children. Recursion depth follows the section nesting.
            List<Section> sections = section.getSubSections();
            if (sections != null)
            {
                for (Section subSection : sections)
                {
                	if ( !isEmptySection(subSection) )	{
	                    SpiderTreeNode spiderTreeNode = new SpiderTreeNode(
	                            subSection);
	                    sectionTreeNode.add(spiderTreeNode);
	                    addSubSection(subSection, spiderTreeNode);
                	}
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
       
        // Separate try so a failure among subsections still lets this section's measures be added.
        try
        {
            List<Variable> variables = section.getVariables();
            if (variables != null)
            {
                for (Variable variable : variables)
                {
                    List<TabulateCategory> associatedMeasures = getMeasures(variable);
                    // A variable without a measure list adds nothing.
                    if (associatedMeasures == null)
                    {
                        continue;
                    }
                    for (TabulateCategory associatedMeasure : associatedMeasures)
                    {
                        SpiderTreeNode spiderTreeNode = new SpiderTreeNode(
                                associatedMeasure);
                        sectionTreeNode.add(spiderTreeNode);
                    }
                }
               
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return The code of the "MeasureDimensionVariable", the returned code =
     *         measureVariablecode + "subset"
     */
    public String getMeasureName()
    {
        // Requires a measure dimension variable; it is looked up again on each call.
        return findMeasureVariable().getCode() + "subset";
    }

    /**
     * @return The variable that is flagged as "measure dimension"
     */
    private MeasureDimensionVariable findMeasureVariable()
    {
        // Returns the first MeasureDimensionVariable in table order, or null.
        int length = data.getTable().getOrderOfVars().length;
        for (int i = 0; i < length; i++)
        {
            TabulateVariable current = data.getTable().getVariable(i);
            if (current instanceof MeasureDimensionVariable)
            {
                return (MeasureDimensionVariable) current;
            }
        }
        return null;
    }

    /**
     * Builds the form elements of the spider page.
     * 
     * @return The form elements needed for the spider page form, null if
     *         there is no data
     */
    public List<Map<String, String>> getForm()
    {
  
        // Null rather than an empty list when no cube data was loaded.
        if (data == null)
        {
            return null;
        }
        MeasureDimensionVariable measure = findMeasureVariable();
        List<Map<String, String>> result = new LinkedList<Map<String, String>>();
        Matrix table = data.getTable();
        int length = table.getOrderOfVars().length;
        // Per variable, in table order: a placement entry, a slice entry for layers only, then a
        // subset entry. For a layer "sex" with categories 1 and 2 the values are "sex", its
        // selected code, and "1,2".
        for (int i = 0; i < length; i++)
        {
            TabulateVariable variable = table.getVariable(i);
            // Hashtable rejects null keys and values, so every value put into these maps must be
            // non-null.
            Map<String, String> placement = new Hashtable<String, String>(2);
            result.add(placement);
            placement.put("value", variable.getCode());
        
            
            // The geographic and measure variables become stubs; every other variable is a layer
            // fixed to its selected category.
            if (variable.getCode().equals(geoVariable.getCode())
                    || variable.getCode().equals(measure.getCode()))
            {
            	
                placement.put("name", "stubs");
            }
            else
            {
                placement.put("name", "layers");
                Map<String, String> slice = new Hashtable<String, String>(2);
                slice.put("name", variable.getCode() + "slice");
                slice.put("value", variable.getSelectedCatCode());
                result.add(slice);
            }
            Map<String, String> subset = new Hashtable<String, String>(2);
            subset.put("name", variable.getCode() + "subset");
            subset.put("value", toString(variable.getCategories()));
         
            result.add(subset);
        }
        
        // Fixed parameters follow all variable entries, so result keeps variables first.
        Map<String, String> entries = new Hashtable<String, String>(2);
        entries.put("name", "mode");
        entries.put("value", "cube");
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "submode");
        entries.put("value", "graph");
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "charttype");
        entries.put("value", "spider");
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "cube");
        // Needs cube, which setUp only sets when the cube data was found.
        entries.put("value", cube.getID().toString());
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "study");
        entries.put("value", cube.getStudy().getID().toString());
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "refCat");
        entries.put("value", getReferenceCategoryCode());
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "page_height");
        // Concatenation with "" turns the number into its decimal string.
        entries.put("value", "" + Parameters.get().getPageHeight());
        result.add(entries);

        entries = new Hashtable<String, String>(2);
        entries.put("name", "page_width");
        entries.put("value", "" + Parameters.get().getPageWidth());
        result.add(entries);
        
        entries = new Hashtable<String, String>(2);
        // The name is the submitted field key; changing its spelling changes what the form sends.
        entries.put("name", "axsislabels");
        entries.put("value", Parameters.get().getSpiderAxsisLabelsEnabled() ? "true" : "false");
        result.add(entries);
        
        entries = new Hashtable<String, String>(2);
        entries.put("name", "pointlabels");
        entries.put("value", Parameters.get().getSpiderPointLabelsEnabled() ? "true" : "false");
        result.add(entries);
        
        String language = Parameters.get().getLanguage();
        // The language entry is left out when the parameter is null or empty.
        if (language != null && language.length() > 0)
        {
            entries = new Hashtable<String, String>(2);
            entries.put("name", "language");
            entries.put("value", language);
            result.add(entries);
        }

        return result;

    }

    /**
     * Create a list of code from a Category array
     * 
     * @param categories an array of categories in which codes are found
     * @return a list (coma separated) of codes found
     */
    private String toString(Category[] categories)
    {
        // Comma-joined codes with no leading separator: codes 1, 2, 3 give "1,2,3"; an empty array
        // gives "".
        StringBuilder builder = new StringBuilder();
        int length = categories.length;
        for (int i = 0; i < length; i++)
        {
            Category category = categories[i];
            if (i > 0)
            {
                builder.append(",");
            }
            builder.append(category.getCode());
        }
        return builder.toString();
    }

    /**
     * Returns the checked attribute if the measure with the given code is
     * selected, "" if not.
     * 
     * @param catCode Code of the category wanted.
     * @return "checked=\"checked\"" if catCode is selected, otherwise "".
     */
    public String isMeasSelected(String catCode)
    {
        // A null code is answered with "" without consulting the measure variable.
        if (catCode == null)
        {
            return "";
        }
        // Looks the measure variable up again on each call.
        return findMeasureVariable().contains(catCode) ? "checked=\"checked\"" : "";
    }

    /**
     * Returns the checked attribute if the geographic category with the given
     * code is selected, "" if not.
     * 
     * @param catCode Code of the category wanted.
     * @return "checked=\"checked\"" if catCode is selected, otherwise "".
     */
    public String isCatSelected(String catCode)
    {
    	String value = "";
        if (isCatSelectedForLabel(catCode)){
            value = "checked=\"checked\"";
        }
     
        return value;
    }

    /**
     * Returns true if the catCode is a selected geographic category other
     * than the reference category.
     * 
     * @param catCode Code of the category wanted.
     * @return true if the given catCode should be selected.
     */
    public boolean isCatSelectedForLabel(String catCode)
    {
        // The reference category never counts as selected, even when the geographic variable
        // contains it.
        return geoVariable.contains(catCode)
                && !catCode.equals(getReferenceCategoryCode());
    }
}
