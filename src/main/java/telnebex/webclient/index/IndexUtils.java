/*
 * Builds absolute webview and download URLs for RDF objects and parses or rewrites request URIs
 * for the metadata index. A study that has cubes is treated as its first cube: `isCube` decides
 * this and `getCube` swaps the object in before any URL is built. The URL builders start from
 * `getRootUrl`, append `encodeURL`-escaped IDs and end with `extractLangParam` applied to the
 * slash-collapsed request URI. Language codes are read from the fourth slash-separated piece of a
 * URI, index 3 after splitting, so these helpers expect a layout like "/ctx/index/en/...".
 */
package telnebex.webclient.index;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import telnebex.api.common.EGMSResource;
import telnebex.api.common.Server;
import telnebex.api.faster.Catalog;
import telnebex.api.faster.Cube;
import telnebex.api.faster.Section;
import telnebex.api.faster.Study;
import telnebex.api.faster.Study4;
import telnebex.api.faster.Variable;
import telnebex.api.utils.APIUtils;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexUtils {

	private static final Log logger = LogFactory.getLog(IndexUtils.class);

	/**
	 * The cube test runs first, so an object passing it gets "cube" even if it would also match a
	 * later branch; an object matching nothing gives an empty string.
	 */
	public static String getTypeFromRDF(RDFObject obj) {
		String type = "";

		if (IndexUtils.isCube(obj)) {
			type = "cube";
		} else if (obj instanceof Study) {
			type = "study";
		} else if (obj instanceof EGMSResource) {
			type = "egms";
		} else if (obj instanceof Variable) {
			type = "var";
		}

		return type;
	}
	
	
	public static boolean isCube(RDFObject study) {
		boolean isCube = false;
		if (study instanceof Study4 && ((Study4) study).getNumCubes() > 0)
		{
			// A study that has cubes is treated as a cube
			isCube = true;
			
		}
		return isCube;
	}

	/**
	 * Callers check `isCube` first; if `obj` is not a `Study4` or has no cubes, the exception is
	 * logged and `obj` is returned unchanged.
	 */
	public static RDFObject getCube(RDFObject obj) {
        try {
           return (RDFObject) ((Study4) obj).getCubes().get(0);
        } catch (Exception e) {
          logger.error(e,e);
        }
        return obj;
	}
	
	
	/**
	 * A study without cubes gets a table download link keyed by study ID; a study with cubes gets
	 * a cube download link for its first cube; any other object gives null.
	 */
	public static String getStudyDownloadURL(HttpServletRequest request,  RDFObject study) {
		if (study instanceof Study  && !isCube(study)) {
			StringBuilder sb = new StringBuilder();
			sb.append(getRootUrl(request));
			sb.append("/index.jsp?study=");
			sb.append(encodeURL(study.getID().toString()));
			sb.append("&node=0&mode=download&v=2&analysismode=table&top=yes");
			sb.append(IndexUtils.extractLangParam(IndexUtils.collapseSlashes(request.getRequestURI())));
			return sb.toString();
		}
		else if (IndexUtils.isCube(study) ) {
			study = getCube(study);
			
			StringBuilder sb = new StringBuilder();
			sb.append(getRootUrl(request));
			sb.append("/index.jsp?cube=");
			sb.append(encodeURL(study.getID().toString()));
			sb.append("&submode=download&mode=cube&v=2&top=yes");
			sb.append(IndexUtils.extractLangParam(IndexUtils.collapseSlashes(request.getRequestURI())));
			return sb.toString();
		}  
		else {
			return null;
		}
	}
	
	
	public static String getWebviewURL(HttpServletRequest request, RDFObject obj, RDFObject currentStudy) {
		StringBuilder sb = new StringBuilder();
		// Stays true for every recognised type; an unrecognised object yields just "index.jsp?"
		// plus any language parameter, without "&top=yes".
		Boolean addTop=true;
		
		sb.append(getRootUrl(request));
		sb.append("/index.jsp?");
		
		if (IndexUtils.isCube(obj) ) {
			obj = getCube(obj);
		}
		
		if (obj instanceof Study) {
			Study s = (Study) obj;
			sb.append("study=");
			sb.append(encodeURL(s.getID().toString()));
			sb.append("&node=0&mode=documentation&submode=ddi&v=2");
		} else if (obj instanceof Cube) {
			Cube c = (Cube) obj;
			Study s = c.getStudy();
			sb.append("study=");
			sb.append(encodeURL(s.getID().toString()));
			sb.append("&cube=");
			sb.append(encodeURL(c.getID().toString()));
			sb.append("&mode=cube&v=2");
		} else if (obj instanceof Catalog) {
			Catalog c = (Catalog) obj;
			sb.append("catalog=");
			sb.append(encodeURL(c.getID().toString()));
			sb.append("&mode=documentation&submode=catalog&v=2");
		} else if (obj instanceof Variable) {
			Variable v = (Variable) obj;
			Study s = v.getStudy();
			sb.append("study=");
			sb.append(encodeURL(s.getID().toString()));
			sb.append("&variable=");
			sb.append(encodeURL(v.getID().toString()));
			sb.append("&mode=documentation&submode=variable");
		} else if (obj instanceof Section) {
			Section sec = (Section) obj;
			Study s = sec.getStudy();
			sb.append("study=");
			// A section not tied to a study borrows `currentStudy`, which must then be non-null.
			if (s == null) {
				sb.append(encodeURL(currentStudy.getID().toString()));
			} else {			
				sb.append(encodeURL(s.getID().toString()));
			}
			sb.append("&section=");
			sb.append(encodeURL(sec.getID().toString()));
			sb.append("&mode=documentation&submode=section&v=2");
		} else if (obj instanceof EGMSResource) {			
			EGMSResource res = (EGMSResource) obj;
			sb.append("resource=");
			sb.append(encodeURL(res.getID().toString()));
			sb.append("&mode=documentation&submode=egmsresource&v=2");
		} else {			
			addTop=false;
		}
		
		if (addTop) {
			sb.append("&top=yes");
		}
		sb.append(IndexUtils.extractLangParam(IndexUtils.collapseSlashes(request.getRequestURI())));
		return sb.toString();
	}
	
	/**
	 * For "/ctx/index/en/a" the split gives ["", "ctx", "index", "en", "a"], and index 3 "en" is
	 * two letters, giving "&language=en". Shorter URIs, or a non-two-letter piece there, give an
	 * empty string.
	 */
	private static String extractLangParam(String uri){
		if(uri.split("/").length>3 && uri.split("/")[3].matches("[a-zA-Z]{2}")){
			return "&language=" + uri.split("/")[3];
		}
		return "";		
	}
	
	
	/**
	 * Empties the context-path piece because `getRootUrl` already supplies it, and replaces any
	 * language piece with the fallback language. Empty pieces are skipped, so "/ctx/index/en/a"
	 * becomes root + "/index/<fallback>/a", with each piece URL-encoded.
	 */
	public static String getCanonicalURL(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		
		String uri = IndexUtils.collapseSlashes(request.getRequestURI());
		String[] parts = uri.split("/");
		sb.append(IndexUtils.getRootUrl(request));
		parts[1]="";
		
		if(parts.length >3){
			parts[3] = WebProperties.getInstance(false).getDefaultFallBackLanguage();
		}
		
		for (String part : parts) {
			try {
				if (part.length()>0) {
					sb.append("/").append(URLEncoder.encode(part, "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}

		return sb.toString();
	}
	
	public static String collapseSlashes(String s) {
		return s.replaceAll("/{2,}", "/");
	}
	
	/**
	 * Needs at least four split pieces, or `parts[3]` throws. A two-letter `parts[3]` is replaced:
	 * "/ctx/index/en/x" with "de" gives "/ctx/index/de/x". Otherwise `lang` is inserted before it,
	 * so "/ctx/index/x" gives "/ctx/index/de/x". Empty pieces after it are dropped.
	 */
	public static String setURLLanguage(String uri, String lang){
		StringBuilder sb = new StringBuilder();
		
		String[] parts = uri.split("/");
		sb.append("/").append(parts[1]).append("/").append(parts[2]).append("/").append(lang);
		
		int pointer = 3;
		if(parts[3].matches("[a-zA-Z]{2}")){
			pointer = 4;
		}
		for(int i=pointer;i<parts.length;i++){
			if(parts[i].length()>0){
				sb.append("/").append(parts[i]);
			}
		}
		return sb.toString();
		
	}

	/**
	 * The scheme is always http, and the port is always written out, even the default one.
	 */
	public static String getRootUrl(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://");
		sb.append(request.getServerName());
		sb.append(":");
		sb.append(request.getServerPort());
		sb.append(request.getContextPath());
		return sb.toString();
	}

	/**
	 * Produces a slug of letters, digits, underscores and hyphens. For example, "Æble/Ø's" becomes
	 * "Æble_Ø's", then "aeble_oe's", then "aeble_oes". Any other character becomes "-", and runs
	 * of hyphens collapse to one.
	 */
	public static String urlEncode(String value) {
		String rep = value;

		rep = rep.replaceAll("/", "_");
		rep = rep.replaceAll("(æ|Æ)", "ae");
		rep = rep.replaceAll("(Ø|ø)", "oe");
		rep = rep.replaceAll("(Å|å)", "aa");
		rep = rep.replaceAll("'", "");
		rep = rep.replaceAll("[^0-9A-Za-z_]", "-");

		rep = rep.replaceAll("-{2,}", "-");

		return rep;

	}
	
	/**
	 * Logs the error and returns null if UTF-8 is unsupported.
	 */
	private static String encodeURL(String url) {
		try {
			return URLEncoder.encode(url,"UTF-8");
		} catch (UnsupportedEncodingException uee) {
			logger.error(uee,uee);
			return null;
		}
	}


	public static String getTypeFromURL(URL url) {
		if (url == null) return null;
		return getTypeFromURL(url.toString());
	}

	public static String getTypeFromURL(String path) {
		if (path != null) {
			String[] out = path.split("/");
			if (out != null && out.length > 2) {
				return out[out.length - 2];
			}
		}
		return "";
	}

	public static String getShortId(URL url) {
		String id = null;
		if (url != null) id = getShortId(url.toString());
		return id;
	}

	/**
	 * The kept suffix includes the underscore: "abc_12" gives "_12". Null input, or input with no
	 * underscore, is returned unchanged.
	 */
	public static String getShortId(String longID) {
		String id = longID;
		if (longID != null && longID.contains("_")) {
			id = longID.substring(longID.lastIndexOf("_"), longID.length());
		}
		return id;
	}

	public static String getIDFromURL(URL url) {
		if (url == null) return null;
		return getIDFromURL(url.toString());
	}

	/**
	 * `split` drops trailing empty strings, so "a/b/" still yields "b"; a string with no slash
	 * gives null.
	 */
	public static String getIDFromURL(String url) {
		if (url == null) return null;
		String[] parts = url.split("/");
		if (parts.length > 1) {
			return parts[parts.length - 1];
		}
		return null;
	}

	/**
	 * Returns null for both null and empty input.
	 */
	public static String ucFirst(String s) {
		if (s != null && s.length() > 0) {
			return s.substring(0, 1).toUpperCase()
					+ s.substring(1, s.length());
		}
		return null;
	}

	/**
	 * Reads the same second-to-last piece as `getTypeFromURL` and matches it by substring in the
	 * order shown, so the first listed keyword found wins.
	 */
	public static String getPrettyType(String path) {
		if (path != null) {
			String[] out = path.split("/");
			if (out != null && out.length > 2) {
				String type = out[out.length - 2];
				if (type.contains("Catalog")) {
					return WebviewTranslation.getTranslation().getString(
							"index_catalog");
				} else if (type.contains("Study")) {
					return WebviewTranslation.getTranslation().getString(
							"shoppingcart_study");
				} else if (type.contains("EGMS")) {
					return WebviewTranslation.getTranslation().getString(
							"index_EGMSRes");
				} else if (type.contains("Section")) {
					return WebviewTranslation.getDDITranslation().getString(
							"vargrp");
				} else if (type.contains("Variable")) {
					return WebviewTranslation.getDDITranslation().getString(
							"var");
				} else if (type.contains("Cube")) {
					return WebviewTranslation.getTranslation().getString(
							"Table");
				} else if (type.contains("Server")) {
					return "Server";
				} else
					return WebviewTranslation.getTranslation().getString(
							"index_other");
			}
		}
		return "";
	}

	/**
	 * Any failure is rethrown as a plain `Exception` whose message is "getServerFail", without the
	 * original cause.
	 */
	public static Server getServer(String uri) throws Exception {
		try {
			Server s = null;
			s = APIUtils.getServer(uri);

			return s;
		} catch (Exception e) {
			throw new Exception("getServerFail");
		}
	}

	/**
	 * Expects at least four split pieces; a shorter URI makes index 3 throw instead of returning
	 * false.
	 */
	public static Boolean isValidLang(String requestUri) {
		String lang = requestUri.split("/")[3];
		return   WebviewTranslation.getAvailableLanguages().containsKey(lang);
	}

}
