import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Base of every test the agent runs. The constructor reads the standard arguments the agent passes
 * (-host -port -rptName -egMeasHost -egMeasPeriod -trgtHost -mcount -os); a run leaves its rows in
 * results, index (siteName + siteAndInfoSeparator + info) -> EgResultSet.
 */
public abstract class EgTest {
	public static final String siteName = "NULL";
	public static final String siteAndInfoSeparator = "#";
	public static final String infoFieldSeparator = "+";

	/** The test's name, used in the logs. */
	public String entity;
	public String targetHost;
	public String portNo = "NULL";
	public String reportingName;
	public String measurementHost;
	/** Milliseconds between two runs. */
	public long measurePeriod = 300000;
	public int measureCount;
	public int numOutputFields;
	public boolean isDynamicInfoTest;
	/** False when a tester runs another test for the same web server instead. */
	public boolean isValid = true;
	public boolean meAgentless;
	/** The target's operating system when the agent monitors it from outside (-os). */
	public String alos;
	public String testDateAndTime;
	/** Seconds since the previous run (the period when fixedTestPeriod); -1 before the second run. */
	public double timeSinceLastTest = -1;
	public boolean fixedTestPeriod;
	private long lastTestTime;
	public String errorMsg;
	/** The shortest period of the agent's tests (ms), the life of the tests' shared caches. */
	public long minMeasurePeriod;
	public boolean cacheTestResults;
	public boolean isPassive;
	public String sid;
	public Process process;
	public Hashtable results = new Hashtable();

	public EgTest(String[] args) {
		entity = getClass().getName();
		// Arguments are read as name-value pairs one step at a time, so each value is also tested
		// as a name. A trailing name with no value is ignored.
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			String name = args[i];
			String value = args[i + 1];
			// -host and -trgtHost set the same field, and the later one wins.
			if (name.equalsIgnoreCase("-host") || name.equalsIgnoreCase("-trgtHost")) {
				targetHost = value;
			} else if (name.equalsIgnoreCase("-port")) {
				portNo = value;
			} else if (name.equalsIgnoreCase("-rptName")) {
				reportingName = value;
			} else if (name.equalsIgnoreCase("-egMeasHost")) {
				measurementHost = value;
			} else if (name.equalsIgnoreCase("-egMeasPeriod")) {
				// The period is given in seconds and kept in ms, so -egMeasPeriod 60 gives 60000.
				// A non-number throws from the constructor.
				measurePeriod = Long.parseLong(value) * 1000;
			} else if (name.equalsIgnoreCase("-os")) {
				alos = value;
			} else if (name.equalsIgnoreCase("-mcount")) {
				measureCount = Integer.parseInt(value);
				numOutputFields = measureCount;
			}
		}
		if (reportingName == null) {
			reportingName = targetHost;
		}
		if (measurementHost == null) {
			measurementHost = getHostName();
		}
		// The life of the shared caches starts as this test's own period.
		minMeasurePeriod = measurePeriod;
	}

	public abstract boolean executeTest();

	/** Called by the agent after each run, once the rows are sent. */
	public void freeTest() {
	}

	public void stopTest() {
	}

	/**
	 * Start of a run: clears the previous run's rows, stamps its date and time, and the seconds since
	 * the previous run.
	 */
	void initTest() {
		// Clearing first keeps a previous run's rows out of this one.
		results.clear();
		long now = System.currentTimeMillis();
		// With fixedTestPeriod and a 300000 ms period, every run after the first reports 300.0,
		// whatever the clock says.
		if (lastTestTime != 0) {
			timeSinceLastTest = fixedTestPeriod ? measurePeriod / 1000.0 : (now - lastTestTime) / 1000.0;
		}
		lastTestTime = now;
		testDateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
	}

	/** Sets measure i of the row index, adding the row when it is new. */
	void addValueToResultSet(String index, int i, double value) {
		EgResultSet rs = (EgResultSet) results.get(index);
		if (rs == null) {
			// A new row starts empty. setValue grows it and fills skipped measures with -5.
			rs = new EgResultSet(index, new Object[0]);
			results.put(index, rs);
		}
		rs.setValue(i, new Double(value));
	}

	/** The run's rows are complete: prints them (the agent sends them once executeTest returns). */
	void updateAllResultSets() {
		Enumeration e = results.elements();
		while (e.hasMoreElements()) {
			EgResultSet rs = (EgResultSet) e.nextElement();
			System.out.println(entity + " " + rs.index + " " + Arrays.asList(rs.values));
		}
	}

	/** The same as updateAllResultSets(). */
	void updateAllResultSets(boolean all) {
		updateAllResultSets();
	}

	/** Whether value matches pattern, where a '*' stands for any run of characters. */
	boolean isMatch(String value, String pattern) {
		return isPatternMatch(value, pattern);
	}

	/** Whether text matches pattern, where a '*' stands for any run of characters. */
	boolean isPatternMatch(String text, String pattern) {
		String regex = "";
		// Limit -1 keeps empty parts at the ends, so a leading or trailing '*' still adds ".*".
		// Each literal part is quoted, so regex symbols match as text: "a*b.c" becomes
		// \Qa\E.*\Qb.c\E.
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			regex += (i > 0 ? ".*" : "") + Pattern.quote(parts[i]);
		}
		// matches requires the whole text to match, so "web*" matches "web01" but not "myweb01".
		// The match is case-sensitive.
		return text.matches(regex);
	}

	public void logToErrorFile(String a, String b, String c) {
		EgMainAgent.logToErrorFile(a, b, c);
	}

	/** Ends a process the test started, and closes its streams. */
	void destroy(Process p) {
		// Errors while closing the streams are ignored, so p.destroy() still runs.
		try {
			p.getInputStream().close();
			p.getErrorStream().close();
			p.getOutputStream().close();
		} catch (Exception e) {
		}
		p.destroy();
	}

	/** This machine's name. */
	String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// When the local name cannot be resolved, "localhost" is used.
			return "localhost";
		}
	}
}
