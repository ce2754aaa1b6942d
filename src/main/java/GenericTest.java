import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the tests that compute their measures in computeMeasures: every -name value argument is
 * kept in params (name without the dash), and each row added with addNewMeasure goes into results.
 */
public class GenericTest extends EgTest {
	public Hashtable params = new Hashtable();
	public boolean isNewDynamicInfoTest;
	public boolean isConfigTest;
	public boolean configError;
	public boolean debug;
	public boolean needAgentlessDD;
	/** A test's own list of measures, if it keeps one. */
	public ArrayList measures;

	public GenericTest(String[] args) {
		super(args);
		// A name starting with '-' takes the next argument as its value, and both are skipped. So
		// "-snmpport 161" stores snmpport -> 161, and a value such as "-5" is never read as a
		// name.
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			if (args[i].startsWith("-")) {
				params.put(args[i].substring(1), args[i + 1]);
				i++;
			}
		}
	}

	/** The value of argument -name, whatever its case; null when it is absent. */
	String getValueForParam(String name) {
		// A linear scan lets names match in any case. When two keys differ only in case, which one
		// wins depends on the Hashtable's order.
		Enumeration e = params.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.equalsIgnoreCase(name)) {
				return (String) params.get(key);
			}
		}
		return null;
	}

	/** Overridden by each test; the base adds no measures. */
	public void computeMeasures(Hashtable params) {
	}

	/** Runs computeMeasures once; false when it found a configuration error. */
	public boolean executeTest() {
		initTest();
		// The flag is reset before each run, so a configuration error from an earlier run does not
		// fail this one.
		configError = false;
		computeMeasures(params);
		return !configError;
	}

	void setMeasureCount(int count) {
		measureCount = count;
	}

	void setConfigInfoTestFlag(boolean flag) {
		isConfigTest = flag;
	}

	void addNewMeasure(ArrayList values) {
		addNewMeasure("", values);
	}

	/** Records one row, keyed by info; values may be Doubles or Strings. */
	void addNewMeasure(String info, ArrayList values) {
		// Every row shares siteName and "#+", so info "disk1" gives the index "NULL#+disk1". A
		// repeated info replaces the earlier row.
		String index = siteName + siteAndInfoSeparator + infoFieldSeparator + info;
		results.put(index, new EgResultSet(index, values.toArray()));
		System.out.println(entity + " " + index + " " + values);
	}
}
