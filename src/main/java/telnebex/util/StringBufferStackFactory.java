package telnebex.util;

import java.util.Stack;

/**
 * A stack of text buffers for SAX handlers: one buffer is pushed for each start tag, the
 * characters of the element are appended to the top buffer, and the buffer is popped at the end
 * tag. Nested elements therefore never mix their text.
 */
public class StringBufferStackFactory {

	private final Stack<StringBuffer> buffers = new Stack<StringBuffer>();

	/**
	 * Pushes a new, empty buffer.
	 */
	public void pushNew() {
		buffers.push(new StringBuffer());
	}

	/**
	 * Removes and returns the top buffer.
	 */
	public StringBuffer pop() {
		return buffers.pop();
	}

	/**
	 * Returns the top buffer without removing it.
	 */
	public StringBuffer peek() {
		return buffers.peek();
	}
}
