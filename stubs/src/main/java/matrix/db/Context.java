/* Stand-in for the database server's session (matrix.db); it signs nobody in. See Database. */
package matrix.db;

import matrix.util.MatrixException;

/**
 * Outside start, each change saves the file at once; commit saves it, abort reloads it from disk,
 * and close unbinds the shared Database.
 */
public class Context implements AutoCloseable {

	private Database db;
	private boolean inTransaction;

	public Context(String host) {
	}

	public void setUser(String user) {
	}

	public void setPassword(String password) {
	}

	public void connect() throws MatrixException {
		db = Database.open();
	}

	Database db() throws MatrixException {
		if (db == null)
			throw new MatrixException("Context is not connected.");
		return db;
	}

	public Context getFrameContext(String name) throws MatrixException {
		final Context frame = new Context(name);
		frame.db = db();
		return frame;
	}

	public void start(boolean update) throws MatrixException {
		db();
		inTransaction = true;
	}

	public void commit() throws MatrixException {
		inTransaction = false;
		db().save();
	}

	public void abort() throws MatrixException {
		inTransaction = false;
		db().reload();
	}

	void changed() throws MatrixException {
		if (!inTransaction)
			db().save();
	}

	@Override
	public void close() {
		db = null;
	}
}
