package telnebex.webclient.index;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One URL of the sitemap, with the day the object was created as its last modification.
 */
public class IndexSitemapURL {

	private final String url;
	private final String lastmod;

	/**
	 * @param url the address of the page
	 * @param creationDate the object's creation time (yyyy-MM-dd HH:mm:ss.S), or null when unknown
	 */
	public IndexSitemapURL(String url, String creationDate) {
		this.url = url;
		this.lastmod = toW3CDate(creationDate);
	}

	/**
	 * @return the sitemap entry: &lt;url&gt; with &lt;loc&gt; and, when the date is known, &lt;lastmod&gt;
	 */
	public String getXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<url><loc>").append(StringEscapeUtils.escapeXml(url)).append("</loc>");
		if (lastmod != null)
			sb.append("<lastmod>").append(lastmod).append("</lastmod>");
		sb.append("</url>\n");
		return sb.toString();
	}

	/**
	 * @return the bare URL, a line of sitemap.txt
	 */
	public String getTxt() {
		return url;
	}

	/**
	 * The day part of the date as yyyy-MM-dd, or null when there is no date or it cannot be read.
	 */
	private static String toW3CDate(String date) {
		if (date == null)
			return null;
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d = day.parse(date.trim());
			return day.format(d);
		} catch (ParseException e) {
			return null;
		}
	}
}
