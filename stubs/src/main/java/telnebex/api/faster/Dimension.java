// Stand-in for the data server's client library (telnebex.api.faster.Dimension).
package telnebex.api.faster;

/**
 * A dimension of a cube: a variable of the cube's study.
 */
public interface Dimension {

	Variable getVariable();
}
