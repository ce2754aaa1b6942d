/*
 * Runs a periodic loop that executes web site tests for several servers and forwards their
 * per-site results to a manager. startTester turns each test argument string into a test through
 * generateTest, which resolves the host to an IP address and appends it as extra arguments, and
 * then starts the thread whose run method does the work. In each cycle, run uses the agent
 * topology to learn which sites exist and which sites belong to each server:port pair, filters
 * result sets against that, formats tab-separated lines and sends them with outputResults. Two
 * caches, one of known-valid sites and one of sites per server, are cleared whenever the topology
 * reports an update.
 */
import com.eg.EgAgentTopoInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WebSiteTester extends WebAdapterTester {
    private boolean debug = false;
	// Caches the web site list for each server
	private Hashtable serverSiteMapping = new Hashtable();
    /**
     * Holds sites already found in the topology list, keyed by name with a true value, so
     * isWebSiteValid can skip rescanning the list; run replaces it on every topology update.
     */
    private Hashtable validWebSites = new Hashtable();
	/**
	 * Topology source for the whole tester: both caches are filled from it, and its checkForUpdate
	 * result decides when they are thrown away.
	 */
	private EgAgentTopoInfo topoInfo = new EgAgentTopoInfo("agent");
    
	/**
	 * The measurePeriod argument is not stored here; startTester sets the period that the tests
	 * and the loop use.
	 */
	public WebSiteTester(ThreadGroup tg, String tname, EgMainAgent ag,
			String mgrIp, String mgrpno, Long measurePeriod) {
		super(tg, tname, "WebSiteTest", ag);
		this.mgrIp = mgrIp;
		this.mgrPortNo = mgrpno;
	}
	

	/**
	 *  executes test against multiple servers
	 */
    public void startTester(String[] holdTests, Integer period) {
		// Must be set before the generateTest calls below, since each test string gets this period
		// appended to it.
		measurePeriod = period.intValue();
		// A slot stays null when generateTest rejects its string, and run skips null slots.
		tests = new WebSiteTest[holdTests.length];
		for (int i = 0; i < holdTests.length; i++) {
			tests[i] = generateTest(holdTests[i]);
		}
		start();
	}

    public EgTest generateTest(String str) {
        WebSiteTest test = null;
        // Example: a measurePeriod of 300000 appends " -period 300", the period in whole seconds
        // by integer division.
        String strNew = new String(str+" -period "+measurePeriod/1000);
	    StringTokenizer st = new StringTokenizer(strNew, " ");
	    int numArgs = st.countTokens();
	    // Two spare slots past the parsed tokens receive "-hostIp" and the resolved address at the
	    // end.
	    String[] args = new String[numArgs+2];
	    for (int i = 0; i < numArgs; i++) {
		    args[i] = st.nextToken();
	    }
	    // Parse and save the port number
	    String portNo = null;
	    for (int i = 0; i < numArgs; i++) {
	        if (args[i].equals("-port")) {
                portNo = new String(args[i+1]);
                break;
            }
        }
        // A string without -port yields no test, and the same holds below for a missing -host.
        if (portNo == null)
            return null;
	    
	    // parse out the ipAddress and pass it to the WebSiteTest
	    String host = null;
	    for (int i = 0; i < numArgs; i++) {
	        if (args[i].equals("-host")) {
	            host = args[i+1];
	            break;
	        }
	    }
	    if (host == null) {
	        return null;
	    }
	    String ipAddress;
	    // A name is resolved once, here; a lookup failure is logged and the string is dropped with
	    // a null result.
	    if (!isIpAddress(host)) {
	        InetAddress laddr;
	        try {
	            laddr = InetAddress.getByName(host);
	        } catch (UnknownHostException e) {
	            logToErrorFile("ERROR", entity,
	                    host+" is not valid"+" Host Name or IpAddress ");
	            return null;
	        }
	        ipAddress = laddr.getHostAddress();
	    } else {
	        ipAddress = host;
	    }
	    args[numArgs] = "-hostIp";
	    args[numArgs+1] = ipAddress;
	    test = new WebSiteTest(args);
	    // host and port are kept on the test so run can match it with other tests on the same
	    // machine.
	    test.host = ipAddress;
	    test.port = portNo;
	    return test;
	    
	}

	public void run() {
		boolean monitoring = true;
		String[] webSites;
		
		// When the site list is empty or absent, the loop starts idle and resumes only after
		// checkForUpdate reports a change that brings sites.
		webSites = topoInfo.getWebSites();
		if (webSites == null || webSites.length == 0) {
			// no sites to monitor
			monitoring = false;
        }
		
		int i, j;
		String line;
		
		ArrayList output = null;

		webSites = null;
		// Both caches start empty, so the first cycle reads fresh topology data.
		validWebSites = new Hashtable();
		serverSiteMapping = new Hashtable();
		this.initializeEgTester();
		reinitOnMeasurePeriodChange = true;
		ArrayList oldtestingServerNames = new ArrayList();
		ArrayList testingServerNames = new ArrayList();
		while (true) {
			// updateTester may replace the test array; a null result means the tester has been
			// told to stop, and the thread ends.
			tests = updateTester(tests);

			if (tests == null) {
				System.out.println(entity + ": STOPPING TESTER!");
                return;
			}
			
			// On a topology update the monitoring flag is recomputed and both caches are
			// discarded, so later lookups see the new data.
			if (topoInfo.checkForUpdate()) {
				webSites = topoInfo.getWebSites();
				if (webSites != null && webSites.length != 0) {
					monitoring = true;
                } else {
                    monitoring = false;
                }
				webSites = null;
                validWebSites = new Hashtable();
				serverSiteMapping = new Hashtable();
			}
			
			// With nothing to monitor, the thread only sleeps for one period per cycle and runs no
			// tests.
			if (!monitoring) {
				this.suspendTesterForPeriod(measurePeriod);
				continue;
			}
			
			this.checkForUniqueTests(tests);
            output = new ArrayList();
           	// The distinct reporting names of the previous cycle are kept so that added or removed
           	// servers can be detected.
           	oldtestingServerNames = testingServerNames;
           	testingServerNames = new ArrayList();
           	for (i = 0; i < tests.length; i++) {
           		if (tests[i] == null)
           			continue;
           		if(testingServerNames.contains(tests[i].reportingName))
           			continue;
           		testingServerNames.add(tests[i].reportingName);
           	}
           	boolean reread = false;
           	// reread is true when the set of reporting names differs from the last cycle; each
           	// test receives it together with the current name list.
           	reread = isDiff(testingServerNames, oldtestingServerNames);
           	
            for ( i = 0 ; i < tests.length ; i++) {
                if ((tests[i] == null) || !tests[i].isValid)
                    continue;
                
                ((WebSiteTest)tests[i]).reportingNames = testingServerNames;
                ((WebSiteTest)tests[i]).reread = reread;
                
                // A failed run is logged, but any results the test holds are still walked below.
                if(!tests[i].executeTest()) {
                    logToErrorFile("ERROR", entity, tests[i].errorMsg);
                }
                Enumeration e = tests[i].results.keys();
                while (e.hasMoreElements()) {
                	String aResultSet = (String)e.nextElement();
                    EgResultSet ars = (EgResultSet)tests[i].results.get(aResultSet);
                    // siteInfo[0] is used as the site name and siteInfo[1] as the extra info
                    // field.
                    String[] siteInfo = getSiteAndInfo(ars.index);
                    if ( (siteInfo == null) || (siteInfo.length == 0) )
                        continue;
                    if(!isWebSiteValid(siteInfo[0])) {
                    		// Result sets for sites no longer in the topology are removed from the
                    		// test itself, not just skipped.
                    		tests[i].results.remove(aResultSet);
                    		continue;
                    }
                    // The line holds reportingName, port, site, info, measurement host and test
                    // time, then one value and threshold-state pair per measure, all tab
                    // separated; two measures give 6 + 4 fields.
                    line = tests[i].reportingName+"\t"+
                					tests[i].portNo+"\t"+
                					siteInfo[0]+"\t"+
                					siteInfo[1]+"\t"+
                					tests[i].measurementHost+"\t"+
                					tests[i].testDateAndTime;
                    String valuesStr = "";
                    for (j = 0; j < ars.values.length; j++) {
                        valuesStr += "\t"+ars.values[j]+
                        				"\t"+ars.thresholds[j].state;
                    }
                    line += valuesStr;
	            	String [] serverSites = getWebSitesForServer(tests[i].reportingName+":"+tests[i].portNo);
	            	// The line is sent only when this site is configured for this test's
	            	// server:port.
	            	if (isWebSiteInList(serverSites, siteInfo[0])){
	                    output.add(line);
	            	}
                    WebSiteTest tst = (WebSiteTest)tests[i];
	                // The same values are also reported under each other test that is not valid,
	                // has host and port set, and that isMultiPortServer matches to test i, if the
	                // site is configured for that test's server and port; the timestamp stays that
	                // of test i.
	                for (j = 0; j < tests.length; j++) {
	                    tst = (WebSiteTest)tests[j];
	                    if ( (tests[j] == null) || (j == i) || tests[j].isValid || (tst.host == null) || (tst.port == null)) {
	                        continue;
                        }
	                    
	                    if (isMultiPortServer(tst.host, tst.port, ((WebSiteTest)tests[i]))) {
	                    	String[] aNewList = getWebSitesForServer(tests[j].reportingName+":"+tst.port);
	                    	if (isWebSiteInList(aNewList, siteInfo[0])){
		                        line = tests[j].reportingName+"\t"+
							                    tst.port+"\t"+
							                    siteInfo[0]+"\t"+
							                    siteInfo[1]+"\t"+
							                    tests[j].measurementHost+"\t"+
							                    ((WebSiteTest)tests[i]).testDateAndTime;
		                        
		                        line += valuesStr;
	                        	output.add(line);
	                        }
	                    }
	                }
                }
            }
            String[] outputArray = new String[output.size()];
            for (j = 0; j < output.size(); j++) {
                outputArray[j] = (String)output.get(j);
            }
            
            // All lines of the cycle go out in one call, and then the thread sleeps a full period
            // before the next cycle.
            outputResults(outputArray, mgrIp, mgrPortNo);
            suspendTesterForPeriod(measurePeriod);

		}
	}
	
	/**
	 * Uses exact, case-sensitive matching; a null list counts as no match.
	 */
	private boolean isWebSiteInList (String[] webSites, String webSite) {
		if (webSites == null)
			return false;
		
		for (int k = 0; k < webSites.length; k++) {
			if (webSites[k].equals(webSite))
				return true;
		}
		return false;
	}
    
	// to compare old and new list of server instances and return true if any refeshness ( add/delete/update ) found
	private boolean isDiff(ArrayList newls, ArrayList oldls)
    {
		if(newls == null && oldls == null)
			return false;
		if(newls == null || oldls == null)
			return true;
		// The comparison ignores order: ["a","b"] against ["b","a"] gives false. The size check
		// plus containment both ways also catches duplicates: ["a","a"] against ["a","b"] has
		// equal sizes, but "b" is missing from the new list, so the result is true.
		if(newls.size() != oldls.size())
			return true;
		
		int i ;
		for( i = 0;i < newls.size();i++)
		{
			if(!oldls.contains(newls.get(i)))
				return true;
		}
		for( i = 0;i< oldls.size();i++) 
		{
			if(!newls.contains(oldls.get(i)))
				return true;
		}
		return false;
	}
	
	/**
	 * Only positive answers are cached; an unknown site is looked up in the topology again on
	 * every call.
	 */
	private boolean isWebSiteValid (String webSite) {
    	if (validWebSites.containsKey(webSite))
    		return true;
    		
		String[] webSites = topoInfo.getWebSites();
		if (webSites == null || webSites.length == 0) {
			// no sites to monitor
           return false;
        }
		for (int k = 0; k < webSites.length; k++) {
			if (webSites[k].equals(webSite)) {
				validWebSites.put(webSite, new Boolean(true));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keyed as "name:port". A null answer is cached as an empty list, so it is not looked up again
	 * until the caches are reset.
	 */
	public String[] getWebSitesForServer (String serverName) {
		if (serverSiteMapping.containsKey(serverName)) {
			return (String[])serverSiteMapping.get(serverName);
		} else {
			String[] returnValue = topoInfo.getWebSitesForServer(serverName);
			if (returnValue == null) returnValue = new String[0];
			serverSiteMapping.put(serverName, returnValue);
			return returnValue;
		}
	}
}
