package telnebex.webclient.search;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import telnebex.api.utils.StringUtils;
import telnebex.client.app.explorer.TreeNodeData;
import telnebex.webclient.common.WebviewTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SearchTree abstract class builds the searchable field trees and generates
 * query strings in the server query language from them. Subclasses define which
 * trees are offered for a particular kind of Telnebex object.
 */
public abstract class SearchTree {
	protected ResourceBundle translation; // web client translations
	protected ResourceBundle ddiTranslation; // DDI translations
	private String [] Operators; // search operators in the selected language
	private String [] Conjunctions; // search conjunctions in the selected language
	private String [] RealOperators = {"CONTAINS", "<",">", "=="}; // search operators in server query language
	private String [] RealConjunctions = {"AND", "OR", "AND"}; // conjunctions in server query language
	
    protected DefaultMutableTreeNode studyTree;
    protected DefaultMutableTreeNode varGrpTree;
    protected DefaultMutableTreeNode varTree;
    protected DefaultMutableTreeNode dimTree;

    
	private Log log = LogFactory.getLog(getClass());

/**
 * Generates the objects in the search tree as well as grabbing the ddi/web translations for search trees and dropdown translations.
 *@param request Contains the details of the HTTP request
 */
    public void run(HttpServletRequest request) {
        translation = WebviewTranslation.getTranslation();
        ddiTranslation = WebviewTranslation.getDDITranslation();

        createOperators();
        createConjunctions();
        // get the different parts of the tree
        getStudyTree();
        getVariableGroupTree();
        getVariableTree();
        getDimensionTree();
        
    }


     /**
	   *
	   * Returns the tree allowed in the search by Class omitting and adding TreeNodes 
	   */	
	   abstract public TreeNode getDataTree();

	protected abstract void getStudyTree();

	protected abstract void getDimensionTree();

	protected abstract void getVariableGroupTree();

	protected abstract void getVariableTree();
	
	/**
	 * Creates the conjunction and negation options in the selected language
	 */
	protected void createConjunctions() {
			        
			Conjunctions = new String[3];
            Conjunctions[0] = translation.getString("search_conj_and");
            Conjunctions[1] = translation.getString("search_conj_or");
            Conjunctions[2] = translation.getString("search_conj_not");
	}


	/**
	   * Creates the operators in the selected language
	   */	
	protected void createOperators() {
	 Operators = new String[4];
            Operators[0] = translation.getString("search_op_cont");
            Operators[1] = translation.getString("search_op_less");
            Operators[2] = translation.getString("search_op_greater");
            Operators[3] = translation.getString("search_op_equal");
	}

	/**
	   * Get the operators in the selected language 
	   * @return String[] the array of operators,
	   */
	 public String [] getOperators() {
		return Operators;
	   }

	  /**
	   * Get the operators in the selected language
	   * @return List of operators in the selected language
	   */	
	   public List getOperatorsList() {
	   		return Arrays.asList(Operators);
	   }

	  /**
	   * Get the conjunctions in the server query language
	   * @return String[] with conjunctions in the server query language
	   */	
	   public String []  getRealConjunctions() {		   	
		return RealConjunctions;
	   }

	  /**
	   * Get the operators in the server query language
	   * @return String[] with operators in the server query language
	   */		
	    public String [] getRealOperators() {
		return RealOperators;
	   }
/**
 *
 * 
 * Get conjunctions in the selected language
 * @return String[] of conjunctions in the selected language
 */ 
 public String[] getConjuntions() {
		return Conjunctions;
	}
/**
 *
 * 
 * Get conjunctions in the selected language as a list
 * @return List of conjunctions in the selected language
 */
 public List getConjuntionsList() {
		return Arrays.asList(Conjunctions);
	}
	

/**
 * Creates a query fragment for the given tree node. Nodes without a server string are
 * walked recursively and their children's fragments concatenated. A '*' wild-card in a
 * CONTAINS expression is turned into a LIKE query. Date fields are skipped when the
 * expression is not a date, and are queried with "==" instead of CONTAINS.
 *@param first Determines whether to include a boolean conjunction before the query
 *@param theTreeNode the current tree tag from the search window
 *@param theOperator The operator in the server query language (CONTAINS, &lt;, &gt;, == or LIKE)
 *@param theTextField User-defined expression to query
 *@param notBoolean Whether the expression is negated
 *@return the query fragment, or null if the node or its data is missing
 */
public String addTreeToQuery(boolean first, DefaultMutableTreeNode theTreeNode,
                                 String theOperator, String theTextField,
                                 boolean notBoolean) {
        String operator = theOperator;
        String textfield = theTextField;
        if (operator.equals("CONTAINS") &&
            textfield.indexOf("*") != -1) {
            String[] tmp = getQueryAndHow(textfield);
            operator = tmp[1];
            textfield = tmp[0];
        }

        TreeNodeData theData =  null;
        String Query = "";
        String treeSelect = null;
        boolean isdate = false;
        isdate = StringUtils.isDateFormat(textfield);

        if (theTreeNode != null) {
            theData = (TreeNodeData)theTreeNode.getUserObject();
            if (theData != null) {
            	treeSelect = theData.getServerString();
            
              if (treeSelect == null) {
                  for (int i=0;i < theTreeNode.getChildCount(); i++) {
                      if (first) {
                          Query = addTreeToQuery(first,
                                  (DefaultMutableTreeNode)theTreeNode.getChildAt(i),
                                  operator,
                                  textfield, notBoolean);
                          first = false;
                      }
                      else
                          Query += addTreeToQuery(first,
                                  (DefaultMutableTreeNode)theTreeNode.getChildAt(i),
                                  operator,
                                  textfield, notBoolean);
                  }
              }

              else {
            	  //If a date expression has been input and it's not a date, we simply discard it
                  if (theData.isDateField() && !isdate) {
                       log.debug("Not adding " + treeSelect + " to the search, because the expression is not a date.");
                  } else{
                      String theAnd = " OR";
                      String not = "";
                      if (notBoolean) {
                          theAnd = " AND";
                          not = " NOT ";
                      }
                        if (first) {
                            if (theData.isDateField()) {
                            	 String op = operator;
            		   		   		if (operator.equals("CONTAINS")){
            		   		   			op = "==";
            		   		   		}
                            	String newDate = createDate(textfield);
                            	Query = "(" +  not + treeSelect + " " + op+ " '" + newDate + "')";
                            }else
                            	Query = "(" + not + treeSelect + " " + operator + " '" + textfield + "')";
                        }
                        else {
                        	if (theData.isDateField()) {
                           	  //in case of a date we have to make a special query
          		   		   		String op=operator;
          		   		   		if (operator.equals("CONTAINS")){
          		   		   			op = "==";
          		   		   		}
                           		String newDate = createDate(textfield);
                        		Query = theAnd + " (" +  not + treeSelect + " " + op + " '" + newDate + "')";
                        	
                        	}
                        	else
                        		Query = theAnd + " (" + not + treeSelect + " " + operator + " '" + textfield + "')";
                        }
                  }              }
                return Query;
            }
        }

        return null;
    }
	     
