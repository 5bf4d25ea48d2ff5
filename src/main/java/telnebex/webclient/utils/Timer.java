/*
 * Measures wall-clock milliseconds between start and stop and logs the elapsed time at debug level
 * when a log is given.
 */
package telnebex.webclient.utils;

import org.apache.commons.logging.Log;

public class Timer {
	private long start;
	private long end;
	private Log log;

	public Timer(Log log) {
		this.log = log;
	}
	
	public void start() {
		start = System.currentTimeMillis(); 
	}
	
	public void stop(String message) {
		end = System.currentTimeMillis();
		float total = end - start;
		if (log != null && log.isDebugEnabled())
			log.debug("The time used for " + message + " was " + total + " ms.");
	}
	
}
