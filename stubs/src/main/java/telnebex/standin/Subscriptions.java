// Part of the stand-in for the data server's client library: the e-mail subscriptions of a data server.
package telnebex.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import telnebex.rdf.RDFObject;

/**
 * Who is subscribed to e-mail news of which object, kept in memory for the life of the store.
 * Each change answers with a message for the subscriber.
 */
class Subscriptions {

	/**
	 * E-mail address to (object URL to the web client URL to link to, "" when none).
	 */
	private final Map<String, Map<String, String>> byAddress = new LinkedHashMap<String, Map<String, String>>();

	synchronized String subscribe(RDFObject object, String email, String webClientUrl) {
		Map<String, String> objects = byAddress.get(email);
		if (objects == null) {
			objects = new LinkedHashMap<String, String>();
			byAddress.put(email, objects);
		}
		String url = object.getID().toString();
		boolean known = objects.containsKey(url);
		objects.put(url, webClientUrl == null ? "" : webClientUrl);
		return known ? email + " is already subscribed to news of " + name(object) + "."
				: email + " is now subscribed to news of " + name(object) + ".";
	}

	synchronized String unsubscribe(RDFObject object, String email) {
		Map<String, String> objects = byAddress.get(email);
		if (objects == null || objects.remove(object.getID().toString()) == null) {
			return email + " was not subscribed to news of " + name(object) + ".";
		}
		if (objects.isEmpty()) {
			byAddress.remove(email);
		}
		return email + " is no longer subscribed to news of " + name(object) + ".";
	}

	synchronized String unsubscribeAll(String email) {
		Map<String, String> objects = byAddress.remove(email);
		int n = objects == null ? 0 : objects.size();
		return email + " is no longer subscribed to news of " + n + (n == 1 ? " object." : " objects.");
	}

	private static String name(RDFObject object) {
		return object.getLabel() != null ? object.getLabel() : object.getID().toString();
	}
}
