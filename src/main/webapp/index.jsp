<%@ page contentType="text/html; charset=UTF-8" import="telnebex.webclient.utils.JSPUtils, telnebex.webclient.velocity.servlet.Request, telnebex.webclient.utils.HTMLUtils"
%><%
	// The entry page: the catalog tree on the left, the page that JSPUtils picks for the request on the right.
	String sessionid = request.isRequestedSessionIdFromCookie() ? "" : ";jsessionid=" + session.getId();
	String rightside;
	Request.set(request);
	try {
		rightside = JSPUtils.getRightsideURL(request, response, sessionid);
	} finally {
		Request.set(null);
	}
	String tree = "velocity" + sessionid + "?mode=tree";
	String query = request.getQueryString();
	if (query != null) {
		tree += "&" + query;
	}
%><!DOCTYPE html>
<html>
<head><title>webview</title></head>
<frameset cols="30%,*">
	<frame name="tree" src="<%= HTMLUtils.escapeHtml(tree) %>">
	<frame name="rightside" src="<%= HTMLUtils.escapeHtml(rightside) %>">
</frameset>
</html>
