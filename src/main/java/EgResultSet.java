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
		// Every value gets its own threshold, so values and thresholds keep the same length.
		thresholds = new EgThreshold[values.length];
		for (int i = 0; i < values.length; i++) {
			thresholds[i] = new EgThreshold();
		}
	}

	/** Sets value i; the row grows as needed, and a value never set is -5 ("not available"). */
	void setValue(int i, Object value) {
		if (i >= values.length) {
			Object[] moreValues = new Object[i + 1];
			EgThreshold[] moreThresholds = new EgThreshold[i + 1];
			for (int k = 0; k <= i; k++) {
				// Gaps below i are filled with -5, and slot i is set after the loop. Setting value
				// 3 on an empty row gives [-5, -5, -5, value].
				moreValues[k] = k < values.length ? values[k] : new Double(-5);
				moreThresholds[k] = k < values.length ? thresholds[k] : new EgThreshold();
			}
			values = moreValues;
			thresholds = moreThresholds;
		}
		values[i] = value;
	}
}
