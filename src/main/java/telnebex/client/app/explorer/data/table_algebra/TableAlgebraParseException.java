package telnebex.client.app.explorer.data.table_algebra;

public class TableAlgebraParseException extends Exception {
    
    /**
     * getMessage has a case for each of these, so a new type needs one there as well.
     */
    public static final int SYNTAX_ERROR = 0;
    public static final int UNKNOWN_CATEGORY = 1;
    public static final int UNEXPECTED_TOKEN = 2;
    public static final int UNRECOVERABLE = 3;
    public static final int UNKNOWN_METHOD = 4;
    
    private int type;
    /**
     * This -1 is always replaced, because both constructors set charIndex.
     */
    private int charIndex = -1;
    private String offendingToken = null;

    /**
     * Constructor without an offending token.
     * @param type The type of exception according the types given as public
     *             variables.
     * @param charIndex The index of the character at which the error occured.
     */
    public TableAlgebraParseException(int type, int charIndex) {
        // offendingToken is null here, so a message for type 1, 2 or 4 built through this
        // constructor reads "null".
        this(type, charIndex, null);
    }

    /**
     * Constructor used to specify the offending token.
     * @param type The type of exception according the types given as public
     *             variables.
     * @param charIndex The index of the character at which the error occured.
     * @param offendingToken The token (string) that caused the exception.
     */
	public TableAlgebraParseException(int type, int charIndex, String offendingToken) {
		this.type = type;
		this.charIndex = charIndex;
		this.offendingToken = offendingToken;
	}

    /**
     * @return An int representing the type of exception caught according to
     *          the static variables in this class.
     */
    public int getType() {
        return type;
    }

    /**
     * @return The index of the character in the expression at which the parse
     *          error occured.
     */
	public int getCharIndex() {
		return charIndex;
	}

    /**
     * @return The token that did not meet expectations.
     */
    public String getOffendingToken() {
        return offendingToken;
    }
    
    /**
     * @return A message describing the type of exception caught.
     */
    @Override
    public String getMessage() {
        
        switch (type) {
            case SYNTAX_ERROR:
                return "Syntax error near character index " + charIndex;
            case UNKNOWN_CATEGORY:
                return "Unknown symbol " + offendingToken;
            case UNEXPECTED_TOKEN:
                return "Unexpected token " + offendingToken;
			case UNRECOVERABLE:
				return "Fatal error, probably parenthesis mismatch";
            case UNKNOWN_METHOD:
                // Same text as UNKNOWN_CATEGORY; getType is the only way to tell the two apart.
                return "Unknown symbol " + offendingToken;
        }
        
        // A type outside 0 to 4 gives a null message.
        return null;
    }
}
