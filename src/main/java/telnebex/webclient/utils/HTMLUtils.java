package telnebex.webclient.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.I18n;
import telnebex.api.Protocol;
import telnebex.api.Server;
import telnebex.api.ServerHome;
import telnebex.api.common.StatementHome;
import telnebex.api.faster.Study;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Class with various utility methods.
 */
public class HTMLUtils {

	private static final Logger LOGGER = Logger.getLogger(HTMLUtils.class);

	private HttpServletRequest request;

	public HTMLUtils() {
	}

	public HTMLUtils(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Escapes the string as HTML using {@link #escapeHtml(String)}.
	 * 
	 * @param s
	 * @return
	 */
	@Deprecated
	public String escape(String s) {
		return escapeHtml(s);
	}

	public String escapeJS(String s) {
		return escapeJavaScript(s);
	}

	public static String escapeJavaScript(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);

			switch (c) {
			case '\'':
				buf.append("\\'");
				break;

			case '\"':
				buf.append("\\\"");
				break;

			case '\\':
				buf.append("\\\\");
				break;

			case '\r':
			case '\n':
				buf.append(" ");
				break;

			case '&':
				buf.append(encode("&"));
				break;

			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	public static String escapeItemLevelMetadata(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);

			switch (c) {
			case '\'':
				buf.append("\\'");
				break;

			case '\"':
				buf.append("\\\"");
				break;

			case '\n':
				buf.append("<br/>");
				break;

			case '&':
				buf.append(encode("&"));
				break;

			case '<':
				buf.append("&lt;");
				break;

			case '>':
				buf.append("&gt;");
				break;

			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Replaces ", ' and <> characters with &quot; &#39; and entity
	 * representations, escapes unescaped ampersands and turns repeated spaces
	 * into &nbsp;. If HTML is allowed, the string is returned unchanged.
	 * 
	 * @param s
	 * @return
	 */
	@Deprecated
	public static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}

		if (WebProperties.getInstance(false).allowHtml()) {
			return s;
		}

		StringBuffer buf = new StringBuffer();
		s = fixAmpersands(s);

		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			switch (c) {

			case '\'':
				buf.append("&#39;");
				break;
				
			case '\"':
				buf.append("&quot;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			default:
				buf.append(c);
				break;
			}
		}

		buf = checkForWhiteSpace(buf.toString());
		return buf.toString();
	}

	/**
	 * Replaces unescaped ampersands with &amp;.
	 */
	public static String fixAmpersands(String s) {
		if (s.indexOf("&") == -1) {
			return s;
		}

		return s.replaceAll("&(?!#?[a-zA-Z0-9]{2,7};)", "&amp;");
	}

	public static String htmlEscape(String str) {
		return StringEscapeUtils.escapeHtml(str);
	}

	public static String htmlUnescape(String str) {
		return StringEscapeUtils.unescapeHtml(str);
	}

	/**
	 * @deprecated Use {@link #escapeHtml(String)}
	 */
	@Deprecated
	public String escapeHtml(String s, boolean createLinksForHttp) {
		StringBuffer sb = new StringBuffer();
		if (s == null) {
			return "";
		}

		if (WebProperties.getInstance(false).allowHtml()) {
			return s;
		}
		// remove leading and trailing spaces/whitespace
		s = s.trim();
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				if (WebProperties.getInstance(false).allowHtml()) {
					sb.append("<");
				} else {
					sb.append("&lt;");
				}
				break;
			case '>':
				if (WebProperties.getInstance(false).allowHtml()) {
					sb.append(">");
				} else {
					sb.append("&gt;");
				}
				break;
			case '\n':
				if (!WebProperties.getInstance(false).allowHtml()) {
					sb.append(" <br />");
				}
				break;

			default:
				sb.append(c);
				break;
			}
		}
		StringBuffer buf;

		if (!WebProperties.getInstance(false).allowHtml()) {
			buf = checkForWhiteSpace(sb.toString());
		} else {
			buf = sb;
		}
		// turn http addresses into links
		if (createLinksForHttp) {
			return detectHttpTags(buf.toString(), "http");
		} else {
			return buf.toString();
		}
	}

