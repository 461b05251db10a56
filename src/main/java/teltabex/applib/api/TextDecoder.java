/*
 * Parses text into a LookupTable or a ValueMap through a TextReader that is newly created and
 * loaded for each call, with this decoder passed to the reader.
 */
package teltabex.applib.api;

public class TextDecoder extends TextParserBase {
	public TextDecoder()
	{}
	
	public LookupTable parseObject(String string)
	{
		return createReader(string).readTable();
	}
	
	public ValueMap parseValue(String string)
	{
		return createReader(string).readMap();
	}
	
	public TextReader createReader(String string)
	{
		return new TextReader(this).load(string);
	}
}
