// Stand-in for the data server's client library (telnebex.api.Protocol).
package telnebex.api;

import telnebex.rdf.RDFDB;
import telnebex.standin.LocalDB;
import telnebex.standin.SessionBinding;

/**
 * Entry to the client library: the object store and the executor log bound to the current
 * thread.
 */
public class Protocol {

	private static final RDFDB DB = new LocalDB();

	private static final ThreadLocal<BasicExecutorLog> EXECUTOR_LOG = new ThreadLocal<BasicExecutorLog>();

	/**
	 * The one object store of this process.
	 */
	public static RDFDB getDB() {
		return DB;
	}

	/**
	 * Binds the log to the current thread.
	 */
	public static void setExecutorLog(BasicExecutorLog log) {
		EXECUTOR_LOG.set(log);
	}

	/**
	 * The log bound to the current thread, or null.
	 */
	public static BasicExecutorLog getExecutorLog() {
		return EXECUTOR_LOG.get();
	}

	/**
	 * Releases what setExecutorLog and the language settings bound to the current thread.
	 */
	public static void unbind() {
		EXECUTOR_LOG.remove();
		SessionBinding.unbind();
		I18n.setAcceptedLocales(null);
	}

	/**
	 * Sets the accepted languages of the current thread from a list such as "en,no".
	 */
	public static void setSessionAcceptedLanguage(String languages) {
		I18n.setAcceptedLocales(I18n.getLocalesFromString(languages));
	}
}
