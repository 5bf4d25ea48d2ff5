/*
 * Wraps a byte payload and its content type, counting each read through getBytes so a caller can
 * tell when the allowed number of reads has been used up.
 */
package telnebex.webclient.utils;

public class ServletUtilItem {

    private final byte[] bytes;
    private final String contentType;
    /** -1 can be retrieved many times without being removed */
    private int numberOfAllowedAccess = 1;
    private int accessed = 0;

    public ServletUtilItem(byte[] bytes, String contentType, int lifespan) {
        this.numberOfAllowedAccess = lifespan;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public ServletUtilItem(byte[] bytes, String contentType) {
        this(bytes, contentType, 1);
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBytes() {
        accessed++;
        return bytes;
    }

    /**
     * With a limit of 3 this turns true after the third getBytes call; a limit of zero or below
     * keeps it false forever.
     */
    public boolean canBeRemoved() {
        return numberOfAllowedAccess > 0 && accessed >= numberOfAllowedAccess;
    }

    public void setNumberOfAllowedAccess(int access) {
        this.numberOfAllowedAccess = access;
    }
}
