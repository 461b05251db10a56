/*
 * Keeps the locator and error-reporting state shared by the parser classes. Line and column are
 * stored zero-based and reported one-based, and the system and public IDs come from the current
 * input source. Fatal errors are passed to an optional SAX ErrorHandler before being thrown. By
 * default, external entities resolve to empty content.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Event locator.
 */
abstract class ParserContext implements Locator, EntityResolver
{

	ParserContext()
	{
		super();
	}

	//
	// Locator methods
	//
	public final int getLineNumber()
	{
		return lineNumber + 1;
	}

	public final int getColumnNumber()
	{
		return columnNumber + 1;
	}

	public final String getSystemId()
	{
		return inputSource != null ? inputSource.getSystemId() : null;
	}

	public final String getPublicId()
	{
		return inputSource != null ? inputSource.getPublicId() : null;
	}

	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
	{
		if (systemId == null)
			return null;
		
		InputSource separateInputSource = new InputSource();
		// An empty reader lets parsing continue past an external entity without fetching it; a
		// null systemId instead returns null.
		separateInputSource.setCharacterStream(new StringReader(""));
		separateInputSource.setPublicId( publicId );
		separateInputSource.setSystemId( systemId );

		return separateInputSource;
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------

	public final synchronized void setErrorHandler(org.xml.sax.ErrorHandler eh)
	{
		errorHandler = eh;
	}

	public final void setLocale(Locale locale)
	{
		// the locale is ignored
	}

	protected final void reportFatal( Exception e ) throws SAXException
	{
		if (e instanceof SAXParseException)
			parseException = (SAXParseException) e;
		else if (e instanceof SAXException)
			parseException = new SAXParseException(e.getMessage(), this);
		else
			parseException = new SAXParseException(null, this, e);

		// Keeps the original exception reachable as the cause when it was wrapped.
		if (parseException != e && parseException.getCause() == null)
			parseException.initCause(e);

		if (errorHandler != null)
			errorHandler.fatalError(parseException);

		// Thrown even after the error handler returns, so reportFatal never returns normally.
		throw parseException;
	}

	protected final String formatMessage (String key, Object o)
	{
		return Messages.getMessage(key, o);
	}

	//-----------------------------------------------------

	private int lineNumber;
	private int columnNumber;

	//the current input source
	private InputSource inputSource;

	//SAX error handler
	private org.xml.sax.ErrorHandler errorHandler;

	private SAXParseException parseException;
}