	/**
	 * helper method for the escapeHtml() method.
	 */
	private static StringBuffer checkForWhiteSpace(String generated) {
		StringBuffer buf = new StringBuffer();
		boolean prevwhite = false;
		for (int i = 0; i < generated.length(); i++) {
			char ch = generated.charAt(i);
			if (prevwhite && ch == ' ') {
				buf.append("&nbsp;");
			} else {
				buf.append(ch);
			}
			prevwhite = ch == ' ';
		}
		return buf;
	}

	/**
	 * detectHttpTags: replace each occurrence of the given text (such as an
	 * http address) with a link, and return the new String
	 * 
	 * @param s --
	 *            String to be be replaced.
	 * @param what --
	 *            What to replace.
	 * @return String.
	 */
	private String detectHttpTags(String s, String what) {
		try {
			int from = s.toLowerCase().lastIndexOf(what, s.length());
			if (from == -1) {
				return s;
			}
			boolean TagToChange = true;
			StringBuffer sb = new StringBuffer(s);
			while (TagToChange) {
				replaceFrom(sb, from);
				from = s.toLowerCase().lastIndexOf(what, from -2);
				if (from == -1) {
					TagToChange = false;
				}
			}
			return sb.toString();
		} catch (NullPointerException e) {
			return "";
		}
	}

	private void replaceFrom(StringBuffer sb, int from) {
		boolean insideTag = false;
		String prefix = sb.toString().substring(from < 6 ? 0 : from - 6, from);
		if (prefix.equalsIgnoreCase("href=\"")
				|| prefix.equalsIgnoreCase("href='")) {
			insideTag = true;
		}
		int to = sb.toString().indexOf(' ', from);
		if (to == -1 || insideTag) {
			to = sb.toString().indexOf('"', from);
			insideTag = false;
		}
		if (to == -1 || insideTag) {
			to = sb.toString().indexOf('\'', from);
			insideTag = false;
		}
		if (to == -1 || insideTag) {
			to = sb.toString().indexOf('<', from);
			insideTag = false;
		}
		if (to == -1) {
			to = sb.length();
		}

		String URL = sb.toString().substring(from, to);

		int start = 0;
		int end = URL.length();

		// strip away following characters which aren't relevant for the Anchor
		// text anyway.
		String[] unwanted = { ".", ",", "?", "!", ";", ":", ")" };
		String url = "";
		String urlend = "";
		String found = URL.substring(URL.length() - 1, URL.length());
		for (String s:unwanted) {
			if (s.equals(found)){
				end = URL.length() - 1;
				break;
			}
		}

		url = URL.substring(start, end);
		if (end != URL.length()) {
			urlend = URL.substring(end);
		}

		sb.replace(from, to, "<a href=\"" + url.replace("\"", "&quot;") + "\" target=\"_new\">" + url
				+ "</a>" + urlend);

	}

	public static String escapeURL(String s) {
		StringBuffer buf = new StringBuffer();

		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);

