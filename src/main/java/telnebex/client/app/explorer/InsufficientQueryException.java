/*
 * Checked exception signalling an incomplete query; its constructors are package-private.
 */
package telnebex.client.app.explorer;

public class InsufficientQueryException extends Exception {

    InsufficientQueryException() {
        super();
    }

    InsufficientQueryException(String message) {
        super(message);
    }
}
