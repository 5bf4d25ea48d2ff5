/*
 * Wraps one tabulated category as a tree node for the page. It gives the category's label and
 * code, links that either drill into it or select it as the area, and CSS indents derived from its
 * depth. Profiler builds these nodes and links them with the inherited tree methods.
 */
package telnebex.webclient.velocity.cube.area;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;

public class CategoryItem extends DefaultMutableTreeNode{
	
	private TabulateCategory category;
	private HttpServletRequest request;
	/**
	 * When false, the root does not count as a level, so every depth is one less.
	 */
	private boolean useRoot;
	
	public CategoryItem(TabulateCategory category, HttpServletRequest request, boolean useRoot){
		this.category = category;
		this.request = request;
		this.useRoot = useRoot;
	}
	
	public String getLabel() {
		return category!=null? category.getLabel() : null;
	}
	
	public String getCode() {
		return category!=null? category.getCode() : null;
	}

	/**
	 * A null category is reported as not a leaf.
	 */
	public boolean getIsLeaf() {
		return category!=null? category.getChildCount()==0 : false;
	}

	public String getDrilldownUrl() {
		// The existing drill parameter is removed first so the URL carries only one value. "&amp;"
		// because the URL is written into HTML.
		StringBuffer buffer = getUrlPrefix(new String[]{Profiler.drillParamter});
		buffer.append("&amp;");
		buffer.append(Profiler.drillParamter);
		buffer.append("=");
		buffer.append(getCode());
		return buffer.toString();
	}

	/**
	 * The query is rebuilt without the named parameters, so the value appended afterwards is the
	 * only one of its name.
	 */
	private StringBuffer getUrlPrefix(String[] remove) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(ServletUtils.getServletUrlPrefix(request, null));
		buffer.append("?");
		buffer.append(URLUtils.excludeQueryParameter(remove));
		return buffer;
	}

	/**
	 * Drops both the drill and the area parameter, so after selecting an area Profiler builds the
	 * tree from the root again.
	 */
	public String getSelectUrl() {
		StringBuffer buffer = getUrlPrefix(new String[]{Profiler.drillParamter, Profiler.areaParamter});
		buffer.append("&amp;");
		buffer.append(Profiler.areaParamter);
		buffer.append("=");
		buffer.append(getCode());
		return buffer.toString();
	}

	/**
	 * The left margin grows more negative with depth, e.g. level 2 gives "margin-left: -30px".
	 */
	public String getULStyle() {
		int level = getCalculatedLevel();
		StringBuffer buffer = new StringBuffer();
		buffer.append("margin-left: ");
		buffer.append(-15*level);
		buffer.append("px");
		return buffer.toString();
	}

	/**
	 * Leaves get one extra 15px step: at level 2 a leaf gives "padding-left: 45px" and a non-leaf
	 * gives "30px".
	 */
	public String getLIStyle() {
		int level = getCalculatedLevel();
		StringBuffer buffer = new StringBuffer();
		buffer.append("padding-left: ");
		buffer.append(15*(getIsLeaf() ? level+1 : level));
		buffer.append("px");
		return buffer.toString();
	}

	/**
	 * Counts parent links. Category C under P under root R gives level 2, or 1 when useRoot is
	 * false. A category without a parent always gives 0.
	 */
	private int getCalculatedLevel(){
		if(category==null) return 0;
		if(category.getParentCategory()==null) return 0;
		int level = -1;
		TabulateCategory current = category;
		while(current!=null){
			level++;
			current = current.getParentCategory();
		}
		if(!useRoot)
			level--;
		return level;
	}

}
