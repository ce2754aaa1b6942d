/*
 * Polls eleven SNMP counters and reports how much each grew since the previous poll.
 * computeMeasures queries a primary OID subtree and, only if that query fails, a fallback subtree.
 * Each row whose lhs key matches an expected key is parsed by getValue and differenced against the
 * matching prev field. The prev fields persist between calls on the same instance and are shared
 * by both branches, so a counter yields a delta only from its second usable reading onward.
 * Results go out as one list of eleven values in a fixed order, with -5.0 marking an unavailable
 * value.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class NsHttpTest extends EgSnmpGenericTest
{
	/**
	 * Last raw reading of each counter, kept between polls; -1 means there is no usable baseline
	 * yet, either before the first reading or after a negative or unparseable one.
	 */
	double prevTotalReqs = -1;
	double prevTotal10Reqs = -1;
	double prevIncompleteHdrs = -1;
	double prevIncompleteReqs = -1;
	double prevIncompleteResps = -1;
	double prevPipelinedReqs = -1;
  	double prevServerBusy = -1;
	double prevGets = -1;
	double prevPosts = -1;
	double prevResponses = -1;
	double prevTotal10Resps = -1;

	private static int numMeasures = 11;
	private static String oid= ".1.3.6.1.4.1.5951.1.2.1.18";		// for netscaler
	private static String oid2 = ".1.3.6.1.4.1.5951.4.1.1.48";		// fallback netscaler MIB

	public NsHttpTest(String[] args) {
		super(args);
    		// Set before any poll so the registered count agrees with the eleven-element list
    		// built in computeMeasures.
    		setMeasureCount(numMeasures);
		isDynamicInfoTest=true;
	}

	/**
	 * Parses rhs[i], the value paired with lhs[i] from the last query, as a double. It returns
	 * -5.0 when lhs is null, when lhs.length is below i, or when parsing throws, for example on
	 * non-numeric text or an index past the end of rhs. Callers treat any negative result as
	 * invalid.
	 */
	private double getValue(int i) {
		if (lhs == null || lhs.length < i) return -5.0;
		double value = -5.0;
		try {value = Double.parseDouble(rhs[i]);} catch (Exception e) {}
		return value;
	}

	@Override
	public void computeMeasures(Hashtable tempConfigParamsTbl) {
		// Each measure stays -5.0 unless a matching row with a usable baseline turns up, so
		// missing rows, first readings and counter drops all report -5.0.
		double totalReqs = -5.0;
		double total10Reqs = -5.0;
		double incompleteHdrs = -5.0;
		double incompleteReqs = -5.0;
		double incompleteResps = -5.0;
		double pipelinedReqs = -5.0;
  		double serverBusy = -5.0;
		double gets = -5.0;
		double posts = -5.0;
		double responses = -5.0;
		double total10Resps = -5.0;

		ArrayList al = new ArrayList();

		// The fallback subtree is tried only when this returns false; if both fail, nothing is
		// added and the prev fields are left as they were.
		if (runSnmpCmdForOid(oid)) {
			  for (int i=0; i < lhs.length; i++) {
				if (lhs[i].equals("1.0")) {
					double value = getValue(i);
					// A negative value, including getValue's -5.0 on a parse failure, resets the
					// baseline to -1, so the next good reading only reseeds it.
					if (value >= 0) {
						// Example: prev 1200 and value 1250 give 50. A drop such as 1250 to 40
						// yields -5.0, yet 40 still becomes the new baseline.
						if (prevTotalReqs >= 0) {
							totalReqs = value - prevTotalReqs;
							if (totalReqs < 0) totalReqs = -5.0;
						}
						// Stored even when the delta was rejected, so the next poll differences
						// against this reading.
						prevTotalReqs = value;
					} else prevTotalReqs = -1.0;
				} else if (lhs[i].equals("3.0")) {
					// This and each later branch repeat the same delta and baseline steps for
					// their own counter and prev field.
					double value = getValue(i);
					if (value >= 0) {
						if (prevTotal10Reqs >= 0) {
							total10Reqs = value - prevTotal10Reqs;
							if (total10Reqs < 0) total10Reqs = -5.0;
						}
						prevTotal10Reqs = value;
					} else prevTotal10Reqs = -1.0;
				} else if (lhs[i].equals("10.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevIncompleteHdrs >= 0) {
							incompleteHdrs = value - prevIncompleteHdrs;
							if (incompleteHdrs < 0) incompleteHdrs = -5.0;
						}
						prevIncompleteHdrs = value;
					} else prevIncompleteHdrs = -1.0;
				} else if (lhs[i].equals("11.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevIncompleteReqs >= 0) {
							incompleteReqs = value - prevIncompleteReqs;
							if (incompleteReqs < 0) incompleteReqs = -5.0;
						}
						prevIncompleteReqs = value;
					} else prevIncompleteReqs = -1.0;
				} else if (lhs[i].equals("12.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevIncompleteResps >= 0) {
							incompleteResps = value - prevIncompleteResps;
							if (incompleteResps < 0) incompleteResps = -5.0;
						}
						prevIncompleteResps = value;
					} else prevIncompleteResps = -1.0;
				} else if (lhs[i].equals("13.0")) {
					double value = getValue(i);
					if (value >= 0) {
		 				if (prevPipelinedReqs >= 0) {
							pipelinedReqs = value - prevPipelinedReqs;
	 						if (pipelinedReqs < 0) pipelinedReqs = -5.0;
						}
						prevPipelinedReqs = value;
					} else prevPipelinedReqs = -1.0;
				} else if (lhs[i].equals("14.0")) {
					double value = getValue(i);
					if (value >= 0) {
		 				if (prevServerBusy >= 0) {
		 					serverBusy = value - prevServerBusy;
		 					if (serverBusy < 0) serverBusy = -5.0;
		 				}
	 				prevServerBusy = value;
	 				} else prevServerBusy = -1.0;
				} else if (lhs[i].equals("2.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevGets >= 0) {
							gets = value - prevGets;
							if (gets < 0) gets = -5.0;
						}
						prevGets = value;
					} else prevGets = -1.0;
				} else if (lhs[i].equals("4.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevPosts >= 0) {
							posts = value - prevPosts;
							if (posts < 0) posts = -5.0;
						}
						prevPosts = value;
					} else prevPosts = -1.0;
				} else if (lhs[i].equals("5.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevResponses >= 0) {
							responses = value - prevResponses;
							if (responses < 0) responses = -5.0;
						}
						prevResponses = value;
					} else prevResponses = -1.0;
				} else if (lhs[i].equals("6.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevTotal10Resps >= 0) {
							total10Resps = value - prevTotal10Resps;
							if (total10Resps < 0) total10Resps = -5.0;
						}
						prevTotal10Resps = value;
					} else prevTotal10Resps = -1.0;
				}
			  }

			//set the collected measurements
			al.add(new Double(totalReqs));
			// The order is fixed and must match the measure order of this test; the fallback
			// branch adds the same eleven variables in the same order.
			al.add(new Double(total10Reqs));
			al.add(new Double(incompleteHdrs));
			al.add(new Double(incompleteReqs));
			al.add(new Double(incompleteResps));
			al.add(new Double(pipelinedReqs));
			al.add(new Double(serverBusy));
			al.add(new Double(gets));
			al.add(new Double(posts));
			al.add(new Double(responses));
			al.add(new Double(total10Resps));
		} else if (runSnmpCmdForOid(oid2)) {
			  for (int i=0; i < lhs.length; i++) {
				// The fallback keys differ, but they feed the same locals and prev fields, so
				// baselines carry over whichever subtree answered the previous poll.
				if (lhs[i].equals("67.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevTotalReqs >= 0) {
							totalReqs = value - prevTotalReqs;
							if (totalReqs < 0) totalReqs = -5.0;
						}
						prevTotalReqs = value;
					} else prevTotalReqs = -1.0;
				} else if (lhs[i].equals("52.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevTotal10Reqs >= 0) {
							total10Reqs = value - prevTotal10Reqs;
							if (total10Reqs < 0) total10Reqs = -5.0;
						}
						prevTotal10Reqs = value;
					} else prevTotal10Reqs = -1.0;
				} else if (lhs[i].equals("60.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevIncompleteHdrs >= 0) {
							incompleteHdrs = value - prevIncompleteHdrs;
							if (incompleteHdrs < 0) incompleteHdrs = -5.0;
						}
						prevIncompleteHdrs = value;
					} else prevIncompleteHdrs = -1.0;
				} else if (lhs[i].equals("57.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevIncompleteReqs >= 0) {
							incompleteReqs = value - prevIncompleteReqs;
							if (incompleteReqs < 0) incompleteReqs = -5.0;
						}
						prevIncompleteReqs = value;
					} else prevIncompleteReqs = -1.0;
				} else if (lhs[i].equals("58.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevIncompleteResps >= 0) {
							incompleteResps = value - prevIncompleteResps;
							if (incompleteResps < 0) incompleteResps = -5.0;
						}
						prevIncompleteResps = value;
					} else prevIncompleteResps = -1.0;
				} else if (lhs[i].equals("59.0")) {
					double value = getValue(i);
					if (value >= 0) {
		 				if (prevPipelinedReqs >= 0) {
							pipelinedReqs = value - prevPipelinedReqs;
	 						if (pipelinedReqs < 0) pipelinedReqs = -5.0;
						}
						prevPipelinedReqs = value;
					} else prevPipelinedReqs = -1.0;
				} else if (lhs[i].equals("61.0")) {
					double value = getValue(i);
					if (value >= 0) {
		 				if (prevServerBusy >= 0) {
		 					serverBusy = value - prevServerBusy;
		 					if (serverBusy < 0) serverBusy = -5.0;
		 				}
	 				prevServerBusy = value;
	 				} else prevServerBusy = -1.0;
				} else if (lhs[i].equals("45.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevGets >= 0) {
							gets = value - prevGets;
							if (gets < 0) gets = -5.0;
						}
						prevGets = value;
					} else prevGets = -1.0;
				} else if (lhs[i].equals("46.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevPosts >= 0) {
							posts = value - prevPosts;
							if (posts < 0) posts = -5.0;
						}
						prevPosts = value;
					} else prevPosts = -1.0;
				} else if (lhs[i].equals("53.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevResponses >= 0) {
							responses = value - prevResponses;
							if (responses < 0) responses = -5.0;
						}
						prevResponses = value;
					} else prevResponses = -1.0;
				} else if (lhs[i].equals("54.0")) {
					double value = getValue(i);
					if (value >= 0) {
						if (prevTotal10Resps >= 0) {
							total10Resps = value - prevTotal10Resps;
							if (total10Resps < 0) total10Resps = -5.0;
						}
						prevTotal10Resps = value;
					} else prevTotal10Resps = -1.0;
				}
			  }

			//set the collected measurements
			al.add(new Double(totalReqs));
			al.add(new Double(total10Reqs));
			al.add(new Double(incompleteHdrs));
			al.add(new Double(incompleteReqs));
			al.add(new Double(incompleteResps));
			al.add(new Double(pipelinedReqs));
			al.add(new Double(serverBusy));
			al.add(new Double(gets));
			al.add(new Double(posts));
			al.add(new Double(responses));
			al.add(new Double(total10Resps));
		} else return;

    		// Reached only after one of the two queries succeeded; the list holds eleven values,
    		// any of which may be -5.0.
    		addNewMeasure(al);

		return;
	}		// end of computemeasures

}
