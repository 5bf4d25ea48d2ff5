// Part of the stand-in for the data server's client library: an operation whose answer is a text document (telnebex.api.Bookmark and telnebex.api.MIMEObject).
package telnebex.standin;

import java.io.StringReader;

import org.xml.sax.InputSource;

import telnebex.api.Bookmark;
import telnebex.api.MIMEObject;

/**
 * An operation with its answer: execute() returns the answer document.
 */
public class TextAnswer implements Bookmark, MIMEObject {

	private final String url;

	private final String content;

	TextAnswer(String url, String content) {
		this.url = url;
		this.content = content;
	}

	public MIMEObject execute() {
		return this;
	}

	/**
	 * The URL of the operation.
	 */
	public String getURL() {
		return url;
	}

	public String getContent() {
		return content;
	}

	public InputSource getInputSource() {
		return new InputSource(new StringReader(content));
	}

	/**
	 * No operation waits for a login.
	 */
	public String getSuspendedOpID() {
		return null;
	}
}
