/* Stand-in for the file server's view of one file of a business object (matrix.db). */
package matrix.db;

public class BusinessObjectProxy {

	private final String oid;
	private final String format;
	private final String fileName;
	private String corelationID;

	public BusinessObjectProxy(String oid, String format, String fileName, String path, boolean lock, boolean append) {
		this.oid = oid;
		this.format = format;
		this.fileName = fileName;
	}

	public String getOid() {
		return oid;
	}

	public String getFormat() {
		return format;
	}

	public String getFileName() {
		return fileName;
	}

	public String getCorelationID() {
		return corelationID;
	}

	public void setCorelationID(String corelationID) {
		this.corelationID = corelationID;
	}
}
