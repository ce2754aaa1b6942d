/*
 * Collects per web site counters for one server port from shared memory through native calls and
 * turns them into result-set values. executeTest first finds the shared memory id through the
 * adapter files and attaches with checkShmid. It then pushes each site's categories, patterns and
 * aliases with sendConfigInfo, reads each site's counters with getResult and detaches with
 * finishTest. openConfigFile supplies that configuration from the agent's topology info,
 * rebuilding the site, alias and category arrays only when the topology has changed or reread is
 * set. Because finishTest detaches but keeps shmId, each later call re-attaches before reading.
 */
import com.eg.EgAgentTopoInfo;

import java.util.ArrayList;

/**
* WebSiteTest collects per web site statistics from the
* shared memory of the web adapter through native calls.
*
* @see WebAdapterTest
*/

public class WebSiteTest extends WebAdapterTest {

	static {System.loadLibrary("eg_reptr_site");
	}

    /**
     * Reporting names whose sites, on each collected port, are merged into the monitored site list
     * by openConfigFile.
     */
    public ArrayList reportingNames = new ArrayList ();

    /**
     * When set, the next openConfigFile call rebuilds the configuration even if the topology
     * reports no update; that call clears it.
     */
    public boolean reread = false;

    /**
     * Positions of each metric within a site's result set as used by addValueToResultSet; they are
     * separate from the slot numbers of webSiteResult, which executeTest maps explicitly.
     */
    private int connectionRateIndex         = 0;
    private int requestRateIndex            = 1;
    private int kbytesSentRateIndex         = 2;
    private int kbytesRecvdRateIndex        = 3;
    private int pctErrorsIndex              = 4;
    private int pctAbortsIndex              = 5;
    private int pct300sIndex                = 6;
    private int pct400sIndex                = 7;
    private int pct500sIndex                = 8;
    private int numCurrentRequestsIndex     = 9;

    /**
     * Caps read from the shared configInfo; openConfigFile truncates sites, aliases and categories
     * to them, and they size the arrays passed to sendConfigInfo.
     */
    private int MAX_NUM_CATEGORIES     =
        WebSiteTest.configInfo.maxCategories;

    private int MAX_NUM_WEBSITES       =
        WebSiteTest.configInfo.maxNumWebSites;

    private int MAX_NUM_ALIASES        =
        WebSiteTest.configInfo.maxAliasSites;

    private int[] aliasSiteCount = null;

    private String index;
    /**
     * Receives one site's counters from getResult and is overwritten for each site, so values must
     * be taken out before the next site is read.
     */
    private double webSiteResult[];
    /**
     * Per-site arrays rebuilt by openConfigFile and indexed 0 to numWebSites-1; categoryInfo[i][j]
     * holds the pattern for categoryName[i][j].
     */
    private String[] webSites;
    private String [][] categoryName;
    private String [][] categoryInfo;
    private String [][] aliasSites;
    /**
     * Set from the -period argument and passed to sendConfigInfo; it stays 0 when no -period value
     * parses.
     */
    private int monitorPeriod;
    private int numWebSites;
    private int categoryCount[];
    private long lastModifiedTime = 0;
    private boolean debug = false;
    /**
     * Set when openConfigFile rebuilds the configuration; while it is true, executeTest resends
     * config and reports no values.
     */
    private boolean isConfigFileModified = false;
    private EgAgentTopoInfo topo = null;
    /**
     * Address returned by checkShmid for the attached segment, or -1 when detached; every detach
     * path resets it to -1 so the same address is not detached twice.
     */
    private long sharedMemPtr = -1L ;


    // jni native functions.
    public native boolean detachSharedId( long ptr);
    /**
     * A return of -1 means the segment for shm_id is not available, which executeTest treats as a
     * failure and clears shmId.
     */
    public native long checkShmid(int shm_id);

