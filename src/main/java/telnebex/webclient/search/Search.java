package telnebex.webclient.search;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import telnebex.api.BasicExecutorLog;
import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.WebExecutorLog;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Study;
import telnebex.api.utils.StringUtils;
import telnebex.client.app.explorer.TreeNodeData;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.exception.search.SearchIllegalStateException;
import telnebex.webclient.exception.search.SearchLoginException;
import telnebex.webclient.htmlviewer.WebHTMLViewer;

import org.apache.log4j.Category;

public class Search {

	Category logger = Category.getInstance(this.getClass().getName());
	
	private RDFObject[] catalogs;
	public static int ADV_FIELDS = 9;
	
	// The data and presentation tree
  	SearchTree	search;
	DefaultMutableTreeNode root;
	
	// The threads of the last list search
  	private List<SearchThread> threads;

    /**
     * The constructor
     * @param _catalogs The user chooses what collections to search, if nothing chosen _catalogs will be null
     */
    public Search(List<RDFObject> _catalogs, HttpServletRequest request) {
    	
    	// Setting the catalogs to search in - default is all available
    	if (_catalogs == null || _catalogs.size() == 0) {
    		
    		_catalogs = new Vector<RDFObject>();
    		
    		// Default case - add all
    		try {
    			
    	    	List<Server> servers 	= Config.getInstance().getServerList();
    	    	for (Server server : servers) {
	    			try {
	    				List<Catalog> catalogs = server.getCatalogs();
	    				for (Catalog catalog : catalogs) {
	    					_catalogs.add(catalog);
	    				}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
    	    	}
    		} catch (Exception e) {
    			logger.error("An error was raised when reading the server list ", e);
    		}
    	}
    	
    	// Setting the catalogs array
    	this.catalogs = new RDFObject[_catalogs.size()];
    	int counter = 0;
    	for (RDFObject object : _catalogs) {
    		this.catalogs[counter] = object;
    	    counter++;
    	}

    	// Creating a search tree
    	try {
			search = (SearchTree)Class.forName(WebProperties.getInstance(false).getSearchTreeImplementationClass()).newInstance();
	    	search.run(request);
		} catch (InstantiationException e) {
			throw new IllegalStateException("The search tree could not be created", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("The search tree could not be created", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("The search tree could not be created", e);
		}
    	root = (DefaultMutableTreeNode)search.getDataTree();
    }

	public List getAdvancedSearchList(String[][] fields, 
							boolean includestudy, 
							boolean includevariable,
							boolean includecube,
							HttpServletRequest request, 
							HttpServletResponse response) throws Exception {

									String[] RealConjunctions = search.getRealConjunctions();
									String[] RealOperators = search.getRealOperators();
									
									List result = new Vector();

									// Whether any of the collections is a study
									boolean onStudy = false;
									for (int i=0; i < catalogs.length; i++) {

										RDFObject catalog = catalogs[i];
										if (catalog instanceof Study)
											onStudy = true;
									}
									
									// Set when the search is on variables
									boolean variableSearch = false;
									
									StringBuffer query = new StringBuffer();
									if (includestudy) {
										query.append("GET Study WHERE (");
									} else if (includevariable) {
										query.append("GET Variable WHERE (");
										variableSearch = true;
									} else if (includecube) {
										query.append("GET Cube WHERE (");
									}
											
									boolean first = true;
									for (int i=0; i < fields.length; i++) {
										// node = the node in the rdf tree
										String node = fields[i][1];
										// text = what the answer is (e.g. the date 2001 for a certain date node)
										String text = fields[i][3];
										
										if (text == null || text.length() == 0)
											continue;
										
										DefaultMutableTreeNode top = findStartNode(node);
										
										// conjunction = index of the conjunction (AND/OR/...) joining this field to the previous ones
										String conjunction = fields[i][0];
										// operator = index of the operator to use
										String operator = fields[i][2];
										
										// The last conjunction is the negated one
										boolean negation = false;
										if (conjunction != null && !first) {
											int conj = Integer.parseInt(conjunction);
											if (conj == (RealConjunctions.length-1))
												negation = true;
											conjunction = RealConjunctions[conj];
											query.append(conjunction + " (");
										}
										first = false;
										
										// whether the words are joined with AND instead of OR
										boolean useAND = false;
										
										// the last operator is the exact ('equal') string search
										boolean isEqual = false;
										if (negation)
											useAND = true;
										
										// read the operator
										if (operator != null) {
											
											int operN = Integer.parseInt(operator);
											if (operN == (RealOperators.length-1)) {
												isEqual = true;
											}
											if (operN == 0 || operN == (RealOperators.length-1)) {
												useAND = true;
											}
											operator = RealOperators[operN];
										}

										// build the query
										StringTokenizer tokenizer = new StringTokenizer(text);
										// if this is an 'is' then we should use another string tokenizer since we have a special string field in the page
										if (isEqual) 
											tokenizer = new StringTokenizer(text,"¤");
										
										if (tokenizer.hasMoreTokens()) {
											String word = (String)tokenizer.nextToken();
											
											// collect the non-date leaves of the node unless the word is a date
											top = cleanUpNodes(top, word);
											
											query.append(search.addTreeToQuery(true, top, operator, word, negation));
											query.append(") ");
										}
										
										// the remaining words
										while (tokenizer.hasMoreTokens()) {
											String tmp = (String)tokenizer.nextToken();
											
											top = cleanUpNodes(top, tmp);
											
											if (useAND)
												query.append(" AND (");
											else
												query.append(" OR (");
											query.append(search.addTreeToQuery(true,top,operator,tmp,negation)); 
											query.append(") ");
										}
									}
											
									// Only variables without a syntax when searching variables
									if (!includestudy && includevariable) {
										query.append(" AND Variable.Syntax is null");
									}

									// execute the query
									result.addAll(executeQueryList(query.toString(), request, response));
									
									return result;
								}

	/**
	 * returns a certain node in the tree (depending on the number) 
	 */
	private DefaultMutableTreeNode findStartNode(String node) {
		
		DefaultMutableTreeNode top = null;

		if (node == null)
			return top;

		List nodes = new Vector();
		
		int numOfChildren = root.getChildCount();
		
		for (int i=0; i < numOfChildren; i++) {
			nodes.add(root.getChildAt(i));
		}
		
		int counter = 0;
		int nodeN = Integer.parseInt(node);
		
		for (int i=0; i < nodes.size(); i++) {
			
			if (top == null) {
			
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)nodes.get(i);
			
				Enumeration enumeration = treeNode.preorderEnumeration();
				while (enumeration.hasMoreElements()) {
							
					DefaultMutableTreeNode nodeData = (DefaultMutableTreeNode)enumeration.nextElement();
					
					if  (((TreeNodeData)nodeData.getUserObject()).isHidden())
						continue;
							
					if (counter == nodeN) {
							top = nodeData;
							break;
					}
					counter++;
				}
			}
		}
		
		return top;
	}

	/**
	 * Collects the non-date leaves below a node under a new root, unless the word is a date
	 */
	private DefaultMutableTreeNode cleanUpNodes(DefaultMutableTreeNode found, String word) {
						
		if (StringUtils.isDateFormat(word))
			return found;

		List leafs = new Vector();
		getLeafs(found, leafs);
		
		if (leafs.size() == 0) {
			throw new SearchIllegalStateException("A non-date string is executed on a collection of date nodes");
		}
		
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		root.setUserObject(new TreeNodeData("search_document"));
		
		for (int i=0; i< leafs.size(); i++) {
			DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode)leafs.get(i);

			root.add(defaultMutableTreeNode);
		}
		
		return root;
	}

	/**
	 * Getting the leafs of a tree
	 */
	private void getLeafs(DefaultMutableTreeNode top, List leafs) {
		
		TreeNodeData data = (TreeNodeData)top.getUserObject();
		if (top.isLeaf() && !data.isDateField())
			leafs.add(top.clone());

		for (Enumeration enumeration = top.children(); enumeration.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
			getLeafs(node, leafs);				
		}
	}
	
	
	private void sortNodesInTypes(DefaultMutableTreeNode top, List nodes) {

		// Groups the nodes into a study node and a variable node
		
		DefaultMutableTreeNode study = new DefaultMutableTreeNode();
		study.setUserObject(new TreeNodeData("", null));
		DefaultMutableTreeNode variable = new DefaultMutableTreeNode();
		variable.setUserObject(new TreeNodeData("", null));

		Enumeration enumeration = top.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
						
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumeration.nextElement();
			String serverString = ((TreeNodeData)node.getUserObject()).getServerString();
			
			DefaultMutableTreeNode current = new DefaultMutableTreeNode();
			if (((TreeNodeData)node.getUserObject()).isDateField())
				current.setUserObject(new TreeNodeData("", serverString, true));
			else
				current.setUserObject(new TreeNodeData("", serverString));
					
			if (serverString != null) {	
				if (serverString.startsWith("Study.")) {
					study.add(current);
				} else if (serverString.startsWith("Organisation.")) {
					study.add(current);
				} else if (serverString.startsWith("Variable.")) {
					variable.add(current);
				} else if (serverString.startsWith("CategoryStatistic.")) { 
					variable.add(current);
				}
			}
		}

		if (study.getChildCount() > 0)
			nodes.add(study);
		
		if (variable.getChildCount() > 0)	
			nodes.add(variable);
	}
	
