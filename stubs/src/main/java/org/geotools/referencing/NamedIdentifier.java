// Stand-in for GeoTools (org.geotools.referencing.NamedIdentifier).
package org.geotools.referencing;

/**
 * An identifier of a coordinate reference system: an authority and a code, e.g. EPSG and 4326.
 */
public class NamedIdentifier {

	private final String codeSpace;

	private final String code;

	public NamedIdentifier(String codeSpace, String code) {
		this.codeSpace = codeSpace;
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return codeSpace + ":" + code;
	}
}
