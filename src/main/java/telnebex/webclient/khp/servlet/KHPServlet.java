/*
 * Handles each KHP page request by filling a Velocity context and picking a template.
 * handleRequest first adds the viewer, translations, properties, starting catalog, reference cube
 * and, if enabled, the cube selector, then calls doMVCView. doMVCView either redirects to the cube
 * view, built from a geographical subset plus cubes or measures, or puts the selection-page
 * dimensions and the indicator tree or indicator sets in the context. The reference cube's Matrix
 * is cached in the HTTP session under its ID plus "matrix" and shared by getMatrix,
 * getGeographicalVariable, isSelectionDone and applySubset, so subsets written onto its variables
 * remain in the session. Unless the request executes, JavaScript arrays of geographical categories
 * and leaf indicators are added last.
 */
package telnebex.webclient.khp.servlet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Variable;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.CubeManager;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.MeasureDimensionVariable;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.khp.dimensions.Dimension;
import telnebex.webclient.khp.dimensions.IndicatorEntry;
import telnebex.webclient.khp.dimensions.IndicatorSets;
import telnebex.webclient.khp.dimensions.Indicators;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.SubsetRangeCalculator;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.TelnebexServlet;
import telnebex.webclient.velocity.servlet.Parameters;
import telnebex.webclient.velocity.servlet.RequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * KHP servlet extends Telnebex Servlet and introduces the Model (TelnebexServlet)
 * and helps with the View (index.vm)
 *
 */
public class KHPServlet extends TelnebexServlet
{

	/**
	 * Instance logger that records failed lookups and the request timing.
	 */
	private Log LOGGER = LogFactory.getLog(KHPServlet.class);

