/*
 * Measures TCP segment traffic by running netstat -s -p tcp on each execution and turning the
 * packets received, packets sent and retransmitted data packet counters into rates over
 * timeSinceLastTest, plus the retransmitted share of sent segments as a percentage. Previous
 * counter values stay in instance fields between runs, so rates depend on consecutive executeTest
 * calls on the same object. Agentless monitoring returns before any command is run.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

  public class TcpTrafficTest extends EgTest {
	private double segmentsRecvd, segmentsSent, segmentsRetrmt;
	private double prevsegmentsRecvd;
	private double prevsegmentsSent;
	private double prevsegmentsRetrmt;
	/**
	 * Result-set columns: 0 received rate, 1 sent rate, 2 retransmit rate, 3 retransmit
	 * percentage.
	 */
	private static int segmentsRecvdRateIndex = 0;
	private static int segmentsSentRateIndex = 1;
	private static int segmentsRetrmtRateIndex = 2;
	private static int pctRetrmtIndex = 3;
	private String index;
	EgUtilities egutil = null;
	/**
	 * Minimum sent-segment rate required before a retransmit percentage is computed; -1, the
	 * default and the fallback for an unparsable -Segments_sent_min, means no minimum.
	 */
	private int Segment_sent_rate = -1;


   public static void main(String args[]) {
	TcpTrafficTest t = new TcpTrafficTest(args);
	t.executeTest();

	}
	/**
	  * Constructor method to instantiate the testObject
	  */
  public TcpTrafficTest(String[] InputArray) {

 	super(InputArray);
 	int L = InputArray.length;
 	// Arguments are read as flag and value pairs, so only even positions are checked as flags.
 	for(int i=0; i<L; i+=2)
        {
        	if(InputArray[i].equalsIgnoreCase("-host"))
        	{
        		targetHost = new String(InputArray[i+1]);
        	}
         	else if(InputArray[i].equalsIgnoreCase("-Segments_sent_min"))
		 	    {
			      String input = new String(InputArray[i+1]);
            try {
				      Segment_sent_rate = Integer.parseInt(input);
            }catch(Exception e){
              Segment_sent_rate = -1;
            }
		}
      }
	index = new String(siteName + siteAndInfoSeparator + infoFieldSeparator);
	numOutputFields = 4;
        egutil=EgUtilities.createInstance();
 }

	/**
	  * Runs the test and updates the result sets.
	  */

	public boolean executeTest() {
		double tSegRecvdRate, tSegSentRate, tSegRetrmtRate;
	        tSegRecvdRate = tSegSentRate = tSegRetrmtRate = 0;
	        double rate=0;

		initTest();
		// Agentless: marks the test dynamic-info and returns without running netstat or updating
		// result sets.
		if (meAgentless) {
		  isDynamicInfoTest = true;
		  return true;
		}

		ArrayList Output1 = null;


		String netfile = new String("netstat -s -p tcp");

		String st = null;

		Output1=egutil.getExecOutputLines(netfile);
		// No output at all still updates the result sets and returns true, whereas an empty line
		// list below returns false.
		if (Output1 == null || Output1.size() == 0)
        {
                System.err.println("Error in executing the command " + netfile);
                updateAllResultSets();
                return true;
  	   }
    	 Output1 = (ArrayList)Output1.get(0);
       try {
		  if (Output1 == null || Output1.size() <= 0) {
	                errorMsg = new String("netstat exception ");
	                updateAllResultSets();
	                return false;
			}

	        for(int i=0; i < Output1.size(); i++)
                 {
                   st = (String)Output1.get(i);
                   double ir;
                   double is1;
                   // Get The segments received information

                  if ((st.indexOf("packets received") >= 0) && (st.indexOf("packets received after close") < 0)
                      && (ir = getValue(st, "packets received")) != -1)
	           {
	                // Only lines with "packets received" that are not the "packets received after
	                // close" line set the received counter; the else-if chain lets one line set at
	                // most one counter.
	                segmentsRecvd = ir;
	                if (timeSinceLastTest <= 0) rate = -5;
	                else {
	                        // For 9000 now, 6000 before and an interval of 60 the rate is 50; a
	                        // counter that went down gives -5.
	                        rate = (segmentsRecvd - prevsegmentsRecvd)/timeSinceLastTest;
	                        if(rate < 0) rate = -5;
	                }
	                tSegRecvdRate = rate;
	                // Previous values start at 0, so the first parsed line already adds a rate.
	                if (prevsegmentsRecvd >= 0) addValueToResultSet(index, segmentsRecvdRateIndex, rate);
	                prevsegmentsRecvd = segmentsRecvd;
	          }
	          else
	          if ((st.indexOf("packets sent")  >= 0) && (is1 = getValue(st, "packets sent")) != -1)
		  {
			segmentsSent = is1;
			if (timeSinceLastTest <= 0) rate = -5;
			else {
				rate = (segmentsSent - prevsegmentsSent)/timeSinceLastTest;
				if(rate < 0) rate = -5;
			}
			tSegSentRate = rate;
			if (prevsegmentsSent >= 0) addValueToResultSet(index, segmentsSentRateIndex, rate);
			prevsegmentsSent = segmentsSent;
		  }
		  else
		  if (st.indexOf("retransmitted") >= 0)
	          {
	                // Among lines containing "retransmitted", only one that also contains "data
	                // packets" sets the retransmit counter.
	                ir = getValue(st, "data packets");
	                if (ir != -1) {

				double pct_Retrans;

			     segmentsRetrmt = ir;
			     if (timeSinceLastTest <= 0) {
	                                rate = -5;
				}
	                        else {
	                                rate = (segmentsRetrmt - prevsegmentsRetrmt)/timeSinceLastTest;
	                                if(rate < 0) rate = -5;
	                        }
			tSegRetrmtRate = rate;
	                if (prevsegmentsRetrmt >= 0) addValueToResultSet(index, segmentsRetrmtRateIndex, rate);
	                prevsegmentsRetrmt = segmentsRetrmt;

			// The percentage uses the sent rate parsed earlier in the same run, 0 if no sent line
			// came first. With no minimum, or a sent rate at or above it, 200 sent and 3
			// retransmitted give 1.5 and a zero sent rate gives 0; a sent rate below the minimum
			// gives -5.
			if((Segment_sent_rate >=0 && tSegSentRate >= Segment_sent_rate ) || (Segment_sent_rate < 0))
			{
              if(tSegSentRate >0 && tSegRetrmtRate >= 0)
	    	      pct_Retrans= (tSegRetrmtRate/tSegSentRate)*100;
              else
                  pct_Retrans= 0;
			}
			else pct_Retrans=-5;
               	                addValueToResultSet(index,pctRetrmtIndex, pct_Retrans);


			}//if

			     }//if retransmitted
			   }//for i

		  }//try

		 catch(Exception e){
		                // Only the local rates are set to -5 here; values added before the
		                // exception stay, and the result sets are still updated.
		                tSegRecvdRate = tSegSentRate = tSegRetrmtRate =
			        -5;
		 }

		updateAllResultSets();

		return true;
	}


	/**
	 * Returns the first token of a line containing key as a long, -5 when that token is not
	 * numeric, and -1 when the key is absent.
	 */
	private long getValue(String st, String key) {


	     if (st.indexOf(key) != -1) {
	    	  String value = st.trim();
	          StringTokenizer t = new StringTokenizer(value);

	          long pc = -5;
                  try{
	          pc =  Long.parseLong(t.nextToken());
                  }catch(Exception e){}
		  return pc;

	        }
	       return -1;
	}
}
