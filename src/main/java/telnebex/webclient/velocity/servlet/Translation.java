/*
 * Keeps one ResourceBundle per thread; get returns null until set is called on that same thread.
 */
package telnebex.webclient.velocity.servlet;

import java.util.ResourceBundle;

public class Translation {

	
	private static ThreadLocal<ResourceBundle> translation = new ThreadLocal<ResourceBundle>() {};
	
	
	public static ResourceBundle get() {
			return translation.get();
	}

	
	public static void set(ResourceBundle bundle) {
			translation.set(bundle);
	}
	
}
