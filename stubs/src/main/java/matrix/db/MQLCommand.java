/* Stand-in for the database server's command language (matrix.db): only the page commands the code sends. */
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Only four page command forms are matched, and others throw; list answers with the page name or
 * empty text, print with the property value or empty text, while add and mod change the page
 * block, which is saved at once outside a transaction.
 */
public class MQLCommand {

	private static final Pattern LIST = Pattern.compile("list page (\\S+)");
	private static final Pattern PRINT = Pattern.compile("print page (\\S+) select property\\[(.+)\\]\\.value dump \\|");
	private static final Pattern ADD = Pattern.compile("add page (\\S+)");
	private static final Pattern MOD = Pattern.compile("mod page (\\S+) add property (\\S+) value (.*)");

	public static Reader runCommandStream(Context ctx, String command) throws MatrixException {
		final Database db = ctx.db();
		final String cmd = command.trim();
		Matcher m;
		if ((m = LIST.matcher(cmd)).matches())
			return new StringReader(db.blocks.containsKey("page " + m.group(1)) ? m.group(1) : "");
		if ((m = PRINT.matcher(cmd)).matches())
			return new StringReader(page(db, m.group(1)).getOrDefault(m.group(2), ""));
		if ((m = ADD.matcher(cmd)).matches()) {
			if (db.blocks.putIfAbsent("page " + m.group(1), new LinkedHashMap<>()) != null)
				throw new MatrixException("Page " + m.group(1) + " already exists.");
		} else if ((m = MOD.matcher(cmd)).matches()) {
			page(db, m.group(1)).put(m.group(2), m.group(3));
		} else {
			throw new MatrixException("Unsupported command : " + cmd);
		}
		ctx.changed();
		return new StringReader("");
	}

	private static Map<String, String> page(Database db, String name) throws MatrixException {
		final Map<String, String> page = db.blocks.get("page " + name);
		if (page == null)
			throw new MatrixException("Page " + name + " does not exist.");
		return page;
	}
}
