/* Stand-in for the database server's client library (matrix.util): what a remote exec runs. */
package matrix.util;

public class JPOInvocationParams {
	public final String className;
	public final String[] constructorArgs;
	public final String method;
	public final String[] args;

	public JPOInvocationParams(String className, String[] constructorArgs, String method, String[] args, String[] argTypes) {
		this.className = className;
		this.constructorArgs = constructorArgs;
		this.method = method;
		this.args = args;
	}
}
