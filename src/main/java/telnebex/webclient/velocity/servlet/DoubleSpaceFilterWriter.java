/*
 * Passes text to the wrapped writer while collapsing each run of spaces, tabs and newlines to its
 * first character, so "a \t\n b" becomes "a b". The previous character is kept in a field across
 * calls, so a run split between two writes is still collapsed. Single-character and String writes
 * are routed into the char-array write, which does all the filtering. Carriage returns and other
 * whitespace characters are passed through unchanged.
 */
package telnebex.webclient.velocity.servlet;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.Arrays;

public class DoubleSpaceFilterWriter extends FilterWriter {

    private static final int BUFFER_SIZE = 1024;

    private static final char CHAR_NULL = '\0';

    private static final char CHAR_SPACE = ' ';

    /**
     * Starts as '\0', which is not whitespace, so the first whitespace character of the stream is
     * always written.
     */
    private char cPrevChar = CHAR_NULL;

    private char cNextChar = CHAR_NULL;

    private char CHAR_TAB = '\t';
    private char CHAR_NEWLINE = '\n';

    /**
     * Allocated lazily with BUFFER_SIZE chars, shared by write(int) and short String writes, and
     * used only while holding lock.
     */
    private char[] cWorkBuffer = null;

    /**
     * @param writer
     */
    public DoubleSpaceFilterWriter(Writer writer) {
        super(writer);
    }

    /* (non-Javadoc)
    * @see java.io.Writer#close()
    */
    public void close() throws IOException {
        out.close();
    }

    /* (non-Javadoc)
    * @see java.io.Writer#flush()
    */
    public void flush() throws IOException {
        out.flush();
    }

    /* (non-Javadoc)
    * @see java.io.Writer#write(int)
    */
    public void write(int c) throws IOException {
        synchronized (lock) {
            initWorkBuffer();

            // The single character goes through slot 0 of the work buffer into the filtering
            // write.
            cWorkBuffer[0] = (char) c;
            write(cWorkBuffer, 0, 1);
        }
    }

    /* (non-Javadoc)
    * @see java.io.Writer#write(char[], int, int)
    */
    public void write(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            if (len <= 0) {
                return;
            }
            
            int newIndex = -1;
            // Sized to len because filtering can only drop characters, never add them.
            char[] newBuffer = new char[len];
            int newLength = 0;     
            
            try {
            		
                int bufferIndex = off;
                int bufferLength = off + len;
                while ( bufferIndex < bufferLength ) {
                    cNextChar = cbuf[bufferIndex++];
                    // Equivalent to: drop the character only when both it and the previous one are
                    // whitespace.
                    if ( (!isWhiteSpace(cPrevChar))
                        || ((isWhiteSpace(cPrevChar)) && (!isWhiteSpace(cNextChar) ) ) ) {
                        newBuffer[++newIndex] = cNextChar;
                        newLength = newIndex + 1;
                    }
                    cPrevChar = cNextChar;
                } // end of while ( bufferIndex < bufferLength )

                // Nothing is forwarded when every character was dropped, for example a chunk of
                // only spaces after a space.
                if ( newLength > 0 ) {
                    out.write(newBuffer, 0, newLength);
                }
            } finally {
                newBuffer = null;
            }
        } // end of synchronized
    }

    private boolean isWhiteSpace(char cPrevChar) {
        return cPrevChar == CHAR_SPACE || cPrevChar == CHAR_TAB || cPrevChar == CHAR_NEWLINE;
    }

    /* (non-Javadoc)
    * @see java.io.Writer#write(java.lang.String, int, int)
    */
    public void write(String str, int off, int len) throws IOException {
        synchronized (lock) {
            if (len <= 0) {
                return;
            }

            initWorkBuffer();

            char[] buffer = null;
            // Strings longer than 1024 chars get their own array; shorter ones reuse the work
            // buffer.
            if (len > BUFFER_SIZE) {
                buffer = new char[len];
            } else {
                buffer = cWorkBuffer;
            }

            try {
                str.getChars(off, off + len, buffer, 0);
                write(buffer, 0, len);

                buffer = null;
            } finally {
                buffer = null;
            }
        } // end of synchronized
    }

    protected void finalize() throws Throwable {
        // Drops the work buffer reference before delegating to the superclass finalizer.
        if ( cWorkBuffer != null ) {
            SoftReference softReference = new SoftReference(cWorkBuffer);
            softReference = null;
            cWorkBuffer = null;
        }
        super.finalize();
    }

    private void initWorkBuffer() {
        if ( cWorkBuffer == null ) {
            cWorkBuffer = new char[BUFFER_SIZE];
        } else {
            // On reuse, the buffer is cleared to '\0' so no characters from an earlier write
            // remain.
            Arrays.fill(cWorkBuffer, CHAR_NULL);
        }
    }
}
