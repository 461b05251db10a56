/*
 * Receives each error a ServiceClient reports; the throwable may be null.
 */
package teltabex.applib.api;

import java.util.EventListener;

/**
 * 监听客户端错误，主要用于monitor,以集中处理。
 */
public interface ClientErrorListener extends EventListener {
	public void onError(ServiceClient client, Throwable error);
}
