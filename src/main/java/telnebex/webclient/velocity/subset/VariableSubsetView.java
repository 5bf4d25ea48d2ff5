package telnebex.webclient.velocity.subset;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Datafile;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.api.faster.Variable3;
import telnebex.rdf.RDFObj;
import telnebex.rdf.RDFObject;
import telnebex.webclient.metadata.VariableParser;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.utils.VariableComparator;
import telnebex.webclient.velocity.servlet.Parameters;

/** 
 * View helper for selecting a subset of variables.
 *
 */
public class VariableSubsetView {
		
	private HttpServletRequest request;

    private String varprefix;
	
	private HashMap<String, String> groups;
    
    /* Variables that are in the DDI (non computed variables) */
    private Hashtable variablesHashTable;

    /* Variables that are computed */
    private Hashtable<String, Variable> computedVariablesHashTable;
	
	private Vector vars;
	
	public VariableSubsetView(HttpServletRequest request) {
		this.request = request;
		groups = new HashMap<String, String>();
        variablesHashTable = new Hashtable();
        computedVariablesHashTable = new Hashtable();

        try {
            /* The study object for which we are doing the subsetting of variables */

            Study study = Parameters.get().getStudy();
            varprefix = HTMLUtils.getVariablePrefix(study);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after varprefix is set, because filling the table resolves ids through
        // getAllVariables.
        fillVariablesHashTable();
        fillComputedVariablesHashTable();
	}

    /**
     * Fills the hashtable with the IDs of the selected variables.
     */
    private void fillVariablesHashTable() {
        List variables = getAllVariables();

        for (Object object : variables) {
            Variable var = (Variable) object;
            // Only the keys are used, as a membership set of the selected variable ids.
            variablesHashTable.put(var.getVarID(), "");
        }
    }

    private void fillComputedVariablesHashTable() {
        // Computed variables are read only from "s", never from "subset".
        String[] variables = request.getParameterValues("s");
        if (variables != null) {
            for (String variable : variables) {
                if (isPotentialComputedVariable(variable)) {
                    try {
                        RDFObject object = (RDFObject) Protocol.getDB().retrieve(variable);
                        Variable var = (Variable) object;
                        computedVariablesHashTable.put(var.getVarID(), var);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Matches ids with "_VD" after the first character followed by a long, for example "x_VD12".
     * "x_VDa" does not match.
     */
    private boolean isPotentialComputedVariable(String candidate) {
        int lastUnderscoreIndex = candidate.lastIndexOf("_VD");
        if (lastUnderscoreIndex > 0) {
            String end = candidate.substring(lastUnderscoreIndex + 3);
            try {
                Long.parseLong(end);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }
	
	private List getAllVariables() {
		
		// The unsorted selection is cached in vars, and each call returns a new sorted copy of it.
		if (vars!=null) return sortVariables(vars);
		
		vars = new Vector();
		
		Hashtable keep = new Hashtable();
		
		// "s" takes precedence, and "subset" is used only when "s" is absent.
		String[] variables = request.getParameterValues("s");
		if (variables == null) {
			variables = request.getParameterValues("subset");
		} 
		
		if (variables!=null) {
			for (int i = 0; i < variables.length; i++) {
				String[] toInclude = null;
				
				// maybe we have a range 
				if (variables[i].startsWith("http") || (variables[i].indexOf(",") == -1 && variables[i].indexOf("-") == -1)) {
					toInclude = new String[1];
					toInclude[0] = variables[i];
				} else {
					toInclude = expandRange(variables[i]);
				}
				
				for (int ii = 0; ii < toInclude.length; ii++) {
					try {
						// A failed lookup is logged and skipped, so one bad id does not drop the
						// rest.
						RDFObject object = (RDFObject) Protocol.getDB().retrieve(checkIfComplete(toInclude[ii],varprefix));
                        if (object instanceof Section) {
                            expandSection((Section) object, vars, keep);
                        } else if (object instanceof Variable && !keep.containsKey(object.getID().toString())) {
                            vars.add(object);
                            keep.put(object.getID().toString(), "dummy");
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sortVariables(vars);
	}
	
	/** Sorts the variables with the VariableComparator.
	 */
	private List sortVariables(Vector vars) {
		
		if (vars==null) return new ArrayList(0);
		
		Variable[] variable = (Variable[]) vars.toArray(new Variable[vars.size()]);
		Arrays.sort(variable, new VariableComparator());

		// The returned list has a fixed size.
		return Arrays.asList(variable);		
	}
	
	/** Expands a range of variable IDs
	 */
	private String[] expandRange(String variable) {
		
		List result = new Vector();
		
		List list = getDDIVariables();
		
		StringTokenizer commas = new StringTokenizer(variable,",");
		
		while (commas.hasMoreTokens()) {
			
			String current = commas.nextToken();
			
			// range
			if(current.indexOf("-")!=-1) {
				StringTokenizer range = new StringTokenizer(current,"-");
				if (range.countTokens() < 2) continue;
				
				String startcode = range.nextToken();
				assert startcode!=null;
				String endcode = range.nextToken();
				assert endcode!=null;
				
				int startindex = getIndexInList(list,startcode);
				assert startindex != -1;
				
				int endindex = getIndexInList(list,endcode);
				assert endindex != -1;
				if (startindex == -1 || endindex == -1) continue;
				
				for (int i = startindex; i <= endindex; i++) {
					result.add(list.get(i));
				}
			} else {
				result.add(current);
			}
			
		}
		
		return (String[]) result.toArray(new String[result.size()]);
	}
	
	/** Helper method to get the index of the variable inside the variables list
	 */
	private int getIndexInList(List list, String code) {		
		for (int i = 0; i < list.size(); i++) {
			String string = (String) list.get(i);
			
			if (string.equals(code)) return i;
		}
		return -1;
	}
	
	/** Returns the list of all variables in study (in DDI order).
	 */
	private List getDDIVariables() {
		Study study = Parameters.get().getStudy();
		String studyurl = study.getID().toString();
							
		List list = null;
			
		if (studyurl!=null) {
			list = (List) request.getSession().getAttribute(studyurl + "variables");
			if (list == null) {
				try {
					VariableParser parser = new VariableParser();
					list = parser.parse(study.GetDDISkeleton(null),false);
					request.getSession().setAttribute(studyurl + "variables",list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	/** Prefixes the variable ID unless it is already a complete URL.
	 */
	private String checkIfComplete(String variable,String varprefix) {
		try {
			if (!variable.startsWith("http")) return varprefix + variable;
			
			new URL(variable);
			return variable;
		} catch (MalformedURLException e1) {
			
		}
		
		return varprefix + variable;
	}
	
	public List getVariables() {
		List vars = getAllVariables();
		List row = new Vector();
		
		for (int i = 0; i < vars.size(); i++) {

			RDFObject object = (RDFObject) vars.get(i);
			
			Hashtable table = new Hashtable();
			try {
				table.put("label",object.getLabel());
				table.put("remove",createUrl(object,vars,request));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			row.add(table);
		}
		
		return row;
	}
	
	/** Returns an url for removing the given variable from the subset.
	 */
	private String createUrl(RDFObj object, List vars, HttpServletRequest request) {
		
		StringBuffer url = new StringBuffer();
		url.append(ServletUtils.getServletUrlPrefix(request,null));
		
		url.append("?");
		
		// Keep the query without the variable params
		String query = URLUtils.excludeQueryParameter(new String[]{"subset","s"});
		
		url.append(query);
		
		Hashtable table = new Hashtable();
		table.put (object.getID().toString(), "dummy");
        table.put (((Variable) object).getVarID(), "");

		String subset = createSubsetQuery(vars,table);
		
		url.append("&amp;");
		url.append("s=");
		url.append(subset);				
		
		return url.toString();
	}

    /**
     * FIXME: should be broken in smaller pieces.
     * @param idsToBeFilteredOut The IDs of the variables/sections to be filtered out.
     * @param vars The variables for the created subset query.
     * @return the String that represents the variable subset query string that respects the DDI ordering.
     */
    private String createSubsetQuery(List vars, Hashtable idsToBeFilteredOut) {
        // Consecutive selected variables in DDI order are collapsed into ranges that expandRange
        // can read back. With order V1 to V5 and V4 unselected, V1,V2,V3 becomes "V1-V3".
        StringBuilder subset = new StringBuilder();

        /* With fewer than three variables just list them */
        if (vars.size() < 3) {
            boolean first = true;
            for (Object var : vars) {
                Variable variable = (Variable) var;
				String id = variable.getVarID();

				if (idsToBeFilteredOut.containsKey(id)) {
					continue;
				}

				if (!first) {
				    subset.append(",");
				}
				first = false;
                subset.append(id);
			}

            return subset.toString();
        }

        /* Walk the variables in DDI order from the skeleton */
        List ddiOrder = getDDIVariables();

        boolean inRange = false;
		for (int i = 0; i < ddiOrder.size(); i++) {
			String id = (String) ddiOrder.get(i);

            /* If we must filter this variable remove id and add range */
            if (idsToBeFilteredOut.containsKey(id)) {
                /* If Was in range end here. If not in range ignore the variable */
				if (inRange) {
					subset.append("-");
					subset.append((String) ddiOrder.get(i - 1));
					inRange = false;
				}
			} else if (variablesHashTable.containsKey(id)) { 
                // The last DDI entry closes any open range with itself.
                if (inRange && i == ddiOrder.size() - 1) {
                    subset.append("-");
                    subset.append((String) ddiOrder.get(i));
                } else if (!inRange) { // else if we are not in range i j k 

                    if (i == 0) {
                        subset.append(id); // if first put in the id and not be in range
                    }
                    else if (variablesHashTable.containsKey(ddiOrder.get(i - 1)) &&
                               !idsToBeFilteredOut.containsKey(ddiOrder.get(i -1))) {
						// The previous id is already written, so a range opens here and is closed
						// later with "-" and its last id.
						inRange = true; // not filtered out we go in range	
						if (i == ddiOrder.size() - 1) {
							subset.append("-");
							subset.append(id);
						}
					} else { // if out of range just add id
						if (subset.length() > 0) {
							subset.append(",");
						}
						subset.append(id);
					}
				} // if i j k are in range we do nothing

            } else { // if not in variablesHastable
                if (inRange) { // end a range is possible
					subset.append("-");
					subset.append((String) ddiOrder.get(i - 1));
                }
                inRange = false;
			}
		}

        addComputedVariablesToSubsetExpression (subset, idsToBeFilteredOut, computedVariablesHashTable);

        return HTMLUtils.encode (subset.toString());
    }

    /**
     * A comma is added whenever the subset is not empty, before any computed ids.
     */
    private StringBuilder addComputedVariablesToSubsetExpression (StringBuilder subset, Hashtable idsToBeFilteredOut,
                                                           Hashtable<String, Variable> computedVariables) {
        /* Append the derived variables */
        if (subset.length() > 0) {
            subset.append(",");
        }
        boolean isFirst = true;
        // Hashtable key order is unspecified, so the order of computed ids can vary between calls.
        for (String id : computedVariables.keySet()) {
            if (!idsToBeFilteredOut.containsKey(id)) {
                if (!isFirst) {
                    subset.append(",");
                }
                subset.append(id);
                isFirst = false;
            }
        }

        return subset;
    }

    /**
     * @param variable The variable to check if it is a derived (i.e. computed).
     * @return true if variable represents a derived variable (i.e. computed), false otherwise.
     */
    private boolean isComputedVariable (Variable variable) {

        if ((Object) variable instanceof Variable3) {
            String expression = ((Variable3) (Object) variable).getExpression();
            String syntax = ((Variable3) (Object) variable).getSyntax();

            // Derived means Telnebex syntax and a non-null expression.
            if ("telnebex".equals(syntax) && expression != null) {
                return true;
            }
        }

        return false;
    }
	
	/**
	 * @param section
	 * @param varsToAdd The variables to add
	 * @param keep Keeps the variables to be kept.
	 */
	private void expandSection(Section section, Vector varsToAdd, Hashtable keep) {
		try {
			// The group id is the text after "_VG", so "abc_VG5" gives "5". A missing "_VG" throws
			// and skips the subsections. The section's own variables are still added, because they
			// are in a separate try block.
			String id = section.getGenericId().split("_VG")[1];
			groups.put(id,id);
			
			List list = section.getSubSections();
			if (list !=null) {
				for (Object subSection : list) {
					RDFObject rdfObject = (RDFObject) subSection;
					expandSection((Section)rdfObject,varsToAdd,keep);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			List vars = section.getVariables();
			if (vars != null) {
				for (Object var : vars) {
					Variable variable = (Variable) var;
					if (!keep.containsKey(variable.getID().toString())) {
					    varsToAdd.add(variable);
					    keep.put(variable.getID().toString(),"");
					}
				}
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public String getOkUrl() {
		List vars = getAllVariables();
		String subset = createSubsetQuery (vars, new Hashtable());
		// Each group is written between commas, so groups 5 and 7 give ",VG5,VG7,". Groups come
		// from expanded sections as well as "gs", in HashMap order.
		StringBuilder groupSubset = new StringBuilder(",");
		
		if (request.getParameterValues("gs")!=null) {
			
			for (String s : request.getParameterValues("gs")) {
				groups.put(s, s);
			}
		}
			
		for (String s : groups.values()) {
			groupSubset.append("VG");
			groupSubset.append(s);
			groupSubset.append(",");
		}
		
		StringBuffer okurl = new StringBuffer(ServletUtils.getServletUrlPrefix(request, null));
		okurl.append("?");

		String query = request.getQueryString();

		// With no query string, neither "s" nor "gs" is appended.
		if (query!=null) {
			query = URLUtils.excludeQueryParameter (new String[] {"submode","s","subset","gs"});	
		
			okurl.append(query);
			
			if (subset !=null && subset.trim().length() >0) {
				okurl.append("&amp;");
				okurl.append("s=");
				okurl.append(subset);	
				okurl.append("&amp;");
				okurl.append("gs=");
				okurl.append(HTMLUtils.encode(groupSubset.toString()));	
			}	
		}

		return okurl.toString();
	}
	
	/** Returns an url for removing all the variables from the subset.
	 */
	public String getRemoveAllUrl() {
		
		StringBuffer removeall = new StringBuffer(ServletUtils.getServletUrlPrefix(request, null));		
		removeall.append("?");
		
		String query = request.getQueryString();
		
		if (query!=null) {
			query = URLUtils.excludeQueryParameter(new String[]{"subset","s","gs"});	

			removeall.append(query);
		}
		
		return removeall.toString();		
	}

	public String getVariableSubsetString(boolean usefile) {
		
		StringBuffer buffer = new StringBuffer();
		List vars = getAllVariables();
		Hashtable used = new Hashtable();
		
		for (int i = 0; i < vars.size(); i++) {
			
			Variable variable = (Variable) vars.get(i);
			
			if (!used.containsKey(variable.getID().toString())) {
				if (i>0) buffer.append(" , ");
				
				// Gives the name plus the datafile ID, for example "age.F1", or just the name when
				// there is no datafile.
				if (usefile==true) {
					buffer.append(variable.getName());
					Datafile datafile = variable.getDatafile();
					if (datafile!=null) {
						buffer.append(".");
						buffer.append(datafile.getDdiDatafileID());
					}
				} else {
					try{
						buffer.append(variable.getShortId());
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				used.put(variable.getID().toString(),"used");
			}
		}
		
		return buffer.toString();
	}
	
	public String makeSubsetLong() {
		
		StringBuffer buffer = new StringBuffer();
		List vars = getAllVariables();
		Hashtable used = new Hashtable();
		
		for (int i = 0; i < vars.size(); i++) {
			
			Variable variable = (Variable) vars.get(i);
			
			if (!used.containsKey(variable.getID().toString())) {
				if (i>0) buffer.append(" , ");
					
				try{
					buffer.append(variable.getLabel());
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				used.put(variable.getID().toString(),"used");
			}
		}
		
		return buffer.toString();
	}
	
	/** Checks whether there is a derived variable in the selected variable set.
	 */
	public boolean getIfVariablesIsDerived() {
    
        // TODO: use the fields that were filled in the beginning?
		if (CompatibilityUtils.hasStudy3()) {
			List vars = getAllVariables();
			
			for (Object var : vars) {
				Variable variable = (Variable) var;
				if (variable.getExpression()!=null && variable.getExpression().length() > 0) {
					return true;
				}
			}
		}
		
		return false;
	}
}
