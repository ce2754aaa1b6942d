import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Base of every test the agent runs. The constructor reads the standard arguments the agent passes
 * (-host -port -rptName -egMeasHost -egMeasPeriod -trgtHost -mcount); a run leaves its rows in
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
	public boolean meAgentless;
	public String testDateAndTime;
	public Hashtable results = new Hashtable();

	public EgTest(String[] args) {
		entity = getClass().getName();
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			String name = args[i];
			String value = args[i + 1];
			if (name.equalsIgnoreCase("-host") || name.equalsIgnoreCase("-trgtHost")) {
				targetHost = value;
			} else if (name.equalsIgnoreCase("-port")) {
				portNo = value;
			} else if (name.equalsIgnoreCase("-rptName")) {
				reportingName = value;
			} else if (name.equalsIgnoreCase("-egMeasHost")) {
				measurementHost = value;
			} else if (name.equalsIgnoreCase("-egMeasPeriod")) {
				measurePeriod = Long.parseLong(value) * 1000;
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
	}

	public abstract boolean executeTest();

	/** Called by the agent after each run, once the rows are sent. */
	public void freeTest() {
	}

	/** Start of a run: stamps its date and time. */
	void initTest() {
		testDateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** This machine's name. */
	String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
