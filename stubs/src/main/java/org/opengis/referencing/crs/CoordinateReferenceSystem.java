// Stand-in for GeoAPI (org.opengis.referencing.crs.CoordinateReferenceSystem).
package org.opengis.referencing.crs;

import java.util.Set;

import org.geotools.referencing.NamedIdentifier;

/**
 * A coordinate reference system, known by its identifiers.
 */
public interface CoordinateReferenceSystem {

	Set<NamedIdentifier> getIdentifiers();
}
