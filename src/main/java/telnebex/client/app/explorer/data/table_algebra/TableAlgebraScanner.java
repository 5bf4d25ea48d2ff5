package telnebex.client.app.explorer.data.table_algebra;

import java.io.IOException;
import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * The lexer of the table algebra, the arithmetic on categories, e.g.
 * <code>("1" + "2") / 2</code> or <code>sqrt("3")</code>.
 * <ul>
 * <li><code>( ) , + - * /</code> are VPAREN, HPAREN, COMMA, PLUS, MINUS, ASTERISK and SLASH.</li>
 * <li>A number (digits with an optional decimal part) is NUM with a Double value.</li>
 * <li>A quoted text (double or single quotes) is CAT_CODE with the text between the quotes; codes
 * that look like numbers must be quoted.</li>
 * <li>A name (a letter or '_' followed by letters, digits or '_') is ID, a method name, when the
 * next character after blanks is '('; otherwise it is CAT_CODE.</li>
 * <li>Any other character, and an unclosed quote with the rest of the text, is ERROR with that
 * text as value.</li>
 * </ul>
 * Each symbol's left and right are the character positions of its start and end in the
 * expression.
 */
public class TableAlgebraScanner implements Scanner {

	private final Reader reader;
	private String input;
	private int pos;

	public TableAlgebraScanner(Reader reader) {
		this.reader = reader;
	}

	public Symbol next_token() throws Exception {
		if (input == null)
			input = readAll();

		while (pos < input.length() && Character.isWhitespace(input.charAt(pos)))
			pos++;

		if (pos >= input.length())
			return new Symbol(sym.EOF, pos, pos);

		int start = pos;
		char c = input.charAt(pos);

		switch (c) {
			case '(':
				return single(sym.VPAREN);
			case ')':
				return single(sym.HPAREN);
			case ',':
				return single(sym.COMMA);
			case '+':
				return single(sym.PLUS);
			case '-':
				return single(sym.MINUS);
			case '*':
				return single(sym.ASTERISK);
			case '/':
				return single(sym.SLASH);
			case '"':
			case '\'':
				int end = input.indexOf(c, start + 1);
				if (end < 0) {
					pos = input.length();
					return new Symbol(sym.ERROR, start, pos, input.substring(start));
				}
				pos = end + 1;
				return new Symbol(sym.CAT_CODE, start, pos, input.substring(start + 1, end));
		}

		if (Character.isDigit(c) || (c == '.' && pos + 1 < input.length() && Character.isDigit(input.charAt(pos + 1)))) {
			while (pos < input.length() && Character.isDigit(input.charAt(pos)))
				pos++;
			if (pos < input.length() && input.charAt(pos) == '.') {
				pos++;
				while (pos < input.length() && Character.isDigit(input.charAt(pos)))
					pos++;
			}
			return new Symbol(sym.NUM, start, pos, Double.valueOf(input.substring(start, pos)));
		}

		if (Character.isLetter(c) || c == '_') {
			while (pos < input.length() && (Character.isLetterOrDigit(input.charAt(pos)) || input.charAt(pos) == '_'))
				pos++;
			String name = input.substring(start, pos);
			int next = pos;
			while (next < input.length() && Character.isWhitespace(input.charAt(next)))
				next++;
			if (next < input.length() && input.charAt(next) == '(')
				return new Symbol(sym.ID, start, pos, name);
			return new Symbol(sym.CAT_CODE, start, pos, name);
		}

		return single(sym.ERROR);
	}

	/**
	 * A one-character token; its value is the character as a String.
	 */
	private Symbol single(int id) {
		int start = pos;
		pos++;
		return new Symbol(id, start, pos, input.substring(start, pos));
	}

	private String readAll() throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[256];
		int n;
		while ((n = reader.read(buf)) != -1)
			sb.append(buf, 0, n);
		return sb.toString();
	}
}