    public native boolean sendConfigInfo( int site_index,
                                        String [] category_names,
                                        String [] category_patterns,
                                        int no_categories,int shm_id,int period,
                                        String siteName,int no_sites,
                                         String [] aliases,int no_aliases,long ptr);

    /**
     * Fills results with the counters of site_index; a false return makes executeTest reset and
     * fail.
     */
    public native boolean getResult(int site_index,double []results,int no_structures,int shm_id,
                 int last_ind,long ptr);

    public static void main (String [] args) {

        WebSiteTest tbs =
            new WebSiteTest (args);
        tbs.executeTest ();
    }

    // Sample call.
    // WebSiteTest -host www.site.example -port 80 -period 300

    public WebSiteTest (String args[]) {

        super (args);

        // The process exits unless there are at least six arguments beginning with -host <name>
        // -port <port>; the -period pair may follow anywhere.
        if (args.length < 6 ||
            !args[0].equalsIgnoreCase("-host") ||
            !args[2].equalsIgnoreCase("-port")){
            System.err.println
                ("Usage: WebSiteTest -host <serverName> -port <portNo> " +
                 "-period <period> \n");
               System.exit(-1);
        }

        // Ten output fields, one for each index constant above; webSiteResult gets the same length
        // for getResult.
        numOutputFields = 10;
        webSiteResult = new double[numOutputFields];

        targetHost = new String (args [1]);
        portNo = new String (args [3]);

        // The first -period followed by a parsable number sets monitorPeriod and ends the
        // constructor; an unparsable value is printed and the scan continues.
        for(int i = 0 ; i < args.length; i++){
            if(args[i].equalsIgnoreCase("-period")){
               try {
               this.monitorPeriod = Integer.parseInt(args[i+1]);
               return;
               }catch(NumberFormatException e){
                 e.printStackTrace();
               }
            }
        }
    }


    /**
     * stopTest and resetTest detach any attached segment and forget shmId, so the next executeTest
     * looks the id up again in the adapter files.
     */
    public void stopTest () {

        if(debug)
        System.out.println("STOPPING TEST with shmid " + shmId);

        if (sharedMemPtr != -1L) {
          detachSharedId(sharedMemPtr);
          sharedMemPtr = -1L;
        }

        shmId = -1;
    }

    public void resetTest (){
      if (sharedMemPtr != -1L) {
          detachSharedId(sharedMemPtr);
          sharedMemPtr = -1L;
      }

       shmId = -1;
    }

    /**
     * Detaches but keeps shmId, so the next executeTest re-attaches to the same segment instead of
     * searching the adapter files.
     */
    public void finishTest () {

       if (sharedMemPtr != -1L) {
          detachSharedId(sharedMemPtr);
          sharedMemPtr = -1L;
       }

       sharedMemPtr =-1L;
    }

    // access the adapter file to get the specified information.
    // get the list of web sites supported by the host on this port.
    //

