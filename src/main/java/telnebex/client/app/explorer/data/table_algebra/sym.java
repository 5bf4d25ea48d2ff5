/*
 * Lists the integer codes for the grammar's terminal and non-terminal symbols. Tokens from the
 * scanner carry the terminal codes, and EOF 0 and error 1 match the indices the parser's EOF_sym
 * and error_sym return.
 */
package telnebex.client.app.explorer.data.table_algebra;

public class sym {
  /* terminals */
  public static final int COMMA = 4;
  public static final int PLUS = 5;
  public static final int EOF = 0;
  public static final int SLASH = 8;
  public static final int error = 1;
  public static final int HPAREN = 3;
  public static final int NUM = 10;
  public static final int ASTERISK = 7;
  public static final int VPAREN = 2;
  public static final int CAT_CODE = 12;
  public static final int MINUS = 6;
  public static final int UMINUS = 9;
  public static final int ERROR = 13;
  public static final int ID = 11;

  /* non terminals */
  static final int arg_list = 2;
  static final int $START = 0;
  static final int expr = 1;
  static final int opt_arg = 3;
}
