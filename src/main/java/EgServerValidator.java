import java.io.FileWriter;
import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the checks that the manager asks the agent to make of a server's settings
 * (SNMPValidator): the target host (-host:<name>), whether it answers, and a status file of their
 * results (<EG_HOME>/agent/logs/validation_status).
 */
public class EgServerValidator {
	private String host = "";
	/** The server instance the check is for (the tests' -sid), "" when none. */
	String sid = "";
	/** Why the host did not answer. */
	String ipStacktrace = "";

	public EgServerValidator(String[] args) {
		// Arguments without either prefix are ignored, and a repeated one keeps its last value.
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i].toLowerCase().startsWith("-host:")) {
				// The prefix is matched in any case but cut by its length, so "-HOST:web1" gives
				// host "web1".
				host = args[i].substring(6);
			} else if (args[i].toLowerCase().startsWith("-sid:")) {
				sid = args[i].substring(5);
			}
		}
	}

	/** Whether the host answers an echo (ICMP, or TCP port 7) within 5 seconds. */
	boolean isIPReachable() {
		try {
			if (InetAddress.getByName(host).isReachable(5000)) {
				return true;
			}
			// A plain non-answer and an exception both leave a reason in ipStacktrace and return
			// false.
			ipStacktrace = host + " did not answer";
		} catch (Exception e) {
			ipStacktrace = getStackTraceAsString(e);
		}
		return false;
	}

	String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Appends "subject key msg" to the status file. */
	void logMsgToStatusFile(String subject, String key, String msg) {
		try {
			File logs = new File(EgInstallInfo.getInstallDir() + "/agent/logs");
			logs.mkdirs();
			// The file is opened in append mode, so each call adds one line. A failure is only
			// printed and never thrown to the caller.
			FileWriter out = new FileWriter(new File(logs, "validation_status"), true);
			out.write(subject + " " + key + " " + msg + "\n");
			out.close();
		} catch (Exception e) {
			System.out.println("EgServerValidator: cannot write the status file: " + e);
		}
	}

	String getStackTraceAsString(Exception e) {
		return EgInstallInfo.getStackTraceAsString(e);
	}
}
