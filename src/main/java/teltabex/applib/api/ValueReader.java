/*
 * Parses a script into a ValueMap using a non-strict TextDecoder: null or empty input gives an
 * empty linked map, text starting with '{' is read as an object, and anything else goes to
 * QueryParser.parseQuery.
 */
package teltabex.applib.api;

public class ValueReader {
	private final TextDecoder parser = new TextDecoder();

	{
        parser.setStrict(false);
	}

	public ValueReader()
	{}

	public ValueMap parse(String script)
	{
		return parseValue(script, true, false).toValueMap();
	}

	private AbstractNode parseValue(String script,boolean isJson, boolean isArray) {
	    if (script == null || script.length() == 0)
            return ValueMap.newLinked();

	    if (isJson && script.startsWith("{"))
            return parser.parseValue(script);

	    if (isArray && script.startsWith("["))
            return parser.parseObject(script);

        return QueryParser.parseQuery(script);
	}
}