    private String createDate(String date) {
    	String newDate = date;
	    
			newDate = newDate.replaceAll("[.]", "/");
			newDate = newDate.replaceAll("[-]", "/");

		return newDate;
	}
/**
 * Get the search fields from the search windows
 *@return List containing the labels respecting the
 * structure
 */
	public List getAdvancedLabels() {

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.getDataTree();

        List returnList = new Vector();

        List etterList = new Vector();

        int numberOfTrees = root.getChildCount();
        // first put trees into vector
        for (int i = 0; i < numberOfTrees; i++) {
            etterList.add( root.getChildAt(i));
        }

        for (int j = 0; j < etterList.size(); j++) {
            DefaultMutableTreeNode myNode = (DefaultMutableTreeNode)etterList.get(j);
            Enumeration enu = myNode.preorderEnumeration();

            String spaces = "&nbsp;&nbsp;&nbsp;";
            
            while (enu.hasMoreElements()) {
                DefaultMutableTreeNode next = (DefaultMutableTreeNode)enu.nextElement();
                Object obj = next.getUserObject();  // a TreeNodeData object or a String
                if (obj != null) {
                    String data = null;
                    if (obj instanceof TreeNodeData) {
                    	// hidden labels get no text
                        if (((TreeNodeData)obj).isHidden()) {
                            data = null;
                        }
                        else {
                            data = ((TreeNodeData)obj).toString();
                        }
                    }
                    else if (obj instanceof String) {
                        data = (String)obj;
                    }

                    if (data != null) {
                        StringBuffer buffer = new StringBuffer();
                        int level = next.getLevel();
                        // level 0 is the invisible top
                        // indent one step for each level below level 1
                        for (int i=1; i < level; i++) {
                            buffer.append(spaces);
                        }
                        buffer.append(data);
                        returnList.add( buffer.toString() );
                    }
                    else {
                        returnList.add( null );
                    }
                }
            }
        }
        return returnList;
    }
	/**
	 * check if the study search is a simple query and creates the query
	 *@param search The search request
	 *@return String the query string created from the search
	 */			

    public String makeSimpleStudyQuery(String search) {
      String[] tmp = getQueryAndHow(search);
      return addTreeToQuery(true, studyTree, tmp[1], tmp[0], false);
    }
	/**
	 * check if search of variable group is a simple query and creates the query
	 *@param search The search request
	 *@return String the query string created from the search
	 */			
    public String makeSimpleVarGrpQuery(String search) {
      String[] tmp = getQueryAndHow(search);
      return addTreeToQuery(true, varGrpTree, tmp[1], tmp[0], false);
    }

	/**
	 * check if the variable search is a simple query and creates the query
	 *@param search The search request
	 *@return String the query string created from the search
	 */			

    public String makeSimpleVarQuery(String search) {
      String[] tmp = getQueryAndHow(search);
      return addTreeToQuery(true, varTree, tmp[1], tmp[0], false);
    }
		/**
	 * check if the dimension search is a simple query and creates the query
	 */			
    public String makeSimpleDimensionQuery(String search) {
      String [] tmp = getQueryAndHow(search);
      return addTreeToQuery(true, dimTree, tmp[1], tmp[0], false);
    }

/**
 * Check if the query is an advanced query with '*' wild-card operator
 *@param query the query string
 *@return the query with '*' replaced by '%' and "LIKE", or the unchanged query and "CONTAINS"
 */
    private String [] getQueryAndHow(String query) {
      String [] returnValue = new String[2];
      if (query.indexOf("*") != -1) {
        String newQuery = "";
        for (int i=0; i < query.length(); i++) {
          char ch = query.charAt(i);
          if (ch == '*') {
            newQuery += '%';
          } else {
            newQuery += ch;
          }
        }
        returnValue[0] = newQuery;
        returnValue[1] = "LIKE";
      } else {
        returnValue[0] = query;
        returnValue[1] = "CONTAINS";
      }
      return returnValue;
    }


}
