package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the backend stand-in: objects are LinkedHashMaps, arrays
 * Lists, numbers Long or Double.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static String write(Object v) {
		if (v == null || v instanceof Number || v instanceof Boolean) {
			return String.valueOf(v);
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() == 0 ? "" : ",").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
			}
			return "{" + sb + "}";
		}
		if (v instanceof Collection) {
			for (Object o : (Collection<?>) v) {
				sb.append(sb.length() == 0 ? "" : ",").append(write(o));
			}
			return "[" + sb + "]";
		}
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return "\"" + sb + "\"";
	}

	/** Parses one JSON value; throws IllegalArgumentException on bad input. */
	static Object parse(String text) {
		Json p = new Json(text);
		try {
			Object v = p.value();
			if (p.i < text.length() && !text.substring(p.i).isBlank()) {
				throw new IllegalArgumentException("Trailing text in JSON");
			}
			return v;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Unexpected end of JSON");
		}
	}

	/** The next character that is not white space, not consumed. */
	private char peek() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		if (i >= s.length()) {
			throw new IllegalArgumentException("Unexpected end of JSON");
		}
		return s.charAt(i);
	}

	/** Consumes c if it comes next. */
	private boolean take(char c) {
		if (peek() != c) {
			return false;
		}
		i++;
		return true;
	}

	private void expect(char c) {
		if (!take(c)) {
			throw new IllegalArgumentException("Expected '" + c + "' at " + i + " in JSON");
		}
	}

	private Object value() {
		if (take('{')) {
			Map<String, Object> map = new LinkedHashMap<>();
			if (take('}')) {
				return map;
			}
			do {
				String key = string();
				expect(':');
				map.put(key, value());
			} while (take(','));
			expect('}');
			return map;
		}
		if (take('[')) {
			List<Object> list = new ArrayList<>();
			if (take(']')) {
				return list;
			}
			do {
				list.add(value());
			} while (take(','));
			expect(']');
			return list;
		}
		if (peek() == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String num = s.substring(start, i);
		if (num.isEmpty()) {
			throw new IllegalArgumentException("Bad value at " + start + " in JSON");
		}
		return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = s.charAt(i++);
			if (e == 'u') {
				sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
			} else {
				sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
			}
		}
		return sb.toString();
	}
}
