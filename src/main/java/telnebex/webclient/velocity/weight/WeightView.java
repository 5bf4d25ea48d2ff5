package telnebex.webclient.velocity.weight;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.Protocol;
import telnebex.api.faster.Study;
import telnebex.api.faster.Variable;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

/**
 * Backs the weight selection page. setUp must run before the list getters. weights and selected
 * stay null when the study has no weight variables or no weights parameter was sent.
 */
public class WeightView {

		private HttpServletRequest request;

		/**
		 * Map of parameter names -> String arrays
		 */
		private Map names;

		/**
		 * List of Hashtables containing id's and labels for all variables with weights relation
		 */
		private List weights;

		/**
		 * List of Hashtables containing id's and labels for all the weight variables that are selected
		 */
		private List selected;


		/**
		 * Selected weights are gathered first. That way their IDs are already in remove when the
		 * available list is built, so a chosen weight never shows up in both lists.
		 */
		public void setUp(HttpServletRequest request) throws Exception {
			this.request = request;
			this.names = request.getParameterMap();
			Study study = getStudy();

			// These contain weights that should not be in the selected list (so that an input field for them wont be generated)
			Hashtable remove = new Hashtable();
			// This contains all the id's of the variables that are in the selected list
			Hashtable used = new Hashtable();

			getSelectedWeights(used, remove);

			getWeightVariables(study, remove);
		}

		public String getWeightInfo() throws Exception {
			Study study = getStudy();
			String weightsinfo = study.getWeight();
			// escape string contents to display in an html tag
			if(weightsinfo != null){
				weightsinfo = new HTMLUtils().escapeHtml(weightsinfo, true);
			}
			return weightsinfo;
		}

		public String getExecuteLink() {
			String okquery = request.getQueryString();
			if (okquery != null) {
				String remove[] = {"mode"};
				// mode is dropped from the query and then added back with previousmode.
				// previousmode falls back to analysismode, which falls back to "table".
				okquery = URLUtils.excludeQueryParameter(remove);
			} else {
				okquery = "";
			}
			String analysismode = "table";
			if (names.containsKey("analysismode")) {
				analysismode = ((String[])names.get("analysismode"))[0];
			}
			String previousmode = analysismode;
			if (names.containsKey("previousmode")) {
				previousmode = ((String[])names.get("previousmode"))[0];
			}
			// Parameters are joined with &amp; because the link is written into HTML.
			okquery += (okquery.length() > 0 ? "&amp;" : "") + HTMLUtils.encode("mode") + "=" + HTMLUtils.encode(previousmode);
			return ServletUtils.getServletUrlPrefix(this.request, null) + "?" + okquery;
		}

		public String getRemoveAllQuery() {
			String[] remove = { "weights" };
			return URLUtils.excludeQueryParameter(remove);
		}
	
		private void getWeightVariables(Study study, Hashtable remove)
		throws Exception {
			List weightvariables = study.GetWeightVariables(null);
			if (weightvariables != null) {
				this.weights = new Vector();
				for (int i = 0; i < weightvariables.size(); i++) {
					Hashtable table = new Hashtable();
					Variable variable = (Variable)weightvariables.get(i);
					// Remove those weights that are part of the selected list
					if (!remove.containsKey(variable.getID().toString())) {
						String label = variable.getLabel();
						if (label == null || label.length() == 0) {
							label = variable.getName() + '.' + variable.getDatafile().getDdiDatafileID();
						}
						table.put("label", label);
						table.put("url", variable.getID().toString());
						table.put("id", variable.getShortId());
				
						// This will remove all these weights not in the selected list from the query eventually
						// (because everything gets evaluated by the same input name in the selection html)
						remove.put(variable.getID().toString(), "dummy");
				
						this.weights.add(table);
					}
				}
			}
		}

		public List getWeights() {
			return this.weights;
		}

