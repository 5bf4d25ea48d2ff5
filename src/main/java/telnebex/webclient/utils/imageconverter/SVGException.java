package telnebex.webclient.utils.imageconverter;

/**
 * Implementation of Exception for the {@link SVGImage} class.
 */
public class SVGException extends Exception {

    /**
     * Create a new SVGException.
     *
     * @param msg exception message
     */
    public SVGException(String msg) {
        // Only a message is kept. The IOExceptions wrapped in SVGImage are not attached as a
        // cause.
        super(msg);
    }
}
