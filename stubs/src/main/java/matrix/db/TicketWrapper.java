/* Stand-in for a file server ticket (matrix.db). */
package matrix.db;

public class TicketWrapper {

	private final String exportString;

	public TicketWrapper(String exportString) {
		this.exportString = exportString;
	}

	public String getExportString() {
		return exportString;
	}
}
