/*
 * Holds one key = value item as ValueParts, literal text and $(name) references in source order,
 * along with the raw line and the value's offsets in it. expand joins the parts and replaces
 * references through a ConfigLoader once its environment is ready.
 */
package teltabex.applib.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ValueItem extends ConfigLine {

	private final String key;
	private List parts;
	private int startOffset;
	private int endOffset;
	/**
	 * Set by addPart and cleared by setSource, which the parser calls after adding parts.
	 */
	private boolean dirty;

	public ValueItem(String key) {
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		// Without a loader, references keep their raw "$(name)" text.
		return expand(null);
	}

	void setSource(String rawText, int startOffset, int endOffset) {
		this.rawText = rawText;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		dirty = false;
	}

	public String expand(ConfigLoader loader) {
		if (parts == null || parts.isEmpty()) {
			return "";
		}
		if (parts.size() == 1) {
			return expandPart((ValuePart) parts.get(0), loader);
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator it = parts.iterator(); it.hasNext();) {
			ValuePart part = (ValuePart) it.next();
			sb.append(expandPart(part, loader));
		}
		return sb.toString();
	}

	private String expandPart(ValuePart part, ConfigLoader loader) {
		// A null or not env-ready loader keeps the raw reference text; an unknown key also keeps
		// it and is reported through loader.onError.
		if (part.isReference() && loader != null) {
			if (loader.isEnvReady()) {
				String resolved = loader.getEnv(part.referenceKey);
				if (resolved == null) {
					resolved = part.text;
					loader.onError(
						"Reference key(" + part.referenceKey + ") not found",
						getSourceName(), getLineNumber(), rawText);
				}
				return resolved;
			}
		}
		return part.text;
	}

	public void addText(String value) {
		addPart(new ValuePart(null, value));
	}

	/**
	 * "$(home)" stores key "home" and keeps "$(home)" as fallback text; any other form throws
	 * IllegalArgumentException.
	 */
	public void addReference(String value) {
		if (!value.startsWith("$(") || !value.endsWith(")")) {
			throw new IllegalArgumentException("Not a reference part: " + value);
		}
		String ref = value.substring(2, value.length() - 1);
		addPart(new ValuePart(ref, value));
	}

	private void addPart(ValuePart part) {
		if (parts == null) {
			parts = new ArrayList();
		}
		parts.add(part);
		dirty = true;
	}
}
