/*
 * Adds only a package-private constructor between ParserContext and the SAX parser classes.
 */
package teltabex.applib.api;

abstract class ParserBase extends ParserContext
{
	ParserBase()
	{
		super();
	}
}
