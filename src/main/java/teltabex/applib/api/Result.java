/*
 * Immutable outcome of a client call: an integer code, a message and an optional AbstractNode
 * payload.
 */
package teltabex.applib.api;

public final class Result {
	private final int code;
	private final String message;
	private final AbstractNode variant;

	public Result(int code, String message, AbstractNode variant) {
		this.code = code;
		this.message = message;
		this.variant = variant;
	}

	public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}

	/**
	 @throws IllegalStateException No variant in result when hasVariant()==false
	 */
	public final AbstractNode getVariant() {
		// A null variant means none, so callers must check hasVariant before calling this.
		if (!hasVariant()) {
			throw new IllegalStateException("No variant in result: " + this);
		}
		return variant;
	}

	public final boolean hasVariant() {
		return variant != null;
	}

	public String toString() {
		// Prints "null" when there is no variant instead of throwing.
		return "TResult: code=" + code
				+ ", message=" + message
				+ "; variant=" + (variant != null ? variant.toDebugString() : "null");
	}
}
