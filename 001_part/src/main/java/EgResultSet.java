/**
 * One row of a test's results: its index (site + EgTest.siteAndInfoSeparator + info), its values
 * (Doubles or Strings) and a threshold, holding the state, per value.
 */
public class EgResultSet {
	public String index;
	public Object[] values;
	public EgThreshold[] thresholds;

	public EgResultSet(String index, Object[] values) {
		this.index = index;
		this.values = values;
		thresholds = new EgThreshold[values.length];
		for (int i = 0; i < values.length; i++) {
			thresholds[i] = new EgThreshold();
		}
	}
}
