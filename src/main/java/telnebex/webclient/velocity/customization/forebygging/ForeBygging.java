/*
 * Gathers catalogs, studies and cubes from every server in the Config server list, and answers
 * per-item questions for a view layer. getHiearchy builds a tree of catalogs and their nested
 * children. getCubes and getStudies split each catalog's datasets by whether the cube count is
 * above zero. The current study is read from Parameters on each call, and getURLPrefix turns its
 * ID into a variable URL prefix. getIsInUse checks variable IDs against a table filled lazily from
 * the list given to the constructor.
 */
package telnebex.webclient.velocity.customization.forebygging;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class ForeBygging {
	
	private HttpServletRequest request;
	/**
	 * Keys are variable IDs taken from the variables list and values are empty strings, so only
	 * the presence of a key matters.
	 */
	private Hashtable inUse = new Hashtable();
	
	private List variables;
		
	public ForeBygging(HttpServletRequest request) {
		this.request = request;
	}

	public ForeBygging(HttpServletRequest request, List variables) {
		this.request = request;
		this.variables = variables;
	}
	
	
	/**
	 * The root node holds no user object, and each catalog of each server becomes a child of it.
	 * If a server throws, its remaining catalogs are skipped and the loop moves on to the next
	 * server.
	 */
	public DefaultMutableTreeNode getHiearchy() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		List servers = Config.getInstance().getServerList();
		for (int i = 0; i < servers.size(); i++) {
			Server server = (Server)servers.get(i);
			try {
				List catalogs = server.getCatalogs();
				for (int j = 0; j < catalogs.size(); j++) {
					Catalog catalog = (Catalog)catalogs.get(j);
					DefaultMutableTreeNode cat = new DefaultMutableTreeNode(catalog);
					root.add(cat);
					traverseObjects(catalog, cat);
				}
			} catch (Exception e) {
				//se bort i fra feilen
			}
		}
		return root;
	}
	
	/**
	 * Only catalogs are expanded: their children are added and recursed into, so any other object
	 * stays a leaf.
	 */
	private void traverseObjects(RDFObject object, DefaultMutableTreeNode parent) {
		if (object instanceof Catalog) {
			try {
				List list = ((Catalog)object).getChildren();
				for (int i = 0; i < list.size(); i++) {
					RDFObject rdfObject = (RDFObject)list.get(i);
					DefaultMutableTreeNode current = new DefaultMutableTreeNode(rdfObject);
					parent.add(current);
					traverseObjects(rdfObject, current);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	
	public List getCubes() {
		List cubes = new Vector();
		List servers = Config.getInstance().getServerList();
		for (int i = 0; i < servers.size(); i++) {
			Server server = (Server)servers.get(i);
			
			try {
				List catalogs = server.getCatalogs();
				for (int j = 0; j < catalogs.size(); j++) {
					Catalog catalog = (Catalog)catalogs.get(j);
					
					List datasets = catalog.getDatasets();
					for (int k = 0; k < datasets.size(); k++) {
						Study study = (Study)datasets.get(k);
						// A null cube count is treated like zero, so such studies go to getStudies
						// instead; the two methods split the datasets between them.
						if (study.getNumCubes() != null && study.getNumCubes().intValue() > 0) {
							List studCubes = study.getCubes();
							for (int l = 0; l < studCubes.size(); l++) {
								cubes.add(studCubes.get(l));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return cubes;
	}
	
	public List getStudies() {
		List studies = new Vector();
		List servers = Config.getInstance().getServerList();
		for (int i = 0; i < servers.size(); i++) {
			Server server = (Server)servers.get(i);
			
			try {
				List catalogs = server.getCatalogs();
				for (int j = 0; j < catalogs.size(); j++) {
					Catalog catalog = (Catalog)catalogs.get(j);
					
					List datasets = catalog.getDatasets();
					for (int k = 0; k < datasets.size(); k++) {
						Study study = (Study)datasets.get(k);
						if (study.getNumCubes() == null || study.getNumCubes().intValue() == 0) {
							studies.add(study);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return studies;		
	}
	
	
	public List getVariables( ) {
		
		try {
			Study study = getStudy();
			return study.getVariables();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
	}
	
	public String getUrlPrefix() {
		return HTMLUtils.getVariablePrefix(getStudy());
	}
	
	public Study getStudy() {
		return Parameters.get().getStudy();
	}
	
	/**
	 * Resolves the name with Class.forName, so an unknown class name gives false instead of an
	 * exception.
	 */
	public boolean getInstanceOf(Object object, String className) {
		try {
			Class classed = Class.forName(className);
			return classed.isInstance(object);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	public boolean getHasCubes(RDFObject object) {
		if (!(object instanceof Study)) {
			return false;
		}
		return (((Study)object).getNumCubes() != null && ((Study)object).getNumCubes().intValue() > 0);
	}
	
	/**
	 * Returns the study's first cube. An empty cube list throws inside the try and yields null.
	 */
	public Cube getCube(RDFObject study) {
		if (!(study instanceof Study)) return null; 
		try {
			return ((Study)study).getCubes().get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getURLPrefix() {
		Study study = getStudy();	
		URL url = study.getID();
		StringBuffer buffer = new StringBuffer();
		buffer.append(url.getProtocol());
		buffer.append("://");
		buffer.append(url.getHost());
		if(url.getPort()!=-1) {
			buffer.append(":");
			buffer.append(url.getPort());			
		}
		buffer.append("/obj/fVariable/");
		
		// If the short ID cannot be read, the prefix still ends with the bare underscore.
		try {
			buffer.append(study.getShortId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.append("_");
		return buffer.toString();
	}
	
	public boolean getIsInUse(String varID) {
		// An empty table triggers a refill, so with a null or empty variables list every call
		// tries again and returns false.
		if (inUse.isEmpty()) hashCodes();
		return inUse.containsKey(varID);
	}
	
	private void hashCodes() {
		if (variables != null) {
			for (int i = 0; i < variables.size(); i++) {
				Variable variable = (Variable)variables.get(i);
				inUse.put(variable.getVarID(), "");
			}
			
		}
		
	}

}
