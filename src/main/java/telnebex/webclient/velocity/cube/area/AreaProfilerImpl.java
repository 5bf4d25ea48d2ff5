/*
 * Holds one cube's tabulated data and narrows its first variable, taken as geography, to a chosen
 * area plus that area's ancestors. The constructor loads the default cube data and indexes every
 * category of that variable by code. setArea looks the code up, builds the ancestor chain, and
 * only when that chain differs from the current categories recomputes the matrix for each measure
 * and drops the table manager. It then builds a new TableManager if none exists, using whatever
 * request was last given to setRequest.
 */
package telnebex.webclient.velocity.cube.area;

import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.velocity.servlet.Parameters;

public class AreaProfilerImpl {

    
	private Cube cube;
	private TabulateData data;
	AreaCubeManager manager;
	/**
	 * Maps category code to TabulateCategory, filled once by a breadth-first walk; if two
	 * categories share a code, the later one visited wins.
	 */
	Hashtable categories = new Hashtable();
	private TableManager tableManager;
	private ResourceBundle translation;
    /**
     * Last code passed to setArea; the no-argument getCategory looks it up.
     */
    private String area = null;
	private HttpServletRequest request;

    public AreaProfilerImpl(Cube cube) throws Exception{
        this.cube = cube;
		// Get the translation strings
		this.translation = Parameters.get().getTranslation();
        manager = new AreaCubeManager(cube);
        data = manager.getDefaultCubeData(true);
		assert (data!=null);
		hashCategories();
	}

	public TabulateData getData(){
		assert (data!=null);
		return data;
	}

	public Matrix getTable(){
		assert (data!=null);
		assert (data.getTable()!=null);
		return data.getTable();
	}

	public void update(){
		manager.updateMatrix();
	}

    public Cube getCube(){
        return this.cube;
    }

    /**
     * Calling again with the same area keeps the existing HTML table, since the manager is only
     * dropped when the subset changed.
     */
    public void setArea(String parameter){
        area = parameter;
		boolean updated = setSubset(parameter);
		if(updated){
			update();
			fetchMeasures();
			data.changed(true);
			tableManager = null;
		}
		if(tableManager==null)
			tableManager = new TableManager(getTable(), translation, request);
    }

	/**
	 * Builds the chain from the outermost kept ancestor down to the chosen category. For example,
	 * code X under region R under an "ALL-LEVEL" root with three children gives [ALL-LEVEL, R, X].
	 */
	private boolean setSubset(String parameter){
		List toSubset = new Vector();
		TabulateCategory category = (TabulateCategory) categories.get(parameter);
		toSubset.add(0, category);
		traverseCategories(toSubset, category);

		Category[] newCategories = (Category[]) toSubset.toArray(new Category[0]);
		if(categoriesHasChanged(newCategories, getGeographicalVariable().getCategories())){
			getGeographicalVariable().setCategories(newCategories);
			return true;
		}
		return false;
	}

	/**
	 * Compares codes position by position, so the same codes in another order count as a change.
	 */
	private boolean categoriesHasChanged(Category[] newCategories, Category[] oldCategories) {
		if(newCategories.length!=oldCategories.length)
			return true;
		for(int i=0; i<newCategories.length; i++){
			if(!newCategories[i].getCode().equals(oldCategories[i].getCode()))
				return true;
		}
		return false;
	}

	/**
	 * Selects each measure in turn and calls update so each one is recomputed for the new subset,
	 * then leaves the first measure selected.
	 */
	private void fetchMeasures() {
		List measures = getTable().getMeasureList();
		for(int i=0; i<measures.size(); i++){
			getTable().setSelectedMeasure(i);
			update();
		}
		getTable().setSelectedMeasure(0);
	}

	/**
	 * Prepends ancestors until there is no parent. An "ALL-LEVEL" parent with exactly one child is
	 * left out, so the chain then starts at that single child.
	 */
	private void traverseCategories(List toSubset, TabulateCategory child){
		TabulateCategory category = child.getParentCategory();
		if(category==null)
			return;
		else if(category.getCode().equals("ALL-LEVEL") && category.getChildCount()==1)
			return;
		toSubset.add(0, category);
		traverseCategories(toSubset, category);
	}

	public TabulateVariable getGeographicalVariable() {
		return getTable().getVariable(0);
	}

	/**
	 * The walk only runs while the map is empty, so a second call does no work.
	 */
	private void hashCategories(){
		if(categories==null)
			categories = new Hashtable();
		if(categories.isEmpty()){
			List cats = new Vector();
			getGeographicalVariable().traverseBreadthFirst(cats);
			for(int i=0; i<cats.size(); i++){
				TabulateCategory tabulateCategory = (TabulateCategory) cats.get(i);
				categories.put(tabulateCategory.getCode(), tabulateCategory);
			}
		}
	}

	/**
	 * Null until setArea has created a table manager.
	 */
	public List getHtmlTable() {
		return tableManager!=null ? tableManager.getTable() : null;
	}

	public TabulateCategory getCategory(String code){
		return (TabulateCategory) categories.get(code);
	}

	public TabulateCategory getCategory(){
		return getCategory(area);
	}

	public TableParser getTableParser() {
		return tableManager;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

}
