package teltabex.applib.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Multi-valued form: parameters in the order they were first added, each holding one or more
 * values (Integer, String, byte[], Date, FormParams or null). Form text is "a=1&b=x" with URL
 * encoding in a given charset.
 */
public class FormParams {

	private final boolean ignoreCase;
	private final List params = new ArrayList();

	public FormParams() {
		this(false);
	}

	public FormParams(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public Collection getParams() {
		return params;
	}

	public ParamValue findValue(String name) {
		for (Object o : params) {
			ParamValue p = (ParamValue) o;
			if (ignoreCase ? p.getName().equalsIgnoreCase(name) : p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public ParamValue getValue(String name) {
		return findValue(name);
	}

	public ParamValue requireValue(String name) {
		ParamValue p = findValue(name);
		if (p == null) {
			throw new IllegalArgumentException("Missing parameter: " + name);
		}
		return p;
	}

	public Object getFirst(String name) {
		return requireValue(name).first();
	}

	public Object getFirstOrDefault(String name, Object defaultValue) {
		ParamValue p = findValue(name);
		return p == null ? defaultValue : p.first();
	}

	/**
	 * Replaces every value of the name with this one.
	 */
	public void put(String name, Object value) {
		ParamValue p = findValue(name);
		if (p == null) {
			params.add(new ParamValue(name, value));
		} else {
			params.set(params.indexOf(p), new ParamValue(p.getName(), value));
		}
	}

	public void putInt(String name, int value) {
		put(name, Integer.valueOf(value));
	}

	public void addValue(String name, Object value) {
		ParamValue p = findValue(name);
		if (p == null) {
			params.add(new ParamValue(name, value));
		} else {
			p.add(value);
		}
	}

	public void parse(String text, char sep) {
		parse(text, sep, "GBK");
	}

	/**
	 * Adds each "name=value" of the text; empty items are skipped and a name without '=' gets an
	 * empty value.
	 */
	public void parse(String text, char sep, String charset) {
		try {
			int start = 0;
			while (start <= text.length()) {
				int end = text.indexOf(sep, start);
				if (end == -1) {
					end = text.length();
				}
				String item = text.substring(start, end);
				if (item.length() > 0) {
					int eq = item.indexOf('=');
					String name = eq == -1 ? item : item.substring(0, eq);
					String value = eq == -1 ? "" : item.substring(eq + 1);
					addValue(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
				}
				start = end + 1;
			}
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedCharsetException(charset);
		}
	}

	/**
	 * Form text of every value; a nested form is encoded into its value, null gives "".
	 */
	public String encode(String charset) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Object o : params) {
				ParamValue p = (ParamValue) o;
				for (int i = 0; i < p.getValueCount(); i++) {
					Object v = p.getValue(i);
					String s = v == null ? "" : v instanceof FormParams ? ((FormParams) v).encode(charset)
							: v instanceof byte[] ? new String((byte[]) v, charset) : v.toString();
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(p.getName(), charset)).append('=').append(URLEncoder.encode(s, charset));
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedCharsetException(charset);
		}
	}
}
