/*
 * Builds the tree model for a search result page. Each constructor clears the "treeRootsearch"
 * session attribute, takes the root from a new TreeView, and attaches one SearchResultNode
 * labelled with the search term and hit count. The first constructor then fills that node from the
 * flat result list through createTree. The second hangs ready-made TreeNodes under one node per
 * catalog from the sorted map, and the third does the same from raw RDF objects, wrapping them in
 * nodes first. When sortVariable is set, variables are grouped under one StudySearchWrapperNode
 * per study id, kept in a Hashtable so that each study appears once.
 */
package telnebex.webclient.velocity.search.result;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Catalog;
import telnebex.api.common.EGMSResource;
import telnebex.api.common.Resource;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.tree.TreeNodeCache;
import telnebex.webclient.tree.TreeView;
import telnebex.webclient.tree.structure.CubeNode;
import telnebex.webclient.tree.structure.NoHitsHelpNode;
import telnebex.webclient.tree.structure.ResourceNode;
import telnebex.webclient.tree.structure.SearchResultNode;
import telnebex.webclient.tree.structure.StudyNode;
import telnebex.webclient.tree.structure.StudySearchWrapperNode;
import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.tree.structure.TreeRoot;
import telnebex.webclient.tree.structure.VariableNode;
import telnebex.webclient.tree.structure.VariableSearchNode;
import telnebex.webclient.velocity.servlet.Request;

public class ResultTree {
  
	/**
	 * Raw hits; their count drives the label, and createTree casts the elements to Variable when
	 * sortVariable is set, otherwise to RDFObject.
	 */
	private final List result;
	private final boolean sortVariable;
	private TreeRoot root;
	private String id;
	/**
	 * The node holding all hits under the root; setRoot or setRootRDF creates it, and createTree
	 * adds to it, so it must exist first.
	 */
	private SearchResultNode searchResult; 
	
	
	/**
	 * setRoot must run before createTree, because createTree adds to searchResult, which setRoot
	 * creates.
	 */
	public ResultTree(List result, boolean sortVariable, HttpServletRequest request, String searchedFor){
		this.result = result; 
		this.sortVariable = sortVariable; 
		setRoot(request, searchedFor, null, null);
		createTree(); 
	}
	
	
	 
