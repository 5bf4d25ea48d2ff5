package telnebex.webclient.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Enumerates the keys of a bundle: first its own keys, then those of its parent bundle that it
 * does not have itself.
 */
public class ResourceBundleEnumeration implements Enumeration<String> {

	private final Set<String> keys;
	private final Iterator<String> ownKeys;
	private final Enumeration<String> parentKeys;
	private String next;

	/**
	 * @param keys the bundle's own keys
	 * @param parentKeys the keys of the parent bundle, or null when there is none
	 */
	public ResourceBundleEnumeration(Set<String> keys, Enumeration<String> parentKeys) {
		this.keys = keys;
		this.ownKeys = keys.iterator();
		this.parentKeys = parentKeys;
	}

	public boolean hasMoreElements() {
		if (next == null) {
			if (ownKeys.hasNext()) {
				next = ownKeys.next();
			} else if (parentKeys != null) {
				while (next == null && parentKeys.hasMoreElements()) {
					String key = parentKeys.nextElement();
					if (!keys.contains(key))
						next = key;
				}
			}
		}
		return next != null;
	}

	public String nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		String key = next;
		next = null;
		return key;
	}
}
