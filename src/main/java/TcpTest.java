/*
 * Collects TCP connection measures by running netstat -s -p tcp and a shell pipeline that counts
 * established TCP lines, turning the connection requests, connection accepts and embryonic
 * connection counters into rates over the time since the last run. executeTest calls initTest,
 * then getOtherInformation, then updateAllResultSets on both success and failure. Command output
 * is cached in static lists guarded by sync, so instances running within a third of
 * minMeasurePeriod reuse one netstat run, and stopTest clears that cache. When detailed diagnosis
 * is enabled, raw netstat lines are kept in al_DDOutput for TcpTest_DD.
 */
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

  public class TcpTest extends EgTest {
  /** netstat command used for the detailed diagnosis */
  String dd_Command1 = "";
  /**
   * True only when -reportNames is given as True or Yes in any case; it selects plain netstat
   * instead of netstat -n for the diagnosis output, and TcpTest_DD reads it to decide whether host
   * names are kept.
   */
  public boolean reportNames = false;
  /**
   * Raw netstat lines for the current run, read by TcpTest_DD; replaced on each fresh command run,
   * copied from total_DDOutput on a cache hit, and emptied by freeTest.
   */
  public ArrayList al_DDOutput = new ArrayList();
  /**
   * Shared copy of the last diagnosis lines, handed to any instance that hits the cache.
   */
  public static ArrayList total_DDOutput = new ArrayList();
	private long activeOpens, passiveOpens;
	private long currentConns, listenDropQ0s;
	/**
	 * Counter values from the previous run; they start at 0, and a parsing failure sets them to -1
	 * so the next reading only re-seeds them without adding a rate.
	 */
	private long prevActiveOpens;
	private long prevPassiveOpens;
	private long prevCurrentConns;
	private long prevListenDropQ0s;
	/**
	 * Result-set key built once from siteName and the two separators; every value is added under
	 * this key.
	 */
	private String index;

  /**
   * Loop counter for main only; being static, it is shared by all instances.
   */
  static int i=0;
  /**
   * Maximum number of diagnosis rows; 10 unless -Show_top supplies a parsable number.
   */
  public int ddDisplayLimit = 10;
  EgUtilities egutil = null;
  /**
   * Output of the last netstat -s run, shared by all instances and reused while younger than
   * minMeasurePeriod/3.
   */
  public static ArrayList al_lastResults=new ArrayList();
  /**
   * Lock object for every read and write of the static cache fields.
   */
  public static String sync = new String("as");
  /**
   * Time in milliseconds when al_lastResults was stored; stopTest resets it to 0.
   */
  private static long lastCacheTime = 0;
  /**
   * Cached output of the established-connection count pipeline.
   */
  private static ArrayList al_lastCurrentConns=new ArrayList();

  /**
   * Clears only this instance's diagnosis lines; the shared caches stay.
   */
  public void freeTest(){
    al_DDOutput.clear();
  }

  /**
   * Empties every shared cache so the next executeTest reruns the commands; getOtherInformation
   * calls it after each failure. Does nothing when caching is off.
   */
  public void stopTest(){
    if(cacheTestResults){
      synchronized(sync){
        al_lastResults.clear();
        total_DDOutput.clear();
        al_lastCurrentConns.clear();
        lastCacheTime = 0;
      }
    }
  }

	/**
	 * Manual run: executes the test three times 3 seconds apart, then once more after a 10-second
	 * pause, printing a separator after each of the first three.
	 */
	public static void main(String args[]) {

	         TcpTest t = new TcpTest(args);
	         while(i<3)
	         {
		   t.executeTest();
		   System.out.println("*************");
		   i++;
		   try{
		   Thread.sleep(3000);}catch(Exception e){}
	  	}
		try{
		   Thread.sleep(10000);}catch(Exception e){}
	        t.executeTest();
	}

	/**
	  * Constructor method to instantiate the testObject
	  */
	public TcpTest(String[] InputArray) {
		super(InputArray);
		int L = InputArray.length;
		String reportNames_Value=null;
    String DDDisplayLimitInput = null;
		// Each flag takes the following argument as its value, so a flag given last with no value
		// throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<L; i++)
		{
			if(InputArray[i].equalsIgnoreCase("-host"))
			{
				targetHost = InputArray[i+1];
			}
			else if(InputArray[i].equalsIgnoreCase("-reportNames"))
			{
				reportNames_Value=InputArray[i+1];
			}
      else if(InputArray[i].equalsIgnoreCase("-Show_top")){
        DDDisplayLimitInput = InputArray[i+1];
      }

		}
		// Without -host, the local host name is used.
		if(targetHost == null) targetHost = getHostName();
		if(reportNames_Value!=null)
		{
			// Only True or Yes, in any case, turn names on; any other value leaves reportNames
			// false.
			if(
				(reportNames_Value.equalsIgnoreCase("True")) || (reportNames_Value.equalsIgnoreCase("Yes"))
				)
			{
				reportNames = true;
			}
		}
		else
		{
			reportNames = false;
		}

    if(DDDisplayLimitInput != null){
      // none or an empty string keeps the default 10, and a value that does not parse, such as
      // ten, also falls back to 10, while -Show_top 25 gives 25.
      if(!DDDisplayLimitInput.equalsIgnoreCase("none") && DDDisplayLimitInput.length() > 0){
        try{
          ddDisplayLimit = Integer.parseInt(DDDisplayLimitInput);
        }catch(Exception e){
          ddDisplayLimit = 10;
        }
      }
    }
	  index = new String(siteName + siteAndInfoSeparator + infoFieldSeparator);
		// Five measures, matching result-set columns 0 to 4 declared at the end of the class.
		numOutputFields = 5;

    egutil=EgUtilities.createInstance();

  }
	/**
	  * Runs the test and updates the result sets.
	  */

	public boolean executeTest() {
	       // The result sets are updated whether or not gathering succeeds; the return value
	       // reports success.
	       initTest();

	       // Get The other information
	       if (!getOtherInformation()) {
	          updateAllResultSets();
	          return false;
	       }

	        updateAllResultSets();
	       return true;
	}

	/**
	 * Returns the first whitespace-separated token as a long when the trimmed line contains key,
	 * else -1; for "1520 connection requests" with key "connection requests" it gives 1520. A
	 * non-numeric first token throws NumberFormatException, which the caller's catch handles.
	 */
	private long getValue(String st, String key) {
	        String value = st.trim();

	        if (value.indexOf(key) != -1) {
	                StringTokenizer t = new StringTokenizer(value);
	                if (t.countTokens() != 0)
	                        return Long.parseLong(t.nextToken().trim());
	        }

	        return -1;
	}



    /**
     * Parses the single-number output of the established-connection pipeline and passes each
     * numeric token to addValueToResultSet as the current-connections value.
     */
    private boolean getCurrentConnections(ArrayList output) {
     String st = null;
     StringTokenizer t = null;
     long val =-1L;

     currentConns = -1L;

    // With no pipeline output, the inherited process is destroyed, errorMsg is set and false is
    // returned without adding a value.
    if (output == null || output.size() <= 0) {
	if(process != null) destroy(process);
	errorMsg = new String("netstat (current Connections) exception ");
      System.out.println("Failed to execute the command netstat -an command ");
	return false;
    }
                try{
                for(int i =0;i<output.size();i++)
                {
                  st = (String)output.get(i);
                  st = st.trim();
                  if (st.length() > 0) {
                     t = new StringTokenizer(st);

                        while (t.countTokens() != 0) {
                               val = Long.parseLong(t.nextToken().trim());
                              addValueToResultSet(index, currentConnsIndex, val);
                        }
                  }
                }
                }catch(Exception e){
                  System.out.println(" Exception in get Curent connections method ");
                  e.printStackTrace();
                  // A parse failure is logged and the method still returns true; the catch itself
                  // adds no value.
                  currentConns = -5L;
                }
       if(process != null) destroy(process);

       return true;
	}




	/**
	 * Fetches netstat statistics, from the shared cache or by running the commands, parses the
	 * three counters into rates and then records the current-connection count; returns false only
	 * when the statistics output is missing.
	 */
	private boolean getOtherInformation() {
		ArrayList Output1 = null;
		String st = null;
		String s1 = new String("netstat -s -p tcp");

		// -1 marks each counter as not yet read in this run.
		activeOpens = passiveOpens = listenDropQ0s = -1;


    ArrayList lastresults = null;
    ArrayList currConnsTmpVariable = null;
    ArrayList DDTempValue = null;

     // A cache hit needs cached statistics younger than a third of minMeasurePeriod; with
     // minMeasurePeriod 300000, results less than 100000 ms old are reused. The outer lists are
     // shallow-copied so a later stopTest clearing the shared lists does not empty this run's
     // copy.
     if(cacheTestResults){
       synchronized(sync){
        if(al_lastResults!=null && al_lastResults.size() > 0 &&
           System.currentTimeMillis() - lastCacheTime < (minMeasurePeriod/3)){
           lastresults = (ArrayList)al_lastResults.clone();
           if(total_DDOutput != null){
		     al_DDOutput = (ArrayList)total_DDOutput.clone();
          }
		  if(al_lastCurrentConns != null){
		    currConnsTmpVariable = (ArrayList)al_lastCurrentConns.clone();
		  }
        }
       }
     }

    // On a miss both commands are run; the code treats element 0 of each returned list as the
    // output lines and requires at least two elements.
    if(lastresults== null || lastresults.size() == 0 ){
      lastresults = egutil.getExecOutputLines(s1);
      // The shell pipeline counts netstat lines containing both tcp and EST, printing a single
      // number.
      String cmd[] =  {"/bin/sh", "-c", "netstat -an | grep tcp | grep EST | wc -l"};
      currConnsTmpVariable = egutil.getExecOutputLines(cmd);
    EgTestInfo ti = new EgTestInfo("agent");

    // Diagnosis output is gathered only when detailed diagnosis is enabled for this entity.
    if (!ti.isDDDisabled(entity)) {
   		if(reportNames){
   			dd_Command1 = "netstat";
			    DDTempValue = egutil.getExecOutputLines(dd_Command1);
   		}else{
   			dd_Command1 = "netstat -n";
			   DDTempValue = egutil.getExecOutputLines(dd_Command1);
   		}
    }

    if(DDTempValue != null && DDTempValue.size() >= 2){
	    al_DDOutput = (ArrayList)DDTempValue.get(0);
    }

      // Only results with at least two elements are cached, and only storing the statistics
      // updates lastCacheTime, so a failed run never refreshes the cache age.
      if(cacheTestResults){
         synchronized(sync){
           if(lastresults!=null && lastresults.size() >= 2){
                 al_lastResults=(ArrayList)lastresults.clone();
                 lastCacheTime = System.currentTimeMillis();
           }
           if(currConnsTmpVariable != null && currConnsTmpVariable.size() >= 2){
             al_lastCurrentConns=(ArrayList)currConnsTmpVariable.clone();
           }
           if(al_DDOutput!=null){
            total_DDOutput=(ArrayList)al_DDOutput.clone();
           }
         }
      }
    }

    // Missing statistics clear the shared cache, so the next run executes the commands again.
    if(lastresults == null || lastresults.size() < 2){
      System.err.println("TcpTest Error in executing the command ...");
      stopTest();
      return false;
    }

    Output1 = (ArrayList)lastresults.get(0);
		try {

	        if (Output1 == null || Output1.size() <= 0) {
	                if(process != null) destroy(process);
	                 errorMsg = new String("netstat (Others) exception ");
	                 stopTest();
	                 return false;
	        }
                 // Every line is tested against all three keys in turn, so any line mentioning a
                 // phrase sets that counter.
                 for(int i = 0;i<Output1.size(); i++){
                 st = (String)Output1.get(i);
                 double val1 = -5L;

                 long pc = getValue(st, "connection requests");
                 if (pc != -1) {
                       activeOpens = pc;
                       if (timeSinceLastTest <= 0) val1 = -5;
                       else {
                         // For 1500 requests now, 1200 before and a timeSinceLastTest of 60, the
                         // rate is 5; a counter that went down, such as after a reset, gives -5.
                         val1 = (activeOpens - prevActiveOpens)/timeSinceLastTest;
                         if(val1 < 0) val1 = -5;
                       }
                       // The rate is added only while the previous value is non-negative, so after
                       // a failure reset the first reading just becomes the new baseline.
                       if (prevActiveOpens >= 0) addValueToResultSet(index, outgoingConnRateIndex, val1);
                       prevActiveOpens = activeOpens;
                 }

                 pc = getValue(st, "connection accepts");
                 if (pc != -1) {
                       passiveOpens = pc;
                       if (timeSinceLastTest <= 0) val1 = -5;
                       else {
                         val1 = (passiveOpens - prevPassiveOpens)/timeSinceLastTest;
                         if(val1 < 0) val1 = -5;

                       }
                       if (prevPassiveOpens >= 0) addValueToResultSet(index, incomingConnRateIndex, val1);
                       prevPassiveOpens = passiveOpens;
                 }
                 // Completed-connection drops have no counter here; 0.0 is added for every output
                 // line.
                 addValueToResultSet(index,completedConnDropsIndex,0.0);
                 // Embryonic-connection drops feed the half-open drop rate, computed like the
                 // other two.
                 pc = getValue(st, "embryonic connection");
                 if (pc != -1) {
                    listenDropQ0s = pc;
                    if (timeSinceLastTest <= 0) val1 = -5;
                    else {
                      val1 = (listenDropQ0s - prevListenDropQ0s)/timeSinceLastTest;
                      if(val1 < 0) val1 = -5;
                    }
                    if (prevListenDropQ0s >= 0) addValueToResultSet(index,halfOpenConnDropsIndex,val1);
                    prevListenDropQ0s = listenDropQ0s;
                 }
                 }
                 // Without usable pipeline output the current-connections column gets -5.
                 if(currConnsTmpVariable == null || currConnsTmpVariable.size() < 2){
	              addValueToResultSet(index, currentConnsIndex, -5.0);
                      }else{
	                  ArrayList makeProperList = (ArrayList)currConnsTmpVariable.get(0);
	                  getCurrentConnections(makeProperList);
	                }
        }catch(Exception e){
                // Any parsing exception sets all five columns to -5, resets the previous counters
                // to -1 and clears the shared cache; the method still returns true.
                prevActiveOpens = prevPassiveOpens = prevListenDropQ0s = -1;
                addValueToResultSet(index, outgoingConnRateIndex, -5.0);
                addValueToResultSet(index, incomingConnRateIndex, -5.0);
                addValueToResultSet(index, completedConnDropsIndex,  -5.0);
                addValueToResultSet(index, halfOpenConnDropsIndex, -5.0);
								addValueToResultSet(index, currentConnsIndex, -5.0);
                stopTest();
          }
     if(process != null) destroy(process);
     return true;
	}





 /**
  * Starts the command array and returns readers with stdout at slot 1 and stderr at slot 2,
  * leaving slot 0 null; returns null when the command cannot be started.
  */
 public BufferedReader[] executeProgram(String s[]) {
        Runtime rt = Runtime.getRuntime();

        BufferedReader output[] = new BufferedReader[3];
        output[0] = output[1] = output[2] = null;
        Process process = null;
        try {
                 process = rt.exec(s);
                 output[2] = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                 output[1] = new BufferedReader(new InputStreamReader(process.getInputStream()));

        }catch(Exception e) {
                output = null;
        }

        return output;
  }




  /**
   * Result-set column for each measure: 0 incoming rate, 1 outgoing rate, 2 current connections, 3
   * completed drops, 4 half-open drops.
   */
  private int currentConnsIndex = 2;
  private int outgoingConnRateIndex = 1;
  private int incomingConnRateIndex = 0;
  private int completedConnDropsIndex = 3;
  private int halfOpenConnDropsIndex = 4;
	}