			switch (c) {
			case '&':
				buf.append("%26");
				break;

			case '=':
				buf.append("%3D");
				break;

			case '#':
				buf.append("%23");
				break;

			case '%':
				buf.append("%25");
				break;

			case '<':
				buf.append("%3C");
				break;

			case '>':
				buf.append("%3E");
				break;

			case '\\':
				buf.append("%5C");
				break;

			case '{':
				buf.append("%7B");
				break;

			case '}':
				buf.append("%7D");
				break;

			case '?':
				buf.append("%3F");
				break;

			case '`':
				buf.append("%60");
				break;

			case '[':
				buf.append("%5B");
				break;

			case ']':
				buf.append("%5D");
				break;

			case '|':
				buf.append("%7C");
				break;

			case '^':
				buf.append("%5E");
				break;

			case '/':
				buf.append("%2F");
				break;

			case '~':
				buf.append("%7E");
				break;

			case '@':
				buf.append("%40");
				break;

			case ':':
				buf.append("%3A");
				break;

			case ';':
				buf.append("%3B");
				break;

			case '$':
				buf.append("%24");
				break;

			case ' ':
				buf.append("%20");
				break;

			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * escapeHtmlBrackets: escape only double quotes and html brackets as URL
	 * codes
	 * 
	 * @param s -
	 *            String
	 * @return String.
	 */
	public static String escapeHtmlBrackets(String s) {
		StringBuffer buf = new StringBuffer();

		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);

			switch (c) {

			case '>':
				buf.append("%3E");
				break;

			case '"':
				buf.append("%22");
				break;

			case '<':
				buf.append("%3C");
				break;

			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	public List wrapArray(String[] array) {
		if (array != null) {
			return Arrays.asList(array);
		} else {
			return new ArrayList();
		}
	}

	public ArrayList<String> wrapArrayAsFormattedDates(String[] array) {
		if (array == null)
			return new ArrayList<String>();
		ArrayList<String> list = new ArrayList<String>();
		for (String d : array) {
			Date date = parseDate(d);
			if (date != null) {
				list.add(getTelnebexFormattedDate(date));
			}
		}
		return list;
	}

	public String getArrayAsString(HttpServletRequest request) {

		if (request.getParameter("top") != null
				&& request.getParameter("top").equals("yes")) {
			return "";
		}

		StringBuffer buf = new StringBuffer();

		String context = request.getParameter("context");

		if (context != null) {
			buf.append(encode("preobject"));
			buf.append("=");
			buf.append(encode(context));
			return buf.toString();
		}

		String[] array = request.getParameterValues("object");
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					buf.append("&amp;");
				}
				buf.append(encode("preobject"));
				buf.append("=");
				buf.append(encode(array[i]));
			}
		}
		return buf.toString();
	}

	/**
	 * Get the TelneBex DecimalFormat for the given locale and pattern
	 */
	public static DecimalFormat getDecimalFormat(Locale locale, String pattern) {
		NumberFormat nf = getNumberFormat(locale);
		DecimalFormat df = (DecimalFormat) nf;
		df.applyPattern(pattern);

		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

		df.setDecimalFormatSymbols(symbols);

		return df;
	}

	/**
	 * Get the Default TelneBex's NumberFormat for the given locale
	 * 
	 * @param locale
	 * @return
	 */
	public static NumberFormat getNumberFormat(Locale locale) {
		return NumberFormat.getNumberInstance(locale);
	}

	/**
	 * Get the date in the long date format of the requested locale.
	 */
	public String getTelnebexFormattedDate(Date date) {
		Locale locale = getLocale();
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, locale);
		return df.format(date);
	}

	/**
	 * Get the month rollup of the date. Eg. For a date in January 2005, the
	 * result will show January 2005
	 * 
	 * @param date
	 * @return
	 */
	public String getTelnebexFormattedMonth(Date date) {
		Locale locale = getLocale();
		SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy", locale);
		return df.format(date);
	}

	/**
	 * Get the year rollup of the date. Eg. For a date in January 2005, the
	 * result will show 2005
	 * 
	 * @param date
	 * @return
	 */
	public String getTelnebexFormattedYear(Date date) {
		Locale locale = getLocale();
		SimpleDateFormat df = new SimpleDateFormat("yyyy", locale);
		return df.format(date);
	}

	/**
	 * Parses the date string with the pattern yyyy-MM-dd'T'HH:mm, returning
	 * null if it cannot be parsed.
	 * 
	 * @param date
	 * @return
	 */
	private Date parseDate(String date) {
		date = date.trim();
		String pattern = "yyyy-MM-dd'T'HH:mm";
		Date d = null;
		try {
			d = DateUtils.parseDate(date, new String[] { pattern });
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Returns the locale requested by the current request.
	 */
	private Locale getLocale() {
		return WebviewTranslation.getRequestedLocale(request);
	}

	/**
	 * URL-encodes the string as UTF-8.
	 */
	public static String encode(String string) {
		if (string == null) {
			return null;
		}

		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * @see java.net.URLDecoder#decode()
	 */
	public static String decode(String string) {
		if (string == null) {
			return null;
		}
		try {
			return URLDecoder.decode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Convenience method to avoid dependency on URLEncoder
	 */
	public String encoded(String string) {
		return encode(string);
	}

	/**
	 * Get the Server object that owns the rdfObject specified.
	 * 
	 * @param rdfObject
	 * @return
	 */
	public static Server getServerObject(RDFObject rdfObject) {
		if (rdfObject == null) {
			return null;
		} else if (rdfObject instanceof Server) {
			return (Server) rdfObject;
		}

		StringBuffer prefix = new StringBuffer();
		prefix.append(getUrlPrefix(rdfObject));
		prefix.append("/obj/cServerHome/ServerHome");
		try {
			ServerHome home = (ServerHome) Protocol.getDB().retrieve(
					prefix.toString());
			List servers = home.findAll(null);
			// returns the first server object in the list
			if (servers != null && servers.size() > 0) {
				return (Server) servers.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the variable prefix required to get a particular variable
	 * 
	 * @param study
	 *            - the study which owns the variables
	 * @return the variable's prefix
	 */
	public static String getVariablePrefix(Study study) {
		StringBuffer prefix = new StringBuffer();
		prefix.append(HTMLUtils.getUrlPrefix(study));
		prefix.append("/obj/fVariable/");
		try {
			prefix.append(study.getShortId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		prefix.append("_");
		return prefix.toString();
	}

	/**
	 * Gets the variable's full URL
	 * 
	 * @param study
	 * @param varId
	 *            - the variable id
	 * @return
	 */
	public static String getVariableUrl(Study study, String varId) {
		return getVariablePrefix(study) + varId;
	}

	/**
	 * Get the StatementHome of the rdfObject specified
	 * 
	 * @param rdfObject
	 * @return
	 */
	public static StatementHome getStatementHome(RDFObject rdfObject) {
		if (rdfObject == null) {
			return null;
		} else if ((Object) rdfObject instanceof StatementHome) {
			return (StatementHome) (Object) rdfObject;
		}
		StringBuffer prefix = new StringBuffer();
		prefix.append(getUrlPrefix(rdfObject));
		prefix.append("/obj/cStatementHome/StatementHome");
		try {
			StatementHome home = (StatementHome) Protocol.getDB().retrieve(
					prefix.toString());
			return home;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the url prefix of the rdfObject specified
	 * 
	 * @param rdfObject
	 * @return
	 */
	public static StringBuffer getUrlPrefix(RDFObject rdfObject) {
		StringBuffer prefix = new StringBuffer();
		URL url = rdfObject.getID();
		prefix.append(url.getProtocol());
		prefix.append("://");
		prefix.append(url.getHost());
		prefix.append(":");
		prefix
				.append((url.getPort() == -1) ? url.getDefaultPort() : url
						.getPort());
		return prefix;
	}

	/**
	 * Get the iso formatted date as a formatted date (use current locale).
	 * 
	 * @param iso
	 * @return
	 */
	public String getIsoAsLocaleFormattedDate(String iso) {
		StringTokenizer tokens = new StringTokenizer(iso, "-");
		SimpleDateFormat format = null;
		int year = 1900;
		int month = 1;
		int day = 1;
		if (tokens.countTokens() == 1) {
			format = new SimpleDateFormat("yyyy",
					getLocale());
			year = java.lang.Integer.parseInt(iso.trim());
		} else if (tokens.countTokens() == 2) {
			format = new SimpleDateFormat("MM/yyyy",
					getLocale());
			year = java.lang.Integer.parseInt(tokens.nextToken().trim());
			month = java.lang.Integer.parseInt(tokens.nextToken().trim());
		} else {
			format = new SimpleDateFormat("dd/MM/yyyy",
					getLocale());
			year = java.lang.Integer.parseInt(tokens.nextToken().trim());
			month = java.lang.Integer.parseInt(tokens.nextToken().trim());
			day = java.lang.Integer.parseInt(tokens.nextToken().trim());
		}
		Calendar cal = new GregorianCalendar(year, month - 1, day);
		return format.format(cal.getTime());
	}

	public String replaceParameter(String param, String value) {
		StringBuffer link = new StringBuffer();
		link.append((ServletUtils.getServletUrlPrefix(request, null)));
		link.append("?");
		link.append(URLUtils.excludeQueryParameter(new String[] { param }, true,
				false));
		link.append("&");
		link.append(param);
		link.append("=");
		link.append(encode(value));
		return link.toString();
	}

	public boolean isVariableInRequest(String varID) {
		String var = varID;
		String[] param = request.getParameterValues("headers");
		if (param != null) {
			if (Arrays.asList(param).contains(var)) {
				return true;
			};
		}
		param = request.getParameterValues("stubs");
		if (param != null) {
			if (Arrays.asList(param).contains(var)) {
				return true;
			};
		}
		param = request.getParameterValues("layers");
		if (param != null) {
			if (Arrays.asList(param).contains(var)) {
				return true;
			};
		}
		
		return false;
	}
	
	public String addVariableToHeads(String varID) {
		StringBuffer link = new StringBuffer();
		link.append((ServletUtils.getServletUrlPrefix(request, null)));
		link.append("?");
		link.append(URLUtils.excludeQueryParameter(new String[] { "remove" }, true,
				false));
		if (!isVariableInRequest(varID)) {
			link.append("&headers=");
			link.append(encode(varID));
		}
		return link.toString();
	}

	public String addVariableToStubs(String varID) {
		StringBuffer link = new StringBuffer();
		link.append((ServletUtils.getServletUrlPrefix(request, null)));
		link.append("?");
		link.append(URLUtils.excludeQueryParameter(new String[] { "remove" }, true,
				false));
		if (!isVariableInRequest(varID)) {
			link.append("&stubs=");
			link.append(encode(varID));
		}
		return link.toString();
	}
	
	public String addVariableToFilters(String varID) {
		StringBuffer link = new StringBuffer();
		link.append((ServletUtils.getServletUrlPrefix(request, null)));
		link.append("?");
		link.append(URLUtils.excludeQueryParameter(new String[] { "remove" }, true,
				false));
		if (!isVariableInRequest(varID)) {
			link.append("&layers=");
			link.append(encode(varID));
		}
		return link.toString();
	}

	public String getLocaleFormattedDate(Date date) {
		if (date != null) {
		    return DateFormat.getDateInstance(DateFormat.SHORT,
					WebviewTranslation.getRequestedLocale(request)).format(date);
		} else
			return "";
	}

	/**
	 * @return the context parameter of the request, or the configured
	 *         starting point if there is none
	 */
	public String getContext() {
		String context = request.getParameter("context");
		if (context == null) {
			return WebProperties.getInstance(false).getStartingPoint();
		} else
			return context;
	}

	public static String getIPAdressFromHostName(String urlAddress) {
		URL url = null;
		try {
			url = new URL(urlAddress);
		} catch (MalformedURLException mex) {
			LOGGER.warn("Could not parse String URL " + urlAddress);
			return urlAddress;
		}
		return getIPAddressFromHostName(url);
	}

	public static String getIPAddressFromHostName(URL url) {
		StringBuilder resultURL = new StringBuilder();
		try {
			InetAddress ipaddress = InetAddress.getByName(url.getHost());
			resultURL.append(url.getProtocol());
			resultURL.append("://");
			resultURL.append(ipaddress.getHostAddress());
			resultURL.append(':');
			resultURL.append(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			resultURL.append(url.getFile());
		} catch (UnknownHostException hostException) {
			LOGGER.warn("Unknown host", hostException);
		}
		return resultURL.toString();
	}

	/**
	 * Truncates the text given in the variables to be of a fixed size, using
	 * the elipsis notation to signify truncation. Thus
	 * ellipsisize("trouser",3,true) would result in "t&hellip;r".
	 * 
	 * @param text
	 *            The text to truncate
	 * @param size
	 *            The text's displayed size
	 * @param useHtmlEntity
	 *            whether to use an HTML entity or plain text to denote
	 *            elipsisification; with the entity the text is HTML-escaped.
	 */
	public static String ellipsisize(String text, int size,
			boolean useHtmlEntity) {
		// decode HTML entities before measuring the length
		text = StringEscapeUtils.unescapeHtml(text);
		if (size >= 0 && text.length() > size) {
			int slice = size / 2;
			StringBuffer abbreviated = new StringBuffer();
			abbreviated.append(useHtmlEntity ? StringEscapeUtils.escapeHtml(text.substring(0, slice)) : text.substring(0, slice));

			if (useHtmlEntity) {
				abbreviated.append("&hellip;");
			} else {
				abbreviated.append("...");
			}
			abbreviated.append(useHtmlEntity ? StringEscapeUtils.escapeHtml(text.substring(text.length() - slice, text.length()))
					: text.substring(text.length() - slice, text.length()));

			return abbreviated.toString();
		}
		return useHtmlEntity ? StringEscapeUtils.escapeHtml(text) : text;
	}
	
	/**
	 * Splits a hinged category code on '|' and returns the second part with
	 * the "_value" postfix removed.
	 * 
	 * @param hingedCategory
	 * @return the second part, or null if the code has fewer than two parts
	 */
	public static String getVariableNameFromHingedCategory(String hingedCategory) {
		StringTokenizer st = new StringTokenizer(hingedCategory, "|");
		Vector<String> arrayComps = new Vector<String>(st.countTokens());
		while (st.hasMoreTokens()) {
			arrayComps.add(st.nextToken());
		}
		if (arrayComps.size() > 1) {
			return arrayComps.get(1).replace("_value", "");
		}
		return null;
	}
	
	/**
	 * Splits a hinged category code on '|' and returns the first part.
	 * 
	 * @param hingedCategory
	 * @return the cube name part of the hingedCategory, or null if the code
	 *         has fewer than two parts
	 */
	public static String getCubeNameFromHingedCategory(String hingedCategory) {
		StringTokenizer st = new StringTokenizer(hingedCategory, "|");
		Vector<String> arrayComps = new Vector<String>(st.countTokens());
		while (st.hasMoreTokens()) {
			arrayComps.add(st.nextToken());
		}
		if (arrayComps.size() > 1) {
			return arrayComps.get(0);
		}
		return null;
	}

    private static String isMutipleLanguageHeaderExisting(
			HttpServletRequest request, String language,
			String defaultheaderlink) {
		String headerlink = defaultheaderlink.replace(".html", "_" + language
				+ ".html");
		String path = request.getRealPath(headerlink);
		File headerfile = new File(path);
		if (headerfile.exists()) {
			return headerlink;
		} else {
			return defaultheaderlink;
		}
	}

	private static String getTranslatedHeaderFileName(
			HttpServletRequest request, String languageList) {
		String[] languages = languageList.split(",");
		WebProperties properties = WebProperties.getInstance(false);
		String defaultHeaderLink = properties.getDefaultHeaderPageLink();
		String defaultHeaderLanguage = properties.getDefaultFallBackLanguage();

		for (String language : languages) {
			// if the browser language is default language
			if (defaultHeaderLanguage.equals(language)) {
				return defaultHeaderLink;
			} else {
				// looking matched language header file
				String ret = isMutipleLanguageHeaderExisting(request, language,
						defaultHeaderLink);
				if (!ret.equals(defaultHeaderLink)) {
					return ret;
				}
			}
		}
		return defaultHeaderLink;
	}

	public static String getWebViewHeaderLanguage(HttpServletRequest request) {
		WebProperties properties = WebProperties.getInstance(false);
		String languageList = I18n.getRequestLocalesAsString(request);
		String defaultHeaderLanguage = properties.getDefaultFallBackLanguage();
		if (!properties.useAcceptLanguage() || languageList == null) {
			languageList = defaultHeaderLanguage;
		} 
		return request.getContextPath() + "/"
				+ getTranslatedHeaderFileName(request, languageList);

	}	
}
