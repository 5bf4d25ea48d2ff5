// Stand-in for the data server's client library (telnebex.api.common.EGMSResource2Ex).
package telnebex.api.common;

/**
 * An e-GMS resource with indexed access to the ends of its capture periods.
 */
public interface EGMSResource2Ex extends EGMSResource2 {

	String getCoverageTemporalDateCapturePeriodEnd(int index);
}
