/**
 * The character set of the host's command output: on Windows, its console code page; elsewhere
 * the default (encoding null).
 */
public class EgLanguageHelper {
	public static boolean isDone = false;
	public static String encoding = null;

	/**
	 * Sets encoding only on Windows and only when sun.stdout.encoding is given. isDone records
	 * that the check has run.
	 */
	public static void getEncodingFormat() {
		String consoleEncoding = System.getProperty("sun.stdout.encoding");
		if (System.getProperty("os.name").toLowerCase().startsWith("win") && consoleEncoding != null) {
			encoding = consoleEncoding;
		}
		isDone = true;
	}
}
