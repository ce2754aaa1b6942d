/*
 * Runs periodic web server measurements on its own thread and sends the results to the manager's
 * data collector at mgrIp and mgrPortNo. startTester turns each configuration line into a
 * WebServerTest through generateTest, which appends the period and a resolved -hostIp argument,
 * and then starts the thread. run loops until updateTester yields null. On each pass it executes
 * each valid test and flattens every result set into tab-separated lines. It also copies lines for
 * other ports the same server serves, sends the batch with outputResults and sleeps for
 * measurePeriod.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
* WebServerTester is a child of WebAdapterTester and controls
* measurement of Web Servers.
*
* measurePeriod is the period between when measurements
* start.
*
* @see WebServerTest
*
* mgrIp and mgrPortNo refer to the manager's data collector,
* to which the results are sent.
*/

public class WebServerTester extends WebAdapterTester {

    private boolean debug = false;

    public WebServerTester (ThreadGroup tg,
                            String testerName,
                            EgMainAgent parentAgent,
                            String mgrIp,
                            String mgrPortNo,
                            Long instancePtr) {
        super (tg,
               testerName,
               "WebServerTest",
               parentAgent);
        this.mgrIp = mgrIp;
        this.mgrPortNo = mgrPortNo;
    }

    public void startTester (String lines[], Integer msPeriod) {

        // measurePeriod must be set before the loop below, because generateTest turns it into the
        // -period argument as milliseconds divided by 1000, e.g. 300000 becomes 300.
        measurePeriod = msPeriod;

        tests = new WebServerTest [lines.length];
        for (int n = 0; n < tests.length; n++)
            tests [n] = generateTest (lines [n]);

        // Starts run() on this thread; an entry of tests is null when its line lacked -host or
        // -port or named a host that does not resolve.
        this.start();
    }

// Add " -period measurePeriod" and " -hostIp <address>" as additional
// arguments for WebServerTest
//
    public EgTest generateTest (String line) {

        WebServerTest ret = null;
        String str = line  + " -period " + (measurePeriod/1000);
        StringTokenizer st = new StringTokenizer(str, " ");
        String[] tokens = new String[st.countTokens()+2];
        int i = 0;
        while(st.hasMoreTokens()){
             tokens[i++] = st.nextToken();
        }
        String port = null;
        // The scan stops before the two spare slots, so only tokens taken from the line are
        // matched.
        for (i =0; i < tokens.length -2; i++) {
            if (tokens[i].equals("-port")) {
               port = new String(tokens[i+1]);
               break;
            }
        }

        if (port == null)
          return null;

        String host = null;
        for (i =0; i < tokens.length -2; i++) {
            if (tokens[i].equals("-host")) {
               host = tokens[i+1];
               break;
            }
        }

        if (host == null)
          return null;

        String hostIp = null;
        // A host name is resolved to its address text so the test always receives a numeric
        // -hostIp; a failed lookup is logged and the line yields no test.
        if (!isIpAddress(host)){
         InetAddress ia = null;
         try {
            ia = InetAddress.getByName(host);
         } catch (UnknownHostException e){
              logToErrorFile ("ERROR", entity, host + "is not a" +
                 " valid Host Name or IpAddress ");
                return null;
         }
         hostIp = ia.getHostAddress();
        } else {
          hostIp = host;
        }

        tokens [tokens.length -2] = "-hostIp";    
        tokens [tokens.length -1] = hostIp;

        ret  = new WebServerTest (tokens);
        // host and port are kept on the test so run can match it against other tests with
        // isMultiPortServer.
        ret.host = hostIp;
        ret.port = port;

        return ret;
    }

    public void run () {

        initializeEgTester ();

        reinitOnMeasurePeriodChange = true;

	/*
	* forever
	*/
        while (true) {

          ArrayList aList = new ArrayList();

            // updateTester may replace the array with a new set of tests; a null return ends the
            // thread.
            tests =
                updateTester (tests);

            if (tests == null) {
                System.out.println (entity + ": STOPPING TESTER!");
                return;
            }

            checkForUniqueTests (tests);

	    for (int n = 0; n < tests.length; n++) {

            if (tests [n] == null ) {
                continue;
            }

            if (! tests[n].isValid) {
                 continue;
            }
            
            // A failed run is only logged; whatever result sets the test holds are still reported
            // below.
            if (!tests[n].executeTest()) {
                   logToErrorFile ("ERROR", entity, tests[n].errorMsg);
            }

           // Rebuild results in reporting name format
     
           Enumeration eb = tests[n].results.keys();
           while (eb.hasMoreElements()) {
            String index  = (String) eb.nextElement();
            EgResultSet resultSet  =
                     (EgResultSet) tests[n].results.get(index);

             // getSiteAndInfo splits the result set's index into a site and an info part; an index
             // it cannot split is not reported.
             String[] siteAndInfo = getSiteAndInfo(resultSet.index);
             if (siteAndInfo == null) continue;
             String head = tests[n].reportingName + "\t"
                      + tests[n].portNo + "\t"
                      + siteAndInfo[0] + "\t"
                      + siteAndInfo[1] + "\t"
                      + tests[n].measurementHost + "\t"
                      + tests[n].testDateAndTime;

                // Each value is followed by its threshold state, so values 2.0 and 5.0 give a tail
                // of tab, 2.0, tab, state, tab, 5.0, tab, state.
                String tail = new String("");
                for (int k = 0; k < resultSet.values.length; k++){
                      tail = tail + "\t" + resultSet.values[k] + "\t"
                              + resultSet.thresholds[k].state;
                }

              aList.add(head + tail);

            // Check if web server serves any other port and if so
            // we can report the same entry but with different
            // reporting name and port no.
 
               for (int m = 0; m < tests.length; m++) {
                  if (tests [m] == null ) {
                    continue;
                  }
                  // Only tests that are not valid, and so are never executed themselves, are
                  // candidates; when isMultiPortServer matches their host and port to test n, test
                  // n's line is repeated under their reporting name and port.
                  if (tests[m].isValid) {
                    continue;
                  }
                  if (m==n) continue;
                  if (((WebServerTest) tests[m]).host == null) continue;
                  if (((WebServerTest) tests[m]).port == null) continue;
                  if(isMultiPortServer(
                         ((WebServerTest) tests[m]).host,
                         ((WebServerTest) tests[m]).port,
                          (WebAdapterTest) tests[n])) {
                     head = tests[m].reportingName + "\t"
                          + ((WebServerTest) tests[m]).port + "\t"
                          + siteAndInfo[0] + "\t"
                          + siteAndInfo[1] + "\t"
                          + tests[m].measurementHost + "\t"
                          + tests[n].testDateAndTime;

                     aList.add(head + tail);
                  }
              }

            }

	  }

           String[] result = new String[aList.size()];

           for(int k =0; k < aList.size(); k++)
               result[k] = (String)aList.get(k);

           // All lines collected in this pass go to the manager as one batch, then the thread
           // sleeps for measurePeriod.
           outputResults (result, mgrIp, mgrPortNo);

	   this.suspendTesterForPeriod (measurePeriod);
	}
    }

}
