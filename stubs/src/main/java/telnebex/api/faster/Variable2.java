// Stand-in for the data server's client library (telnebex.api.faster.Variable2).
package telnebex.api.faster;

/**
 * A variable with the syntax of derived variables and external notes.
 */
public interface Variable2 extends Variable {

	String getSyntax();

	String[] getExtNotesURI();

	String[] getExtNotesTitle();

	String getExtNotesRole();
}
