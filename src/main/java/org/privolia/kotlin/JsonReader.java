/*
 * Reads JSON text from a character stream one value at a time. Callers either walk the structure
 * with typed calls or take a generic tree of maps, lists and boxed scalars from parseNextAny. All
 * methods share one buffer and a cursor. Refills through readToBuffer keep only the text from the
 * cursor on and reset the cursor to 0, so any local index must be shifted by the old cursor across
 * a refill. Objects are read by calling startToParseObject, then hasNextEntry, parseNextKey and a
 * value parse for each entry until hasNextEntry returns false. Arrays are read the same way with
 * startToParseArray and hasNextElement. The skip methods consume a value without building it.
 */
package org.privolia.kotlin;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class JsonReader implements Closeable {

	private static final int BUFFER_SIZE = 8192;
	/**
	 * Both arrays must stay in ascending char order because membership is tested with
	 * Arrays.binarySearch. TOKEN_DELIMITERS is the whitespace set plus the JSON punctuation that
	 * ends a bare token.
	 */
	private static final char[] WHITESPACES = new char[] { '\t', '\n', '\r', ' ' };
	private static final char[] TOKEN_DELIMITERS = new char[] { '\t', '\n', '\r', ' ', '"', ',', ':', '[', ']', '{', '}' };
	/**
	 * Used only by skipAny to accept number tokens. Digits are required before a fraction, so
	 * "1.5e-3" and "-7" match but ".5" and "1." do not.
	 */
	private static final Pattern JSON_NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+\\-]?\\d+)?");

	private final Reader reader;
	/**
	 * Unread input lives at indexes cursor to bufferSize-1. The buffer starts empty, so the first
	 * read of any kind triggers a refill.
	 */
	private char[] buffer = new char[0];
	private int bufferSize = 0;
	private int cursor = 0;

	JsonReader(Reader reader) {
		this.reader = reader;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Consumes a literal null and yields Java null. Without this check, parseNextAny would reject
	 * the token null as an unknown element.
	 */
	Object parseNextNullableAny() throws JsonException, IOException {
		if (nextIsNull()) {
			return null;
		} else {
			return parseNextAny();
		}
	}

	Object parseNextAny() throws JsonException, IOException {
		skipWhitespaces();
		// skipWhitespaces leaves the cursor on a non-whitespace char, so this first char picks the
		// kind of value.
		switch (buffer[cursor]) {
		case '"':
			return parseNextString();

		case '{':
			// Key order is lost, and a repeated key keeps its last value.
			Map<String, Object> map = new HashMap<String, Object>();
			startToParseObject();
			while (hasNextEntry()) {
				map.put(parseNextKey(), parseNextNullableAny());
			}
			return map;
		case '[':
			List<Object> list = new ArrayList<Object>();
			startToParseArray();
			while (hasNextElement()) {
				list.add(parseNextNullableAny());
			}
			return list;
		default:
			String token = readNextToken();

			if (token.equals("true")) {
				return true;
			} else if (token.equals("false")) {
				return false;
			}

			// Falls back to case-insensitive booleans, so TRUE or False are accepted.
			String lowerCaseToken = token.toLowerCase();

			if (lowerCaseToken.equals("true")) {
				return true;
			} else if (lowerCaseToken.equals("false")) {
				return false;
			}
			try {
				// A decimal point or exponent makes a Double, for example "1E3" gives 1000.0.
				if (lowerCaseToken.contains(".") || lowerCaseToken.contains("e")) {
					return Double.parseDouble(lowerCaseToken);
				}
				// Integers take the narrowest fitting type: 42 gives an Integer, while 3000000000
				// exceeds 2147483647 and gives a Long. Anything beyond the long range stays a
				// BigInteger. An empty token also fails here and becomes "Unknown element".
				BigInteger int_ = new BigInteger(lowerCaseToken);
				if (isInIntRange(int_)) {
					return int_.intValue();
				}
				if (isInLongRange(int_)) {
					return int_.longValue();
				}
				return int_;
			} catch (NumberFormatException e) {
				throw new JsonException("Unknown element");
			}
		}
	}

	/**
	 * Each typed parser reads one bare token and converts it with the matching Java parser,
	 * turning a NumberFormatException into a JsonException. A quoted number fails, because the
	 * quote ends the token at once and leaves it empty.
	 */
	long parseNextLong() throws JsonException, IOException {
		try {
			return Long.parseLong(readNextToken(), 10);
		} catch (NumberFormatException e) {
			throw new JsonException("can not parse a Long.");
		}
	}

	int parseNextInt() throws JsonException, IOException {
		try {
			return Integer.parseInt(readNextToken(), 10);
		} catch (NumberFormatException e) {
			throw new JsonException("can not parse a Int.");
		}
	}

	double parseNextDouble() throws JsonException, IOException {
		try {
			return Double.parseDouble(readNextToken());
		} catch (NumberFormatException e) {
			throw new JsonException("can not parse a Double.");
		}
	}

	float parseNextFloat() throws JsonException, IOException {
		try {
			return Float.parseFloat(readNextToken());
		} catch (NumberFormatException e) {
			throw new JsonException("can not parse a Float.");
		}
	}

	BigInteger parseNextBigInteger() throws JsonException, IOException {
		try {
			return new BigInteger(readNextToken());
		} catch (NumberFormatException e) {
			throw new JsonException("can not parse a BigInteger.");
		}
	}

	BigDecimal parseNextBigDecimal() throws JsonException, IOException {
		try {
			return new BigDecimal(readNextToken());
		} catch (NumberFormatException e) {
			throw new JsonException("can not parse a BigDecimal.");
		}
	}

	/**
	 * Exact lowercase literals are checked first, and the lowercased checks accept other casings.
	 */
	boolean parseNextBoolean() throws JsonException, IOException {
		String token = readNextToken();
		if (token.equals("true")) {
			return true;
		}
		if (token.equals("false")) {
			return false;
		}
		if (token.toLowerCase().equals("true")) {
			return true;
		}
		if (token.toLowerCase().equals("false")) {
			return false;
		}
		throw new JsonException("can not parse a Boolean.");
	}

	/**
	 * Needs four chars after the whitespace. At end of input with fewer left it returns false and
	 * consumes nothing.
	 */
	boolean nextIsNull() throws JsonException, IOException {
		skipWhitespaces();
		// Each refill keeps the unread part, so the loop grows the buffer until four chars are
		// available.
		while (cursor + 4 > bufferSize) {
			if (readToBuffer() == -1) {
				return false;
			}
		}
		if (new String(buffer, cursor, 4).equals("null")) {
			cursor = cursor + 4;
			return true;
		}
		return false;
	}

	String parseNextString() throws JsonException, IOException {
		skipWhitespaces();
		if (buffer[cursor] != '"') {
			throw new JsonException("can not parse a String.");
		}
		int i = cursor + 1;
		StringBuilder sb = new StringBuilder();
		loop: while (true) {
			// Every char before i is already in sb, so the refill can drop them and restart at
			// index 0.
			if (i >= bufferSize) {
				cursor = i;
				i = 0;
				readOrThrowIfEof();
			}
			switch (buffer[i]) {
			case '"':
				cursor = i + 1;
				break loop;
			// A raw newline inside the quotes is rejected.
			case '\n':
				throw new JsonException("A String literal is unclosed.");
			case '\\':
				// If the escaped char is not buffered yet, i is shifted by the old cursor so it
				// still points at the backslash after the refill.
				if (i + 1 >= bufferSize) {
					i -= cursor;
					readOrThrowIfEof();
				}
				switch (buffer[i + 1]) {
				case '"':
					sb.append('"');
					i++;
					break;
				case '\'':
					sb.append('\'');
					i++;
					break;
				case '\\':
					sb.append('\\');
					i++;
					break;
				case 'b':
					sb.append('\b');
					i++;
					break;
				case 'f':
					sb.append('\f');
					i++;
					break;
				case 'n':
					sb.append('\n');
					i++;
					break;
				case 'r':
					sb.append('\r');
					i++;
					break;
				case 't':
					sb.append('\t');
					i++;
					break;
				case 'u':
					while (i + 6 > bufferSize) {
						// make i relative to the refilled buffer
						i -= cursor;
						if (readToBuffer() == -1) {
							throw new JsonException("EOF has been reached while parsing an escape sequence");
						}
					}
					String escape = new String(buffer, i + 2, 4);
					try {
						sb.append((char) Integer.parseInt(escape, 16));
						i += 5;
					} catch (NumberFormatException e) {
						throw new JsonException("Invalid escape sequence: \\u" + escape);
					}
					break;
				default:
					throw new JsonException("Invalid escape sequence: \\" + buffer[i + 1]);
				}
				break;
			default:
				sb.append(buffer[i]);
			}
			// Moves past the char just handled. The escape cases have already moved i onto the
			// escaped char.
			i++;
		}
		return sb.toString();
	}

	void startToParseArray() throws JsonException, IOException {
		skipWhitespaces();
		if (buffer[cursor++] != '[') {
			throw new JsonException("can not parse a List");
		}
	}

	/**
	 * A closing bracket ends the array and is consumed, and a comma is consumed before the next
	 * element. Any other char starts an element without a comma, as the first element does.
	 */
	boolean hasNextElement() throws JsonException, IOException {
		skipWhitespaces();
		switch (buffer[cursor]) {
		case ']':
			cursor++;
			return false;
		case ',':
			cursor++;
			return true;
		default:
			return true;
		}
	}

	void startToParseObject() throws JsonException, IOException {
		skipWhitespaces();
		if (buffer[cursor++] != '{') {
			throw new JsonException("can not parse a Instance");
		}
	}

	/**
	 * Reads a quoted key and consumes the colon, leaving the cursor before the value.
	 */
	String parseNextKey() throws JsonException, IOException {
		String key = parseNextString();
		skipWhitespaces();
		if (buffer[cursor++] != ':') {
			throw new JsonException("':' was expected.");
		}
		return key;
	}

	/**
	 * Same three cases as hasNextElement, with a closing brace ending the object.
	 */
	boolean hasNextEntry() throws JsonException, IOException {
		skipWhitespaces();
		switch (buffer[cursor]) {
		case '}':
			cursor++;
			return false;
		case ',':
			cursor++;
			return true;
		default:
			return true;
		}
	}

	// Skips the remaining entries of the current object up to its closing brace.
	void breakOutObject() throws JsonException, IOException {
		// Expects the cursor just after a value of this object, so each pass sees either the
		// closing brace or a comma before another key and value.
		while (true) {
			skipWhitespaces();
			char c = buffer[cursor++];
			if (c == '}') {
				break;
			}
			if (c != ',') {
				throw new JsonException("',' was expected.");
			}
			skipString();
			skipWhitespaces();
			if (buffer[cursor++] != ':') {
				throw new JsonException("':' was expected.");
			}
			skipAny();
		}
	}

	void skipAny() throws JsonException, IOException {
		skipWhitespaces();
		switch (buffer[cursor]) {
		case '"':
			skipString();
			break;
		case '{':
			skipObject();
			break;
		case '[':
			skipArray();
			break;
		default:
			String token = readNextToken();
			// Exact literals and numbers matching JSON_NUMBER_PATTERN pass, and the second check
			// adds other casings of true, false and null.
			if (!(token.equals("true") || token.equals("false") || token.equals("null") || JSON_NUMBER_PATTERN.matcher(token).matches())) {
				String low = token.toLowerCase();
				if (!(low.equals("true") || low.equals("false") || low.equals("null"))) {
					throw new JsonException("Unknown element");
				}
			}
		}
	}

	private void skipObject() throws JsonException, IOException {
		skipWhitespaces();
		if (buffer[cursor++] != '{') {
			throw new JsonException("An object was expected.");
		}
		skipWhitespaces();
		// An empty object is consumed here so that the loop can assume at least one key.
		if (buffer[cursor] == '}') {
			cursor++;
			return;
		}
		while (true) {
			skipString();
			skipWhitespaces();
			if (buffer[cursor++] != ':') {
				throw new JsonException("':' was expected.");
			}
			skipAny();
			skipWhitespaces();
			char c = buffer[cursor++];
			if (c == '}') {
				return;
			}
			if (c != ',') {
				throw new JsonException("',' was expected.");
			}
		}
	}

	private void skipArray() throws JsonException, IOException {
		skipWhitespaces();
		if (buffer[cursor++] != '[') {
			throw new JsonException("An array was expected.");
		}
		skipWhitespaces();
		if (buffer[cursor] == ']') {
			cursor++;
			return;
		}
		while (true) {
			skipAny();
			skipWhitespaces();
			char c = buffer[cursor++];
			if (c == ']') {
				return;
			}
			if (c != ',') {
				throw new JsonException("',' was expected.");
			}
		}
	}

	private void skipString() throws JsonException, IOException {
		skipWhitespaces();
		if (buffer[cursor] != '"') {
			throw new JsonException("An string was expected.");
		}
		int i = cursor + 1;
		loop: while (true) {
			if (i >= bufferSize) {
				// Nothing before i is needed, so the refill starts fresh at index 0.
				cursor = i;
				i = 0;
				readOrThrowIfEof();
			}
			switch (buffer[i]) {
			case '"':
				cursor = i + 1;
				break loop;
			case '\\':
				i++;
				if (i >= bufferSize) {
					cursor = i;
					i = 0;
					readOrThrowIfEof();
				}
			}
			i++;
		}
	}

	private String readNextToken() throws JsonException, IOException {
		skipWhitespaces();
		int i = cursor;
		while (true) {
			if (i >= bufferSize) {
				// Shifts i so it still points at the same char once the token prefix from the
				// cursor has moved to index 0.
				i -= cursor;
				if (readToBuffer() == -1) {
					// At EOF, the token runs to the end of the data instead of ending at a
					// delimiter, and the cursor still moves past it.
					break;
				}
			}
			// A token that starts on a delimiter, such as a quote or a comma, gives the empty
			// string.
			if (Arrays.binarySearch(TOKEN_DELIMITERS, buffer[i]) >= 0) {
				break;
			}
			i++;
		}
		String token = new String(buffer, cursor, i - cursor);
		cursor = i;
		return token;
	}

	private void skipWhitespaces() throws JsonException, IOException {
		int i = cursor;
		while (true) {
			// At end of input this throws, so every caller needs one more non-whitespace char. On
			// return, buffer[cursor] is within bufferSize.
			if (i >= bufferSize) {
				cursor = i;
				i = 0;
				readOrThrowIfEof();
			}
			if (Arrays.binarySearch(WHITESPACES, buffer[i]) < 0) {
				break;
			}
			i++;
		}
		cursor = i;
	}

	private void readOrThrowIfEof() throws JsonException, IOException {
		if (readToBuffer() == -1) {
			throw new JsonException("EOF has been reached while parsing JSON.");
		}
	}

	// Keeps the unread part from the cursor on, appends the next chunk and resets the cursor to 0.
	private int readToBuffer() throws IOException {
		// For example, with 10 unread chars the new array has 8202 slots, with the 10 chars at
		// index 0 and up to 8192 new chars after them. At end of input n is -1 and bufferSize
		// stays at the kept count.
		int count = bufferSize - cursor, n;
		char[] newBuffer = new char[count + BUFFER_SIZE];
		if (count > 0) {
			System.arraycopy(buffer, cursor, newBuffer, 0, count);
		}
		n = reader.read(newBuffer, count, BUFFER_SIZE);
		buffer = newBuffer;
		cursor = 0;
		bufferSize = n == -1 ? count : count + n;
		return n;
	}

	/**
	 * Bounds used by parseNextAny to narrow parsed integers to Integer or Long.
	 */
	private final static BigInteger INT_MIN = BigInteger.valueOf(Integer.MIN_VALUE), INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);
	private final static BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE), LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

	private static boolean isInIntRange(BigInteger int_) {
		return int_.compareTo(INT_MIN) >= 0 && int_.compareTo(INT_MAX) <= 0;
	}

	private static boolean isInLongRange(BigInteger int_) {
		return int_.compareTo(LONG_MIN) >= 0 && int_.compareTo(LONG_MAX) <= 0;
	}
}
