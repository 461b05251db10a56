/*
 * Pairs a reference key, null for literal text, with the text used when unresolved.
 */
package teltabex.applib.api;

class ValuePart {

	String referenceKey;
	String text;

	ValuePart(String referenceKey, String text) {
		this.referenceKey = referenceKey;
		this.text = text;
	}

	public boolean isReference() {
		return referenceKey != null;
	}
}
