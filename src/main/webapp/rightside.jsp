<%@ page contentType="text/html; charset=UTF-8"
%><%-- The right frame: the page of MainServlet for the query that JSPUtils.getRightsideURL built. --%><jsp:forward page="/velocity"/>
