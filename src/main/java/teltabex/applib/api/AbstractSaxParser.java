/*
 * Supplies the SAX 1 Parser plumbing shared by concrete parsers: it stores the DTD, document and
 * entity handlers, and turns a system ID into an InputSource before handing it to
 * parse(InputSource). The caller's entity resolver is asked first; if it has no answer, the ID is
 * opened as a URL. A source with neither a byte nor a character stream is reported as fatal.
 * External entities are resolved in the same order, ending in the base class's empty-stream
 * answer.
 */
package teltabex.applib.api;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

abstract class AbstractSaxParser extends ParserBase
		implements
			org.xml.sax.Parser
{
	public AbstractSaxParser()
	{}

	public final void setDTDHandler(org.xml.sax.DTDHandler handler)
	{
		dtdHandler = handler;
	}

	public final void setDocumentHandler(org.xml.sax.DocumentHandler handler)
	{
		// A null handler is replaced by a shared HandlerBase, so documentHandler is not null after
		// this call and events can be sent without checks.
		if(handler == null)
			documentHandler = defaultDocumentHandler;
		else
			documentHandler = handler;
	}

	public final void setEntityResolver(org.xml.sax.EntityResolver resolver)
	{
		entityResolver = resolver;
	}

	public final synchronized void parse(String systemId)
		throws IOException, SAXException
	{
		InputSource source = null;

		if(systemId == null)
			throw new NullPointerException(formatMessage("Error001", "systemId"));

		if(entityResolver != null)
			source = entityResolver.resolveEntity(null, systemId);
		if(source == null)
			source = openDocument(systemId);
		if(source == null
			|| (source.getByteStream() == null && source.getCharacterStream() == null))
		{
			// reportFatal always throws, so parse(source) is never reached with an unusable
			// source.
			reportFatal(new SAXException(formatMessage("Parser047", systemId)));
		}

		parse(source);
	}

	private static InputSource openDocument(String systemId) throws IOException
	{
		// The content type's charset is passed on as the character encoding and may be null.
		URLConnection conn = new URL(systemId).openConnection();
		InputSource source = new InputSource();
		String type = conn.getContentType();
		// The search runs on a lower-cased copy but cuts the original string at the same index;
		// e.g. text/xml; Charset="UTF-8"; x gives UTF-8 once the text after the next ';' is cut
		// and the quotes are dropped.
		int charset = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		source.setEncoding(charset < 0 ? null : type.substring(charset + 8).split(";")[0].replace("\"", "").trim());
		source.setByteStream(conn.getInputStream());
		source.setSystemId(systemId);
		return source;
	}

	public final InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
	{
		if (entityResolver != null) {
			InputSource source = entityResolver.resolveEntity(publicId, systemId);
			if(source != null) {
				return source;
			}
		}

		// When there is no resolver, or it returns null, ParserContext answers with an empty
		// character stream.
		return super.resolveEntity(publicId, systemId);
	}

	private static DocumentHandler defaultDocumentHandler = new org.xml.sax.HandlerBase();

	private static final char[] LT_ESCAPE = new char[] {'<'};
	private static final char[] GT_ESCAPE = new char[] {'>'};
	private static final char[] AMP_ESCAPE = new char[] {'&'};
	private static final char[] APOS_ESCAPE = new char[] {'\''};
	private static final char[] QUOT_ESCAPE = new char[] {'"'};

	protected org.xml.sax.DocumentHandler documentHandler;
	protected org.xml.sax.DTDHandler dtdHandler;
	protected org.xml.sax.EntityResolver entityResolver;
}
