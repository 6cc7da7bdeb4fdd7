package stec.lang;

/**
 * Delimited string helpers. Fields are split on the literal delimiter, empty fields
 * (leading and trailing too) are kept, and nothing is trimmed.
 */
public final class DString {

	private DString() {
	}

	/** Number of fields in s: 0 for null or "", else the delimiters plus one. */
	public static int dcount(String s, char d) {
		return dcount(s, String.valueOf(d));
	}

	public static int dcount(String s, String d) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		int count = 1;
		// A null or empty delimiter makes the whole of s one field.
		if (d != null && d.length() > 0) {
			int pos = s.indexOf(d);
			while (pos != -1) {
				count++;
				// The search resumes after the delimiter: "aaa" with "aa" is 2 fields, "" and "a".
				pos = s.indexOf(d, pos + d.length());
			}
		}
		return count;
	}

	/** Field i of s (from 0), or null when s is null or there is no such field. */
	public static String extract(String s, char d, int i) {
		return extract(s, String.valueOf(d), i);
	}

	public static String extract(String s, String d, int i) {
		if (s == null || i < 0) {
			return null;
		}
		if (d == null || d.length() == 0) {
			// With no delimiter, s is field 0 and there is no other.
			return i == 0 ? s : null;
		}
		int start = 0;
		for (int k = 0; k < i; k++) {
			int pos = s.indexOf(d, start);
			if (pos == -1) {
				return null;
			}
			start = pos + d.length();
		}
		// extract("a,,b", ',', 1) gives "", the empty field.
		int end = s.indexOf(d, start);
		return s.substring(start, end == -1 ? s.length() : end);
	}

	/** Replaces every occurrence of from, left to right, without rescanning the replaced text. */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		int pos = s.indexOf(from);
		if (pos == -1) {
			return s;
		}
		if (to == null) {
			to = "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		int start = 0;
		while (pos != -1) {
			// replace("aaa", "a", "aa") gives "aaaaaa".
			sb.append(s, start, pos).append(to);
			start = pos + from.length();
			pos = s.indexOf(from, start);
		}
		sb.append(s, start, s.length());
		return sb.toString();
	}

	/**
	 * Same as replace.
	 */
	public static String change(String s, String from, String to) {
		return replace(s, from, to);
	}

	/** Pads s with c up to width: 'R' justifies right (pads on the left), else left. Never truncates. */
	public static String pad(String s, char c, int width, char justify) {
		// s must not be null; pad("7", '0', 3, 'R') gives "007".
		int n = width - s.length();
		if (n <= 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(width);
		if (justify != 'R') {
			sb.append(s);
		}
		for (int k = 0; k < n; k++) {
			sb.append(c);
		}
		if (justify == 'R') {
			sb.append(s);
		}
		return sb.toString();
	}
}