		/**
		 * Gathers all the weight variables from the request parameters
		 * This gives backreferences to the list of weights that should be excluded
		 * Note that also duplicates are filtered out
		 * @param used      - Used to store all weight variables
		 * @param remove    - Used to populate list of weights that should not be displayed as a checkbox
		 * @throws Exception
		 */
		private void getSelectedWeights(Hashtable used, Hashtable remove)
		throws Exception {
			String[] selectedweights = request.getParameterValues("weights");
			if (selectedweights != null) {
				selected = new Vector();
				for (int i = 0; i < selectedweights.length; i++) {
					String selectedweight = selectedweights[i];
					Variable variable = (Variable)Protocol.getDB().retrieve(selectedweight);
					// Duplicates are detected by variable ID. Only the first occurrence of a
					// repeated weights value is kept.
					if (!used.containsKey(variable.getID().toString())) {
						used.put(variable.getID().toString(), "");
						Hashtable table = new Hashtable();
						String label = variable.getLabel();
						if (label == null || label.length() == 0) {
								label = variable.getName() + '.' + variable.getDatafile().getDdiDatafileID();
						}
						table.put("label", label);
						table.put("url", variable.getID().toString());
						table.put("id", variable.getShortId());
						// Query string that deselects just this weight.
						table.put("remove", getChoppedQuery(variable.getID().toString()));
				
						// This will remove all these weights not in the selected list from the query eventually
						// (because everything gets evaluated by the same input name in the selection html)
						remove.put(variable.getID().toString(), "dummy");
						selected.add(table);
					}
				}
			}
		}

		public List getSelected() {
			return this.selected;
		}

		private Study getStudy() {
			return Parameters.get().getStudy();
		}
	
		/**
		 * Gives back a request query with one of the parameters removed
		 * @param weightid Which variable to remove from query
		 * @return Request query string without one of the weight variables
		 */
		private String getChoppedQuery(String weightid){
			StringBuffer buffer = new StringBuffer();
			boolean first = true;
			Enumeration enumeration = request.getParameterNames();
			while (enumeration.hasMoreElements()) {
				 String key = (String)enumeration.nextElement();
				 if (!key.equals("_opID") && !key.equals("_cancelled")) {
					 if(key.equals("weights")){
						String[] weights = request.getParameterValues(key);
						for (int i = 0; i < weights.length; i++) {
							 String weight = weights[i];
							 if(!weight.equals(weightid)){
								 if(!first){
									 buffer.append("&amp;");
								 }
								 first = false;
								 buffer.append(HTMLUtils.encode(key) + "=" + HTMLUtils.encode(weight));							 
							 }
						}
					 }
					 else{
						String[] params = request.getParameterValues(key);

						for (int i = 0; i < params.length; i++) {
						 String param = params[i];
						 if(!first){
							 buffer.append("&amp;");
						 }
						 first = false;
						 buffer.append(HTMLUtils.encode(key) + "=" + HTMLUtils.encode(param));
						}					
					 }
				}
			}
			return buffer.toString();
		}

    	/**
    	 * Labels of the selected weights joined by " , ". Repeated raw IDs are skipped. Returns
    	 * null when no weights parameter is present. A variable that fails to load is printed and
    	 * left out.
    	 */
    	public static String getWeightText(HttpServletRequest request) {
    		String[] selectedweights = request.getParameterValues("weights");
    		// This contains all the id's of the variables that are in the selected list
    		Hashtable used = new Hashtable();
    		if (selectedweights != null) {
    			StringBuffer buffer = new StringBuffer();
    			boolean first = true;
    			for (int i = 0; i < selectedweights.length; i++) {
    				String selectedweight = selectedweights[i];
    				if (!used.containsKey(selectedweight)) {
    					used.put(selectedweight, "");
    					try {
    						Variable var = (Variable)Protocol.getDB().retrieve(selectedweight);
    						if (!first) {
    							buffer.append(" , ");
	    					}
    						first = false;
    						buffer.append(var.getLabel());
	    				}
	    				catch (Exception e) {
	    					e.printStackTrace();
	    				}
    				}
    			}
    			return buffer.toString();
    		}
    		return null;
    	}
	
	}
