/*
 * Reads per-site, per-transaction statistics from shared memory filled by a native library and
 * records them as result sets. openConfigFile builds the configuration sent to the native side
 * (sites, their aliases, transaction names and patterns) from the agent topology, covering every
 * site of every reporting name on the ports configured for this host. executeTest has two paths:
 * while shmId is -1 it locates the segment, attaches, sends the configuration and reads once
 * without recording values; later calls re-attach if needed, resend the configuration only when it
 * changed, and record values through printResult. stopTest and resetTest drop both the attachment
 * and shmId, while finishTest drops only the attachment.
 */
import com.eg.EgAgentTopoInfo;

import java.util.ArrayList;

public class WebSiteTransactionTest extends WebAdapterTest {
    /**
     * Set from outside to force openConfigFile to rebuild even without a topology update; it is
     * cleared as soon as a rebuild starts.
     */
    public boolean reread = false;
    // category results indexes
    private int requestRateIndex = 0;
    private int pctErrorsIndex = 1;
    private int pctAbortsIndex = 2;
    private int kbytesSentRateIndex = 3;
    private int avgResponseTimeIndex = 4;
    private int numCurrentRequestsIndex = 5;
    /**
     * Reporting names whose sites are gathered; it starts with this test's own name and may be
     * replaced as a whole by the caller.
     */
    public ArrayList reportingNames = new ArrayList();
    /**
     * Sample period passed to the native side; it stays 300 unless a parseable -period argument is
     * given.
     */
    private int monitorPeriod = 300;

    private String index;
    /**
     * Rows are per site and columns per transaction; categoryInfo holds the pattern for the same
     * cell.
     */
    private String[][] categoryName;
    private String[][] categoryInfo;
    private String[] webSites;
    private String[][] aliasSites;
    private int[] aliasSiteCount;
    private int[] categoryCount;
    /**
     * Indexed by site, then transaction, with one slot per output field; it is allocated at the
     * start of each executeTest and set to null on every exit.
     */
    private double categoryResult[][][];
    private int numWebSites;
    private String webAdapterFile = egConfigDir+"webadapter.ini.";

    // maximum limits for categories, web sites and aliases
    private int MAX_NUM_CATEGORIES;
    private int MAX_NUM_WEBSITES;
    private int MAX_NUM_ALIASES;
    private boolean debug = false;
    private EgAgentTopoInfo topo = null;
    private boolean isConfigFileModified = false;
    /**
     * Address returned by checkShmid; -1 means not attached.
     */
    private long sharedMemPtr = -1;

    static {
        // The native methods below need this library loaded before any of them is called.
        System.loadLibrary("eg_reptr_cat");       
    }

   public native boolean detachSharedId(long ptr);
   public native long checkShmid(int shmId);
   public native boolean getResult(int numCurr, double[][] resultArray,
           int numCategories,  int numAttribs, int shmId, int id, long ptr);
   public native boolean sendConfigInfo(int index, String[] categoryName,
           String[] categoryInfo, int numCategories, int type, int ncSample, String website,
           int totalNumWebsites, String[] aliasSites, int numAliases, long ptr);

    public static void main(String[] args) {
        WebSiteTransactionTest test = new WebSiteTransactionTest(args);
        test.executeTest();
    }