	/**
	 * Any exception from setup or doMVCView is caught and logged, so a template is still returned.
	 * A WebExecutorLog.CHALLENGE message is only logged at info level. The JavaScript arrays and
	 * the template choice run after the catch, whatever happened before.
	 */
	public Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context context) throws Exception
	{
		long start = System.currentTimeMillis();
        try
        {
        	//Preparing and "packaging" the core elements of the Model that are 
        	//present in individual MVC servlets :  Session, Configuration, Model, Controller
        	context.put("viewer", setUp(request, response, false));

    		//Adding variables to the context
            addTranslationToContext(context);
            addProperties(context);
            
            //Adding objects
            addObjects(context);

            
            //selecting reference cube ( value of parameter "ref" takes precedence over the value from properties file )
            addReferenceCube(request, context);

            
            // The two-cube selector is built only when the properties enable it.
            if (WebProperties.getInstance(false).displayKHPSelector())
            {
            	addReferenceSelector(request, context);
            }
            context.put("context", request.getContextPath());
            context.put("parameters", RequestWrapper.get());
            //Doing the functional part of the Model 
			doMVCView(request, context, response);
		
		} catch (Exception e)
        {
			// The exception message is compared to the challenge marker; every other exception is
			// logged as an error with its stack trace.
			if (WebExecutorLog.CHALLENGE.equals(e.getMessage())) 
			{
				LOGGER.info("Login set in browser");
			} else
			{ 
				LOGGER.error(e, e);
			}
        }
		
		long end = System.currentTimeMillis();
		LOGGER.debug("The request finished in " + (end - start) + " ms");
		
		// isExecute is true for both "exe" and "spider", so those requests never get the items and
		// indis arrays.
		if (!isExecute(request))
		{
			populateForJavascript(request, request.getSession(), context);
		}

		// A "submitframe" parameter of any value picks the submit-frame template over index.vm.
		if (isSubmitframe(request)) 
		{
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/khp/submitframe.vm");
		}
		
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/khp/index.vm");
	}
	
	/**
	 * Puts the reference cube and its alternate under "selector". Nothing is put unless both
	 * property keys are set. If a retrieval fails, the error is logged and the list is still put,
	 * holding whatever was retrieved before the failure.
	 */
	private void addReferenceSelector(HttpServletRequest request, Context context)
	{
		String refCube = WebProperties.getInstance(false).getByKey("reference_cube");
		String refCubeCostra = WebProperties.getInstance(false).getByKey("reference_cube_costra");
		if (refCube == null || refCubeCostra == null) return;
		
		List<Cube> selector = new ArrayList<Cube>(2);
		try
		{
			selector.add( (Cube) Protocol.getDB().retrieve(refCube));
			selector.add( (Cube) Protocol.getDB().retrieve(refCubeCostra));	      	
		} catch (Exception e)
		{
			LOGGER.error(e,e);
			// Ignore any error here
		}
		context.put("selector", selector);
	}

	/**
	 * The "ref" parameter wins over the reference_cube property; the value is put as a string and
	 * is not resolved here.
	 */
	private void addReferenceCube(HttpServletRequest request, Context context)
	{
		String refCube = request.getParameter("ref");
		if (refCube == null) 
		{
			refCube = WebProperties.getInstance(false).getByKey("reference_cube");
		}
		context.put("refCube",refCube);
	}


	/**
	 * Adding objects to a context
	 * 
	 * @param context
	 */
	private void addObjects(Context context)
	{
		// Only catalogIdString reaches the context, as "startingpoint": the ID of the catalog from
		// Parameters or, with no catalog, the configured starting point.
		StringBuilder builder = new StringBuilder();
        Catalog catalog = Parameters.get().getCatalog();
        String catalogIdString="";
        if (catalog  != null)  
        {
            catalogIdString=catalog.getID().toString();
        }
        else {
            catalogIdString=WebProperties.getInstance(false).getStartingPoint();
        }
        builder.append("&amp;catalog=");
        builder.append(catalogIdString);
        context.put("startingpoint",catalogIdString);
	}

    /**
     * Builds string entries shaped like ['label','code'], with labels escaped for JavaScript. A
     * failure while building the category list is logged and leaves "items" unset, but the
     * indicator list is still built.
     */
    private void populateForJavascript(HttpServletRequest request, HttpSession session, Context context) throws Exception
    {
		try 
		{
			//getGeographicalVariable returns the variable of type geographical
			TabulateVariable variable = getGeographicalVariable(request, session);
	    	List<TabulateCategory> categories = new ArrayList<TabulateCategory>(variable.getCatCount());
	    	// Collects the categories of the geographical variable in depth-first order into a
	    	// list sized by its category count.
	    	variable.getRootCategory().traverseDepthFirst(categories);
	    	// Drops the first collected entry, which is taken as the root, so only the categories
	    	// beneath it are listed.
	    	categories.remove(0);

	    	List<String> items = new ArrayList<String>(categories.size());
	    	for (int i = 0; i < categories.size(); i++)
			{
				TabulateCategory tabulateCategory = categories.get(i);
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("[");
				stringBuilder.append("\'").append(HTMLUtils.escapeJavaScript(tabulateCategory.getLabel())).append("\'");
				stringBuilder.append(",");
				// The code is the variable code joined to the category code, e.g. variable "geo"
				// and category "05" give "geo05". putSelectedCategory builds its "selected" value
				// in the same form.
				stringBuilder.append("\'").append(variable.getCode()).append(tabulateCategory.getCode()).append("\'");
				stringBuilder.append("]");
				// Every item except the last carries a trailing comma.
				if (i < categories.size() - 1) stringBuilder.append(",");
				items.add(stringBuilder.toString());
			}
			context.put("items", items);
	    	
		} catch (Exception e)
		{
			LOGGER.error(e,e);
		}
    	
		Indicators indicators = null;
		// Reuses the tree doMVCView already put in the context. In sets mode, or when that branch
		// did not run, a fresh tree is built from the request.
		if (!context.containsKey("indicators"))
		{
			indicators = addIndicators(request);
		}
		else
		{
			indicators = (Indicators) context.get("indicators");
		}
		
		// Only leaf nodes are listed, and they are cast to IndicatorEntry. Here the comma goes
		// before every entry except the first, unlike the trailing comma used for items.
		Enumeration children = indicators.getRoot().depthFirstEnumeration();
		List<String> indis = new ArrayList<String>();
		boolean first = true;
		while (children.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
			if (!node.isLeaf()) continue;
			StringBuilder stringBuilder = new StringBuilder();
			if (!first)
				stringBuilder.append(",");
			
			first = false;
			IndicatorEntry indicatorEntry = (IndicatorEntry) node;
			stringBuilder.append("[");
			stringBuilder.append("\'").append(HTMLUtils.escapeJavaScript(indicatorEntry.getLabel())).append("\'");
			stringBuilder.append(",");
			stringBuilder.append("\'").append(indicatorEntry.getCode()).append("\'");
			stringBuilder.append("]");
			indis.add(stringBuilder.toString());
		}
		context.put("indis", indis);    	
    }

    
	/**
	 * Chooses between redirecting to the cube view and preparing the selection page. The table
	 * comes from the session cache, so subsets set here change the cached matrix.
	 */
	private void doMVCView(HttpServletRequest request, Context context, HttpServletResponse response) throws Exception
	{
		Matrix table = getMatrix(request, request.getSession());

		
		//cubeUrls is a list of cube or measure URLs
		//as given by the cube=URL parameters in the bookmark url. 

		List<String> cubeUrls = new LinkedList<String>();
		
		// An execute request without a complete selection is accepted only when a set-selection
		// bookmark is present. That bookmark's catalog is expanded into cube and measure IDs;
		// without one, "selectionNotValid" sends the client back to selection mode.
		if (isExecute(request) && !isSelectionDone(request))
		{
			
			//legit set selection bookmark handling
			if(isSetSelection(request))
			{
				cubeUrls.addAll(expandSetSelectionToCubesAndMeasures(request));
			}
			else 
			{
				//in here one can't get both geographical variable and indicator
				//so set the client back to selection mode
				context.put("selectionNotValid", true);
			}

		}
		// Redirect branch. It needs an execute request plus either a complete selection or a set
		// selection.
		if (isExecute(request) && (isSelectionDone(request) || isSetSelection(request)))
		{
			
			
			applySubset(table, request);
			// Name/value pairs taken from the subsetted table. They supply the geographical subset
			// value and, for spider charts, the page size.
			Map<String, String[]> link = URLUtils.getNameValuePairs(table);
			StringBuilder url = new StringBuilder();

			// Each non-measure variable becomes a URL part. A geographical variable coded "area"
			// gives "&stubs=area&areasubset=" followed by the first value of the "areasubset"
			// pair. Time variables become headers and all others become layers.
			int length = table.getOrderOfVars().length;
			for (int i = 0; i < length; i++)
			{
				TabulateVariable current = table.getVariable(i);
				if ((current instanceof MeasureDimensionVariable)) continue;
				// type 2 is the geographical variable, type 1 goes to the headers
				if (current.getType() == TabulateVariable.GEOGRAPHICAL)
				{
					url.append("&").append("stubs").append("=");
					url.append(current.getCode());
					String subsetCode = current.getCode() + "subset";
					url.append("&");
					url.append(subsetCode);
					url.append("=");
					url.append(link.get(subsetCode)[0]);
				} else if (current.getType() == TabulateVariable.TIME)
				{
					url.append("&").append("headers").append("=");
					url.append(current.getCode());
				} else
				{
					url.append("&").append("layers").append("=");
					url.append(current.getCode());
				}
			}
			// A "virtual" stub is always appended after the table's variables.
			url.append("&").append("stubs").append("=").append("virtual");
			
			// In set-selection mode the cube list comes only from the expansion above; otherwise
			// the request's "cube" values are added.
			if (!isSetSelection(request))
			{
				//add cube objects
				String[] cubes = request.getParameterValues("cube");
				cubeUrls.addAll(Arrays.asList(cubes));
			}
			
			//collect the cubes and measures
			Map<String, Cube> cubeobjects = new LinkedHashMap<String, Cube>();
			// A measure (Variable) pulls in every cube of its study and adds "shortId=name" for
			// each cube, e.g. "&c1=rate". A Cube is stored directly. The LinkedHashMap keeps
			// first-seen order and holds one cube per ID string.
			for(String cubeUrl:cubeUrls)
			{
				RDFObject object = (RDFObject) Protocol.getDB().retrieve( cubeUrl );
				if (object instanceof Variable)
				{
					// Measure.... handle this as a dynamic cube
					Variable variable = (Variable) object;
					String value = variable.getName();
					List foundcubes = ((Variable) object).getStudy().getCubes();
					for (Object foundcube : foundcubes)
					{
						Cube cube = (Cube) foundcube;
						if (!cubeobjects.containsKey(cube.getID()))
						{
							cubeobjects.put(cube.getID().toString(), cube);
						}
						url.append("&");
						url.append(cube.getShortId());
						url.append("=");
						url.append(value);
					}
				} else if (object instanceof Cube)
				{
					cubeobjects.put(object.getID().toString(), (Cube) object);
				}				
			}
			Collection<Cube> toadd = cubeobjects.values();
			
			// Each collected cube is added once as a "cube" parameter, after the measure
			// parameters.
			for (Cube cube : toadd)
			{
				url.append("&cube=");
				url.append(cube.getID().toString());
			}
			String sub = url.toString();
			// The first part starts with "&", so it is stripped to start the query string.
			if (sub.startsWith("&")) sub = sub.substring(1);
	
			String catalog = "";
			// Only the catalog and setselection values are URL-encoded; the other values are
			// appended as they are.
			if (request.getParameter("catalog") != null) catalog = "&catalog=" + URLEncoder.encode(request.getParameter("catalog"), "UTF-8");
			
			String setSelectionCatalog = "";
			if (isSetSelection(request)) setSelectionCatalog = "&setselection=" + URLEncoder.encode(request.getParameter("setselection"), "UTF-8");
			
			String submode = "";
			// A spider request asks for a graph view, with the first category of the geographical
			// variable as the reference category.
			if (isSpider(request)) 
			{
				submode = "&submode=graph&charttype=spider&unfold=true&refCat=" + getReferenceCategory(table);
				if (link.containsKey("page_width") && link.containsKey("page_height"))
				{
					submode += "&page_width=" + link.get("page_width")[0] + "&page_height=" + link.get("page_height")[0];
				}
			} 
			
			// The reference cube is resolved again from "ref" or the property, so the redirect
			// keeps the same reference cube.
			response.sendRedirect(request.getContextPath() + "/velocity?" + sub + submode + "&v=2&measure=common&mode=cube&ref=" + getReferenceCube(request).getID().toString() + catalog + setSelectionCatalog);			
		} else
		{
			// Selection page branch. Requests whose URI ends in ".js" skip the "selected"
			// category.
			if (!isJavascriptRequest(request)) putSelectedCategory(request, context);

			int length = table.getOrderOfVars().length;
			
			// Sized to one fewer than the table's variables.
			List<Dimension> dimensions = new ArrayList<Dimension>(length - 1);

			for (int i = 0; i < length; i++)
			{
				TabulateVariable variable = table.getVariable(i);
				// Measure-dimension and time variables are left off the selection page. A
				// "<code>subset" parameter is expanded into its category range, and a null result
				// becomes an empty category array.
				if (variable instanceof MeasureDimensionVariable || variable.getType() == TabulateVariable.TIME) continue;
				String subset = request.getParameter(variable.getCode() + "subset");
				if (subset != null)
				{
					//SubsetRangeCalculator returns the categories in the range
					List<Category> cats = SubsetRangeCalculator.expandRange(variable, subset);
					//convert the list to an array
					Category[] categories = null;
					if(null != cats){
						categories = (Category[]) cats.toArray(new Category[cats.size()]);
					}
					else{
						//an empty array of categories
						categories = new Category[0];
					}
					
					variable.setCategories(categories);
				}
				// The Dimension records whether a subset was requested for that variable.
				dimensions.add(new Dimension(variable, subset != null));
			}
			
			// The selection mode comes from the properties: "sets" builds indicator sets, and any
			// other value builds the indicator tree.
			if ("sets".equals(WebProperties.getInstance(false).getKHPSelectionMode()))
			{
				context.put("indicatorsets", addSets(request));				
			} else
			{
				context.put("indicators", addIndicators(request));
			}
			context.put("dimensions", dimensions);
		}
	}

	/**
	 * Walks the bookmark catalog's indicator tree: the root's first child and then that child's
	 * children. Catalog children are skipped. A cube entry with children contributes the IDs of
	 * its variable children that are not marked noSpider. A cube entry without children
	 * contributes its own ID.
	 */
	private List<String> expandSetSelectionToCubesAndMeasures(HttpServletRequest request) throws Exception
	{
		List<String> expandedSetCubes = new LinkedList<String>();
		
		//Adding indicators to the Model
		//get the bookmark catalog from parameters
		Catalog setSelectionCatalog = Parameters.get().getSetSelectionCatalog();
		List<RDFObject> unaryList = new LinkedList<RDFObject>();
		unaryList.add(setSelectionCatalog);
		Indicators indicators=new Indicators(unaryList);	
		
		//get the root of the indicator tree
		DefaultMutableTreeNode rootEntry = (DefaultMutableTreeNode) indicators.getRoot();
		//get bookmarked catalog entry
		TreeNode indicatorNode = rootEntry.getChildAt(0);
		if(indicatorNode instanceof IndicatorEntry)
		{
			IndicatorEntry indicator = (IndicatorEntry) indicatorNode;
			if(indicator.isCatalog())
			{
				int numOfCubesAndMeasures = indicator.getChildCount();
				for(int i=0; i<numOfCubesAndMeasures; i++)
				{
					TreeNode cubeNode = indicator.getChildAt(i);
					if(cubeNode instanceof IndicatorEntry)
					{
						IndicatorEntry cube = (IndicatorEntry) cubeNode;
						if(!cube.isCatalog())
						{
							if(cube.getChildCount() > 0 )
							{
								for(int j=0; j<cube.getChildCount(); j++)
								{
									TreeNode measureNode = cube.getChildAt(j);
									// Children of a cube entry are cast to IndicatorEntry without
									// a type check.
									IndicatorEntry measure = (IndicatorEntry ) measureNode;
									if(measure.isVariable() && !measure.noSpider())
									{
										expandedSetCubes.add(measure.getId());
									}
								}
								
							}
							else
							{
								//a cube without measure variables  
								expandedSetCubes.add(cube.getId());
							}
						}
					}					
				}				
			}
		}
		return expandedSetCubes;
	}

	private boolean isSetSelection(HttpServletRequest request)
	{
		return request.getParameter("setselection") != null;
	}
	
	/**
	 * Returns the code of the first category of the first geographical variable, or null when the
	 * table has none.
	 */
	private String getReferenceCategory(Matrix table)
	{
		TabulateVariable[] variables = table.getAllVariables();
		for (TabulateVariable variable : variables)
		{
			if (variable.getType() == TabulateVariable.GEOGRAPHICAL)
			{
				return variable.getCategories()[0].getCode(); 
			}
		}
		return null;
	}
	

	private boolean isSpider(HttpServletRequest request)
	{
		return request.getParameter("spider") != null;
	}
	
	private boolean isSubmitframe(HttpServletRequest request)
	{
		return request.getParameter("submitframe") != null;
	}
	
	/**
	 * A spider request counts as an execute request even without "exe".
	 */
	private boolean isExecute(HttpServletRequest request)
	{		
		return (request.getParameter("exe") != null || request.getParameter("spider") != null);
	}
	
	/**
	 * With no catalog in Parameters, the tree is built from every server in Config. The nodes for
	 * the requested cubes and measures are then opened.
	 */
	private Indicators addIndicators(HttpServletRequest request) throws Exception
	{
		//see what is the catalog 
		Catalog catalog = Parameters.get().getCatalog();
		List objects;
        //no selection of catalog this get all catalogs in the Config.
		if(catalog == null)
		{
			objects=Config.getInstance().getServerList();
		}
		//an individual catalog is selected
		else 
		{
			objects = new ArrayList<RDFObject>(1);
			objects.add(catalog);
		}
		//Indicators is the MODEL
		Indicators indicators=new Indicators(objects);	
		List<RDFObject> cubes = getObjectsToOpen(request);
		if (cubes != null && cubes.size() > 0) indicators.openTree(cubes);
		return indicators;
	}
	
	/**
	 * The set-based client requires a catalog and throws without one; the bookmarked catalog is
	 * passed along as is.
	 */
	private IndicatorSets addSets(HttpServletRequest request) throws Exception
	{
		//see what is the catalog
		Catalog bookmarkedCatalog = Parameters.get().getSetSelectionCatalog();
		Catalog catalog = Parameters.get().getCatalog();
		if (catalog==null) {
		    throw new Exception("No valid catalog provided for set-based client!");
		}
		return new IndicatorSets(catalog, bookmarkedCatalog);
	}

	/**
	 * For each "cube" value, when it resolves to a Cube, request parameters named by the cube's
	 * short ID select study variables by name. Unknown names are ignored. Whatever the URL
	 * resolves to is added after them, e.g. "c1=rate" yields the variable rate and then the cube.
	 * A failing URL is logged and skipped.
	 */
	private List<RDFObject> getObjectsToOpen(HttpServletRequest request)
	{
		String[] cubes = request.getParameterValues("cube");
		List<RDFObject> found = new LinkedList<RDFObject>();
		if (cubes != null)
		{
			for (String cube : cubes)
			{
				try
				{
					RDFObject apiObject = (RDFObject) Protocol.getDB().retrieve(cube);
					if (apiObject instanceof Cube)
					{
						Cube apiCube = (Cube) apiObject;
						String shortId = apiCube.getShortId();
						String[] variableNames = request.getParameterValues(shortId);
						if (variableNames != null)
						{
							List measureVariables = apiCube.getStudy().getVariables();
							Hashtable<String, Variable> nameHash = new Hashtable<String, Variable>();
							for (int i = 0; i < measureVariables.size(); i++)
							{
								Variable measureVariable = (Variable) measureVariables.get(i);
								String name = measureVariable.getName();
								nameHash.put(name, measureVariable);
							}
							for (String name : variableNames)
							{
								if (nameHash.containsKey(name))
								{
									found.add(nameHash.get(name));
								}
							}
						}
					}
					found.add((RDFObject) Protocol.getDB().retrieve(cube));
				} catch (Exception e)
				{
					LOGGER.error(e,e);
				}
			}
		}
		return found;
	}

    /**
     * Splits the request URI on "/" and needs at least three tokens. The third token is appended
     * to the geographical variable code, e.g. "/app/khp/05" gives "geo05" when that code is "geo".
     */
    private void putSelectedCategory(HttpServletRequest request, Context context) throws Exception
    {
    	String url = request.getRequestURI();
    	StringTokenizer tokens = new StringTokenizer(url, "/");
    	if (tokens.countTokens() <= 2) return;
    	tokens.nextToken();
    	tokens.nextToken();
    	context.put("selected", getGeographicalVariable(request, request.getSession()).getCode() + tokens.nextToken()); 
    }

    /**
     * Applies the requested subsets to the variables of the table.
     * @param table
     * @param request
     */
    private void applySubset(Matrix table, HttpServletRequest request)
    {
        // Each "<code>subset" value is looked up by category code, and the variable keeps only
        // those categories in parameter order. The change lands on the session-cached matrix.
        int length = table.getOrderOfVars().length;
        for (int i = 0; i < length; i++)
        {
            TabulateVariable variable = (TabulateVariable) table.getVariable(i);
            String[] subset = request.getParameterValues(variable.getCode() + "subset");
            if (subset != null && subset.length > 0)
            {
                List<TabulateCategory> cats = new ArrayList<TabulateCategory>(subset.length);
                for (int j = 0; j < subset.length; j++)
                {
                    cats.add( (TabulateCategory) variable.getCategory(subset[j]));
                }
                variable.setCategories(cats.toArray(new TabulateCategory[0]));
            }
        }
    }

    /**
     * Test if selection is done ( a geography subset and cubes must be present) 
     * @param request
     * @return
     */
    private boolean isSelectionDone(HttpServletRequest request)
    {
        // Any exception, such as a failed cube lookup, counts as an incomplete selection.
        try
        {
        	//Get the spatial variable for the current cube
            TabulateVariable variable = getGeographicalVariable(request, request.getSession());
            //the subset codes of the spatial variable must be present
            String[] subset = request.getParameterValues(variable.getCode()+ "subset");
            if(subset == null || subset.length == 0)
            {
            	return false;
            }
            //check that at least one cube or measure is given
            String[] cubes = request.getParameterValues("cube");
            if(cubes == null || cubes.length == 0)
            {
            	return false;
            }
            
        } catch (Exception e)
        {
            LOGGER.error(e,e);
            return false;
        }
        return true;
    }
	
	/**
	 * Caches one Matrix per reference cube in the session, keyed by the cube ID plus "matrix".
	 * Only the first request for a cube builds it from the CubeManager's default data.
	 */
	private Matrix getMatrix(HttpServletRequest  request, HttpSession session) throws Exception
	{
		//get reference cube
		Cube cube = getReferenceCube(request);
		// A null here means neither "ref" nor the property gave a cube.
		if (cube == null)
		{
			throw new IllegalStateException("No reference cube is given in the properties file");
		}
		
		Matrix table = (Matrix) session.getAttribute(cube.getID().toString() + "matrix");
		if (table == null)
		{
			CubeManager manager = new CubeManager(cube, false);
			TabulateData data = manager.getDefaultCubeData(false);
			table = data.getTable();
			session.setAttribute(cube.getID().toString() + "matrix", table);

		}
		
		return table;
	}
	
	private Cube getReferenceCube(HttpServletRequest request) throws Exception
	{
		String url = request.getParameter("ref");
		if (url == null) url = WebProperties.getInstance(false).getByKey("reference_cube");
		return (Cube) Protocol.getDB().retrieve(url);		
	}
	
	private boolean isJavascriptRequest(HttpServletRequest request)
	{
		// Recognised only by the ".js" suffix of the request URI.
		return request.getRequestURI().endsWith(".js");
	}
		
    /**
     * Returns the first variable of the cached table whose type is GEOGRAPHICAL, or null when
     * there is none.
     */
    private TabulateVariable getGeographicalVariable(HttpServletRequest request, HttpSession session) throws Exception
    {
    	Matrix table  = getMatrix(request, session);
		
    	if (table != null)
    	{
	        int length = table.getOrderOfVars().length;
	        for (int i = 0; i < length; i++)
	        {
	            TabulateVariable current = table.getVariable(i);
	            // type 2 marks the geographical variable
	            if (current.getType() == TabulateVariable.GEOGRAPHICAL)
	            {
	                return current;
	            }
	        }
    	}
        return null;
    }

}