    public boolean executeTest () {

        initTest();

        // When the adapter file is gone, the cached segment is dropped so it is searched for
        // again.
        if (!isFileExist ()) {
            resetTest ();
        }

        // without a shmid, look it up in the adapter files and
        // send the config info to the shared memory

        if (shmId == -1) {

            // When searchFiles fails, the test fails; when it succeeds but shmId is still -1, the
            // test returns true with no values.
            if (!super.searchFiles()) {

                System.out.println("failed to open  webadapterFile for "
                 + reportingName + ":" + portNo);
                errorMsg = new String("WebAdapterData file for "
                  + reportingName + ":" + portNo + " could not be opened");

		updateAllResultSets ();

                return false;
            }

            if (shmId == -1) {

		updateAllResultSets ();

                return true;

             }

             // check if this shared memory exists in the system.
        try{
          // A result of -1 or a RuntimeException clears shmId, so the next call searches the
          // adapter files again.
          this.sharedMemPtr= checkShmid(shmId);
          if(debug)
          System.out.println("CHECK SHMID Site " + "returns " + sharedMemPtr);

          if (sharedMemPtr == -1) {
          errorMsg = new String ("Shared memory " + shmId +
              " not available for " + reportingName + ":" + portNo);
		  shmId = -1;

                 updateAllResultSets ();

          return false;
          }
          } catch (RuntimeException e){
          shmId = -1;
          errorMsg = new String ("JNI Exception in checkShmid() for "
            + reportingName + ":" + portNo);

              updateAllResultSets ();

          return false;
          }

            // When openConfigFile returns false, the segment is released and the call still
            // returns true.
            if (!openConfigFile()) {
	            resetTest ();
            updateAllResultSets ();
          return true;
          }

        try {
        // Config is sent under lockForConfigChanges, one call per site, each passing the total
        // site count and that site's alias and category rows.
        synchronized(lockForConfigChanges){
              // send the config info.
              for( int i=0;i<numWebSites;i++) {
                   boolean status = sendConfigInfo(i,categoryName[i],
                                categoryInfo[i],categoryCount[i],
                                shmId,
                                monitorPeriod,
                                webSites[i],
                                numWebSites,
                                aliasSites[i],
                                aliasSiteCount[i],
                                this.sharedMemPtr);

                if( status == false ) {
                   resetTest ();
                   errorMsg = new String("could not send config info for "
                    + reportingName + ":" + portNo);

                 updateAllResultSets ();

                   return false;
                } // if
             }
        // Clearing the flag means later calls resend config only after openConfigFile sees a
        // topology change.
        isConfigFileModified = false;
        }

        } catch (RuntimeException e){
           resetTest ();
        errorMsg = new String(" Jni Return False in sendConfigInfo() for "
            + reportingName + ":" + portNo);
            updateAllResultSets ();
       return false;
          }

        try{
        // This first pass reads every site but adds no values, so a newly found segment reports
        // nothing until the following call.
        for( int i=0;i<numWebSites;i++) {

                 boolean status = getResult(i,webSiteResult,
                         numStructures,shmId,numWebSites-1,
                          this.sharedMemPtr);
                 if( status == false ) {
                      resetTest ();
                      errorMsg = new String ("Shared memory"
                          + "not found for "
                         + reportingName + ":" + portNo);

                       updateAllResultSets ();

                      return false;
                }
           }
        }
        catch(RuntimeException e){
            resetTest();
        errorMsg = new String("Jni Return False in getResult() for "
           + reportingName + ":" + portNo);

        updateAllResultSets () ;

        return false;
        }

        updateAllResultSets ();

        finishTest();

        return true;
        }

        // re-attach to the shared memory if needed.
        if (sharedMemPtr < 0L && shmId >= 0) {
        try{
          this.sharedMemPtr= checkShmid(shmId);
          if(debug)
          System.out.println("CHECK SHMID Site " + "returns " + sharedMemPtr);

          if (sharedMemPtr == -1) {
          errorMsg = new String ("Shared memory " + shmId +
              " not available for " + reportingName + ":" + portNo);
		  shmId = -1;

                 updateAllResultSets ();

          return false;
          }
          } catch (RuntimeException e){
          shmId = -1;
          errorMsg = new String ("JNI Exception in checkShmid() for "
            + reportingName + ":" + portNo);

              updateAllResultSets ();

          return false;
          }
        }

        // openConfigFile sets isConfigFileModified when the topology changed; the config is then
        // resent, and this call's counters are read but not reported.
        if (!openConfigFile()) {
	    resetTest ();
            updateAllResultSets ();
            return true;
        }

        // resend the config info only if it has changed.
        if (isConfigFileModified) {
        try {
        synchronized(lockForConfigChanges){
              for( int i=0;i<numWebSites;i++) {
                   boolean status = sendConfigInfo(i,categoryName[i],
                                categoryInfo[i],categoryCount[i],
                                shmId,
                                monitorPeriod,
                                webSites[i],
                                numWebSites,
                                aliasSites[i],
                                aliasSiteCount[i],
                                this.sharedMemPtr);

                if( status == false ) {
                   resetTest ();
                   errorMsg = new String("could not send config info for "
                    + reportingName + ":" + portNo);

                 updateAllResultSets ();

                   return false;
                } // if
             }
        }
        } catch (RuntimeException e){
           resetTest ();
        errorMsg = new String("Jni returns false in sendConfigInfo "
            + reportingName + ":" + portNo);
            updateAllResultSets ();
       return false;
          }
        }

        try{
        for( int i=0;i<numWebSites;i++) {

                 boolean status = getResult(i,webSiteResult,
                         numStructures,shmId,numWebSites-1,
                          this.sharedMemPtr);
                 if( status == false ) {
                      resetTest ();
                      errorMsg = new String ("Shared memory"
                          + "not found for "
                         + reportingName + ":" + portNo);

                       updateAllResultSets ();

                      return false;
                }

                 // results are only reported when the config is unchanged.
                 if (!isConfigFileModified) {
                     // The result-set key is the site name followed by siteAndInfoSeparator and
                     // infoFieldSeparator.
                     String site = webSites[i] + siteAndInfoSeparator
                         + infoFieldSeparator;

                     double pctErrors;
                     double pctAborts;
                     double pct300s;
                     double pct400s;
                     double pct500s;

                     // Slot 1 is the request count that also feeds requestRate, and slots 3, 2, 7,
                     // 8 and 9 are taken as shares of it; e.g. 10 in slot 3 over 200 requests
                     // gives pctErrors 5.0. With zero requests every percentage is 0.0 instead of
                     // a division by zero.
                     if (webSiteResult[1] != 0.0) {
                         pctErrors = webSiteResult[3] * 100.0 / webSiteResult[1];
                         pctAborts = webSiteResult[2] * 100.0 / webSiteResult[1];
                         pct300s = webSiteResult[7] * 100.0 / webSiteResult[1];
                         pct400s = webSiteResult[8] * 100.0 / webSiteResult[1];
                         pct500s = webSiteResult[9] * 100.0 / webSiteResult[1];
                     }
                     else {
                         pctErrors = 0.0;
                         pctAborts = 0.0;
                         pct300s = 0.0;
                         pct400s = 0.0;
                         pct500s = 0.0;
                     }

                     // Rates divide counters by timeSinceLastTest, and byte slots 4 and 5 also by
                     // 1024; e.g. 600 in slot 0 over 300 gives a connectionRate of 2.0, and
                     // 3072000 in slot 4 gives 10.0. A negative rate becomes -5.0, and with no
                     // elapsed time every rate is -1.0.
                     if (timeSinceLastTest > 0.0) {
                         double connectionRate =
                             webSiteResult[0] / timeSinceLastTest;
                         if (connectionRate < 0.0)
                             connectionRate = -5.0;
                         addValueToResultSet(site, connectionRateIndex,
                             connectionRate);

                         double requestRate =
                             webSiteResult[1] / timeSinceLastTest;
                         if (requestRate < 0.0)
                             requestRate = -5.0;
                         addValueToResultSet(site, requestRateIndex,
                             requestRate);

                         double kbytesSentRate =
                             webSiteResult[4] / (timeSinceLastTest * 1024.0);
                         if (kbytesSentRate < 0.0)
                             kbytesSentRate = -5.0;
                         addValueToResultSet(site, kbytesSentRateIndex,
                             kbytesSentRate);

                         double kbytesRecvdRate =
                             webSiteResult[5] / (timeSinceLastTest * 1024.0);
                         if (kbytesRecvdRate < 0.0)
                             kbytesRecvdRate = -5.0;
                         addValueToResultSet(site, kbytesRecvdRateIndex,
                             kbytesRecvdRate);
                     }
                     else {
                         addValueToResultSet(site, connectionRateIndex, -1.0);
                         addValueToResultSet(site, requestRateIndex, -1.0);
                         addValueToResultSet(site, kbytesSentRateIndex, -1.0);
                         addValueToResultSet(site, kbytesRecvdRateIndex, -1.0);
                     }

                     // Percentages are capped at 100.0, and the current-request count is always
                     // reported as -5.0 without reading any counter.
                     addValueToResultSet(site, pctAbortsIndex,
                         pctAborts > 100.0 ? 100.0 : pctAborts);
                     addValueToResultSet(site, pctErrorsIndex,
                         pctErrors > 100.0 ? 100.0 : pctErrors);
                     addValueToResultSet(site, numCurrentRequestsIndex, -5.0);
                     addValueToResultSet(site, pct300sIndex,
                         pct300s > 100.0 ? 100.0 : pct300s);
                     addValueToResultSet(site, pct400sIndex,
                         pct400s > 100.0 ? 100.0 : pct400s);
                     addValueToResultSet(site, pct500sIndex,
                         pct500s > 100.0 ? 100.0 : pct500s);
                 }
           }
        }
        catch(RuntimeException e){
            resetTest();

        updateAllResultSets () ;

        errorMsg = new String("JNI Exception Errorin getResult() for "
           + reportingName + ":" + portNo);

        return false;
        }

        finishTest();

        // updateAllResultSets is skipped after a config change, matching the values that were not
        // added on that call.
        if (!isConfigFileModified)
            updateAllResultSets ();

        return true;
    }

