/* Stand-in for the database server's business type (matrix.db): its policies come from "type NAME" blocks. See Database. */
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessType {

	private final String name;

	public BusinessType(String name, String vault) {
		this.name = name;
	}

	public StringList getPolicies(Context ctx) throws MatrixException {
		final Map<String, String> type = ctx.db().blocks.get("type " + name);
		if (type == null || type.getOrDefault("policy", "").isEmpty())
			throw new MatrixException("Type " + name + " has no policy.");
		final StringList policies = new StringList();
		for (String policy : type.get("policy").split(","))
			policies.add(policy.trim());
		return policies;
	}
}
