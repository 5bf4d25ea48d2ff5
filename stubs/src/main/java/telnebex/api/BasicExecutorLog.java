// Stand-in for the data server's client library (telnebex.api.BasicExecutorLog).
package telnebex.api;

/**
 * The log of the operations a thread runs against the data server.
 */
public class BasicExecutorLog {
}
