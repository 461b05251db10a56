/*
 * Transport kinds by name, each registered in a static map when it is constructed. fromName
 * upper-cases the requested name, so only upper-case registrations can match, and unknown names
 * throw IllegalArgumentException.
 */
package teltabex.applib.api;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持的连接请求类型.
 *
 */
abstract class ServiceType {
	/**
	 * Must be declared before TCP: static fields initialize in order, and TCP's constructor
	 * registers itself here.
	 */
	private static Map registry = new HashMap();

	final String name;

	ServiceType(String name) {
		this.name = name;
		registry.put(name, this);
	}

	public String toString() {
		return name;
	}

	public static ServiceType fromName(String name) {
		ServiceType ret = (ServiceType)registry.get(name.toUpperCase());
		if (ret == null) {
			throw new IllegalArgumentException("Unsupport service type: " + name);
		}
		return ret;
	}

	/**
	 * 在HostPool创建后对其参数进行配置。
	 */
	protected abstract void configure(HostPool pool);

	protected abstract Connection createConnection(HostPool pool);

	public static final ServiceType TCP = new TcpServiceType("TCP");
}
