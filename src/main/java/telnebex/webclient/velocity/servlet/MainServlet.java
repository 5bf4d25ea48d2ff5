package telnebex.webclient.velocity.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.WebExecutorLog;
import telnebex.api.acu.User;
import telnebex.api.acu.UserHome;
import telnebex.api.common.Server;
import telnebex.api.common.Statement;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Study;
import telnebex.api.utils.StringUtils;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.rdf.RDFObject;
import telnebex.util.AccessDeniedException;
import telnebex.util.StopWordException;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.cube.CubeOperation;
import telnebex.webclient.cube.TableParser;
import telnebex.webclient.escc.ESCCMenu;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.exception.analysis.GraphException;
import telnebex.webclient.exception.analysis.RegressionException;
import telnebex.webclient.exception.analysis.StopExecutionException;
import telnebex.webclient.exception.search.SearchIllegalStateException;
import telnebex.webclient.exception.search.SearchLoginException;
import telnebex.webclient.htmlviewer.WebHTMLViewer;
import telnebex.webclient.mail.Mail;
import telnebex.webclient.profiler.AreaProfiler;
import telnebex.webclient.search.FastSearch;
import telnebex.webclient.spider.SpiderClient;
import telnebex.webclient.tree.TreeView;
import telnebex.webclient.tree.structure.StatementNode;
import telnebex.webclient.tree.structure.TreeNode;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.Timer;
import telnebex.webclient.utils.colorscheme.ColorSchemeUtil;
import telnebex.webclient.velocity.analysis.Analysis;
import telnebex.webclient.velocity.bookmark.Embedding;
import telnebex.webclient.velocity.bookmark.ServerBookmark;
import telnebex.webclient.velocity.categories.ChooseCategories;
import telnebex.webclient.velocity.compute.ComputeView;
import telnebex.webclient.velocity.cube.HiddenForm;
import telnebex.webclient.velocity.customization.forebygging.ForeBygging;
import telnebex.webclient.velocity.download.Download;
import telnebex.webclient.velocity.grouping.InsertGroupView;
import telnebex.webclient.velocity.help.Help;
import telnebex.webclient.velocity.menu.Menu;
import telnebex.webclient.velocity.metadata.Documentation;
import telnebex.webclient.velocity.search.AdvancedSearchView;
import telnebex.webclient.velocity.search.DublinCoreSearchView;
import telnebex.webclient.velocity.search.SearchResult;
import telnebex.webclient.velocity.search.SearchView;
import telnebex.webclient.velocity.search.SimpleSearchView;
import telnebex.webclient.velocity.search.result.ResultTree;
import telnebex.webclient.velocity.shoppingcart.ShoppingCart;
import telnebex.webclient.velocity.subset.CaseSubsetView;
import telnebex.webclient.velocity.subset.CategoriesView;
import telnebex.webclient.velocity.subset.VariableSubsetView;
import telnebex.webclient.velocity.treeview.TreeBean;
import telnebex.webclient.velocity.weight.WeightView;
import telnebex.webclient.xml.XmlSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.tools.generic.MathTool;

public class MainServlet extends TelnebexServlet {

	private Log LOGGER = LogFactory.getLog(MainServlet.class);