	/**
	 * No createTree call here: the hits come only from parents and sorted, and an empty result
	 * list gives just the no-hits help node.
	 */
	public ResultTree(List result, boolean sortVariable, HttpServletRequest request, String searchedFor, Map<String, List<TreeNode>> sorted, List<RDFObject> parents){
		this.result = result; 
		this.sortVariable = sortVariable; 
		setRoot(request, searchedFor, parents, sorted); 
	}
	
	
	/**
	 * The boolean is not read; it keeps this signature apart from the previous one, whose map type
	 * erases to the same Map.
	 */
	public ResultTree(List result, boolean sortVariable, HttpServletRequest request, String searchedFor, Map<String, List<RDFObject>> sorted, List<RDFObject> parents, boolean test){
		this.result = result;
		this.sortVariable = sortVariable; 
		setRootRDF(request, searchedFor, parents, sorted);
	}
	
	
	/**
	 * Creates the root node for the tree.
	 * 
	 * @param request
	 */
	@SuppressWarnings("unchecked")
	private void setRoot(HttpServletRequest request, String searchedFor, List<RDFObject> parents, Map<String, List<TreeNode>> sorted){  
		// The cached search root is removed from the session before the TreeView is created; the
		// root kept is the one TreeView returns, which replaces the TreeRoot built just before it.
		String key = "treeRootsearch";
		request.getSession().removeAttribute(key);
		root = new TreeRoot(null);  
		root.addTopCatalogs();
		TreeView tree = new TreeView(request, true);
		root = tree.getTreeRoot(); 
		
		ResourceBundle translation = WebviewTranslation.getTranslation();
		if(result.size() == 0){
			// Example: searchedFor "soil" with 1 hit gives the "searchingfor" text, then ": soil
			// (1 ", the "hit" text and ")"; 0 or 2 hits use the "hits" key.
			String label = translation.getString("searchingfor") + ": " + searchedFor + " (" + result.size() + " " + (result.size() != 1 ? translation.getString("hits") : translation.getString("hit"))+ ")"; 
			searchResult = new SearchResultNode(label, "searchResult"); 
			// With no hits, parents and sorted are not consulted; the result node holds only the
			// help node.
			searchResult.add(new NoHitsHelpNode(null, true));  
		} else { 
			String label = translation.getString("searchingfor") + ": " + searchedFor + " (" + result.size() + " " + (result.size() != 1 ? translation.getString("hits") : translation.getString("hit"))+ ")"; 
			searchResult = new SearchResultNode(label, "searchResult"); 
			
			//for each of the found catalogs, both as root catalogs and the ones which are nested.
			if(parents != null){
				for(RDFObject rdfObject : parents){
					// Only Catalog parents get a node; its id is "searchResult" followed by the
					// catalog id, and other parent types are skipped.
					if(rdfObject instanceof Catalog){
						try {
							SearchResultNode catalogSearchNode = new SearchResultNode(rdfObject.getLabel(), "searchResult" + rdfObject.getID().toString());
							// sorted is keyed by the catalog id string; if it has no entry,
							// iterating the null list throws, and the catch below skips that
							// catalog.
							List<TreeNode> children = sorted.get(rdfObject.getID().toString());
							
							if(sortVariable){
								Map<String, StudyNode> quickAccess = new Hashtable();
								for(TreeNode aResult : children){
									// With sortVariable, every child must be a VariableSearchNode;
									// any other type throws here, and the catalog is dropped,
									// because it is added to searchResult only at the end.
									VariableSearchNode variable = (VariableSearchNode) aResult;
									StudyNode node = variable.getStudyNode(); 
									
									//registers each of the studies
									String nodeId = node.getID(); 
									if(quickAccess.containsKey(nodeId)){
										node = quickAccess.get(nodeId); 
									} else {
										String studylabel = node.getLabel();
										// The wrapper copies the label of the variable's own
										// StudyNode. Example: v1 (study A), v2 (B) and v3 (A) give
										// A[v1, v3] and B[v2], with studies in order of first hit.
										node = new StudySearchWrapperNode(nodeId, true);
										((StudySearchWrapperNode) node).setLabel(studylabel); 
										catalogSearchNode.add(node); 
										quickAccess.put(nodeId, node);
									}
									
									//add the variables to the study
									node.add(variable); 
								}	
							} else {
								for(TreeNode object : children){
									catalogSearchNode.add(object); 
								}
							}
							searchResult.add(catalogSearchNode); 
						} catch(Exception e){
							// A failure is printed and only abandons the current catalog; the loop
							// goes on with the next parent.
							e.printStackTrace();
						}
					}
				}
			}		
		}
		// Attached in both branches, so the root always carries exactly one search result node.
		root.add(searchResult);
		
		
	}
	
	
	private void setRootRDF(HttpServletRequest request, String searchedFor, List<RDFObject> parents, Map<String, List<RDFObject>> sorted){
		String key = "treeRootsearch";
		request.getSession().removeAttribute(key);
		root = new TreeRoot(null);  
		root.addTopCatalogs();
		TreeView tree = new TreeView(request, true);
		root = tree.getTreeRoot();
		
		ResourceBundle translation = WebviewTranslation.getTranslation();
		
		String label; 
		// With sortVariable the label is only the "variablesfound" text, with no search term or
		// count.
		if(sortVariable){
			label = translation.getString("variablesfound"); 
		} else {
				label = translation.getString("searchingfor") + ": " + searchedFor + " (" + result.size() + " " + (result.size() != 1 ? translation.getString("hits") : translation.getString("hit"))+ ")";
		}
		
		searchResult = new SearchResultNode(label, "searchResult"); 
		
		//for each of the found catalogs, both as root catalogs and the ones which are nested.
		if(parents != null){
			for(RDFObject rdfObject : parents){
				if(rdfObject instanceof Catalog){
					try {
						SearchResultNode catalogSearchNode = new SearchResultNode(rdfObject.getLabel(), "searchResult" + rdfObject.getID().toString());
						// Raw RDF objects: they are cast to Variable when sortVariable is set,
						// otherwise they are matched below by type.
						List children = (List) sorted.get(rdfObject.getID().toString());
						
						if(sortVariable){
							Map<String, StudyNode> quickAccess = new Hashtable();
							StudyNode node;
							for(Object aResult : children){
								Variable variable = (Variable) aResult;
								Study study = variable.getStudy();
								
								//registers each of the studies
								if(quickAccess.containsKey(study.getID().toString())){
									node = quickAccess.get(study.getID().toString());
								} else {
									node = new StudySearchWrapperNode(study.getID().toString(), true);
									catalogSearchNode.add(node);
									quickAccess.put(study.getID().toString(), node);
								}
								
								//add the variables to the study
								node.add(new VariableNode(variable, true, true, ""));
							}	
						} else {
							for(Object object : children){
								TreeNode current = null; 
								// Studies, EGMS resources and cubes get their matching node type;
								// the EGMSResource test comes before the Cube test.
								if(object instanceof Study){
									current = new StudyNode((Study)object, true);
								} else if (object instanceof telnebex.api.common.EGMSResource){
									current = new ResourceNode((telnebex.api.common.Resource)object, true);
								} else if (object instanceof Cube){  
									current = new CubeNode((Cube)object, true, true); 
								}
								catalogSearchNode.add(current);
							}
						}
						searchResult.add(catalogSearchNode); 
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		root.add(searchResult);
	}
	
	
	/**
	 * Used only by the first constructor; hits go directly under searchResult with no catalog
	 * level.
	 */
	private void createTree(){
		if(sortVariable){ 
			//groups the found variables by their study.  
			Map<String, StudyNode> quickAccess = new Hashtable();
			StudyNode node; 
			// Every element is cast to Variable here, so a list with any other object throws a
			// ClassCastException out of the constructor.
			for(Object aResult : result){ 
				Variable variable = (Variable) aResult;
				Study study = variable.getStudy(); 
				
				//registers each of the studies
				if(quickAccess.containsKey(study.getID().toString())){
					node = quickAccess.get(study.getID().toString());
				} else {
					node = new StudySearchWrapperNode(study.getID().toString(), true);
					searchResult.add(node);
					quickAccess.put(study.getID().toString(), node);
				}
				
				//add the variables to the study
				node.add(new VariableNode(variable, true, true, ""));
			}	
		} else {
			//if we have no parents, we just add the found objects to the main node.  
			for(Object aResult : result){ 
				RDFObject object = (RDFObject)aResult;
				TreeNode current = null; 
				if(object instanceof Study){
					current = new StudyNode((Study)object, true);
				} else if (object instanceof EGMSResource){
					current = new ResourceNode((Resource)object, true);
				} else if (object instanceof Cube){  
					current = new CubeNode((Cube)object, true, true); 
				}
				searchResult.add(current);  
				// Each non-variable node is registered in the TreeNodeCache of the current
				// request; the variable branch above registers nothing.
				TreeNodeCache.getInstance(Request.get()).registerNode(current);
			}
		} 
	}
	
	
	
	public TreeRoot getRootNode(){
		return root;
	}
	
	
	/**
	 * Gets the id of the parent.
	 * 
	 * @return
	 */
	public String getParentId(){
		// Null until setParentId is called; nothing else in this class reads or sets it.
		return id; 
	}
	
	
	/**
	 * Sets the id of the parent node. 
	 * 
	 * @param id
	 */
	public void setParentId(String id){
		this.id = id; 
	}
	
	
	
}
