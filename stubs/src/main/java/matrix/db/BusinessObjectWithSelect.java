/*
 * Stand-in for the database server's select result (matrix.db). A select such as
 * format2.file.store returns every value whose key reads so once its [...] parts are dropped.
 */
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

	private final Map<String, String> data = new HashMap<>();

	BusinessObjectWithSelect(Map<String, String> values, StringList selects) {
		synchronized (values) {
			for (Map.Entry<String, String> kv : values.entrySet())
				if (selects.contains(kv.getKey()) || selects.contains(kv.getKey().replaceAll("\\[[^\\]]*\\]", "")))
					data.put(kv.getKey(), kv.getValue());
		}
	}

	public String getSelectData(String select) {
		return data.getOrDefault(select, "");
	}
}
