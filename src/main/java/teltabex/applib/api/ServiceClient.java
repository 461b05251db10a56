/*
 * Base client that keeps the Result of its last operation and sends errors to an optional
 * ClientErrorListener or else to the shared logger. Subclasses call setResult after each exchange.
 * getResult, getCode and getVariant throw IllegalStateException until a result exists, while
 * getMessage then returns null.
 */
package teltabex.applib.api;

import java.net.InetSocketAddress;

/**
 * 客户端基类。
 */
public abstract class ServiceClient {
	public static final ApiLogger log = ApiLogFactory.getLogger("com.teltabex.base.client");

	private ClientErrorListener listener;

	private Result result;

	protected ServiceClient() {}

	protected final void setResult(int code, String message, AbstractNode variant) {
		result = new Result(code, message, variant);
	}

	public final Result getResult() {
		if (result == null) {
			throw new IllegalStateException();
		}
		return result;
	}

	public final int getCode() {
		return getResult().getCode();
	}

	public final String getMessage() {
		return result == null ? null : result.getMessage();
	}

	/**
	 @throws IllegalStateException 当result为null或result中无variant时
	 */
	public final AbstractNode getVariant() {
		return getResult().getVariant();
	}

	/**期待返回指定code,主要用于具体方法的实现中。*/
	protected final boolean expectCode(int code) {
		// A code mismatch is reported with no throwable, so the listener gets null and nothing is
		// logged.
		if (hasCode(code)) {
			return true;
		}
		reportError(null);
		return false;
	}

	public final boolean hasCode(int code) {
		return getCode() == code;
	}

	public final void setListener(ClientErrorListener listener) {
		this.listener = listener;
	}

	/**提供统一的报错出口，主要用于1）log，2）监控。如有异常则须提供(注意运行{@link Throwable#fillInStackTrace()}开销）
	 @param e 可空
	 @see ClientErrorListener
	 */
	protected final void reportError(Throwable e) {
		// With a listener, an exception is logged only at debug level and then passed on; without
		// one, it is logged as a warning, and a null error produces no output.
		if (listener != null) {
			if (e != null) {
				log.debug(getMessage(), e);
			}
			listener.onError(this, e);
		} else {
			if (e != null) {
				log.logWarn(getMessage(), e);
			}
		}
	}

	public abstract InetSocketAddress getAddress();

	/**
	 * 设置"_Q"属性。
	 * @param attrs
	 * @param checkSet 为true时总是设置；否则仅在attrs中尚无"_Q"时设置
	 */
	public static void addAuthHeader(ValueMap attrs, boolean checkSet) {
		if (checkSet || !attrs.containsKey("_Q")) {
			String auth = ApiLogger.idGenerator.getId();
			// When the generator yields no id, no _Q attribute is added.
			if (auth != null) {
				attrs.add("_Q", TextValue.ofDefault(auth));
			}
		}
	}
}