    public WebSiteTransactionTest(String[] args) {
	    super(args);
        // These limits come from configuration read by the parent constructor and bound every
        // array that openConfigFile builds.
        MAX_NUM_CATEGORIES = configInfo.maxCategories;
        MAX_NUM_WEBSITES = configInfo.maxNumWebSites;
        MAX_NUM_ALIASES = configInfo.maxAliasSites;
        
        // Arguments must start with "-host name -port number" and number at least six; anything
        // else prints usage and exits the process.
        if (args.length < 6 || !args[0].equalsIgnoreCase("-host")
                || !args[2].equalsIgnoreCase("-port")) {
            System.err.println("Usage: WebServerTest -host <serverName>"
                    + " -port <portNo> -period <period>\n");
            System.exit(-1);
        }
        // There are six measures per transaction, matching the six index fields.
        numOutputFields = 6;
        targetHost = new String(args[1]);
        portNo = new String(args[3]);
        // No tester runs this test: it measures the sites of its own server.
        reportingNames.add(reportingName);

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-period")) {
                try {
                    // A non-numeric value is printed and the search goes on, so a later -period
                    // that parses still wins; otherwise the default stays.
                    monitorPeriod = Integer.parseInt(args[i+1]);
                    break;
                } catch (NumberFormatException e) {
					e.printStackTrace();
 		        }
            }
	    }
    }

    public void stopTest() {
        if ( debug ) {
            System.out.println("STOPPING TEST with shmid "+shmId);
        }
        // stopTest and resetTest clear the pointer and shmId, so the next run re-attaches
        // through the shmId path; finishTest clears the pointer but keeps shmId.
        if (sharedMemPtr != -1)        
            detachSharedId(sharedMemPtr);
        sharedMemPtr = -1;
        shmId = -1;
    }

    public void resetTest() {
        if (sharedMemPtr != -1)        
            detachSharedId(sharedMemPtr);
        sharedMemPtr = -1;
        shmId = -1;
    }

    /**
     * Used after a successful read: the next call re-attaches through the known shmId instead of
     * searching again.
     */
    public void finishTest() {
        if (sharedMemPtr != -1)        
            detachSharedId(sharedMemPtr);
        sharedMemPtr = -1;
    }

    public boolean executeTest() {
        this.initTest();
        // Rows are sized to the configured limits, not the current site count, so any site index
        // below the limit fits.
        categoryResult = new double[configInfo.maxNumWebSites][configInfo.maxCategories][numOutputFields];

        // Start the test for the first time
       if (!isFileExist()) {
           this.resetTest();
       }
       if (shmId == -1) {
           // Failing to read the data files is an error; reading them while shmId is still -1
           // counts as a normal run in which no values are recorded.
           if (!super.searchFiles()) {
               errorMsg = new String("WebAdapterData file could not be opened");
               updateAllResultSets();
               categoryResult = null;
               return false;
           }
           if (shmId == -1) {
               updateAllResultSets();
               categoryResult = null;
               return true;
           }
           try {
               // A -1 return or an exception clears shmId, so the next call searches for the
               // segment again.
               sharedMemPtr = checkShmid(shmId);
               if (sharedMemPtr == -1) {
                   errorMsg = new String("Shared memory not available for "+reportingName+":"+portNo);
                   shmId = -1;
                   updateAllResultSets();
                   categoryResult = null;
                   return false;
               }
           } catch (RuntimeException e) {
               shmId = -1;
               errorMsg = new String("JNI exception in"+
                       "checkShmid() for "+reportingName+":"+portNo);
               updateAllResultSets();
               categoryResult = null;
               return false;
           }
           // When openConfigFile returns false, the state is reset and the call still reports
           // success.
           if (!openConfigFile()) {
               this.resetTest();
               categoryResult = null;
               updateAllResultSets();
               return true;
           }
           boolean failedToGetResults = false;
           try {
               // Configuration is sent site by site under lockForConfigChanges; a single failure
               // resets both ids and aborts the call.
               synchronized(lockForConfigChanges) {
                   for (int i = 0; i < numWebSites; i++) {
                       if (!sendConfigInfo(i, categoryName[i], categoryInfo[i],
                               categoryCount[i], shmId, monitorPeriod, webSites[i],
                               numWebSites, aliasSites[i], aliasSiteCount[i], sharedMemPtr)) {
                           this.resetTest();
                           errorMsg = "could not send config info for "+reportingName+":"+portNo;
                           updateAllResultSets();
                           categoryResult = null;
                           return false;
                       }
                   }
                   // Cleared so the second-run path does not resend the same configuration.
                   isConfigFileModified = false;
               }
           } catch (RuntimeException e) {
               this.resetTest();
               errorMsg = " Jni returns false in sendConfigInfo() for "+reportingName+":"+portNo;
               updateAllResultSets();
               categoryResult = null;
               return false;
           }
           try {
               // This read records no values because printResult is not called on this path; the
               // id argument is the last site index.
               for (int i = 0; i < numWebSites; i++) {
                   if (!getResult(i, categoryResult[i], 
                           categoryCount[i], numStructures, shmId, 
                           numWebSites-1, sharedMemPtr)) {
                       this.resetTest();
                       failedToGetResults = true;
                       break;
                   }                                                
               }
           } catch (RuntimeException e) {
               this.resetTest();
               errorMsg = new String("JNI Exception in"+
                       "getResult() for "+reportingName+":"+portNo);
               updateAllResultSets();
               categoryResult = null;
               return false;
           }

           // If reading failed, resetTest has already cleared both ids; otherwise finishTest
           // detaches but keeps shmId, so the next call takes the re-attach path below.
           categoryResult = null;
           if (!failedToGetResults) {
               this.finishTest();
           }
           updateAllResultSets();
           return true;
       }
       
       // Start the test for the second time onwards
       if (sharedMemPtr < 0 && shmId >= 0) {
           try {
               sharedMemPtr = checkShmid(shmId);
               if (sharedMemPtr == -1) {
                   errorMsg = new String("Shared memory not available for "+reportingName+":"+portNo);
                   shmId = -1;
                   updateAllResultSets();
                   categoryResult = null;
                   return false;
               }
           } catch (RuntimeException e) {
               shmId = -1;
               errorMsg = new String("JNI exception in"+
                       "checkShmid() for "+reportingName+":"+portNo);
               updateAllResultSets();
               categoryResult = null;
               return false;
           }
       }           
       if (!openConfigFile()) {
           categoryResult = null;
           this.resetTest();
           updateAllResultSets();
           return true;
       }
       
       // Configuration is resent only when openConfigFile rebuilt it during this call.
       if (isConfigFileModified ) {
           try {
               synchronized(lockForConfigChanges) {
                   for (int i = 0; i < numWebSites; i++) {
                       if (!sendConfigInfo(i, categoryName[i], categoryInfo[i],
                               categoryCount[i], shmId, monitorPeriod, webSites[i],
                               numWebSites, aliasSites[i], aliasSiteCount[i], sharedMemPtr)) {

                           categoryResult = null;
                           this.resetTest();
                           errorMsg = "could not send config info for "+reportingName+":"+portNo;
                           updateAllResultSets();
                           return false;
                       }
                   }
               }
           } catch (RuntimeException e) {
               this.resetTest();
               categoryResult = null;
               errorMsg = "Jni Returns False in sendConfigInfo() for "+reportingName+":"+portNo;
               updateAllResultSets();
               return false;
           }
       }
       
       try {
           for (int i = 0; i < numWebSites; i++) { 
               if (!getResult(i, categoryResult[i], 
                       categoryCount[i], numStructures, shmId, 
                       numWebSites-1, sharedMemPtr)) {

                   // A failed read resets the state so the next call searches anew, yet the call
                   // still returns true.
                   categoryResult = null; 
                   this.resetTest();
                   updateAllResultSets();
                   return true;
               }

               // On a call that resent the configuration, values are neither written nor
               // published.
               if (!isConfigFileModified) { 
                   printResult(i, categoryCount[i]); 
               }
           }
           if (!isConfigFileModified) {            // if the configuration file is modified, there is no
                                                   // need to send out message 
               updateAllResultSets();
           }
           categoryResult = null;
           this.finishTest();
           return true;
       } catch (RuntimeException e) {
           categoryResult = null;
           this.resetTest();
           updateAllResultSets();
           errorMsg = new String("JNI Exception in "+
                   " getResult() for "+reportingName+":"+portNo);
           return false;
       }
    }
   
   private void printAndCopy(String[] aArray, String[] specificArray)
   {
       // Copies up to the shorter of the two lengths, so transactions beyond the row size are left
       // out.
       for(int i = 0; i < aArray.length && i < specificArray.length ;i++)
       {
           specificArray[i] = aArray[i];
       }
   }
  
    public boolean openConfigFile() {
        int i, j, k;
        // Without a forced reread and with an unchanged topology, the previous arrays are reused
        // and nothing is resent; the first call always rebuilds because topo is still null.
        if (!reread && topo != null && !topo.checkForUpdate()) {
            isConfigFileModified = false;
            return true;
        }

        if (topo == null)
            topo = new EgAgentTopoInfo("agent");
        
        reread = false;
        isConfigFileModified = true;

       // keep note of all the port nos configured for this host
       ArrayList siteName = new ArrayList();
       for (i = 0; i < srvrAddress.length; i++) {
           // srvrAddress and srvrPorts are read as parallel arrays: an entry counts for this host
           // when its address is "*", "_default_" or this host's IP, and its port is added once.
           if (srvrAddress[i].equals("*") || srvrAddress[i].equals(hostIpAddress) ||
                   srvrAddress[i].equals("_default_")) {
               for (j = 0; j < siteName.size(); j++) {
                   if (((String)siteName.get(j)).equals(srvrPorts[i])) {
                       break;
                   }
               }
               if (j == siteName.size()) {
                   siteName.add(srvrPorts[i]);
               }
           }
       }
   
       // With no matching entry, the test's own port is the only one used.
       if (siteName.size() == 0)
           siteName.add(portNo);

       // Collect the web sites of every reporting name on those ports
       ArrayList alls = new ArrayList();
       for(i = 0; i < siteName.size(); i++ )
       {
           for( j = 0; j < reportingNames.size(); j++)
           {
               String holdTest = (String)reportingNames.get(j);
               // The topology key is "reportingName:port"; e.g. the names [srv1] and the ports
               // [80, 8080] give the lookups srv1:80 and srv1:8080, and their union is kept in
               // first-seen order without duplicates.
               String[] serverSites = topo.getWebSitesForServer(holdTest+":"+siteName.get(i));
               if((serverSites == null) ||(serverSites.length == 0))
               {
                   continue;
               }
               for(k = 0; k < serverSites.length; k++)
               {
                   int v;
                   for(v = 0; v < alls.size() ;v++ )
                   {
                       String w = (String)alls.get(v);
                       if(serverSites[k].equals(w))
                           break;
                   }
                   if(v== alls.size())
                     alls.add(serverSites[k]);
               }
           }
       }
       
    
       // With no sites, the previous site arrays are left as they were while isConfigFileModified
       // stays true.
       if (alls.size() == 0) {
           if(debug)
               System.out.println("WebSiteTest:  No WebSites to Monitor for "+reportingName+":"+portNo);
           return true;
       }
       webSites = new String[alls.size()];
       for(int x = 0; x < alls.size(); x++)
       {
           webSites[x] = (String)alls.get(x);
       }


       numWebSites = webSites.length;


       // Too many sites is reported through errorMsg but not treated as a failure: only the first
       // MAX_NUM_WEBSITES sites are configured.
       if (numWebSites > MAX_NUM_WEBSITES) {
           errorMsg = new String("Number of websites exceed the"+
               "limit webadapter limit "+MAX_NUM_WEBSITES+" for "+reportingName+":"+portNo);
           numWebSites = MAX_NUM_WEBSITES;
       }

       // for each web site in webSites, get the aliases and save
       // them in the aliasSites table
       aliasSites = new String[numWebSites][MAX_NUM_ALIASES];
       aliasSiteCount = new int[numWebSites];
       categoryCount = new int[numWebSites];
       for (i = 0; i < numWebSites; i++) {
           String[] temp = topo.getSiteAlias(webSites[i]);
           if ( (temp == null) || (temp.length == 0) ) {
               aliasSites[i] = null;
               aliasSiteCount[i] = 0;
           } else {
               int numAliases = temp.length;
               if (numAliases > MAX_NUM_ALIASES) {
                   numAliases = MAX_NUM_ALIASES;
               }
               for (k = 0; k < numAliases; k++) {
                   aliasSites[i][k] = temp[k];
               }
               aliasSiteCount[i] = numAliases;
           }
       }

       // add the transactions to categoryName and their patterns to categoryInfo
       // table according to webSites
       categoryName = new String[MAX_NUM_WEBSITES][MAX_NUM_CATEGORIES];
       categoryInfo = new String[MAX_NUM_WEBSITES][MAX_NUM_CATEGORIES];
       for(i = 0; i < numWebSites; i++)
       {
           String[] tempStr = topo.getTransactionsForWebSite(webSites[i]);
           if(tempStr == null)
           {
               categoryCount[i] = 0;
           } else {
               // Transactions past MAX_NUM_CATEGORIES are cut off, as aliases are above.
               categoryCount[i] = Math.min(tempStr.length, MAX_NUM_CATEGORIES);
               printAndCopy(tempStr, categoryName[i]);
           }
       }
       // Patterns are looked up by site and transaction name, and only for the names that were
       // copied.
       for (i = 0; i < numWebSites; i++) {
           for (k = 0; k < categoryCount[i]; k++) {
               categoryInfo[i][k] =
                   topo.getPatternForTransaction(webSites[i], categoryName[i][k]);
           }
       }

       return true;
   }

   private void printResult(int index, int categoryCount) {
       double pctErrors, pctAborts;       
       for (int i = 0; i < categoryCount; i++) {
           // The result-set key joins the site name, the two separators and the transaction name.
           String uriField = webSites[index]+siteAndInfoSeparator+
               infoFieldSeparator+categoryName[index][i];
           
           // Percentages are relative to the request count: 200 requests with 10 errors give 5.0,
           // and 250 errors give 125, which is capped at 100. No requests means 0 for both.
           if (categoryResult[index][i][requestRateIndex] <= 0.0) {
               pctErrors = pctAborts = 0;
           } else {
               pctErrors = categoryResult[index][i][pctErrorsIndex]*100/
               categoryResult[index][i][requestRateIndex];
   
               pctAborts = categoryResult[index][i][pctAbortsIndex]*100/
                   categoryResult[index][i][requestRateIndex];
               if (pctErrors > 100.0) {
                   pctErrors = 100.0;
               }
               if (pctAborts > 100.0) {
                   pctAborts = 100.0;
               }
           }
           double requestRate, kbytesSentRate;
           // Rates divide the raw counts by timeSinceLastTest, and without a positive interval
           // both are -1. For example, 2048000 in the kbytes slot over an interval of 100 gives
           // 2048000/(100*1024) = 20.
           if (timeSinceLastTest <= 0) {

               requestRate = -1.0;
               kbytesSentRate = -1.0;
           } else {
               requestRate = categoryResult[index][i][requestRateIndex]/
                   timeSinceLastTest;
               kbytesSentRate = categoryResult[index][i][kbytesSentRateIndex]/
                   (timeSinceLastTest*1024.0);
           }
           
           addValueToResultSet(uriField,
                   requestRateIndex, requestRate);
           addValueToResultSet(uriField,
                   pctErrorsIndex, pctErrors);
           addValueToResultSet(uriField,
                   pctAbortsIndex, pctAborts);
           addValueToResultSet(uriField,
                   kbytesSentRateIndex, kbytesSentRate);
           // Average response time is recorded as read, without dividing by the interval.
           addValueToResultSet(uriField,
                   avgResponseTimeIndex,
                   categoryResult[index][i][avgResponseTimeIndex]);
           // The current-requests measure always gets the fixed value -5.0, not a value read from
           // shared memory.
           addValueToResultSet(uriField,
                   numCurrentRequestsIndex, -5.0);
       }
   }
}
