import java.io.File;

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
}
