/*
 * Collects the values given under one form parameter name in the order they were added. The
 * constructor stores the first value, so the list is never empty and first() always has an
 * element; only package code can add more, while any caller may read or replace a value by index.
 */
package teltabex.applib.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one FormParams name, in the order they were added.
 */
public class ParamValue {

	private final String name;
	private final List values = new ArrayList();

	ParamValue(String name, Object value) {
		this.name = name;
		values.add(value);
	}

	public String getName() {
		return name;
	}

	public int getValueCount() {
		return values.size();
	}

	public Object getValue(int index) {
		return values.get(index);
	}

	public Object first() {
		return values.get(0);
	}

	public void set(int index, Object value) {
		values.set(index, value);
	}

	void add(Object value) {
		values.add(value);
	}
}
