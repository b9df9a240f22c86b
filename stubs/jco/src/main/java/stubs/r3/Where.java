/*
 * Part of the stand-in R/3 system behind the SAP JCo stand-in (see JCO.java):
 * the WHERE conditions of RFC_READ_TABLE (its OPTIONS lines), an Open SQL subset:
 *   field = 'v' (also EQ, <> NE, < LT, > GT, <= LE, >= GE), field [NOT] LIKE 'A%_',
 *   field [NOT] IN ('a', 'b'), field BETWEEN 'a' AND 'b', AND, OR, NOT, parentheses.
 * Values compare as ABAP characters (trailing blanks do not count).
 */
package stubs.r3;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Where {

	/** A compiled condition on the rows of one table. */
	public interface Condition {
		boolean matches(String[] row);
	}

	private final R3Table table;
	private final List<String> tokens;
	private int pos;

	private Where(R3Table table, String text) {
		this.table = table;
		this.tokens = tokenize(text);
	}

	/** Compiles the condition; an empty text matches every row. */
	public static Condition compile(R3Table table, String text) {
		Where where = new Where(table, text);
		if (where.tokens.isEmpty()) {
			return new Condition() {
				public boolean matches(String[] row) {
					return true;
				}
			};
		}
		Condition c = where.or();
		if (where.pos < where.tokens.size()) {
			throw new IllegalArgumentException("Unexpected '" + where.tokens.get(where.pos) + "' in: " + text);
		}
		return c;
	}

	private static List<String> tokenize(String text) {
		List<String> result = new ArrayList<String>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder b = new StringBuilder("'");
				i++;
				while (true) {
					if (i >= text.length()) {
						throw new IllegalArgumentException("Unterminated literal in: " + text);
					}
					char d = text.charAt(i++);
					if (d == '\'') {
						if (i < text.length() && text.charAt(i) == '\'') {
							b.append('\'');
							i++;
						} else {
							break;
						}
					} else {
						b.append(d);
					}
				}
				result.add(b.toString());
			} else if (c == '(' || c == ')' || c == ',') {
				result.add(String.valueOf(c));
				i++;
			} else if (c == '<' || c == '>' || c == '=') {
				if (i + 1 < text.length() && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
					result.add(text.substring(i, i + 2));
					i += 2;
				} else {
					result.add(String.valueOf(c));
					i++;
				}
			} else {
				int start = i;
				while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "'(),<>=".indexOf(text.charAt(i)) < 0) {
					i++;
				}
				result.add(text.substring(start, i));
			}
		}
		return result;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean accept(String word) {
		String t = peek();
		if (t != null && !t.startsWith("'") && t.equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Condition ends too early");
		}
		return tokens.get(pos++);
	}

	private void expect(String word) {
		if (!accept(word)) {
			throw new IllegalArgumentException("Expected '" + word + "' but found '" + peek() + "'");
		}
	}

	private Condition or() {
		Condition left = and();
		while (accept("OR")) {
			final Condition a = left;
			final Condition b = and();
			left = new Condition() {
				public boolean matches(String[] row) {
					return a.matches(row) || b.matches(row);
				}
			};
		}
		return left;
	}

	private Condition and() {
		Condition left = factor();
		while (accept("AND")) {
			final Condition a = left;
			final Condition b = factor();
			left = new Condition() {
				public boolean matches(String[] row) {
					return a.matches(row) && b.matches(row);
				}
			};
		}
		return left;
	}

	private Condition factor() {
		if (accept("NOT")) {
			final Condition c = factor();
			return new Condition() {
				public boolean matches(String[] row) {
					return !c.matches(row);
				}
			};
		}
		if (accept("(")) {
			Condition c = or();
			expect(")");
			return c;
		}
		return comparison();
	}

	private String literal() {
		String t = next();
		if (t.startsWith("'")) {
			return R3Table.rtrim(t.substring(1));
		}
		if (t.matches("-?[0-9]+")) {
			return t;
		}
		throw new IllegalArgumentException("Expected a literal but found '" + t + "'");
	}

	private Condition comparison() {
		String field = next().toUpperCase();
		final int index = table.fieldIndex(field);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown field " + field + " of table " + table.getName());
		}
		final boolean negate = accept("NOT");
		if (accept("LIKE")) {
			String mask = literal();
			StringBuilder regex = new StringBuilder();
			for (int i = 0; i < mask.length(); i++) {
				char c = mask.charAt(i);
				if (c == '%') {
					regex.append(".*");
				} else if (c == '_') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			final Pattern p = Pattern.compile(regex.toString(), Pattern.DOTALL);
			return new Condition() {
				public boolean matches(String[] row) {
					return p.matcher(row[index]).matches() != negate;
				}
			};
		}
		if (accept("IN")) {
			expect("(");
			final List<String> values = new ArrayList<String>();
			values.add(literal());
			while (accept(",")) {
				values.add(literal());
			}
			expect(")");
			return new Condition() {
				public boolean matches(String[] row) {
					return values.contains(row[index]) != negate;
				}
			};
		}
		if (accept("BETWEEN")) {
			final String low = literal();
			expect("AND");
			final String high = literal();
			return new Condition() {
				public boolean matches(String[] row) {
					return (row[index].compareTo(low) >= 0 && row[index].compareTo(high) <= 0) != negate;
				}
			};
		}
		if (negate) {
			throw new IllegalArgumentException("NOT must precede LIKE, IN or BETWEEN after " + field);
		}
		final String op = next().toUpperCase();
		if (!java.util.Arrays.asList("=", "EQ", "<>", "NE", "<", "LT", ">", "GT", "<=", "LE", ">=", "GE").contains(op)) {
			throw new IllegalArgumentException("Unknown operator '" + op + "' after " + field);
		}
		final String value = literal();
		return new Condition() {
			public boolean matches(String[] row) {
				// Every field compares here as a Java string, character by character, even against
				// an unquoted number, so 10 sorts before 9; Open SQL compares numeric fields such
				// as INT4 by their value.
				int c = row[index].compareTo(value);
				if (op.equals("=") || op.equals("EQ")) {
					return c == 0;
				} else if (op.equals("<>") || op.equals("NE")) {
					return c != 0;
				} else if (op.equals("<") || op.equals("LT")) {
					return c < 0;
				} else if (op.equals(">") || op.equals("GT")) {
					return c > 0;
				} else if (op.equals("<=") || op.equals("LE")) {
					return c <= 0;
				}
				return c >= 0;
			}
		};
	}
}
