// Stand-in for GeoTools (org.geotools.referencing.CRS).
package org.geotools.referencing;

import java.util.Collections;
import java.util.Set;

import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Decodes coordinate reference system codes of the EPSG authority.
 */
public class CRS {

	/**
	 * The reference system of a code such as "EPSG:4326".
	 */
	public static CoordinateReferenceSystem decode(String code) throws NoSuchAuthorityCodeException {
		String trimmed = code.trim();
		int colon = trimmed.indexOf(':');
		String authority = colon < 0 ? "" : trimmed.substring(0, colon).trim();
		String number = trimmed.substring(colon + 1).trim();
		if (!authority.equalsIgnoreCase("EPSG") || !number.matches("\\d+")) {
			throw new NoSuchAuthorityCodeException("No code \"" + code + "\" from authority \"EPSG\" found.");
		}
		final Set<NamedIdentifier> identifiers = Collections.singleton(new NamedIdentifier("EPSG", number));
		return new CoordinateReferenceSystem() {
			public Set<NamedIdentifier> getIdentifiers() {
				return identifiers;
			}
		};
	}
}
