import com.egurkha.util.EgUtilities;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Base of the detailed diagnosis (DD) classes: after a test X runs, the agent calls each
 * <Measure>_dd method of X_DD once per row. A method buffers its lines with addLine and sends them
 * to the manager with uploadResults.
 */
public class EgTest_DD {
	protected String testName;
	/** Joins the fields of a DD line. */
	protected String fieldSep = new EgTesterInfo("agent").getDDSeparator1();
	/** Ends each line that loadScript reads. */
	protected String resultSep = "#~#";
	/** The buffered lines. */
	protected ArrayList output = new ArrayList();

	public EgTest_DD(String testName) {
		this.testName = testName;
	}

	void addLine(String line) {
		output.add(line);
	}

	/** Runs <EG_HOME>/bin/dd/<name>: output becomes its stdout lines, each ended by resultSep. */
	void loadScript(String name) {
		ArrayList out = EgUtilities.createInstance().getExecOutputLines(EgInstallInfo.getInstallDir() + "/bin/dd/" + name);
		// Index 0 of the result holds the stdout lines. Fewer than two entries counts as a failure
		// and leaves output empty.
		ArrayList lines = out.size() < 2 ? new ArrayList() : (ArrayList) out.get(0);
		// The script's lines replace anything buffered earlier; they are not appended to it.
		output = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			output.add(lines.get(i) + resultSep);
		}
	}

	/**
	 * Sends the buffered lines to the manager, after a first line of the nine strings that name the
	 * row, tab-joined; prints them and clears the buffer. True when the manager took them.
	 */
	boolean uploadResults(String a, String b, String c, String d, String e, String f, String g, String h, String i) {
		// Nine fields give eight tabs, and a null field appears as "null".
		String header = a + "\t" + b + "\t" + c + "\t" + d + "\t" + e + "\t" + f + "\t" + g + "\t" + h + "\t" + i;
		String[] lines = (String[]) output.toArray(new String[0]);
		System.out.println("DD " + header);
		for (int k = 0; k < lines.length; k++) {
			System.out.println("DD " + lines[k]);
		}
		// The buffer is cleared before sending, so the lines are gone even when the manager
		// refuses them.
		output = new ArrayList();
		return EgMainAgent.sendToManager(EgMainAgent.mgrHost, EgMainAgent.mgrPort, header, lines);
	}

	/** The name that an address looks up to, or null. */
	String getDNSHostName(String ip) {
		try {
			String name = InetAddress.getByName(ip).getCanonicalHostName();
			// getCanonicalHostName returns the address itself when no name is found, and that case
			// is mapped to null.
			return name.equals(ip) ? null : name;
		} catch (Exception e) {
			return null;
		}
	}

	void logToErrorFile(String level, String msg) {
		EgMainAgent.logToErrorFile(level, testName, msg);
	}
}
