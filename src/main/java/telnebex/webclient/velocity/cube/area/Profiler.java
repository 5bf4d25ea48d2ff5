/*
 * Serves the area profile page for one request. It finds or creates the session-held
 * AreaProfilerImpl for the first configured cube, then applies the "area" parameter or a default
 * area. It exposes the resulting data, HTML table and category tree. The "drill" parameter picks
 * whose children form the tree, while "area" picks the subset shown in the table.
 */
package telnebex.webclient.velocity.cube.area;

import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.table.TableInfo;
import telnebex.webclient.velocity.servlet.Parameters;

public class Profiler {
	
	private AreaProfilerImpl area;
	private ResourceBundle translation;
	private HttpServletRequest request;

	public Profiler(HttpServletRequest request) throws Exception{
		this.request = request;
		this.translation = WebviewTranslation.getTranslation();
		prepareCube();
	}
	
	/**
	 * getArea must run first because it assigns the area field that the later calls use.
	 */
	private void prepareCube() throws Exception{
		getArea();
		if(request.getParameterMap().containsKey(areaParamter))
			area.setArea(request.getParameter(areaParamter));
		else
			setDefaultArea();
	}

	/**
	 * A root with a single child is skipped in favour of that child, matching how AreaProfilerImpl
	 * leaves out a single-child "ALL-LEVEL".
	 */
	private void setDefaultArea() {
		TabulateVariable variable = area.getGeographicalVariable();
		TabulateCategory rootCategory = variable.getRootCategory();
		if(rootCategory.getChildCount()==1)
			area.setArea(((Category)rootCategory.getChildAt(0)).getCode());
		else
			area.setArea(rootCategory.getCode());
	}
	
	/**
	 * The profiler is stored in the session under the cube ID plus "areaprofile", so the subset
	 * and table persist across requests for that cube.
	 */
	private void getArea() {
		try{
			Cube cube = (Cube) Parameters.get().getCubes().get(0);
			String cubeId = cube.getID().toString();
			area = (AreaProfilerImpl) request.getSession().getAttribute(cubeId+"areaprofile");
			if(area==null){
				area = new AreaProfilerImpl(cube);
				request.getSession().setAttribute(cubeId+"areaprofile", area);
			}
			// The profiler outlives the request, so the current request is set again each time
			// before any table manager is built.
			area.setRequest(request);
		}
		catch(Exception e){
			// The CHALLENGE runtime exception is rethrown to the caller. Any other failure is
			// printed, and is rethrown wrapped if no area profile could be obtained.
			if(e instanceof java.lang.RuntimeException && e.getMessage()!=null && e.getMessage().equals(WebExecutorLog.CHALLENGE)){
				throw (RuntimeException) e;
			}
			e.printStackTrace();
			if(area==null)
				throw new RuntimeException(e);
		}
	}
	
	public TabulateData getData(){
		return area != null ? area.getData() : null;
	}
	
	public List getTable(){
		return area != null ? area.getHtmlTable() : null;
	}

	/**
	 * Without a drill code, a root with several children becomes a node holding one copy of
	 * itself, marked useRoot. Otherwise the selected category's direct children become its nodes.
	 * For example, drilling into R with children A and B gives R containing A and B.
	 */
	public CategoryItem getSelectedCategoryTree(){
		TabulateCategory selected = null;
		boolean useRoot = false;
		if(request.getParameterMap().containsKey(drillParamter))
			selected = area.getCategory(request.getParameter(drillParamter));
		else{
			TabulateVariable variable = area.getGeographicalVariable();
			selected = variable.getRootCategory();
			if(selected.getChildCount()>1)
				useRoot = true;
		}
		CategoryItem root = new CategoryItem(selected, request, useRoot);
		if(useRoot)
			root.add(new CategoryItem(selected, request, useRoot));
		else if(selected.getChildCount()>0){
			Enumeration enumeration = selected.children();
			while(enumeration.hasMoreElements()){
				TabulateCategory category = (TabulateCategory) enumeration.nextElement();
				CategoryItem item = new CategoryItem(category, request, useRoot);
				root.add(item);
			}
		}
		return root;
	}


	public TabulateCategory getSelectedCategory(){
		return area.getCategory();
	}

	public TableInfo getTableInfo() {
		return new AreaTableInfo(request);
	}

	public TableParser getTableParser() {
		return area.getTableParser();
	}
	
	/**
	 * Parameter names shared with the URLs that CategoryItem builds.
	 */
	public static final String drillParamter = "drill";
	public static final String areaParamter = "area";

}
