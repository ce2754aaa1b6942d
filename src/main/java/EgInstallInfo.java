import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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
		// Strips trailing separators but keeps a lone root: "/opt/eg//" becomes "/opt/eg", and "/"
		// stays "/".
		while (dir.length() > 1 && dir.endsWith(File.separator)) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}

	/** The folder of a remote Windows host where the agent puts its helpers (trailing separator). */
	public static String getXCmdRemoteDirectory() {
		return "C:/egurkha/xcmd/";
	}

	/** Copies src to dst through a temporary file beside dst, so dst is never half written. */
	public static void atomicFileCopy(String src, String dst) throws Exception {
		Path target = Paths.get(dst);
		// The temporary file is created in dst's own directory so the move stays on one file
		// system, which ATOMIC_MOVE requires.
		Path tmp = Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName().toString(), ".tmp");
		Files.copy(Paths.get(src), tmp, StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public static String getStackTraceAsString(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
