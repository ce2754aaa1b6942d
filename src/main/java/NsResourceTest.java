/*
 * Reads five scalar SNMP values, one query per OID, and reports them as a five-element list in the
 * order queried.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class NsResourceTest extends EgSnmpGenericTest
{

	private static String cpuUsage = ".1.3.6.1.4.1.5951.4.1.1.41.1";
	private static String memoryUsage = ".1.3.6.1.4.1.5951.4.1.1.41.2";
	private static String systemMemory = ".1.3.6.1.4.1.5951.4.1.1.41.4";
	private static String numCpus = ".1.3.6.1.4.1.5951.4.1.1.41.3";
	private static String numSslCards = ".1.3.6.1.4.1.5951.4.1.1.41.5";

	private static int numMeasures = 5;

	public NsResourceTest(String[] args) {
		super(args);
    		setMeasureCount(numMeasures);

		isDynamicInfoTest=true;
	}

	/**
	 * Parses rhs[0] of the last query, returning -5.0 when lhs is null or empty or when the text
	 * does not parse.
	 */
	private double getValue() {
		if (lhs == null || lhs.length == 0) return -5.0;
		double value = -5.0;
		try {value = Double.parseDouble(rhs[0]);} catch (Exception e) {}
		return value;
	}

	@Override
	public void computeMeasures(Hashtable tempConfigParamsTbl) {
		ArrayList al = new ArrayList();
		// Set by any successful query, even one whose value parses to -5.0, so a measure is
		// skipped only when all five queries fail.
		boolean gotValidValue = false;
		// A failed query still adds -5.0, so each value keeps its fixed position in the list.
		if (runSnmpCmdForOid(cpuUsage)) {
			double value = getValue();
			al.add(new Double(value));
			gotValidValue = true;
		} else al.add(new Double(-5.0));

		if (runSnmpCmdForOid(memoryUsage)) {
			double value = getValue();
			al.add(new Double(value));
			gotValidValue = true;
		} else al.add(new Double(-5.0));

		if (runSnmpCmdForOid(systemMemory)) {
			double value = getValue();
			al.add(new Double(value));
			gotValidValue = true;
		} else al.add(new Double(-5.0));

		if (runSnmpCmdForOid(numCpus)) {
			double value = getValue();
			al.add(new Double(value));
			gotValidValue = true;
		} else al.add(new Double(-5.0));

		if (runSnmpCmdForOid(numSslCards)) {
			double value = getValue();
			al.add(new Double(value));
			gotValidValue = true;
		} else al.add(new Double(-5.0));

		if (gotValidValue) addNewMeasure(al);
		return;
	}
}
