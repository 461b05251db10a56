package teltabex.applib.api;

/**
 * Outcome of an API call: the server's retcode and errmsg, the result as form text, and the raw
 * result object where the call keeps one.
 */
public class APIContext {

	private final int retCode;
	private final String result;
	private final String errorInfo;
	private final Object resultEx;

	public APIContext(int retCode, String result, String errorInfo, Object resultEx) {
		this.retCode = retCode;
		this.result = result;
		this.errorInfo = errorInfo;
		this.resultEx = resultEx;
	}

	public int getRetCode() {
		return retCode;
	}

	public String getResult() {
		return result;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public Object getResultEx() {
		return resultEx;
	}

	@Override
	public String toString() {
		return "APIContext: retcode=" + retCode + ", result=" + result + ", errmsg=" + errorInfo;
	}
}
