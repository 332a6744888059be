/* Stand-in for the database server's client library (matrix.util): a list of strings. */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
