/*
 * Splits a comma-separated list, trimming spaces around commas and dropping empty entries; e.g.
 * "a, ,b" gives [a, b].
 */
package teltabex.applib.api;

import java.util.ArrayList;
import java.util.List;

public abstract class StringSplitter {
	public static String[] splitList(String list)
	{
		String[] array = list.split("\\s*,\\s*");

		List values = new ArrayList(array.length);
		for(int index = 0; index < array.length; index ++)
		{
			String value = array[index];
			if(value.length() > 0)
				values.add(value);
		}

		// The split array is returned as is when nothing was dropped.
		return values.size() == array.length ? array : (String[]) values.toArray(new String[values.size()]);
	}
}
