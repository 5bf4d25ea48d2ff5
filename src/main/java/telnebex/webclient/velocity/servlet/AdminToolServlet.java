package telnebex.webclient.velocity.servlet;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.acu.UserHome;
import telnebex.api.common.Server;
import telnebex.webclient.admin.user.User;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.htmlviewer.WebHTMLViewer;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

public class AdminToolServlet extends TelnebexServlet {

	@SuppressWarnings("unchecked")
	public Template handleRequest(HttpServletRequest request, HttpServletResponse response, Context context) {
		WebHTMLViewer viewer = setUp(request, response, false);
		this.addProperties(context);
		context.put("viewer", viewer);
		
		
		if(!this.assertLogin(request, context)){
			User user = (User)context.get("user");  
			
			//if we logged in but did not end up at the right view, forward
			if(user != null){
				viewer.setAction("feed"); 
			}
		} 
        
		try {
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/index.vm");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}    
	
		return null;
	}


	/**
	 * Asserts that the user is logged into the server. 
	 * 
	 * @param request
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean assertLogin(HttpServletRequest request, Context context){
		String url = request.getParameter("server");
		User current = null; 
		if(url != null){
			try {
				current = getUser(url, current, context); 
			} catch(Exception e){
				e.printStackTrace(); 
			}
		} else {
			List<String> urls = Config.getInstance().getServerListUrl();
			//test if we have logged in..
			try {
				current = getUser(urls.get(0), current, context); 
			} catch(Exception e){
				e.printStackTrace(); 
			}
		}
		return (current != null && !current.isAnonymous());
	}


	/**
	 * Tests if it could be found a current user stored on the server. 
	 * 
	 * @param url
	 * @param current
	 * @param context
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private User getUser(String url, User current, Context context) throws Exception {
		//get the server
		Server server = (Server) Protocol.getDB().retrieve(url);
		
		//get the user from the server  
		UserHome userhome = (UserHome)(Object)server.GetHome(new URL(telnebex.api.acu.User.CLASS_ID), null); 
		telnebex.api.acu.User user = userhome.getCurrentUser(null); 
	
		//transform them to the admin tool user
		current = new User(user); 
		context.put("user", current);
		
		return current; 
	}
}
