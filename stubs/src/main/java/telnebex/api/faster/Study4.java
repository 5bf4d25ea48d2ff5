// Stand-in for the data server's client library (telnebex.api.faster.Study4).
package telnebex.api.faster;

/**
 * A study with a sub-title.
 */
public interface Study4 extends Study3 {

	String getStdySubTitl();
}
