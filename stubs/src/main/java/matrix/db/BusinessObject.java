/* Stand-in for the database server's business object (matrix.db), named by type, name, revision and vault. See Database. */
package matrix.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

	private final String key;

	public BusinessObject(String type, String name, String revision, String vault) {
		key = "object " + type + "|" + name + "|" + revision + "|" + vault;
	}

	private Map<String, String> values(Context ctx) throws MatrixException {
		final Map<String, String> values = ctx.db().blocks.get(key);
		if (values == null)
			throw new MatrixException("Business object " + key.substring(7) + " does not exist.");
		return values;
	}

	public boolean exists(Context ctx) throws MatrixException {
		return ctx.db().blocks.containsKey(key);
	}

	public void create(Context ctx, String policy) throws MatrixException {
		final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<>());
		values.put("physicalid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
		values.put("policy", policy);
		if (ctx.db().blocks.putIfAbsent(key, values) != null)
			throw new MatrixException("Business object " + key.substring(7) + " already exists.");
		ctx.changed();
	}

	public void open(Context ctx) throws MatrixException {
		values(ctx);
	}

	public void setAttributeValue(Context ctx, String attribute, String value) throws MatrixException {
		values(ctx).put("attribute[" + attribute + "].value", value);
		ctx.changed();
	}

	public String getDescription(Context ctx) throws MatrixException {
		return values(ctx).getOrDefault("description", "");
	}

	public void setDescription(Context ctx, String description) throws MatrixException {
		values(ctx).put("description", description);
	}

	public void update(Context ctx) throws MatrixException {
		values(ctx);
		ctx.changed();
	}

	public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException {
		return new BusinessObjectWithSelect(values(ctx), selects);
	}

	/**
	 * One query for many objects given by physicalid; ids that match no object give no result.
	 */
	public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context ctx, String[] physicalids, StringList selects) throws MatrixException {
		final Database db = ctx.db();
		final List<BusinessObjectWithSelect> result = new ArrayList<>();
		for (String physicalid : physicalids) {
			final Map<String, String> values = db.findByPhysicalid(physicalid);
			if (values != null)
				result.add(new BusinessObjectWithSelect(values, selects));
		}
		return result;
	}
}