	/**
	 * Runs the full mode dispatch first and only then checks whether the URI ends in /api.js.
	 * Every side effect of doAsRequested (redirects, session attributes, context entries)
	 * therefore still happens for the script request, whose template is then replaced by
	 * javascript/api.vm with a JavaScript content type. If loading api.vm throws, the error is
	 * logged and the dispatched template is returned instead.
	 */
	public Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context context) {

		WebHTMLViewer viewer = setUp(request, response, false);
		Template template = doAsRequested(request, response, context, viewer);
		
		if (request.getRequestURI().endsWith("/api.js")) {
			try {
				response.setContentType("text/javascript");
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/javascript/api.vm");
			} catch (Exception e) {
				LOGGER.error(e, e);
			}
			
		}
		
		return template;
	}

	/**
	 * Returns the template to merge, or null when the response has already been written or
	 * redirected: image streaming, transform, PDF or spreadsheet redirects, a swallowed
	 * StopExecutionException, or an error caught by the outer handlers. Login, image and sendmail
	 * are handled before the context is filled, and the bookmark is set up before a login request
	 * returns its form.
	 */
	public Template doAsRequested(HttpServletRequest request,
			HttpServletResponse response, Context context, WebHTMLViewer viewer) {
		// mode must be non-null, because equals is called on it directly here and in every branch
		// below.
		String mode = Parameters.get().getMode();
		boolean loginInProgress = false;
		// A login request does not return in this block. It records the outcome in the session
		// attribute retryLogin and sends the redirect, then falls through so the rest of the
		// method builds the context and returns the login form once loginInProgress is seen.
		if (mode.equals("login")) {
			loginInProgress = true;
			boolean loginSucceeded = false;
			if (doLogin(request, response, context, viewer)) {
				LOGGER.info("Login successful");
				request.getSession().setAttribute("retryLogin", "false");
				loginSucceeded = true;
			} else {
				request.getSession().setAttribute("retryLogin", "true");
				LOGGER.info("Login failed");
			}

			// The redirect target comes from the original_request parameter. A missing value, or
			// one that isLocalRedirect rejects, is replaced by the context root; for example,
			// context path /app gives /app/.
			String origRequest = getOriginalRequestFromParameters();
			if (origRequest == null || !isLocalRedirect(request, origRequest)) {
				origRequest = request.getContextPath() + "/";
			}
			// Only a successful login appends onaccess=true, which doTree reads to return the full
			// tree even for a chunked request.
			if (loginSucceeded) {
				origRequest = addAccessGrantedFlagToRequest(origRequest);
			}
			try {
				response.sendRedirect(origRequest);
			} catch (IOException e) {
				LOGGER.error(e, e);
			}
		}
		// Image requests stream the stored binary named by uniqueID straight into the response and
		// return null, so no template is merged and none of the context set-up below runs.
		if (mode.equals("image")) {
			String uniqueID = request.getParameter("uniqueID");
			ServletUtils.getInstance().streamBinary(response, uniqueID);
			return null;
		}

		// Sendmail requests redirect to velocityurl when it resolves to this host and to the
		// context root otherwise. They then continue through the normal dispatch below.
		if (mode.equals("sendmail")) {
			try {
				String velocityUrl = request.getParameter("velocityurl");
				if (velocityUrl != null && !isLocalRedirect(request, velocityUrl)) {
					velocityUrl = request.getContextPath() + "/";
				}
				response.sendRedirect(velocityUrl);
			} catch (IOException e) {
				LOGGER.error(e, e);
			}
		}
		
		// Times the whole request. The matching stop call sits in the outer finally block, so it
		// runs on every path from here on, including returns and errors.
		Timer complete = new Timer(LOGGER);
		complete.start();
		context.put("viewer", viewer);
		
		addTranslationToContext(context);
		
		// The form action is the servlet URL prefix for this request, so generated forms post back
		// to this servlet.
		context.put("form_action", ServletUtils.getServletUrlPrefix(request, null));
		
		addProperties(context);
		
		// See whether the url contains doprint=true
		if (request.getParameter("doprint") != null
				&& request.getParameter("doprint").equals("true"))
			context.put("doprint", "");
		
		// Like doprint, nojs is stored as an empty string, so only the presence of the key carries
		// the flag.
		if (request.getParameter("nojs") != null
				&& request.getParameter("nojs").equals("true"))
			context.put("nojs", "");
		
		createHelpSystem(request, context);
		context.put("request", request);
		// parameters holds the request wrapper here. doDownload overwrites this entry with the raw
		// parameter map when it shows the restricted-download page.
		context.put("parameters", RequestWrapper.get());
		context.put("math", new MathTool());
		context.put("StringUtils", new StringUtils());
		
		
		context.put("utils", new HTMLUtils(request));
		
		// openBookmark names a stored Statement by URL. Any retrieval failure, including a
		// malformed URL, is ignored and simply leaves openedBookmark and openedBookmarkURL out of
		// the context.
		String bookmarkURL = request.getParameter("openBookmark");
		if (bookmarkURL != null) {
			Statement bookmarkStatement = null;
			try {
				bookmarkStatement =  (Statement) Protocol.getDB().retrieveWithClassChain(new URL(bookmarkURL));
			} catch (Exception e) {
				// ignore
			}
			if (bookmarkStatement != null) {
				StatementNode bookmarkNode = new StatementNode(bookmarkStatement, false);
				context.put("openedBookmark", bookmarkNode);
				context.put("openedBookmarkURL", bookmarkURL);
			}
		}
		
		if (WebProperties.getInstance(false).allowCalculations())
			context.put("allowCalculations", "");
		
		context.put("showLanguageMenu", WebProperties.getInstance(false).showLanguageMenu());
		context.put("colorschemeutil", ColorSchemeUtil.getInstance());
		
		// These three run for every mode that gets this far. The email subscription changes, the
		// embed flags taken from raw parameters and the automatic-suppression flag are all set
		// before dispatch, so their entries exist whichever handler is chosen.
		doEMailSubscribe(context, request);
		doSetEmbedVariable(request, context);
		doSetSuppressionInfo(context);
		
		// The privacy header is set before any handler can commit the response.
		setPrivacyHeader(response);
		// The try blocks are nested. The inner one turns handler failures into the knownerror page
		// but rethrows Velocity's ParseErrorException and ResourceNotFoundException to the outer
		// one, which logs them; a parse error's message is also written into the response inside
		// an h2 element. A StopExecutionException is swallowed, so the method ends with null.
		try {
			try {
				// A failing bookmark set-up does not stop the request. handleErrors logs it and
				// records errormessage, except for a challenge, which is dropped without a trace.
				ServerBookmark bookmark = new ServerBookmark();
				try {
					bookmark.setUp(request, response, context);
					context.put("bookmark", bookmark);
				} catch (Exception e) {
					handleErrors(e, context);
				}
				// Login requests end here with the login form. The Login response header and
				// setUpLoginThroughClient put the viewer into its client-login state.
				if (loginInProgress) {
					response.setHeader("Login", "true");
					viewer.setUpLoginThroughClient();
					return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/login/loginform.vm");
				}

				// doBookmark=true overrides whatever mode was sent.
				if (request.getParameter("doBookmark") != null
						&& request.getParameter("doBookmark").equals("true"))
					mode = "bookmark";
				
				Menu menu;
				
				// Tree requests return before the menu is built, so they never create a Menu.
				// Every other mode builds the menu and caches it in the context before its handler
				// runs.
				if (mode.equals("tree")) {
					return doTree(request, response, context, viewer);
				} else {
					menu = getMenu(request, response, context);
				}

				// Table, graph, regression and map share doAnalysis. When the viewer is not in a
				// login state, a PDF or spreadsheet execution request discards the template and
				// redirects to the menu's export URL.
				if (mode.equals("table") || mode.equals("graph")
						|| mode.equals("regression") || mode.equals("map")) {
					Template analysisTemplate = doAnalysis(request, response,
							context, mode);
					if (!viewer.getIsLogin()) {
						Parameters params = Parameters.get();
						if (params.isPDFExecution()) {
							response.sendRedirect(menu.getPdfUrl(false));
							return null;
						} else if (params.isSpreadsheetExecution()) {
							response.sendRedirect(menu.getSpreadsheetUrl(false));
							return null;
						}
					}
					return analysisTemplate;
				} else if (mode.equals("weight")) {
					return doWeights(request, context);
				} else if (mode.equals("subset")) {
					return doSubset(request, context);
				} else if (mode.equals("categories")) {
					return doCategories(request, response, context);
				} else if (mode.equals("download")) {
					return doDownload(request, response, context, true);
				} else if (mode.equals("documentation")) {
					return doDocumentation(request, response, context);
				} else if (mode.equals("cube")) {
					// Cube requests follow the same export rule as analyses and use the Menu
					// instance cached by getMenu.
					Template cubeTemplate =  doCubeAnalysis(request, response, context);
					if (!viewer.getIsLogin()) {
						Parameters params = Parameters.get();
						if (params.isPDFExecution()) {
							response.sendRedirect(menu.getPdfUrl(false));
							return null;
						} else if (params.isSpreadsheetExecution()) {
							response.sendRedirect(menu.getSpreadsheetUrl(false));
							return null;
						}
					}
					return cubeTemplate;
				} else if (mode.equals("area")) {
					return doAreaProfiling(request, response, context);
				} else if (mode.equals("searchview")) {
					return doSearchView(request, context);
				} else if (mode.equals("simplesearch")) {
					return doSimpleSearchView(context);
				} else if (mode.equals("searchresult")) {
					return doSearchResult(request, response, context, viewer);
				} else if (mode.equals("redirect")) {
					return doRedirect(request, context);
				} else if (mode.equals("forebygging")) {
					return doForebygging(request, context);
				} else if (mode.equals("transform")) {
					return doTransform(request, response);
				} else if (mode.equals("compute")) {
					return doCompute(request, response, context);
				} else if (mode.equals("bookmark")) {
					return doBookmark(request, response, context);
				} else if (mode.equals("shoppingcart")) {
					return doShoppingCart(request, response, context);
				} else if (mode.equals("spider")) {
					return doSpider(request, response, context);
				} else if (mode.equals("backlink")) {
					return doBackLink(request, response, context);
				} else {
					// An unknown mode becomes a WebException, which the catch below renders with
					// knownerror.vm.
					throw new WebException("This mode is not supported");
				}
				
			} catch (StopExecutionException stop) {
				
			} catch (WebException e) {
				// makeErrorMessage fills document, stack and table for the error page.
				// WebException, unchecked exceptions and any other checked exception all end on
				// the same knownerror.vm.
				makeErrorMessage(e, request, context);
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/knownerror.vm");
			} catch (RuntimeException re) {
				makeErrorMessage(re, request, context);
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/knownerror.vm");
			} catch (Exception e) {
				// Velocity's own template exceptions have to reach the outer catch blocks, so they
				// are rethrown before the generic error page is built.
				if (e instanceof ParseErrorException) {
					throw (ParseErrorException)e;
				} else if (e instanceof ResourceNotFoundException) {
					throw (ResourceNotFoundException)e;
				}
				makeErrorMessage(e, request, context);
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/knownerror.vm");
			}
		} catch (ParseErrorException pee) {
			LOGGER.error("MainServlet : parse error for template ",pee);
			try {
				response.getOutputStream().println("<h2>");
				response.getOutputStream().println(pee.getMessage());
				response.getOutputStream().println("</h2>");
			} catch (IOException e) {
				LOGGER.error(e, e);
			}
		} catch (ResourceNotFoundException rnfe) {
			LOGGER.error("MainServlet : template not found ",rnfe);
		} catch (Exception e) {
			LOGGER.error(e, e);
		} finally {
			// Runs after every outcome. If the executor log's viewer reports a login, the menu
			// (cached, or built now) is flagged as a login menu and the Login header is set.
			// Otherwise retryLogin is reset to false, except during a login request, whose own
			// result was stored above. Failures here are only logged, so they never replace the
			// returned template.
			try {
				WebExecutorLog executorLog = (WebExecutorLog) Protocol.getExecutorLog();
				WebHTMLViewer loginView = (WebHTMLViewer) executorLog.getHTMLViewer();
				
				if (loginView.getIsLogin()) {
					Menu menu = getMenu(request, response, context);
					menu.setIsLogin(true);
					response.setHeader("Login", "true");
					loginView.setUpLoginThroughClient();
				} else {
					if (!loginInProgress) {
						LOGGER.debug("Resetting fresh login attempt status");
						request.getSession().setAttribute("retryLogin", "false");
					}
				}
			} catch (Exception e) {
				LOGGER.error(e, e);
			}
			complete.stop("the request to complete");
		}
		
		// Reached only when an exception was swallowed or logged above, because every branch
		// inside the try returns. Null tells the caller that no template should be merged.
		return null;
	}

	/**
	 * Appends the flag with the right separator. For example, /app/ becomes /app/?onaccess=true,
	 * while /app/?mode=tree becomes /app/?mode=tree&onaccess=true.
	 */
	private String addAccessGrantedFlagToRequest(String origRequest) {
		String queryStringSeparator = "?";
		String accessGrantedFlag = "onaccess=true";
		if (origRequest.contains("?")) {
			queryStringSeparator = "&";
		}
		return origRequest+queryStringSeparator +accessGrantedFlag;
	}

	private String getOriginalRequestFromParameters() {
		return Parameters.get().getByKey("original_request");
	}

	/**
	 * Accepts a target only if it resolves against the current request URL to an http or https URL
	 * whose host equals the request's server name, ignoring case; the port is not compared.
	 * Backslash, tab, CR and LF characters are refused before any parsing, and so is any target
	 * that java.net.URL cannot parse. A relative path such as /app/page keeps the request host and
	 * passes, while a target that starts with two slashes and another host name resolves to that
	 * host and fails.
	 */
	private boolean isLocalRedirect(HttpServletRequest request, String target) {
		for (int i = 0; i < target.length(); i++) {
			char c = target.charAt(i);
			if (c == '\\' || c == '\t' || c == '\r' || c == '\n') {
				return false;
			}
		}
		try {
			URL resolved = new URL(new URL(request.getRequestURL().toString()), target);
			String protocol = resolved.getProtocol();
			return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
					&& request.getServerName().equalsIgnoreCase(resolved.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Reads server, userID and userPassword from the request parameters. The result is true when
	 * no Login call is made (no server URL, no object found, or no user name or password) and when
	 * the call succeeds. It is false when looking up the server object throws. A failed Login
	 * still counts as success if the server's current user already has the requested short id.
	 */
	private boolean doLogin(HttpServletRequest request,
			HttpServletResponse response, Context context, WebHTMLViewer viewer) {
		String serverUrl = Parameters.get().getByKey("server");
		String userName = Parameters.get().getByKey("userID");
		String password = Parameters.get().getByKey("userPassword");
		RDFObject object = null;
		Server server = null;
		if (serverUrl != null && serverUrl.length() > 0) {
			try {
				object = (RDFObject) Protocol.getDB().retrieve(serverUrl);
				if (null != object) {
					server = (Server) object.getServer();
				}
			} catch (Exception e) {
				LOGGER.error(e, e);
				return false;
			}
		}
		try {
			if (null != server) {
				if (null != userName && null != password) {
					server.Login(userName, password, null);
				}
			}
			return true;
		} catch (Exception e) {
			if (currentUserMatchesUserNameAnyway(server, userName)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Asks the server's user home for the current user and compares its short id with the
	 * requested name. Any failure along the way, including a null server, yields false.
	 */
	private boolean currentUserMatchesUserNameAnyway(Server server, String userName) {
		try {
			UserHome userHome = (UserHome) server.GetHome(new URL(User.CLASS_ID), null);
			User user = userHome.getCurrentUser(null);
			if (userName != null && userName.equals(user.getShortId())) {
				return true;
			}
		} catch (Exception e1) {
		}
		return false;
	}

	private Template doSpider(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception {
		context.put("spider", new SpiderClient());
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/spider/spider.vm");
	}

	/**
	 * Runs only when the request carries a subscription address. It then unsubscribes the address
	 * from one resource, unsubscribes it from everything, or subscribes it to the resource, and
	 * puts the server's reply in subscribed and any failure message in errormessage. The resource
	 * and its server come from the request parameters; if loading them throws, object stays null
	 * and the single-resource branches are skipped.
	 */
	private void doEMailSubscribe(Context context, HttpServletRequest request) {
		int version = 0;
		String subscribed = "";

		String emailAddress = Parameters.get().getEmailSubscriptionAddress();
		if (emailAddress == null)
			return;
		RDFObject object = null;
		Server server = null;
		try {
			object = Parameters.get().getEmailSubscriptionObject();
			server = (Server) object.getServer();
		} catch (Exception e) {
			context.put("errormessage", e.getMessage());
			LOGGER.error(e,e);
		}

		if (Parameters.get().getIfUnsubscribe() && object != null) {
			try {
				String unsubscribed = server.UnsubscribeResource(object,
						emailAddress, null);
				context.put("subscribed", unsubscribed);
			} catch (Exception e) {
				context.put("errormessage", e.getMessage());
				LOGGER.error(e,e);
			}
		} else if (Parameters.get().getIfUnsubscribeAll()) {
			try {
				String unsubscribed = server.UnsubscribeUser(emailAddress, null);
				context.put("subscribed", unsubscribed);
			} catch (Exception e) {
				context.put("errormessage", e.getMessage());
				LOGGER.error(e,e);
			}
		} else {
			if (object != null) {
				StringBuilder buffer = new StringBuilder();
				if (!request.isSecure()) {
					buffer.append("http://");
				} else {
					buffer.append("https://");
				}
				buffer.append(request.getServerName());
				buffer.append(":");
				buffer.append(request.getServerPort());
				buffer.append(request.getContextPath());
				String webviewUrl = buffer.toString();
				/*
				 * Find out which version the server runs. Servers older than
				 * version 2 only support plain resource subscriptions.
				 */
				try {
					// The exact message matched below is taken to mean that the server has no
					// GetVersion method, and version stays 0. Other failures are also recorded in
					// errormessage and leave version at 0, so SubscribeResource is used in both
					// cases.
					version = Integer.parseInt(server.GetVersion(null));
				} catch (Exception e) {
					if (e
							.getMessage()
							.equals(
									"Undefined method 'http://www.telnebex.org/rdf/common/Server/GetVersion'")) {
						version = 0;
					} else {
						context.put("errormessage", e.getMessage());
						LOGGER.error(e,e);
					}
				}
				try {
					if (version >= 2) {
						subscribed = server.SubscribeResourceFromClient(object,
								emailAddress, webviewUrl, null);
					} else {
						subscribed = server.SubscribeResource(object,
								emailAddress, null);
					}
				} catch (Exception e) {
					context.put("errormessage", e.getMessage());
					LOGGER.error(e,e);
				}

				context.put("subscribed", subscribed);

			}
		}
	}

	private Template doBookmark(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ParseErrorException {
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/bookmark/bookmark.vm");
	}

	/**
	 * Failures while building the compute view, its frame title or the documentation are only
	 * recorded by handleErrors. computing.vm is still rendered with whatever entries were placed
	 * before the failure.
	 */
	private Template doCompute(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ParseErrorException {
		try {
			ComputeView compute = new ComputeView(request);
			context.put("compute", compute);
			setFrameTitle(request, context, compute.getStudyID());
			
			Menu menu = getMenu(request, response, context);
			Documentation documentation = new Documentation(request, menu);
			context.put("documentation", documentation);
		} catch (Exception e) {
			handleErrors(e, context);
		}
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/computing/computing.vm");
	}

	/**
	 * Keeps one ShoppingCart per HTTP session under the session attribute cart, creating it on
	 * first use, and also exposes it to the template. When the cart is disabled in WebProperties,
	 * nothing is stored, the context gets no cart entry and null is returned.
	 */
	private ShoppingCart addCartToContext(HttpServletRequest request,
			Context context) {
		ShoppingCart cart = null;
		if (WebProperties.getInstance(false).shoppingCartEnabled()) {
			cart = (ShoppingCart) request.getSession().getAttribute("cart");
			if (cart == null) {
				cart = new ShoppingCart();
				request.getSession().setAttribute("cart", cart);
			}
			context.put("cart", cart);
		}
		return cart;
	}

	private Template doShoppingCart(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ResourceNotFoundException, ParseErrorException {

		ShoppingCart cart = addCartToContext(request, context);
		cart.setUp(request, response);
		context.put("cartFor", Parameters.get().getByKey("cartFor"));

		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cart/shoppingcart.vm");
	}

	/**
	 * A RuntimeException that carries the challenge message is dropped without logging and without
	 * an errormessage. Every other exception is logged, and its message becomes errormessage.
	 */
	private void handleErrors(Exception e, Context context) {
		if (e instanceof RuntimeException
				&& e.getMessage() != null
				&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
		} else {
			LOGGER.error(e,e);
			context.put("errormessage", e.getMessage());
		}
	}

	/**
	 * XmlSerializer writes the response itself, so this always returns null and no template is
	 * merged. An IOException while writing is only logged.
	 */
	private Template doTransform(HttpServletRequest request,
			HttpServletResponse response) throws WebException {
		XmlSerializer serializer = new XmlSerializer();
		try {
			serializer.setUp(request, response, getServletContext());
		} catch (IOException e) {
			LOGGER.error(e,e);
		}
		return null;
	}

	/**
	 * submode defaults to getallstudies. Both known submodes build the same ForeBygging object and
	 * differ only in the template; any other submode returns null.
	 */
	private Template doForebygging(HttpServletRequest request, Context context)
			throws Exception, ParseErrorException, ResourceNotFoundException {
		String submode = request.getParameter("submode");
		if (submode == null) {
			submode = "getallstudies";
		}
		if (submode.equals("getallstudies")) {
			ForeBygging forebygging = new ForeBygging(request);
			context.put("forebygging", forebygging);
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/liststudies.vm");
		} else if (submode.equals("getallvariables")) {
			ForeBygging forebygging = new ForeBygging(request);
			context.put("forebygging", forebygging);
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/listvariables.vm");
		}
		return null;
	}

	private Template doRedirect(HttpServletRequest request, Context context)
			throws Exception, ParseErrorException {
		String original = request.getParameter("originalurl");
		String target = request.getParameter("target");

		context.put("href", original);
		context.put("target", target);
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/redirect.vm");
	}

	/**
	 * Chooses one of three search back ends: FastSearch when CompatibilityUtils.hasStudy4() is
	 * true, the Dublin Core view when searchtype is dublincore, and SearchResult otherwise. Each
	 * path sets isSearch, and result and treeRootNode when it produced a ResultTree. A tree
	 * selects the recursive tree.vm; otherwise treeview.vm is used, which is also where errors
	 * built by createErrorInTree end up.
	 */
	private Template doSearchResult(HttpServletRequest request,
			HttpServletResponse response, Context context, WebHTMLViewer viewer)
			throws Exception, ResourceNotFoundException {

		boolean treeResult = false;
		boolean isLuceneSearchAvailable = CompatibilityUtils.hasStudy4();
		String searchtype = request.getParameter("searchtype") != null ? request
				.getParameter("searchtype")
				: "";
		try {
			if (isLuceneSearchAvailable) {
				FastSearch search = new FastSearch(request, response);
				context.put("searchView", search);
				context.put("searchQuery", search.getSearchWords());

				ResultTree tree = search.execute();
				treeResult = tree != null;

				if (tree != null) {
					context.put("result", tree);
					context.put("treeRootNode", tree.getRootNode());
				}
				// Marks the page as a search result for the templates
				context.put("isSearch", "");

			} else if (searchtype.equals("dublincore")) {
				SearchView search = new DublinCoreSearchView(request);
				search.execute(response, context);
				ResultTree resultTree = search.getResultTree();
				treeResult = resultTree != null;
				if (resultTree != null) {
					context.put("result", resultTree);
					context.put("treeRootNode", resultTree.getRootNode());
				}

				context.put("isSearch", "");
				context.put("searchView", search);

			} else {
				SearchResult result = new SearchResult(request, response);
				result.setUp();
				context.put("searchView", result);
				ResultTree resultTree = result.getResultTree();
				treeResult = resultTree != null;
				if (resultTree != null) {
					context.put("result", resultTree);
					context.put("treeRootNode", resultTree.getRootNode());
				}
				context.put("isSearch", "");
			}
		} catch (StopExecutionException e) {
			// With a viewer present, a challenge leads to login.vm with the id parameter kept as
			// nodeid. With no viewer, the method falls through to the tree templates. Any other
			// stop exception becomes an error node in the tree.
			if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				if (viewer != null) {
					try {
						context.put("nodeid", request.getParameter("id"));
					} catch (Exception e2) {
					}
					return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/login/login.vm");
				}
			} else {
				createErrorInTree(request, context, e);
				LOGGER.error("There is a error in the treeview, and it is not a challenge: ",e);
			}
		} catch (SearchLoginException e) {
			// A search that needs a login always shows login.vm, with the id parameter carried as
			// nodeid.
			try {
				context.put("nodeid", request.getParameter("id"));
			} catch (Exception e2) {
			}
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/login/login.vm");
		} catch (RuntimeException e) {
			// Unchecked exceptions follow the same challenge rule as above. Other runtime and
			// checked failures are logged at error level inside createErrorInTree and again at
			// debug level here.
			if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				if (viewer != null) {
					try {
						context.put("nodeid", request.getParameter("id"));
					} catch (Exception e2) {
					}
					return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/login/login.vm");
				}
			} else {
				createErrorInTree(request, context, e);
				LOGGER.debug("There is a error in the treeview, and it is not a challenge: "+e.getMessage());
			}
		} catch (Exception run) {
			createErrorInTree(request, context, run);
			LOGGER.debug("There is a error in the treeview, and it is not a challenge: "+run.getMessage());
		}
		
		// treeResult is true only if one of the back ends produced a ResultTree, so a failed
		// search never selects the recursive tree template.
		if (treeResult)
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/tree/recursive/tree.vm");
		
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/tree/treeview.vm");
	}

	private Template doSimpleSearchView(Context context)
			throws Exception {
		context.put("simpleSearchEnabled", WebProperties.getInstance(false).simpleSearchEnabled());
		context.put("advancedSearchEnabled", WebProperties.getInstance(false).advancedSearchEnabled());
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/tree/simplesearch.vm");
	}

	/**
	 * searchtype selects the view: a missing value means simple, dublincore and simple pick their
	 * own views, and any other value falls back to the advanced view.
	 */
	private Template doSearchView(HttpServletRequest request, Context context)
			throws Exception, ResourceNotFoundException {

		try {
			String searchtype = request.getParameter("searchtype");
			if (searchtype == null) searchtype = "simple";
			SearchView search;
			if (searchtype.equals("dublincore")) {
				search = new DublinCoreSearchView(request);
			} else if (searchtype.equals("simple")) {
				search = new SimpleSearchView(request);
			} else {
				search = new AdvancedSearchView(request);
			}

			search.setUp();
			context.put("searchView", search);

		} catch (Exception e) {
			LOGGER.error(e,e);
			// This is the challenge rule most handlers here repeat. When the executor log's viewer
			// is missing or has no content yet, the challenge becomes a StopExecutionException,
			// which doAsRequested swallows. Otherwise the challenge is dropped and search.vm
			// renders normally. Only messages other than the challenge reach errormessage.
			if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else {
				context.put("errormessage", e.getMessage());
			}
		}

		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/search/search.vm");
	}

	/**
	 * Uses the same challenge rule as doSearchView. Other failures still render categories.vm,
	 * with errormessage set.
	 */
	private Template doCategories(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ParseErrorException, ResourceNotFoundException {
		try {
			CategoriesView categories = new CategoriesView();
			categories.setUp(request, response);
			context.put("categoriesView", categories);
		} catch (Exception e) {
			if (e instanceof RuntimeException
					&& e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else {
				context.put("errormessage", e.getMessage());
			}
		}
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/subset/categories.vm");
	}

	private Template doSubset(HttpServletRequest request, Context context)
			throws Exception, ParseErrorException, ResourceNotFoundException {
		try {
			CaseSubsetView cases = new CaseSubsetView(request);
			context.put("caseSubset", cases);
		} catch (Exception e) {
			if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else {
				context.put("errormessage", e.getMessage());
			}
		}
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/subset/subset.vm");
	}

	/**
	 * Same challenge rule as doSearchView, with one difference: a StopExecutionException raised by
	 * the weight view is rethrown rather than shown as an error message, so doAsRequested ends the
	 * request.
	 */
	private Template doWeights(HttpServletRequest request, Context context)
			throws Exception, ParseErrorException {
		try {
			WeightView weight = new WeightView();
			weight.setUp(request);
			context.put("weightView", weight);
		} catch (Exception e) {
			if (e instanceof RuntimeException
					&& e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e instanceof StopExecutionException) {

				throw (StopExecutionException) e;
			} else {
				context.put("errormessage", e.getMessage());
			}
		}
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/weight/weight.vm");
	}

	/**
	 * Returns the request's single Menu, cached in the context under menuClass. Later calls from
	 * handlers, from doDownload and from the finally block of doAsRequested reuse that object, so
	 * setUp runs once. A challenge is rethrown when the viewer has no content. Any other failure,
	 * or a challenge while the viewer has content, returns null and caches nothing, so the next
	 * call tries again.
	 */
	private Menu getMenu(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception {
		try {
			if( context.containsKey("menuClass")){
				return (Menu)context.get("menuClass");
			}

			Menu menu = null;
			// The ESCCMenu subclass is used only when the configured map implementation class is
			// exactly the AtlasMapView class name; every other value gets the plain Menu.
			if( "telnebex.webclient.velocity.map.geowise.AtlasMapView".equals(WebProperties.getInstance(false).getMapImplementationClass())){
				menu = new ESCCMenu(request);
			}else{
				menu = new Menu(request);
			}
			menu.setUp(request, response, context);
			context.put("menuClass", menu);
			return menu;
		} catch (Exception e) {
			if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw e;
				}
			} else {
				LOGGER.error(e,e);
				context.put("errormessage", e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Builds documentation from the cached Menu and also puts the shopping cart and the frame
	 * title into the context. doCubeOperation calls this for reference cubes, so its entries can
	 * overwrite ones already placed for the cube, such as documentation.
	 */
	private Template doDocumentation(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception {
		try {
			Menu menu = getMenu(request, response, context);
			Documentation documentation = new Documentation(request, menu);
			context.put("documentation", documentation);

			addCartToContext(request, context);
			setFrameTitle(request, context, documentation);
		} catch (Exception e) {
			if (e instanceof RuntimeException
					&& e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else {
				context.put("errormessage", e.getMessage());
			}
		}

		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/documentation/documentation.vm");
	}

	/**
	 * Prepares the same context entries as doDocumentation, with the same challenge handling, and
	 * differs only in rendering backlink.vm.
	 */
	private Template doBackLink(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception {
		try {

			Menu menu = getMenu(request, response, context);
			Documentation documentation = new Documentation(request, menu);
			context.put("documentation", documentation);

			addCartToContext(request, context);
			setFrameTitle(request, context, documentation);
		} catch (Exception e) {
			if (e instanceof RuntimeException
					&& e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else {
				context.put("errormessage", e.getMessage());
			}
		}
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/documentation/backlink.vm");
	}

	/**
	 * A PDF request is answered with a redirect to the profiler's PDF link and null is returned.
	 * Otherwise the profiler is rendered through profiler/index.vm.
	 */
	private Template doAreaProfiling(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception {
		AreaProfiler profiler = new AreaProfiler(request, response);
		if (profiler.isPDF()) {
			response.sendRedirect(profiler.getPDFExecuteLink());
			return null;
		}
		context.put("profiler", profiler);
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/profiler/index.vm");
	}

	/**
	 * Builds a cube view. CubeOperation computes the TabulateData and table parser from the
	 * request parameters; the context gets the cube, table, embedding and documentation entries;
	 * and the submode, overridden by subsetmode, picks one of the cube templates. Failures other
	 * than challenges and StopExecutionException are recorded in errormessage, and template
	 * selection still runs, possibly with data null. The timer in the finally block measures every
	 * path, including the early returns.
	 */
	private Template doCubeOperation(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ParseErrorException {
		Timer timer = new Timer(LOGGER);
		timer.start();
		try {
			String submode = request.getParameter("submode");
			if (submode == null) {
				submode = "table";
			}

			context.put("currentIsCube", "true");

			// numcats only stores collapsing settings in the session. number is stored as an
			// Integer and skipped with a log entry when it is not numeric; type is stored as
			// given. Null is returned, so no page is rendered.
			if (submode.equals("numcats")) {
				// Stores the category collapsing settings in the session
				String number = request.getParameter("number");
				if (number != null) {
					try {
						request.getSession().setAttribute("number",
								new Integer(number));
					} catch (NumberFormatException e) {
						LOGGER.error(e,e);
					}
				}
				String type = request.getParameter("type");
				if (type != null) {
					request.getSession().setAttribute("type", type);
				}
				return null;
			}

			// subsetmode wins over submode, so a subset request renders a subset template whatever
			// chart submode was sent.
			String subsetmode = request.getParameter("subsetmode");

			if (subsetmode != null) {
				submode = subsetmode;
			}

			TabulateData data = null;
			Parameters parameters = RequestWrapper.get();

			try {
				// A cancelled request is turned into an exception carrying the translated
				// cancelled text. The catch below shows it as errormessage and skips the rest of
				// the set-up.
				String cancelled = request.getParameter("_cancelled");
				if (cancelled != null && cancelled.equals("true")) {
					ResourceBundle translation = WebviewTranslation
							.getTranslation();
					throw new Exception(translation.getString("cancelled"));
				}

				CubeOperation impl = new CubeOperation(parameters, context);
				data = impl.getData();

				setFrameTitle(request, context, impl);

				// Put the link information for this view in the context
				context.put("embedder", new Embedding(request));
				// Cube views are always prepared with activeLink true. Whether the table has
				// measures decides which embed limits doEmbedPreparation sets.
				doEmbedPreparation(request, context, true, data.getTable()
						.isMeasureInTable());
				context.put("tooLarge", Boolean.toString((impl.isTooLarge())));

				// Failures in this block are only logged, so the menu, documentation, hidden form
				// and creation date below are still prepared. toptitle uses the id of the first
				// study.
				try {
					context.put("cube", impl);

					context.put("toptitle", ((Study) impl.getStudies().get(0)).getId()
							.toString());
					context.put("tableInfo", impl.getTableInfo());

					TableParser tableParser = impl.getTableParser();
					if (tableParser != null) {
						context.put("table", tableParser.getTable());
						context.put("parser", tableParser);
					}
					context.put("dimensionchooser", impl.getDimensionChooser());
				} catch (Exception e) {
					LOGGER.error(e,e);
				}

				Menu menu = getMenu(request, response, context);
				if (menu != null) {
					menu.setIsCube(true);
					menu.setDataObject(data);
				}

				if (WebProperties.getInstance(false).inlineMetaData()
						|| WebProperties.getInstance(false).inlineMetaDataPrint()) {
					Documentation documentation = new Documentation(request,
							menu);
					context.put("documentation", documentation);
				}

				// A reference cube also runs doDocumentation, which reuses the cached menu and may
				// replace the documentation entry put just above.
				if (parameters.getReferenceCube() != null) {
					doDocumentation(request, response, context);
				}

				HiddenForm form = new HiddenForm(request, data);
				context.put("hiddenform", form);

				// The displayed creation date is that of the first cube, formatted by
				// doEmbedFindCreationdate; it is null when the date cannot be read or parsed.
				context.put("objectCreationDate", doEmbedFindCreationdate(
						(Cube) impl.getCubes().get(0), null));

			} catch (Exception e) {
				if (e.getMessage() != null
						&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
					WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
							.getExecutorLog()).getHTMLViewer();
					if (viewer == null || viewer.getContent() == null) {
						throw new StopExecutionException(e.getMessage());
					}
					// When the viewer has content, a map JSON request that meets a challenge is
					// answered with 403 and no template.
					if ("true".equals(request.getParameter("getMapJSon"))) {
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
						return null;
					}
				} else {
					if (e instanceof StopExecutionException) {
						throw (StopExecutionException)e;
					}
					LOGGER.error("An error was raised when preparing a cube", e);
					context.put("errormessage", e.getMessage());
				}
			}

			// A completely suppressed table replaces any earlier errormessage with the translated
			// suppression message.
			if (data != null && data.getTable() != null
					&& data.getTable().isTableCompletelySuppressed()) {
				context.put(
						"errormessage",
						WebviewTranslation.getTranslation().getString(
								"suppression_errormessage"));
			}

			String insertmode = request.getParameter("insertmode");
			if (insertmode != null && insertmode.equals("insertgroup")
					&& data != null) {
				InsertGroupView view = new InsertGroupView(request, data);
				context.put("insertGroup", view);
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/grouping/grouping.vm");
			}

			String image = request.getParameter("image");
			String subseton = request.getParameter("subseton");

			// runInSubset=true clears subseton, so the request renders the chosen view instead of
			// the hidden frame.
			if (request.getParameter("runInSubset") != null
					&& request.getParameter("runInSubset").equals("true")) {
				subseton = null;
			}
			context.put("TableVmScrollPosition",WebProperties.getInstance(false).isTableVMScrollToTop());
			context.put("TableVmScrollAnimateDuration",WebProperties.getInstance(false).TableVMScrollAnitmateDuration());
			// Templates are chosen in this order. subseton outside the subset submodes gives the
			// hidden frame; a spider chart with unfold gives spider.vm; graph, timeline or an
			// image parameter gives graph.vm; then come map, the subset variants and download;
			// anything else renders the table.
			if (subseton != null && !submode.equals("subset")
					&& !submode.equals("subsetframe")
					&& !submode.equals("subsetbuttons")) {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/hiddenframe.vm");
			} else if ("graph".equals(submode) && "spider".equals(Parameters.get().getChartType()) && Parameters.get().unfold()) {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/spider.vm");
			} else if (submode.equals("graph") || submode.equals("timeline")
					|| image != null) {
				if (image != null) {
					context.put("graphimage", image);
				}
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/graph.vm");
			} else if (submode.equals("map")) {
				// Map JSON is served only when an earlier step has put a map entry in the context.
				// Otherwise the response gets status 500 and null is returned.
				if ("true".equals(request.getParameter("getMapJSon"))) {
					if (context.containsKey("map")) {
						return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/mapInfoJSon.vm");
					}
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return null;
				}				
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/map.vm");
			} else if (submode.equals("subset")) {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/subset.vm");
			} else if (submode.equals("subsetframe")) {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/subset.vm");
			} else if (submode.equals("subsetbuttons")) {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/subsetbuttons.vm");
			} else if (submode.equals("download")) {
				// The cube download submode calls the overload that passes includeMetaData false.
				return doDownload(request, response, context);
			} else {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/table.vm");
			}
		} finally {
			timer.stop("cubes to complete");
		}
	}

	/**
	 * Sets the template flags for embedding. In cube mode the view is the submode, default table.
	 * In any other mode the mode itself is the view and analysismode takes the place of mode, so
	 * mode graph with analysismode x gives submode graph and mode x.
	 */
	private void doEmbedPreparation(HttpServletRequest request,
			Context context, boolean activeLink, boolean tableHasMeasures) {
		String submode = request.getParameter("submode");

		String mode = Parameters.get().getMode();
		String analysismode = request.getParameter("analysismode");
		String regMod = request.getParameter("regMod");

		if (mode.equals("cube")) {
			if (submode == null)
				submode = "table";
		} else {
			submode = mode;
			mode = analysismode;
		}

		String embed = request.getParameter("embed");
		String height = request.getParameter("height");
		String width = request.getParameter("width");

		// An embedded request carries an integer bit set in embed. Each Embedding bit that is set
		// adds its show or remove flag, holding the raw embed string; with the TITLE and ICON_MAP
		// bits set, for example, both showTitle and showMapButton are present. embed must be a
		// decimal integer: parseInt throws otherwise, and the exception reaches the caller's catch
		// block.
		if (embed != null) {
			int embedCheck = Integer.parseInt(embed);

			if ((embedCheck & Embedding.TITLE) != 0)
				context.put("showTitle", embed);
			if ((embedCheck & Embedding.ICON_MAP) != 0)
				context.put("showMapButton", embed);
			if ((embedCheck & Embedding.ICON_GRAPH) != 0)
				context.put("showGraphButton", embed);
			if ((embedCheck & Embedding.ICON_TIMELINE_GRAPH) != 0)
				context.put("showTimelineButton", embed);
			if ((embedCheck & Embedding.ICON_TABLE) != 0)
				context.put("showTableButton", embed);
			if ((embedCheck & Embedding.MAP_NO_LEGEND) != 0)
				context.put("removeMapLegend", embed);
			if ((embedCheck & Embedding.MAP_NO_CONTROLS) != 0)
				context.put("removeMapControls", embed);
			if ((embedCheck & Embedding.ICON_SCATTER_PLOT) != 0)
				context.put("showScatterPlotButton", embed);

			context.put("urlwidth", width);
			context.put("urlheight", height);

			// Add a link back to the full view of the embedded content
			Embedding embedder = new Embedding(request);
			context.put("embeddingtrackback", embedder.getViewUrl());
		} else {
			// On a normal page, an embed link is offered only when embedding is enabled, the
			// caller passes activeLink, and the view is a table, graph, map or timeline or the
			// mode is cube. More than one graph in multigraphs, or a graph or timeline of a table
			// with measures, limits embedding to one measure; other views of tables with measures
			// get the switch limit instead.
			boolean embeddingActive = WebProperties.getInstance(false).embeddingActive();
			context.put("embeddingActive", embeddingActive);
			if (("table".equals(submode) || "graph".equals(submode)
					|| "map".equals(submode) || "timeline".equals(submode) || "cube"
						.equals(mode))
					&& embeddingActive && activeLink) {

				// Limit the embedding when there are multiple graphs
				if (context.containsKey("multigraphs")) {
					ArrayList graphs = (ArrayList) context.get("multigraphs");
					if (graphs.size() > 1) {
						context.put("embeddingMeasureLimit", true);
					}
				}

				context.put("isEmbeddable", true);
				context.put("embeddableMode", Embedding.getBitRepresentation(
						submode, mode));

				if (("graph".equals(submode) || "timeline".equals(submode))
						&& tableHasMeasures) {
					context.put("embeddingMeasureLimit", true);
				} else if (tableHasMeasures) {
					context.put("embeddingMeasureSwitchLimit", true);
				}
			}
			// Regression and correlation results can be embedded too, with regMod used as the view
			// in the bit representation.
			if (("reg".equals(regMod) || "corr".equals(regMod))
					&& embeddingActive && activeLink) {
				context.put("isEmbeddable", true);
				context.put("embeddableMode", Embedding.getBitRepresentation(
						regMod, mode));
			}
		}
		// Check if this is actually an embedded request, and then set
		// variables accordingly
		if (embed != null) {
			context.put("embed", true);
		} else {
			context.put("embed", false);
		}

		// activeLink false always wins, even when a branch above set isEmbeddable to true.
		if (!activeLink) {
			context.put("isEmbeddable", false);
		}
	}

	/**
	 * Runs for every request before dispatch and reads the raw request parameters, so embed,
	 * embeddingmode and analysismode exist even for modes that never reach doEmbedPreparation. For
	 * mode=cube the view is the submode (default table) and analysismode is cube. For any other
	 * mode the view is the mode, and analysismode is copied from the request. Without a mode
	 * parameter, only embed is set.
	 */
	private void doSetEmbedVariable(HttpServletRequest request, Context context) {
		// Find out if this is an embedded request
		String embed = request.getParameter("embed");
		String mode = request.getParameter("mode");
		String submode = request.getParameter("submode");
		String analysismode = request.getParameter("analysismode");

		if (embed != null) {
			context.put("embed", true);
		} else {
			context.put("embed", false);
		}

		if (mode != null) {
			if (mode.equals("cube")) {

				if (submode != null) {
					context.put("embeddingmode", submode);
				} else {
					context.put("embeddingmode", "table");
				}
				context.put("analysismode", mode);
			} else {
				context.put("embeddingmode", mode);
				context.put("analysismode", analysismode);
			}
		}
	}

	/**
	 * Takes the creation date from the cube when one is given and from the study otherwise. It
	 * parses the date with the pattern yyyy-MM-dd HH:mm:ss.S and reformats it as a short date in
	 * the translation's locale. The result is null when neither object is given, when reading the
	 * date throws, or when the text does not match the pattern (an empty string included). It is
	 * an empty string only when no formatter is available.
	 */
	private String doEmbedFindCreationdate(Cube cube, Study study) {
		String creationDate = "";
		try {
			if (cube != null)
				creationDate = cube.getCreationDate();
			else if (study != null)
				creationDate = study.getCreationDate();
			else {
				LOGGER.warn("No usable data to find creation date for. Are you nuts?");
				return null;
			}
		} catch (Exception e) {
			LOGGER.error("Date related exception caught.", e);
			return null;
		}
		// Non-lenient parsing rejects out-of-range fields, such as a thirteenth month, instead of
		// rolling them over into the next period.
		SimpleDateFormat df = (SimpleDateFormat) DateFormat
				.getDateTimeInstance();
		df.applyPattern("yyyy-MM-dd HH:mm:ss.S");
		df.setLenient(false);
		Date date;
		try {
			date = df.parse(creationDate);
		} catch (ParseException e) {
			LOGGER.error("Could not parse date.", e);
			return null;
		}
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT,
				WebviewTranslation.getTranslation().getLocale());
		String formattedDate = "";
		if (null == formatter) {
			LOGGER.error("Unable to get Date instance for formatting");
		} else {
			formattedDate = formatter.format(date);
		}
		return formattedDate;
	}

	/**
	 * Only the true case is written. When automatic suppression is off, the suppression key is
	 * absent rather than false.
	 */
	private void doSetSuppressionInfo(Context context) {
		if (WebProperties.getInstance(false).suppressionAuto()) {
			context.put("suppression", true);
		}
	}

	private Template doCubeAnalysis(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ParseErrorException {
		return doCubeOperation(request, response, context);
	}

	/**
	 * Used by the cube download submode, which passes includeMetaData false; the mode download
	 * passes true.
	 */
	private Template doDownload(HttpServletRequest request,
			HttpServletResponse response, Context context) throws Exception,
			ResourceNotFoundException {
		return doDownload(request, response, context, false);
	}

	/**
	 * Builds the Download view from the cached Menu. setUp reports whether subset selection is
	 * needed, and a true result adds the case and variable subset views. The frame title uses the
	 * object named by the study parameter, or the text Dataset when there is none.
	 */
	private Template doDownload(HttpServletRequest request,
			HttpServletResponse response, Context context,
			boolean includeMetaData) throws Exception,
			ResourceNotFoundException {
		try {
			Menu menu = getMenu(request, response, context);
			Download download = new Download(request, menu);
			context.put("download", download);
			context.put("nomail", WebProperties.getInstance(false).getEmailOnRestricted());

			boolean subset = download.setUp();

			Object obj = "Dataset";
			if (request.getParameter("study") != null)
				obj = Protocol.getDB().retrieve(request.getParameter("study"));

			setFrameTitle(request, context, obj);

			if (subset) {
				CaseSubsetView cases = new CaseSubsetView(request);
				context.put("caseSubset", cases);

				VariableSubsetView vars = new VariableSubsetView(request);
				context.put("variableSubset", vars);
			}

			// The cancellation check comes after set-up. It throws with the translated cancelled
			// text, which the catch below records as errormessage; the views already placed stay
			// in the context.
			String cancelled = request.getParameter("_cancelled");
			if (cancelled != null && cancelled.equals("true")) {
				ResourceBundle translation = WebviewTranslation
						.getTranslation();
				throw new Exception(translation.getString("cancelled"));
			}

		} catch (Exception e) {
			if (e instanceof RuntimeException
					&& e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else {
				// Access denied leads to the restricted-download page. If the request has an email
				// field, a mail from that address carrying the requested URL, the query string and
				// any note goes to the configured admin address over the configured mail server,
				// is started through start(), and mailsent is set. The parameters entry is then
				// overwritten with the raw request parameter map.
				if (e instanceof AccessDeniedException) {
					if (request.getParameterMap().containsKey("email")) {
						String from = request.getParameter("email");
						String[] to = { WebProperties.getInstance(false).getAdminEmail() };
						String subject = "Data requested";
						String message = "Download attempted was: "
								+ request.getRequestURL()
								+ "?"
								+ request.getQueryString() + "\n\n";
						if (request.getParameter("note") != null
								&& !"".equals(request.getParameter("note")))
							message += request.getParameter("email")
									+ " left a note:\n"
									+ request.getParameter("note");

						String smtp = WebProperties.getInstance(false).getEmailServer();
						Mail m = new Mail(from, to, subject, message, smtp);
						m.start();

						context.put("mailsent", "true");
					}
					context.put("parameters", request.getParameterMap());
					return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/download/restricteddownload.vm");
				}
				context.put("errormessage", e.getMessage());
			}
		}
		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/download/download.vm");
	}

	/**
	 * Runs a micro-data analysis for the current study. The Analysis is loaded through
	 * Analysis.loadFromCache, set up for the mode, and offered for embedding when its data allows
	 * it; a template is then picked from the subset parameters and the mode. On failure, the error
	 * type decides the outcome: regressionerror, graphmessage, an empty table with errormessage,
	 * or a StopExecutionException for a challenge while the viewer has no content.
	 */
	private Template doAnalysis(HttpServletRequest request,
			HttpServletResponse response, Context context, String mode)
			throws Exception, ResourceNotFoundException {
		Analysis analysis = null;
		Study study = Parameters.get().getStudy();
		String studyurl = null;
		if (study != null) {
			studyurl = study.getID().toString();
		}
		setFrameTitle(request, context, study);
		// Analyses always report tooLarge as false; only cube views compute this flag.
		context.put("tooLarge", Boolean.toString((false)));
		try {
			analysis = Analysis.loadFromCache(request, study);
			{
				String cancelled = request.getParameter("_cancelled");
				if (cancelled != null && cancelled.equals("true")) {
					ResourceBundle translation = WebviewTranslation
							.getTranslation();
					throw new Exception(translation.getString("cancelled"));
				}
			}
			context.put("analysis", analysis);
			try {
				analysis.setUp(request, response, context, mode, getServletContext());
				// If the data is from a table, add hidden form
				if (analysis.getData() instanceof TabulateData) {
					TabulateData data = (TabulateData) analysis.getData();

					HiddenForm form = new HiddenForm(request, data);
					context.put("hiddenform", form);


				}
			} catch (RegressionException e) {
				// A regression failure still gets the non-embeddable flags before it is rethrown
				// to the outer catch, which reports it as regressionerror.
				doEmbedPreparation(request, context, false, false);
				throw e;
			}
			
			// Embedding.checkIsEmbeddable decides from the data and the mode whether the analysis
			// gets an embedder and active embed links.
			if (Embedding.checkIsEmbeddable(analysis.getData(), mode)) {
				context.put("embedder", new Embedding(request));
				doEmbedPreparation(request, context, true, false);
			} else {
				doEmbedPreparation(request, context, false, false);
			}

			context
					.put("objectCreationDate", doEmbedFindCreationdate(null,
							study));

			// When the menu reports no map, a map request falls back to the table. mode is
			// reassigned here, and the template selection at the end uses the new value.
			Menu menu = getMenu(request, response, context);
			if (mode.equals("map") && !menu.isMapAvailable()) {
				mode = "table";
			}
		} catch (Exception e) {
			LOGGER.debug("Removing the analysis from session after failure");
			// After any failure, the session attribute analysisCache is removed, but only when the
			// study had an id.
			if (studyurl != null) {
				request.getSession().removeAttribute("analysisCache");
			}
			if (e instanceof RuntimeException
					&& e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
			} else if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				WebHTMLViewer viewer = (WebHTMLViewer) ((WebExecutorLog) Protocol
						.getExecutorLog()).getHTMLViewer();
				if (viewer == null || viewer != null
						&& viewer.getContent() == null) {
					throw new StopExecutionException(e.getMessage());
				}
				if ("true".equals(request.getParameter("getMapJSon"))) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return null;
				}
			} else if (e instanceof StopExecutionException) {
				LOGGER.error("An error occured in analysis. ", e);
				throw (StopExecutionException)e;
			} else {
				if (e instanceof RegressionException) {
					if (analysis != null) {
						context.put("analysis", analysis);
					}
					LOGGER.error("An error occured in analysis. ", e);
					context.put("regressionerror", e.getMessage());
				} else if (e instanceof GraphException) {
					LOGGER.error("An error occured in analysis. ", e);
					context.put("graphmessage", e.getMessage());
				} else if (e instanceof IndexOutOfBoundsException) {
					// Index errors and null pointer errors are shown as an empty table with a
					// fixed English message instead of the exception text.
					analysis.createEmptyTable(request, response, context);
					LOGGER.error("Unable to render empty table. ", e);
					context.put("errormessage", "Unable to render empty table.");
				} else if (e instanceof NullPointerException) {
					if (analysis != null)
						analysis.createEmptyTable(request, response, context);
					LOGGER.error("Analysis failed: too few cases in one or more of the selected variables. ", e);
					context.put("errormessage", "Analysis failed: too few cases in one or more of the selected variables.");
				} else {
					try {
						if (analysis != null)
							analysis.createEmptyTable(request, response, context);
						context.put("errormessage", e.getMessage());
						LOGGER.error("An error occured in analysis. ", e);
					} catch (RegressionException e2) {
						LOGGER.error(e2, e2);
					}
				}
			}
		}

		String insertmode = request.getParameter("insertmode");
		if (insertmode != null && insertmode.equals("insertgroup")
				&& analysis != null
				&& analysis.getData() != null
				&& analysis.getData() instanceof TabulateData) {
			InsertGroupView view = new InsertGroupView(request,
					(TabulateData) analysis.getData());
			context.put("insertGroup", view);
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/grouping/grouping.vm");
		}

		String subseton = request.getParameter("subseton");
		String subsetmode = request.getParameter("subsetmode");
		String image = request.getParameter("image");

		// subsetmode defaults to the empty string, so the equals checks below need no null test.
		// runInSubset=true forces the subset frame here, whereas doCubeOperation clears subseton
		// for the same parameter.
		if (subsetmode == null) {
			subsetmode = "";
		}

		if (request.getParameter("runInSubset") != null
				&& request.getParameter("runInSubset").equals("true")) {
			subsetmode = "subsetframe";
		}

		// Templates are chosen in this order: the hidden frame for subseton outside the subset
		// modes, the two subset choosers, subset buttons, graph.vm for graph or an image
		// parameter, map or map JSON, and the micro table otherwise.
		if (subseton != null && !subsetmode.equals("subset")
				&& !subsetmode.equals("subsetframe")
				&& !subsetmode.equals("subsetbuttons")) {
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/hiddenframe.vm");
		} else if (subsetmode.equals("subset")) {
			ChooseCategories chooser = new ChooseCategories(request,
					(TabulateData) analysis.getData());
			context.put("chooseCat", chooser);
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/subset.vm");
		} else if (subsetmode.equals("subsetframe")) {
			ChooseCategories chooser = new ChooseCategories(request,
					(TabulateData) analysis.getData());
			context.put("chooseCat", chooser);
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/subsetframe.vm");
		} else if (subsetmode.equals("subsetbuttons")) {
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/subsetbuttons.vm");
		} else if (mode.equals("graph") || image != null) {
			if (image != null) {
				context.put("graphimage", image);
			}
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/micro/graph.vm");
		} else if (mode.equals("map")) {
			if ("true".equals(request.getParameter("getMapJSon"))) {
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/mapInfoJSon.vm");	
			}
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/cube/map.vm");
		} else {
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/micro/microtable.vm");
		}
	}

	/**
	 * Builds the catalogue tree and loads its first level before checking the viewer. If loading
	 * caused a login, a challenge is thrown here so that the catch below presents the login form
	 * with treelogin set and the Login header sent.
	 */
	private Template doTree(HttpServletRequest request,
			HttpServletResponse response, Context context, WebHTMLViewer viewer)
			throws Exception {
		try {
			TreeView tree = new TreeView(request, request.getParameterMap()
					.containsKey("search"));
			context.put("tree", tree);
			TreeNode rootNode = tree.getRootNode();
			context.put("treeRootNode", rootNode);
			// Loads the first level of the tree
			rootNode.children();
			// The login check has to follow rootNode.children(), because loading the first level
			// is what can set the viewer's login flag.
			if (viewer.getIsLogin())
				throw new RuntimeException(WebExecutorLog.CHALLENGE);
		} catch (RuntimeException e) {
			if (e.getMessage() != null
					&& e.getMessage().equals(WebExecutorLog.CHALLENGE)) {
				response.setHeader("Login", "true");
				context.put("treelogin", true);
				viewer.setUpLoginThroughClient();
				LOGGER.info("Challenge recieved from server, presenting login form");
				return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/login/loginform.vm");
			}
			handleErrors(e, context);
		}

		// A chunked request normally gets only structure.vm. After a successful login
		// (onaccess=true), the full tree.vm is returned instead.
		boolean isChunked = request.getParameter("chunked") != null
				&& request.getParameter("chunked").equals("true");
		boolean isOnAccesGranted = request.getParameter("onaccess") != null
		&& request.getParameter("onaccess").equals("true");

		if(isChunked && !isOnAccesGranted)
			return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/tree/recursive/structure.vm");

		return getTemplate(WebProperties.getInstance(false).getTemplatePath() + "/tree/recursive/tree.vm");
	}
	
	/**
	 * Renders an error as one tree node one level below the requesting node. level=3 gives an
	 * error bean at level 4, a missing level gives 2, and an unparsable one gives 1.
	 * SearchIllegalStateException goes to level 1 with the nodate message, and a stop word is
	 * substituted into the search_stopword text. With an id parameter, document gets a copyTree()
	 * bean for that parent.
	 */
	private void createErrorInTree(HttpServletRequest request, Context context , Exception run){
		LOGGER.error(run,run);
		int level;
		String lev = request.getParameter("level");
		if (lev == null) {
			lev = "1";
		}
		try {
			level = Integer.parseInt(lev);
			level++;
		} catch (NumberFormatException e) {
			level = 1;
		}
		ResourceBundle translation = WebviewTranslation.getTranslation();
		String errormessage = translation.getString("treerror");
		if(run instanceof SearchIllegalStateException) {
			level = 1;
			errormessage = translation.getString("nodate");
		}
		if(run instanceof StopWordException) {
			String[] word = new String[1];
			word[0] = run.getMessage();
			errormessage = WebviewTranslation.substitute(translation.getString("search_stopword"),word, translation.getLocale());
		}
		TreeBean bean = new TreeBean(errormessage, level, true, "error", "",
				run.getMessage(), "", "", "Catalog", "", request, null);
		bean.setIsError();
		List<TreeBean> list = new ArrayList<TreeBean>();
		list.add(bean);

		context.put("catalogs", list);

		String parentid = request.getParameter("id");
		if (parentid != null) {
			TreeBean copy = new TreeBean("copyTree()", parentid);
			context.put("document", copy);
		}
	}
	
	/**
	 * Fills document, stack and table for the error page. The stack list starts with the cause's
	 * toString when there is a cause, followed by one entry per stack frame.
	 */
	private void makeErrorMessage(Exception e, HttpServletRequest request,
			Context context) {
		Map<String, String> table = new Hashtable<String, String>();
		String message = e.getMessage();
		// A null message becomes the empty string, because Hashtable throws on null values.
		if (message == null) {
			message = "";
		}
		table.put("error", message);

		context.put("document", table);

		List<Map<String, String>> stacktrace = new ArrayList<Map<String, String>>();
		Throwable cause = e.getCause();
		if (cause != null) {
			String label = cause.toString();
			Map<String, String> hash = new Hashtable<String, String>();
			hash.put("label", label);
			stacktrace.add(hash);
		}
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement element : stack) {
			Map<String, String> hash = new Hashtable<String, String>();
			hash.put("label", element.toString());
			stacktrace.add(hash);
		}
		context.put("stack", stacktrace);

		List<Map<String, String>> elements;

		List<List<Map<String, String>>> requests = new ArrayList<List<Map<String, String>>>();
		// Each parameter value becomes its own single-entry list, so a=1&a=2&b=3 gives three
		// lists, two of them labelled a.
		for (Enumeration names = request.getParameterNames(); names
				.hasMoreElements();) {
			String s = (String) names.nextElement();
			String[] elem = request.getParameterValues(s);
			for (String el : elem) {
				elements = new ArrayList<Map<String, String>>();
				Map<String, String> elementmap = new Hashtable<String, String>();
				elementmap.put("label", s);
				elementmap.put("content", el);
				elements.add(elementmap);
				requests.add(elements);
			}
		}
		context.put("table", requests);
	}

	/**
	 * A failing Help set-up is logged and leaves help out of the context; the request carries on.
	 */
	private void createHelpSystem(HttpServletRequest request, Context context) {
		try {
			Help help = new Help(request);
			context.put("help", help);
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Builds the title from the study id, the mode and the submode or regression kind. With study
	 * S1, mode cube and submode graph, it gives S1 &#8212; cube (graph). Mode regression with
	 * regMod=corr and no submode gives S1 &#8212; correlation, because the regression mode name
	 * itself is left out. An embedding request appends (embedded).
	 */
	private void setFrameTitle(HttpServletRequest request, Context context, Object implementation) {
		StringBuilder sb = new StringBuilder();
		
		boolean studySet = false;
		String studyID = null;

		if(implementation instanceof Study) { 
			studyID = getStudyId( (Study)implementation );
		} else if(implementation instanceof CubeOperation) {
			List<Cube> cubes = ((CubeOperation) implementation).getCubes();
			if( cubes.size() > 0 ) {
				Cube c = cubes.get(0);
				studyID = getStudyId(c.getStudy()); 
			}
		} else if(implementation instanceof Documentation) { 
			studyID = getStudyId( ((Documentation)implementation).getStudy() );
		} else if(implementation instanceof String) {
			studyID = (String)implementation;
		}
		
		if( studyID != null) {
			sb.append(studyID);
			studySet = true;
		}
		
		String mode = Parameters.get().getMode();
		if( mode != null ) {
			if( studySet ) {
				sb.append(" &#8212; ");
			}
			
			if( ! "regression".equalsIgnoreCase(mode) ) {
				sb.append(mode);
			}
			
			String submode = request.getParameter("submode");
			if( submode != null ) {
				sb.append(" (");
				sb.append(submode);
				sb.append(")");
			} else {
				String regressionMode = request.getParameter("regMod");
				if( regressionMode != null ) {
					if( "reg".equalsIgnoreCase(regressionMode)) {
						sb.append("regression");
					} else {
						sb.append("correlation");
					}
				}
			}
		
		}
		
		if( Parameters.get().isEmbedding()) {
			sb.append(" (embedded)");
		}
		context.put("frametitle", sb.toString());
	}
	
	/**
	 * Every response that reaches the dispatch carries the same fixed P3P compact policy header.
	 */
	private void setPrivacyHeader(HttpServletResponse response) {
		response.setHeader("P3P", "CP=\"NON DSP COR NID PSAa PSDa IVAa IVDa OUR LEG COM NAV INT DEM PRE LOC\"");
	}
	
	/**
	 * Any exception, including one from a null study, yields null, which setFrameTitle treats as
	 * no study in the title.
	 */
	private String getStudyId(Study s){
		String id = null;
		try {
			id = s.getId();
		} catch (Exception e) {}
		return id;
	}
	
	/**
	 * Returns null instead of throwing when the superclass call fails. doTransform and doAnalysis
	 * pass the value on unchanged.
	 */
	public ServletContext getServletContext() {
		try {
			return super.getServletContext();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Initialises the shared Velocity runtime with the superclass configuration, then sets
	 * template.path.prefix from Config. Any failure is only logged.
	 */
	public  void setup(){
 		try{
			 RuntimeSingleton.getRuntimeServices().init(this.loadConfiguration());

			 RuntimeSingleton.getConfiguration().setProperty("template.path.prefix", Config.getInstance().getPathPrefix());
		}catch(Exception e){
			LOGGER.error(e, e);
		}
 	}
}