	/**
	 * Returns only the fields that are not study fields
	 */
	private DefaultMutableTreeNode filterStudy(DefaultMutableTreeNode found) {
		
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		root.setUserObject(new TreeNodeData("", null));
		
		Enumeration enumeration = found.depthFirstEnumeration();
		while (enumeration.hasMoreElements()) {
						
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumeration.nextElement();
			String serverString = ((TreeNodeData)node.getUserObject()).getServerString();
			
			DefaultMutableTreeNode current = new DefaultMutableTreeNode();	
			current.setUserObject(new TreeNodeData("", serverString));
					
			if (serverString != null) {	
				if (serverString.startsWith("Study.")) {
					continue;
				} else {
					root.add(current);
				}
			}
		}
		
		return root;
	}
	
    /**
     * Simple search on studies and variables where every word is OR-ed
     * Ex. searching for British family
     * 		gives the study and variable queries for 'British' OR the study and variable queries for 'family'
     */   
	public SearchResult getSimpleSearch(String word) throws Exception {

		StringTokenizer tokenizer = new StringTokenizer(word);		
		StringBuffer query = new StringBuffer();
		
		try {
			
			query.append("GET Study WHERE (");
			if (tokenizer.hasMoreTokens()) {
				String tmp = tokenizer.nextToken();

				query.append(search.makeSimpleStudyQuery(tmp));
				query.append(" OR ");
				query.append(search.makeSimpleVarQuery(tmp));

				if (!tokenizer.hasMoreTokens())
					query.append(") ");
			}			
			while (tokenizer.hasMoreTokens()) {
				String tmp = tokenizer.nextToken();
	
				query.append(" OR ");
				query.append(search.makeSimpleStudyQuery(tmp));
				query.append(" OR ");
				query.append(search.makeSimpleVarQuery(tmp));
	
				if (!tokenizer.hasMoreTokens())
					query.append(") ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return executeQuery(query.toString());		
   }

	/**
	 * Runs the query on all catalogs and collects the hits as tree nodes
	 */
   private SearchResult executeQuery(String s) throws Exception {

		SearchResult top= new SearchResult();	   

		WebHTMLViewer viewer = (WebHTMLViewer)((WebExecutorLog)Protocol.getExecutorLog()).getHTMLViewer();
	   
		ThreadGroup group	= new ThreadGroup("search threads");
		Vector threads 			= new Vector();

		BasicExecutorLog exe = Protocol.getExecutorLog();
		boolean isWebExecutor = (exe instanceof WebExecutorLog) ? true : false;
		if (!isWebExecutor)
			exe = null;

		for (int i=0; i < catalogs.length; i++) {

			SearchThread thread = new SearchThread(s, group, catalogs[i], false, null, null, viewer);
			thread.start();
			threads.add(thread);
		}

		for (int i=0; i < threads.size(); i++) {

			SearchThread searchThread = (SearchThread)threads.elementAt(i);
				
			try {
				searchThread.join();
			} catch (InterruptedException e) {
				logger.error("An error was raised when joining the search threads ",e);
			}

			if (searchThread.getException() != null)
				throw searchThread.getException();
		}

		for (int i=0; i < threads.size(); i++) {

			SearchThread searchThread = (SearchThread)threads.elementAt(i);
			List list = searchThread.getResult();
			if (list != null) {
				for (int j=0; j < list.size(); j++) {
					Object o = list.get(j);
					top.add(new DefaultMutableTreeNode(o));
				}
			} else {
				logger.debug("No result returned");
			}
		}
	   
	   return top;
   }
   
   /**
    * A simple search for studies and/or variables
    */
	public List getSimpleSearchList(String word, boolean includestudy, boolean includevariable, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		StringTokenizer tokenizer = new StringTokenizer(word);
		final List<RDFObject> result = new Vector<RDFObject>();
		
		if (includestudy) {
		
			// Every word must match; with includevariable only the variable query is used,
			// otherwise the study query OR the variable query
			StringBuffer query = new StringBuffer();

			query.append("GET Study WHERE (");
			if (tokenizer.hasMoreTokens()) {
				String tmp = tokenizer.nextToken();

				if (includevariable) {
					query.append(search.makeSimpleVarQuery(tmp));
				} else {
					query.append(search.makeSimpleStudyQuery(tmp));
					final String varQuery = search.makeSimpleVarQuery(tmp);
					if (varQuery != null) {
						query.append(" OR ");
						query.append(varQuery);
					}
				}
							
				query.append(") ");
			}			

			while (tokenizer.hasMoreTokens()) {
				String tmp = tokenizer.nextToken();
	
				query.append(" AND (");
				if (includevariable) {
					query.append(search.makeSimpleVarQuery(tmp));
				} else {
					query.append(search.makeSimpleStudyQuery(tmp));
					final String varQuery = search.makeSimpleVarQuery(tmp);
					if (varQuery != null) {
						query.append(" OR ");
						query.append(varQuery);
					}
				}
							
				query.append(") ");
			}

			result.addAll(executeQueryList(query.toString(), request, response));

		} 

		if (includevariable && !includestudy) {

			StringBuffer query = new StringBuffer();
			tokenizer = new StringTokenizer(word);
			query.append("GET Variable WHERE (");
			if (tokenizer.hasMoreTokens()) {

				String tmp = tokenizer.nextToken();

				query.append(search.makeSimpleVarQuery(tmp));
				query.append(") ");
			}			
			
			while (tokenizer.hasMoreTokens()) {

				String tmp = tokenizer.nextToken();
				query.append(" AND (");
				query.append(search.makeSimpleVarQuery(tmp));
				query.append(") ");
			}

			result.addAll(executeQueryList(query.toString(), request, response));
		}

		return result;
    }

    public List getEGmsResourceKeywordSearch(String word, HttpServletRequest request, HttpServletResponse response) throws Exception {
 
        StringTokenizer tokenizer = new StringTokenizer(word);
        StringBuffer query = new StringBuffer();
        query.append("GET EGMSResource WHERE (");
        if (tokenizer.hasMoreTokens()) {
            String tmp = (String)tokenizer.nextToken();

            // Using allField for searching the complete documents
        	 query.append("EGMSResource"+ ".*" + " CONTAINS '" + tmp + "'"); 
            query.append(")"+" ");
        }                   
        
        while (tokenizer.hasMoreTokens()) {
            String tmp = (String)tokenizer.nextToken();
            query.append(" AND (");
            
            // Using allField for searching the complete documents
            query.append("EGMSResource" + ".*" + " CONTAINS '" + tmp + "'"); 
            query.append(")"+" ");
        }

        return executeQueryList(query.toString(), request, response);
    }
    
	/**
	 * Simple searching using only keywords on both Study and Dimensions
	 */
	public List getSimpleSearchListKeywordCube(String word, HttpServletRequest request, HttpServletResponse response) throws Exception {

		StringTokenizer tokenizer = new StringTokenizer(word);		
		StringBuffer query = new StringBuffer();
	
		query.append("GET Cube WHERE (");
		if (tokenizer.hasMoreTokens()) {
			String tmp = (String)tokenizer.nextToken();

			// Using allField for searching the complete documents
			query.append("Study.* CONTAINS '"+tmp + "'");			
			query.append(" OR ");
			query.append("Dimension.* CONTAINS '"+tmp + "'");
			query.append(")"+" ");
		}			

		while (tokenizer.hasMoreTokens()) {
			String tmp = (String)tokenizer.nextToken();
			query.append(" AND (");
			
			// Using allField for searching the complete documents
			query.append("Study.* CONTAINS '"+tmp + "'");			
			query.append(" OR ");
			query.append("Dimension.* CONTAINS '"+tmp + "'");
			query.append(")"+" ");
		}

		return executeQueryList(query.toString(), request, response);
    }

	
	/**
	 * Runs the query on all catalogs, one thread each, and returns all hits
	 */
   private List<RDFObject> executeQueryList(String s, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	   ThreadGroup group = new ThreadGroup("search threads");
	   threads = new ArrayList<SearchThread>(catalogs.length);
	   
	   WebHTMLViewer viewer = (WebHTMLViewer)((WebExecutorLog)Protocol.getExecutorLog()).getHTMLViewer();
	   for (RDFObject catalog : catalogs) {
		   logger.debug("Starting search on " + catalog);
		   SearchThread thread = new SearchThread(s, group, catalog, false, request, response, viewer);
		   thread.start();
		   threads.add(thread);
	   }

	   for (SearchThread searchThread : threads) {  
		   try {
			   searchThread.join();
		   } catch (InterruptedException e) {
			   logger.error("An error was raised when joining the search threads ",e);
		   }
	   }
	   
	   List<RDFObject> result = new LinkedList<RDFObject>();
	   for (SearchThread searchThread : threads) {

		   // A login challenge from any of the catalogs is passed on to the user
		   if (searchThread.isChallenge())
			   throw new SearchLoginException(searchThread.getLoginContent());
		   
		   if (searchThread.getException() != null) 
			   throw searchThread.getException();
		   
		   // Replacing studies that have cubes with their cubes
		   searchThread.convertStudyToCube();
		   
		   // Adding result to a array which will be returned
		   final List<RDFObject> list = searchThread.getResult();
		   if (list != null) {
			   result.addAll(list);
		   } else {
			   logger.debug("No result returned");
		   }		   
	   }
	   
	   return result;
   }
   
   private void checkIfLoginReceived(Vector threads) {

 	   for (int i=0; i < threads.size(); i++) {
 		   SearchThread searchThread = (SearchThread)threads.elementAt(i);
		   if (searchThread.isChallenge())
			   throw new SearchLoginException(searchThread.getLoginContent());
 	   }
    }

  /** Get a list containing all the continous variables in the study*/
  public List getContinVariables(String url) {
    try {      
      Study study = (Study) Protocol.getDB().lookup(url);
      return getContinVariables(study);
    } 
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /** Get a list containing all the continous variables in the study*/
  public List getContinVariables(Study study) {
    String query = "GET Variable WHERE Variable.intervl LIKE '%contin%'";
    SearchThread thread = new SearchThread(query, study);
    thread.start();
    try {      
      thread.join();
    }
    catch (InterruptedException e) {
      logger.error("An error was raised when running the search thread. ",e);
    }
    thread.getResult();
    return thread.getResult();
  }
  
  public static Study getStudyWithPath(String catalog, String study) {
	  try {
		  Catalog cat = (Catalog) Protocol.getDB().retrieve(catalog);
		  Study stud = (Study) Protocol.getDB().retrieve(study);
		  return getStudyWithPath(cat, stud);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return null;
  }
  
  public static Study getStudyWithPath(Catalog catalog, Study study) {
	  String id = null;
	  try {
		  id = study.getShortId();
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  String query = "Get Study WHERE Study.id LIKE '%" + id + "%'";
	  BasicExecutorLog exe = Protocol.getExecutorLog();
	  boolean isWebExecutor = (exe instanceof WebExecutorLog) ? true : false;
	  if (!isWebExecutor)
		  exe = null;
	  
	  SearchThread search = null;
	  try {
		  final WebHTMLViewer viewer = (WebHTMLViewer)((WebExecutorLog)Protocol.getExecutorLog()).getHTMLViewer();
		  search = new SearchThread(query, new ThreadGroup("study"), catalog, true, null, null,viewer);
		  search.start();
		  
		  search.join(); 
	  } catch (InterruptedException e) {
		  e.printStackTrace();
	  }
	  
	  // Get the results
	  List list = search.getResult();
	  if (list == null)
		  return null;
	  // loop through the list to find the final object
	  for (int i=0;i< list.size(); i++) {
		  Study current = (Study)list.get(i);
		  if (current.getID().toString().equals(study.getID().toString()))
			  return current;
	  }
	  return null;
  }
  
  /**
	 * Returns a list of all search threads that were used in executing the search
	 */
	public List<SearchThread> getThreads(){
		return threads;
	}
}