    /**
     * Prints the ten slots of webSiteResult for site i, only when debug is set.
     */
    void printResult(int i) {
        if(debug){
        System.out.println("Print Result from java for site=" + webSites[i]);
           for (int k=0; k < 10;k++) {
          System.out.print(webSiteResult[k]+ "\t");
        }
        System.out.println();
        }
    } // meth printResult

    void printandcopy(String x[] , String y[]) {
              // What does not fit in y, a categoryName row of MAX_NUM_CATEGORIES slots, is cut off.
              for (int t = 0; t < x.length && t < y.length; t++)  y[t] = x[t];
    }

    /**
    * Rereads the web sites, aliases and transactions for this
    * server when the topology info has changed.
    */
       public boolean openConfigFile () {

           // first read the list of web sites supported by the server.
           // and get all the category patterns of that web sites.

           if (!reread && topo != null) {
               // With an existing topology reader and no reread request, an unchanged topology
               // leaves every array as it is and marks the configuration unmodified.
               if (!topo.checkForUpdate ()) {
                   isConfigFileModified = false;
                   return true;
               }
           }

          // The first call creates the topology reader and so always rebuilds.
          if(topo == null)
               topo = new EgAgentTopoInfo("agent");

               reread = false;

           isConfigFileModified = true;
           lastModifiedTime = topo.lastModified ();

           String webSitesForServer[] ;

           ArrayList serverSet = new ArrayList ();
           ArrayList webSiteSet = new ArrayList ();

          // Note: that there may be adapters which report to the same
          // manager but are listening on different portNos. We want
          // the sitemontitors to monitor any website active on these
          // adapters.

          for (int row = 0; row < srvrAddress.length; row++) {
              // Rows whose address is "*", this host's address or "_default_" contribute their
              // port once; e.g. rows (*, 80), (host, 8080) and (_default_, 80) give ports 80 and
              // 8080.
              if (srvrAddress [row].equals ("*") ||
                  srvrAddress [row].equals (hostIpAddress) ||
                  srvrAddress [row].equals ("_default_")) {

                  int n = 0;
	          for (; n < serverSet.size (); n++)
	              if (((String) serverSet.get (n)).equals (srvrPorts [row]))
			  break;

                  if (n == serverSet.size ())
                      serverSet.add (srvrPorts [row]);
              }
         }

         // With no matching row, the test's own port is used.
         if (serverSet.size () == 0)
             serverSet.add (portNo);

        // if there are multiple reportingnames to the same
        // portNo they should all report on same set of websites
        // as we are using the portNo in the getSitesfor Server
        // hence we should uniquefy the websites

        for (int n = 0; n < serverSet.size (); n++) {

            for (int r = 0; r < reportingNames.size (); r++) {

	        String reportingName = (String) reportingNames.get (r);

            // Sites are looked up as reportingName:port for every port and reporting name, and
            // each site is kept once however many pairs list it.
            webSitesForServer = topo.getWebSitesForServer
                (reportingName  + ":" + (String) serverSet.get (n));

            if( webSitesForServer == null || webSitesForServer.length == 0)
                continue;

                for (int k = 0; k < webSitesForServer.length; k++) {

                   int m = 0;

                   for (; m < webSiteSet.size (); m++)
                       if (webSitesForServer [k].equals (
                           webSiteSet.get (m)))
                           break;

                   if (m == webSiteSet.size ())
                       webSiteSet.add (webSitesForServer [k]);
                }
	    }
        }

        // With no sites found, the call returns true and leaves the arrays and numWebSites from
        // the previous build in place, while isConfigFileModified stays true.
        if (webSiteSet.size () == 0) {

             if(debug)
             {
              System.out.println("WebSiteTest:  No WebSites to Monitor for "
                + reportingName + ":" + portNo);
             }

            return true;
        }

        webSites = new String [webSiteSet.size ()];

        for (int n = 0; n < webSiteSet.size (); n++)
	    webSites [n] = (String) webSiteSet.get (n);

        // to set the number of valid web sites existing in the site file.

        numWebSites = webSites.length;

        // Sites past MAX_NUM_WEBSITES are dropped and errorMsg is set, but the call still
        // succeeds.
        if (numWebSites > MAX_NUM_WEBSITES) {

                  errorMsg = new String
                  ("Number of websites exceed the" +
                  "configInfo.maxNumWebSites " + MAX_NUM_WEBSITES + " for " + reportingName + ":" + portNo);
        numWebSites = MAX_NUM_WEBSITES;
        }

        // second get the alias of the site.

        aliasSites = new String [numWebSites][MAX_NUM_ALIASES];

        aliasSiteCount = new int [numWebSites];

        String[] tmp;
        for( int i=0;i<numWebSites;i++) {
            tmp = topo.getSiteAlias(webSites[i]);

            // A site without aliases gets a null row and a count of 0; longer alias lists are cut
            // at MAX_NUM_ALIASES.
            if( tmp == null || tmp.length == 0) {
                aliasSiteCount[i] = 0;
                aliasSites[i] = null;
            }
            else{
                int siteCount = tmp.length;
                if(siteCount > MAX_NUM_ALIASES )
                   siteCount = MAX_NUM_ALIASES;

                   for (int n = 0; n < siteCount; n++)
	           aliasSites [i][n] = tmp[n];

                aliasSiteCount[i] = siteCount;
            }
        }

        // third get all the transactions / categories of all valid
        // web sites.

        tmp = null;
        categoryCount = new int [numWebSites];
        categoryName = new String [numWebSites][MAX_NUM_CATEGORIES];
        categoryInfo = new String [numWebSites][MAX_NUM_CATEGORIES];

        for( int i=0;i<numWebSites;i++) {
            tmp = topo.getTransactionsForWebSite(webSites[i]);
            if( tmp  == null) {
                categoryCount[i] = 0;
            }
            else {
                // The count is capped to the row width, so it never exceeds what printandcopy
                // copies.
                categoryCount[i] = Math.min(tmp.length, MAX_NUM_CATEGORIES);
                printandcopy(tmp,categoryName[i]);
            }
        }

        // Each kept category gets its pattern from the topology, aligned by position with
        // categoryName.
        for( int i=0;i<numWebSites;i++) {
            for( int j=0;j<categoryCount[i];j++) {
                 categoryInfo[i][j] =
                 topo.getPatternForTransaction(webSites[i],
                        categoryName[i][j]);
            }
          }

return true;
}// openConfigFile
}
