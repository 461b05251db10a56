/*
 * Splits a query string on "&" into name and value pairs, URL-decodes each part with the given
 * charset (GBK by default) and stores them as text values.
 */
package teltabex.applib.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;

public final class QueryParser { 
	public static ValueMap parseQuery(String src) {
		return parseQueryWithCharset(src, "GBK");
	}
	
	public static ValueMap parseQueryWithCharset(String src, String code) {
		try {
			ValueMap ret = ValueMap.newLinked();
			int token_start = 0, equalSign = 0;
			for (int start = 0, end = src.length(); start < end; ++start) {
				final char ch = src.charAt(start);
				if (equalSign == 0 && ch == '=') {
					equalSign = start;
				}
				// A token ends at "&" or at the final character. A token with no "=" becomes a
				// name with an empty value, and empty tokens such as "&&" add nothing. Example:
				// "a=1&b&c=x%20y" gives a=1, b="" and c="x y".
				if (ch == '&' || start == end-1) {
					final int token_end = ch == '&' ? start : end;
					if (token_end > token_start) {
						if (equalSign == 0) {
							equalSign = token_end;
						}
						final String name = URLDecoder.decode(src.substring(token_start, equalSign), code);
						String value = "";
						if (equalSign < token_end) {
							value = URLDecoder.decode(src.substring(equalSign + 1, token_end), code);
						}
						ret.set(name, TextValue.of(value));
					}
					token_start = start + 1;
					equalSign = 0;
				}
			}
			return ret;
		}
		catch (UnsupportedEncodingException e) {
			// An unknown charset name surfaces as an unchecked UnsupportedCharsetException.
			throw new UnsupportedCharsetException(code);
		}		
	}
}
