// Stand-in for GeoAPI (org.opengis.referencing.NoSuchAuthorityCodeException).
package org.opengis.referencing;

/**
 * A coordinate reference system code that the authority does not know.
 */
public class NoSuchAuthorityCodeException extends Exception {

	public NoSuchAuthorityCodeException(String message) {
		super(message);
	}
}
