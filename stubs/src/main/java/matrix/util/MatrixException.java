/* Stand-in for the database server's client library (matrix.util): the error it raises. */
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
