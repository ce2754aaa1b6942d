import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the agent is installed (EG_HOME).
 */
public class EgInstallInfo {

	/**
	 * The system property EG_HOME, else the environment variable EG_HOME, else /opt/egurkha; no
	 * trailing separator.
	 */
	public static String getInstallDir() {
		String dir = System.getProperty("EG_HOME");
		if (dir == null) {
			dir = System.getenv("EG_HOME");
		}
		if (dir == null) {
			dir = "/opt/egurkha";
		}
		while (dir.length() > 1 && dir.endsWith(File.separator)) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}

	public static String getStackTraceAsString(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
