<%@ page import="java.io.InputStream,java.io.OutputStream,java.io.IOException,java.net.URL,java.net.URLConnection,telnebex.webclient.common.Config"
%><%-- Streams a file of a data server to the browser: the data downloads (Download) and the resource
files (Resource) link here as streamServerFile.jsp?file=<path on the server>&server=<protocol://host:port>.
As for the download with documentation (OutputServlet), the server must be one of the configured servers. --%><%
	String file = request.getParameter("file");
	String server = request.getParameter("server");
	URL source = null;
	try {
		URL requested = new URL(server);
		int port = requested.getPort() == -1 ? requested.getDefaultPort() : requested.getPort();
		for (Object configured : Config.getInstance().getServerListUrl()) {
			URL url = new URL((String) configured);
			int configuredPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			if (url.getProtocol().equalsIgnoreCase(requested.getProtocol()) && url.getHost().equalsIgnoreCase(requested.getHost())
					&& configuredPort == port && file != null && file.startsWith("/")) {
				source = new URL(server + file);
			}
		}
	} catch (IOException e) {
		source = null;
	}
	if (source == null) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	URLConnection connection = source.openConnection();
	InputStream in;
	try {
		in = connection.getInputStream();
	} catch (IOException e) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	String name = source.getPath().substring(source.getPath().lastIndexOf('/') + 1);
	response.setContentType(connection.getContentType() != null ? connection.getContentType() : "application/octet-stream");
	response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
	OutputStream output = response.getOutputStream();
	byte[] buffer = new byte[8192];
	for (int n; (n = in.read(buffer)) > 0;) {
		output.write(buffer, 0, n);
	}
	in.close();
	output.flush();
%>