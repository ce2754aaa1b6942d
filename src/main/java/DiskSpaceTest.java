/*
 * Measures disk space per mount point by running df -k, with sudo if asked, and reads each
 * seven-token line as total and free KB. From these it reports capacity, used and free MB, percent
 * used, an availability score from file checks or an ls probe, and an automation-status flag. When
 * NFS discovery is on, mounts listed by mount -t nfs are probed and measured one by one, and NFS
 * drives remembered for the host but now absent are reported with -5 values. Optional automated
 * cleanup pairs drive names, utilization percentages and rule groups from the arguments, checks
 * the rules against protected paths from the INI and a hard-coded list, and runs them in a shared
 * background thread whose status becomes each drive's automation flag. Results may be kept in a
 * static cache under dsync and replayed when a run follows the last within a third of
 * minMeasurePeriod.
 */
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Per-instance state is the parsed arguments and the previous-drive list in prevHash; the result
 * cache, the protected-path arrays, the default rule text and the cleanup thread reference are
 * static, so every instance in the same JVM reads and writes the same copies.
 */
public class DiskSpaceTest extends EgTest {
  /**
   * Lock for the static result cache. Built with new String, it is a distinct object rather than
   * the interned literal, so no other code that synchronizes on the literal "dt" shares this
   * monitor.
   */
  private static String dsync = new String("dt");

  /**
   * Positions of the measures within each result row and each cached list: capacity, used, free,
   * percent used, availability, automation status. The cache replay in executeTest re-adds values
   * by list position, so every list built in executeTest must keep this order.
   */
  public static int diskCapacityIndex = 0;
  public static int diskUsedIndex = diskCapacityIndex+1;
  public static int diskFreeIndex = diskUsedIndex+1;
  public static int diskPctUsedIndex = diskFreeIndex+1;
  public static int diskAvailIndex = diskPctUsedIndex+1;
  public static int automationIndex = diskAvailIndex+1;
  /**
   * Time in milliseconds when lastResults was last replaced; stopTest sets it to zero and clears
   * the table, so the next run measures afresh instead of replaying.
   */
  private static long lastCacheTime = 0;
  /**
   * Result key to ArrayList of Double values in measure-index order, replaced as a whole at the
   * end of each run when caching is on; being static, one table serves every instance.
   */
  private static Hashtable lastResults = new Hashtable();

  /**
   * Set from -discover_nfs; only 'True' or 'Yes' in any case turns on NFS discovery through
   * findNFSDrive.
   */
  private boolean nfsFlag = false;
  /**
   * Set from -use_sudo; when true, the df command, the ls probes and the NFS df calls are prefixed
   * with sudo and, if given, sudoPath.
   */
  private boolean sudoFlag = false;
  /**
   * Chooses which token of a mount line keys each NFS result: the second token when true, the
   * first when false or when the argument is absent.
   */
  private boolean reportLocalNfsName = false;


  /**
   * Timeout in milliseconds given to each TimeExecThread; the -timeout argument is in seconds, so
   * 60 becomes 60000.
   */
  private long commandTimeOut = 30*1000;
  /**
   * targetHost to the list of NFS drive keys seen on earlier runs; used to report drives that have
   * vanished since.
   */
  private Hashtable prevHash = new Hashtable();
  private String sudoPath = "";
  /**
   * Patterns from -ignore_availability split on '|'; a vanished drive matching one through isMatch
   * is reported with availability -5 instead of 0.
   */
  private ArrayList ignoreAvailabilityList = new ArrayList();
  private static final String className = "DiskSpaceTest";
  
  // Hard coded paths that must never be deleted
  private static final String[] notToDeleteForWindows = {"C:/Users/", "C:/Windows/", "C:/Program Files/", "C:/Program Files (x86)/"};
  /**
   * Each entry ends with '/', and isRulePartOfNotToDelete appends '/' to the rule before
   * comparing, so /opt protects /opt and everything under it but not /optional. Only the list for
   * the running OS is used; it passes through getValidatedNotToDeleteEntry and, on Windows, is
   * uppercased.
   */
  private static final String[] notToDeleteForNonWindows = { "/root/", "/boot/", "/bin/", "/sbin/", "/lib/", "/lib64/", "/opt/", "/sys/" };
  
  // automated cleanup parameters
  private boolean isAutoCleanUpReq = false;
  /**
   * Pipe-separated argument values, one entry per drive in the same order across all three;
   * getCnfgrdAtmtnDtls drops the whole configuration if any is empty or 'none' or if their counts
   * differ. Example: drives 'C|D' need two percentages such as '80|90' and two rule groups.
   */
  private String driveNms = "";
  private String driveUtlztnPrcnts = "";
  private String cleanupRules = "";
  /**
   * Result of getCnfgrdAtmtnDtls, or null when the configuration is unusable; holds the two
   * protected-path arrays and, under 'driveDetails', a map from drive name to its percentage and
   * its given, accepted and rejected rules. It is handed to each new cleanup thread and reloaded
   * about once an hour.
   */
  private Map cnfgrdAutmnDetails = null;
  /**
   * True when the java.version string compares at or above '1.7'; passed on to the cleanup thread.
   */
  private boolean isAboveJRE17 = false;

  private boolean isDebug = false;
  private boolean isDebug_methodEntryExit = false;

  private static final int HOUR_IN_MILLISECONDS = 60*60*1000;  
  /**
   * Countdown in milliseconds reduced by measurePeriod on every cleanup pass; when it reaches zero
   * or less the configuration is reloaded and the countdown reset to one hour.
   */
  private long timeToLoadIniForAutmn = HOUR_IN_MILLISECONDS;
  
  private static final String CONST_EXCEPTION = "EXCEPTION";
  private static final String CONST_ERROR = "ERROR";
  private static final String CONST_DEBUG = "DEBUG";
  /**
   * Placeholder in a cleanup rule that getCnfgrdAtmtnDtls replaces with the default rules from the
   * INI; both placeholders are expanded the same way, and which default is read depends on the
   * running OS, not on which placeholder was written.
   */
  private static final String CONST_CNFGRD_WINDOWS = "<CONFIGURED_W>";
  private static final String CONST_CNFGRD_NON_WINDOWS = "<CONFIGURED_NW>";

  /**
   * Two sections of eg_tests.ini in this directory are read: protected paths from
   * Automation_Not_to_delete_Values and default rules from Automation_Default_Values, each under
   * the key for the running OS.
   */
  private static final String agntCnfgDir = EgInstallInfo.getInstallDir()+"/agent/config/";
  private static final String egTestsIniFileNm = "eg_tests.ini";
  private static final String CONST_SUB_AUTMN_DFLT_VLS = "Automation_Default_Values";
  private static final String CONST_SUB_AUTMN_NOT_DELETE_VLS = "Automation_Not_to_delete_Values";  
  private static final String CONST_KEY_FOR_WINDOWS = "DiskSpaceTest.Windows.path";
  private static final String CONST_KEY_FOR_NONWINDOWS = "DiskSpaceTest.Non_Windows.path";

  /**
   * Static values written by loadValuesFromIniForAutomation and read by getCnfgrdAtmtnDtls and
   * validateRule; the default rule text is ';'-separated as stored in the INI. A reload by any
   * instance changes them for all.
   */
  private static String defaultCnfgrdFromIniAsStr = null;
  private static String[] notToDeleteHardCoded = null;
  private static String[] notToDeleteFromIni = null;  
    
  /**
   * The one cleanup thread for the JVM. executeAndGetAtmtnClnupDtls creates it when null, waits on
   * its curThreadStatus, and sets it back to null once it reports COMPLETED, so a later pass
   * starts a new one.
   */
  private static DiskSpaceTestAutomationCleanup diskSpcTstAtmtnClnup = null;
  /**
   * Drive name to a '~!~'-joined detail text of six fields: status, removed items, items not
   * removed, space freed, and the previous run's removed and not-removed items. Cleared and
   * refilled on each pass of executeAndGetAtmtnClnupDtls.
   */
  Hashtable driveAutoClnDtls_DD = new Hashtable();
  
  
  // Automation states
  static final String CONST_STARTED = "STARTED"; // just thread is started, not started clean up yet to delete files and folders.
  static final String CONST_FAILED = "FAILED";  // failed, not able to delete files and folders.
  static final String CONST_RUNNING = "RUNNING"; // Running and started Clean up to delete files and folders.
  static final String CONST_COMPLETED = "COMPLETED"; // Completed with either file/folders are removed OR not removed as per configured rule.
  /**
   * Default state of every drive's automation measure, also used when no cleanup thread exists or
   * the completed thread has no entry for the drive.
   */
  static final String CONST_NOT_ENABLED = "NOT_ENABLED";
  /**
   * A drive in this state gets flag 1 and is left out of driveAutoClnDtls_DD.
   */
  static final String CONST_NOT_REQUIRED = "NOT_REQUIRED";
  
  // Maintaining for root drive
  static String rootDrvName = "C";
  
  /**
   * Maps each state name to the number written to the automation measure, from 1.0 for
   * NOT_REQUIRED up to 6.0 for FAILED; executeAndGetAtmtnClnupDtls looks the final status of each
   * drive up here.
   */
  private static Hashtable automationStsAsFlag = new Hashtable();
  static {
    automationStsAsFlag.put(CONST_NOT_REQUIRED, new Double("1.0"));
    
    automationStsAsFlag.put(CONST_STARTED, new Double("2.0"));
    automationStsAsFlag.put(CONST_RUNNING, new Double("3.0"));
    automationStsAsFlag.put(CONST_COMPLETED, new Double("4.0"));
    automationStsAsFlag.put(CONST_NOT_ENABLED, new Double("5.0"));
    automationStsAsFlag.put(CONST_FAILED, new Double("6.0"));
  }
 
  
  /**
   * Status texts the cleanup thread may report for a finished drive; they appear as-is in the
   * detail text but are folded into COMPLETED before the flag lookup.
   */
  static final String CONST_COMPLETED_WT_FL_DLTD = "Files and folders as per configured rule are deleted";
  static final String CONST_COMPLETED_NO_FL_DLTD = "No files and folders as per configured rule are deleted";
  
  /**
   * Each list field in the detail text is cut to this many characters; the cut applies per field,
   * not to the whole text.
   */
  private static final int CNST_DB_CLMN_LNGTH = 4000; // allowed Column length

  /**
   * Decimal multiples, so 1500 bytes is shown as 1.5 KB.
   */
  private static final double bytesInKb = 1000;
  private static final double bytesInMb = 1000000;
  private static final double bytesInGb = 1000000000;
  private static final double bytesInTB = 1000000000000.0;  
  
  // String Constants
  private static final String CNST_BYTES = " Bytes";
  private static final String CNST_KB = " KB";
  private static final String CNST_MB = " MB";
  private static final String CNST_GB = " GB";
  private static final String CNST_TB = " TB";
  /**
   * Field separator inside each detail text in driveAutoClnDtls_DD; list fields use '#~#' between
   * items.
   */
  private static final String CNST_DLMTR = "~!~";
  
  // Constructor
  public DiskSpaceTest(String[] args) {
    // Options are flag/value pairs anywhere in args; args[1] also names the target host, falling
    // back to measurementHost when fewer than two arguments are given.
    super(args);
    if(args.length >= 2)
      targetHost = new String(args[1]);
    else
      targetHost = new String(measurementHost);
    
    String discoverNfs = null;
    String useSudo = null;
    String timeOut = null;
    String idndSudoPth = null;
    String repLocNfsName = null;
    String ignrAvl = null;
    
    // Each recognised flag consumes the next element as its value through ++i; a flag at the end
    // with no value is ignored, and unknown tokens are skipped one at a time.
    for (int i=0; i<args.length; i++) {
      if (args[i].equalsIgnoreCase("-discover_nfs")) {
        if (++i < args.length) {
          discoverNfs = new String(args[i]);
        }
      } else if (args[i].equalsIgnoreCase("-timeout")) {
        if (++i < args.length) {
          timeOut = new String(args[i]);
        }
      }  else if (args[i].equalsIgnoreCase("-use_sudo")) {
        if (++i < args.length) {
          useSudo = new String(args[i]);
        }
      }  else if (args[i].equalsIgnoreCase("-sudo_path")) {
        if (++i < args.length) {
          idndSudoPth = new String(args[i]);
        }
      }  else if (args[i].equalsIgnoreCase("-report_local_nfs_name")) {
        if (++i < args.length) {
          repLocNfsName = new String(args[i]);
        }
      }  else if (args[i].equalsIgnoreCase("-ignore_availability")) {
        if (++i < args.length) {
          ignrAvl = new String(args[i]);
        }
      }
      else if (args[i].equalsIgnoreCase("-autmtd_actn_enbld_dskspc")) {
        if (++i < args.length) {
          String val = args[i];
          // Only 'yes' or 'true' in any case enables cleanup; any other value leaves it off.
          if (val != null && 
              (val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("true"))) {
            isAutoCleanUpReq = true;
          }
        }
      }  else if (args[i].equalsIgnoreCase("-drive_name")) {
        if (++i < args.length) {
          driveNms = args[i];
        }
      }  else if (args[i].equalsIgnoreCase("-drive_utilization_percentage")) {
        if (++i < args.length) {
          driveUtlztnPrcnts = args[i];
        }
      }  else if (args[i].equalsIgnoreCase("-files_and_folders_to_be_cleaned")) {
        if (++i < args.length) {
          cleanupRules = args[i];           
        }
      } else if (args[i].equalsIgnoreCase("-isDebug")) {
      	if (++i < args.length) {
					// Boolean parsing gives true only for 'true' in any case; anything else, such
					// as 'yes', gives false.
					isDebug = new Boolean(args[i]).booleanValue();
		  }
      } else if (args[i].equalsIgnoreCase("-isDebug_methodEntryExit")) {
      	if (++i < args.length) {
					isDebug_methodEntryExit = new Boolean(args[i]).booleanValue();
		  }
      } 
    }
    
    if (discoverNfs != null) {
      if (discoverNfs.equalsIgnoreCase("True") || discoverNfs.equalsIgnoreCase("Yes"))
        nfsFlag = true;
      else
        nfsFlag = false;
    }
    
    // A blank value or 'none' leaves the list empty; otherwise empty pieces are dropped, so 'a||b'
    // gives two patterns.
    if (ignrAvl != null && 
        (ignrAvl.trim().length() > 0 && !ignrAvl.trim().equalsIgnoreCase("none"))) {
      ignoreAvailabilityList = new ArrayList();
      StringTokenizer st = new StringTokenizer(ignrAvl,"|");
      while(st.hasMoreTokens()) {
        String es = st.nextToken().trim();
        if (es.length() == 0) continue;
        ignoreAvailabilityList.add(es);
      }
    } else {
      ignoreAvailabilityList = new ArrayList();
    }
    
    // The timeout argument is in seconds and is stored in milliseconds. A bad or missing value
    // gives 30 s.
    if (timeOut != null && timeOut.length() > 0) {
      try {
        // Example: '-timeout 45' yields 45000 ms; a non-numeric value resets to 30000.
        commandTimeOut = Long.parseLong(timeOut);
        commandTimeOut *= 1000;
      } catch (Exception e) {
        commandTimeOut = 30*1000;
      }
    }
    
    if (useSudo != null) {
      if (useSudo.equalsIgnoreCase("True") || useSudo.equalsIgnoreCase("Yes"))
        sudoFlag = true;
      else
        sudoFlag = false;
    }
    
    if (idndSudoPth != null && 
        (!idndSudoPth.equalsIgnoreCase("None") && !idndSudoPth.equalsIgnoreCase("Null"))) {
          // Normalises to the directory that holds sudo. Example: '/usr/bin/sudo/' loses its
          // trailing '/', then '/sudo', giving sudoPath '/usr/bin/' and the command '/usr/bin/sudo
          // df -k'. 'None' or 'Null' leaves sudoPath empty, so plain 'sudo' is used.
          if(idndSudoPth.endsWith("/")) 
            idndSudoPth = idndSudoPth.substring(0,idndSudoPth.lastIndexOf("/"));
          if(idndSudoPth.endsWith("/sudo")) 
            idndSudoPth = idndSudoPth.substring(0,idndSudoPth.lastIndexOf("/"));
      sudoPath = idndSudoPth + "/";
    }
    
    if (repLocNfsName != null) {
      if (repLocNfsName.equalsIgnoreCase("True") || repLocNfsName.equalsIgnoreCase("Yes"))
        reportLocalNfsName = true;
      else
        reportLocalNfsName = false;
    } else {
        reportLocalNfsName = false;
    }

    System.out.println("[DiskSpaceTest] sudoFlag :"+sudoFlag);
    System.out.println("[DiskSpaceTest] sudoPath :"+sudoPath);
    
    // The version check and the configuration load happen only when cleanup is enabled; otherwise
    // cnfgrdAutmnDetails stays null.
    if (isAutoCleanUpReq) {
    	String javaVersion = System.getProperty("java.version");
    	if(isDebug) logForDebug(CONST_DEBUG, className, "DiskSpaceTest", "javaVersion: "+javaVersion, null);
    	// Plain string comparison: '1.8.0_292' is above because '8' follows '7', and '11.0.2' is
    	// above because its second character '1' follows '.', while '1.6.0' is below.
    	if(javaVersion.compareTo("1.7") >= 0) isAboveJRE17 = true;    	
    	else isAboveJRE17 = false;
      // Reads the INI and the argument lists once now; executeAndGetAtmtnClnupDtls reloads them
      // when its hourly countdown runs out.
      cnfgrdAutmnDetails = getCnfgrdAtmtnDtls();
    }
  }

  public void stopTest()
  {
      // Empties the shared cache so the next executeTest cannot replay old values; executeTest
      // also calls this on its failure paths.
      if (cacheTestResults) {
          synchronized (dsync) {
              lastResults.clear();
              lastCacheTime = 0;
          }
      }
  }

  // Main method - read args, then do the work
  public static void main (String[] args) {
    // Builds the test from the command-line arguments and runs one measurement.
    DiskSpaceTest worker = new DiskSpaceTest(args);
    
    worker.executeTest();
  }
  
  /**
   * Returns false only when df gives no usable output; otherwise it reports local mounts, optional
   * NFS mounts, vanished NFS drives and cleanup status, and returns true.
   */
  public boolean executeTest() {
  	final String methodName = "executeTest";
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);  	
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, " ", null);
  	
  	initTest();
  	
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cacheTestResults :"+cacheTestResults, null);
  	// Replays the cached table when it is non-empty and younger than a third of minMeasurePeriod.
  	// Example: with minMeasurePeriod 300000 ms, a run within 100000 ms of the last cached run
  	// reuses it and runs no commands.
  	if (cacheTestResults) {
  		synchronized (dsync) {
  			if ((lastResults != null) &&
  					(lastResults.size() > 0) &&
  					(System.currentTimeMillis() - lastCacheTime < minMeasurePeriod/3)) {
  				//Add each cached value into our result set.
  				Enumeration e = lastResults.keys();
  				while (e.hasMoreElements()) {
  					String key = (String)e.nextElement();
  					ArrayList vals = (ArrayList)lastResults.get(key);
  					if (vals != null) {
  						for (int i=0; i<vals.size(); i++) {
  							// Each cached list is re-added by position, so list index i goes to
  							// measure i.
  							addValueToResultSet(key, i, ((Double)vals.get(i)).doubleValue());
  						}
  					}
  				}
  				updateAllResultSets();
  				return(true);
  			}
  		}
  	}

    // The NFS drive keys remembered for this host from earlier runs; null on the first run.
    ArrayList bkpPrvsDrv = (ArrayList)prevHash.get(targetHost);
    ArrayList currDrv = new ArrayList();

  	// df -k command returns disk capacity in kilobytes.
    String diskCommand = "df -k";
    
    // With sudo on, the command becomes 'sudo df -k', or sudoPath followed by it, such as
    // '/usr/bin/sudo df -k'.
    if (sudoFlag) {
      diskCommand = "sudo "+diskCommand;
      if (sudoPath != null && sudoPath.trim().length() > 0)
        diskCommand = sudoPath+diskCommand;
    }
    
    String errorMsg = "DiskSpaceTest could not be executed";
  	EgUtilities util = EgUtilities.createInstance();
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cmd :"+diskCommand, null);
  	// The first list in the returned output is taken as the df lines; fewer than two lists, or a
  	// null first list, ends the run with no values and an error message.
  	ArrayList COut = util.getExecOutputLines(diskCommand);
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cmd output:"+COut, null);
  	if(COut == null || COut.size() < 2) {
  	  updateAllResultSets();
  	  // this.errorMsg names the inherited field; the local errorMsg above only supplies the text.
  	  this.errorMsg = new String(errorMsg);
  	  stopTest();
  	  return(false);
  	}

  	ArrayList disksList = (ArrayList)COut.get(0);
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cmd out:"+disksList, null);
  	if(disksList == null) {
		updateAllResultSets();
		this.errorMsg = new String(errorMsg);
		stopTest();
		return(false);
	}

  	
	Hashtable resultHash = new Hashtable();
	Hashtable drveDtls_DD = new Hashtable();

		//Iterate through cmd output list and filter only diskName
		for(int index=0; index < disksList.size(); index++) {
			String line = (String)disksList.get(index);
			// Every local mount starts with the NOT_ENABLED flag 5.0; the automation step later
			// may write its own flag for the same drive name.
			double curDriveAutmtnSt = (Double)automationStsAsFlag.get(CONST_NOT_ENABLED);
			
            // Header lines start with 'Filesystem'; lines with any token count other than seven
            // are ignored below.
            if(line.startsWith("Filesystem")) continue;
		  	
            StringTokenizer dfTokenizer = new StringTokenizer(line);
            int dfTokensCount = dfTokenizer.countTokens();
            
            String diskName;
    	  	// A seven-token line is read as: device, total KB, free KB, three skipped columns,
    	  	// mount point.
    	  	if(dfTokensCount == 7) {
	            dfTokenizer.nextToken(); // filesystem
	            diskName = null;
			  	long totalKb = 0, usedKb = 0, availKb = 0;
			    try {
				    // If either number fails to parse, totalKb is set back to zero, which makes the
				    // later check skip the line.
				    totalKb = Long.parseLong(dfTokenizer.nextToken().trim()); //  1 k blocks
				    availKb = Long.parseLong(dfTokenizer.nextToken().trim()); //  2
			    } catch(Exception e) {
				    totalKb = 0;
			    }
			    // These three tokens are skipped; the seventh token is the mount point used as the
			    // drive name.
			    dfTokenizer.nextToken();
			    dfTokenizer.nextToken();
			    dfTokenizer.nextToken();
			    diskName = dfTokenizer.nextToken(); // mounted on 
			
			    // Mount points holding '%' or naming cdrom, /dev/fd or /mnt/floppy are not
			    // reported.
			    int nfsIndex = diskName.indexOf("%");
			    
			    if(!diskName.endsWith("%") && nfsIndex < 0 && 
			    		diskName.indexOf("cdrom") < 0 && 
			    		diskName.indexOf("/dev/fd") < 0 && 
			    		diskName.indexOf("/mnt/floppy") < 0) {
					// Used space is total less free. Example: total 1000000 KB and free 250000 KB
					// give used 750000 KB, 75.0 % used, and 976.5625 MB capacity after dividing by
					// 1024.
					usedKb = totalKb-availKb;
					// A total of zero, from an empty mount or a failed parse, drops the line and
					// avoids dividing by zero.
					if(totalKb != 0) {
					
						double usedPct = 0;
						usedPct = (double)usedKb*100/totalKb;
						
						// Availability score: 100 when reachable, 95 when present but unreadable,
						// 0 when the ls probe gives no output pair or reports errors or an
						// exception occurs, -5 when the path exists but is not a directory.
						double driveAvilable = 100;
						try {
						
							String cmdLsDir = "ls "+diskName;
							if (sudoFlag) {
								cmdLsDir = "sudo "+cmdLsDir;
								if (sudoPath != null && sudoPath.trim().length() > 0)
									cmdLsDir = sudoPath+cmdLsDir;
							}
							
							File file = new File(diskName);
							// An unreadable existing path is marked 95 here; for a directory the
							// branch below sets 95 again, and for a non-directory the last branch
							// overrides it with -5.
							if (file.exists() && !file.canRead()) {
								driveAvilable = 95.0;
							}
							// A mount point the JVM cannot see is probed with ls under the same
							// sudo settings; no output pair, or any line in the second list,
							// counts as unavailable, and otherwise it stays 100.
							if(file.exists() == false) {
							    TimeExecThread t = null;
							    t = new TimeExecThread(cmdLsDir, commandTimeOut);
							    // Polls every 250 ms; this loop has no limit of its own and ends
							    // only when isDone returns true, with commandTimeOut being the
							    // limit handed to the thread.
							    while (true) {
							        if(t.isDone()) {
							            ArrayList tResults = t.getOutput();
							            if(tResults == null || tResults.size() < 2) {
							                driveAvilable = 0;
							                break;
							            }
							            ArrayList lsErrors = (ArrayList)tResults.get(1);
							            if(lsErrors != null && lsErrors.size() > 0) {
							                driveAvilable = 0;
							            }
							            break;
							        }
							        try {
							            Thread.currentThread().sleep(250);
							        } catch(Exception e) { }
							    }
						    } else if (file.isDirectory()) {
							    if(file.canRead()) {
									// A readable directory with entries is taken as available
									// without running a command; an empty or null listing is
									// checked with ls the same way as a missing path.
									String[] eyes = file.list();
									if((eyes == null) || (eyes.length <= 0)) {
										
										TimeExecThread commandExec = null;
										commandExec = new TimeExecThread(cmdLsDir, commandTimeOut);
										while (true) {
											if(commandExec.isDone()) {
												ArrayList lsResults = commandExec.getOutput();
												if (lsResults == null || lsResults.size() < 2) {
													driveAvilable = 0;
													break;
												}
												
												ArrayList lsErrors = (ArrayList)lsResults.get(1);
												if (lsErrors != null && lsErrors.size() > 0) {
													driveAvilable = 0;
												}
												break;
											}
											try {
												Thread.currentThread().sleep(250);
											} catch (Exception e) {}
										}
									} else {
										driveAvilable = 100;
									}
								} else {
									driveAvilable = 95.0;
								}
							} else {
								// An existing path that is not a directory gets -5.
								driveAvilable = -5.0;
							}
						} catch (Exception ex) {
							// Any exception from the file checks or the command thread scores 0.
							driveAvilable = 0;
						}
					
						// Result key: site name, both separators, then the mount point; NFS rows,
						// vanished rows and the automation step build keys the same way.
						String dKey = siteName+siteAndInfoSeparator+infoFieldSeparator+diskName;
						// Sizes are reported in MB by dividing KB by 1024; capacity uses used plus
						// free, which equals the parsed total.
						addValueToResultSet(dKey, diskCapacityIndex, ((usedKb+availKb)/1024.0));
						addValueToResultSet(dKey, diskUsedIndex,    (usedKb/1024.0));
						addValueToResultSet(dKey, diskFreeIndex,    (availKb/1024.0));
						addValueToResultSet(dKey, diskPctUsedIndex, usedPct);
						// Availability and automation are added only when the test defines more
						// than four or more than five output fields respectively.
						if (super.numOutputFields > 4) {
							addValueToResultSet(dKey, diskAvailIndex,    driveAvilable);
						} 
						if(super.numOutputFields > 5) {
				          	  addValueToResultSet(dKey, automationIndex, curDriveAutmtnSt);
						}
					    	
						// A five-value copy for the cleanup step, keyed like the result rows; the
						// drive name is appended to it later.
						if(isAutoCleanUpReq) {
						   ArrayList tmpForDD = new ArrayList();
				           tmpForDD.add(new Double(((usedKb+availKb)/1024.0)));
				           tmpForDD.add(new Double((usedKb/1024.0)));
				           tmpForDD.add(new Double((availKb/1024.0)));
				           tmpForDD.add(new Double(usedPct));
						   tmpForDD.add(new Double(driveAvilable));
						   drveDtls_DD.put(dKey, tmpForDD);
						}					    
						// Cache list in measure-index order; the automation slot, when present,
						// holds 5.0 until the cleanup step replaces it.
						if (cacheTestResults) {
							ArrayList tmp = new ArrayList();
							tmp.add(new Double(((usedKb+availKb)/1024.0)));
							tmp.add(new Double((usedKb/1024.0)));
							tmp.add(new Double((availKb/1024.0)));
							tmp.add(new Double(usedPct));
							tmp.add(new Double(driveAvilable));
			          	  if (super.numOutputFields > 5) {
			          		tmp.add(new Double(curDriveAutmtnSt));
			          	  }
							resultHash.put(dKey, tmp);
						}
					}
	    		}
	    	}
	  	}
		
		// Collect and report NFS mount information if desired
		if (nfsFlag) {
			// NFS measurement runs after the local mounts, and its keys are the only ones
			// collected into currDrv.
			System.out.println("[DiskSpaceTest] Discover NFS drives for "+reportingName);
			// NFS rows report -5 in the automation measure here; the cleanup step may still write
			// a flag by drive name.
			double nfsAutmtnSt = -5.0;
			
			// call nfs drive details
			Hashtable nfsResult = findNFSDrive();
			Enumeration e = nfsResult.keys();
			while(e.hasMoreElements()) {
				String key1 = (String)e.nextElement();
				ArrayList vals = (ArrayList)nfsResult.get(key1);
				
				// Only NFS keys reach currDrv, so the vanished-drive check below covers drives
				// found through findNFSDrive. A key is added even when its list is empty.
				currDrv.add(key1);
				
				String Nkey1 = siteName+siteAndInfoSeparator+infoFieldSeparator+key1;
				
				// findNFSDrive returns an empty list when the ls probe gives no output pair; such
				// a drive gets no values this run but still counts as present.
				if (vals != null && vals.size() > 0) {
						double nfsdrivecapacity1 = Double.parseDouble(vals.get(0).toString());
						double nfsdriveuse1 = Double.parseDouble(vals.get(1).toString());
						double nfsdrivefree1 = Double.parseDouble(vals.get(2).toString());
						double nfsdrivecapacityPct1 = Double.parseDouble(vals.get(3).toString());
						double nfsdriveavail1 = Double.parseDouble(vals.get(4).toString());


						addValueToResultSet(Nkey1, diskCapacityIndex, nfsdrivecapacity1);
						addValueToResultSet(Nkey1, diskUsedIndex,    nfsdriveuse1);
						addValueToResultSet(Nkey1, diskFreeIndex,    nfsdrivefree1);
						addValueToResultSet(Nkey1, diskPctUsedIndex, nfsdrivecapacityPct1);
					if (super.numOutputFields > 4) {
							addValueToResultSet(Nkey1, diskAvailIndex, nfsdriveavail1);
					}
					if(super.numOutputFields > 5) {
				          	  addValueToResultSet(Nkey1, automationIndex, nfsAutmtnSt);                      
				    }
				}
			    
			    // The automation step gets a list of its own, as it appends the drive name.
			    if(isAutoCleanUpReq) {	
					// An empty list stays empty after cloning, so the appended drive name lands at
					// index 0 and getDriveNmsFromUtlznDtls skips that drive.
					drveDtls_DD.put(Nkey1, vals.clone());
			    }
			    if (cacheTestResults) {
			      if(super.numOutputFields > 5) {
			    	// This mutates the list taken from nfsResult.
			    	vals.add(new Double(nfsAutmtnSt));              
			     }
			      resultHash.put(Nkey1, vals);
			    }
			    vals = null;
			}
		}

		/**
		 * If dynamic Info is not configured then dynamic Info feature need to handled from here
		 *
		 * */
		if(super.numOutputFields > 4) {
			// Runs only when availability is measured. A drive remembered for this host but
			// missing now is reported with -5 sizes and availability 0, or -5 if it matches an
			// ignore pattern.
			int cntignrAvl = ignoreAvailabilityList.size();
			// With no remembered list, the current NFS keys are simply stored, so nothing can be
			// reported as vanished on that run.
			if(bkpPrvsDrv != null && bkpPrvsDrv.size() != 0) {
				int bkpPrvsDrvSize = bkpPrvsDrv.size();
				for(int b=0; b < bkpPrvsDrvSize; b++) {
				    String prvsDrv = (String)bkpPrvsDrv.get(b);
					// Remembered drives are never removed from the list, so a drive that
					// disappears is reported as missing on every later run in which it is absent.
					if(!currDrv.contains(prvsDrv)) {
				         double driveAvilableDpInfo = 0;
					    //ignore availability string contains this disk then no need report
						for(int k=0; k < cntignrAvl; k++) {
							// The first matching pattern sets -5 and ends the search.
							if(isMatch(prvsDrv,(String)ignoreAvailabilityList.get(k))) {
								driveAvilableDpInfo = -5.0;
								break;
							}
					    }
					    
						String Nkey1 = siteName+siteAndInfoSeparator+infoFieldSeparator+prvsDrv;
						addValueToResultSet(Nkey1, diskCapacityIndex, -5.0);
						addValueToResultSet(Nkey1, diskUsedIndex,    -5.0);
						addValueToResultSet(Nkey1, diskFreeIndex,    -5.0);
						addValueToResultSet(Nkey1, diskPctUsedIndex, -5.0);
						addValueToResultSet(Nkey1, diskAvailIndex , driveAvilableDpInfo);
						if(super.numOutputFields > 5) {
				          	  addValueToResultSet(Nkey1, automationIndex, -5.0);
						}
						
						if(isAutoCleanUpReq) {
						   ArrayList tmpForDD = new ArrayList();
						   tmpForDD.add(new Double(-5.0));
						   tmpForDD.add(new Double(-5.0));
						   tmpForDD.add(new Double(-5.0));
						   tmpForDD.add(new Double(-5.0));
						   // The cleanup step gets availability 0 for a vanished drive whether or
						   // not it matches an ignore pattern.
						   tmpForDD.add(new Double(0));
						   drveDtls_DD.put(Nkey1, tmpForDD);
						}
						if (cacheTestResults) {
					  		ArrayList tmp = new ArrayList();
					  		tmp.add(new Double(-5.0));
					  		tmp.add(new Double(-5.0));
					  		tmp.add(new Double(-5.0));
					  		tmp.add(new Double(-5.0));
					  		tmp.add(new Double(driveAvilableDpInfo));
					  		if(super.numOutputFields > 5) {
					  			tmp.add(new Double(-5.0));
					  		}
					  		resultHash.put(Nkey1, tmp);
						}
					}//currDrv not exit
				}//prevDriveSize for end
				
				//Now you have prevDrives contains some new currDrives, so add those into prevDrives
				int currDrvSize = currDrv.size();
				// New NFS keys are appended to the remembered list, which is the same object held
				// in prevHash, and the list is then saved back.
				for(int c=0; c < currDrvSize; c++) {
				    String currDrv1 = (String)currDrv.get(c);
					if(!bkpPrvsDrv.contains(currDrv1)) {
					   bkpPrvsDrv.add(currDrv1);
					}
				}
				// save the updated drive list
				prevHash.put(targetHost, bkpPrvsDrv);
			} else {
	           // A copy of currDrv becomes the remembered list; later runs append to that copy in
	           // place.
	           ArrayList cloneArry = (ArrayList)currDrv.clone();
	           prevHash.put(targetHost, cloneArry);
			}
		}// if dynamic query enabled

		// set value to front end Disk space Detailed stats
		if(isAutoCleanUpReq) {						
			// Runs only when at least one drive was collected and the automation measure exists;
			// the cleanup step receives one list per drive with the name appended as the sixth
			// element.
			if (drveDtls_DD != null && drveDtls_DD.size() > 0 && super.numOutputFields > 5) {
				
				ArrayList utilizationDtlls = new ArrayList();
				Enumeration enumUtl = drveDtls_DD.keys();
				while(enumUtl.hasMoreElements()) {
				   String key1 = (String)enumUtl.nextElement();
				   ArrayList vals = (ArrayList)drveDtls_DD.get(key1);					  
				   
				   // append the drive name that follows the key prefix
				   if(key1 != null && key1.indexOf("NULL#+") != -1) {
					   // Takes the text after the first 'NULL#+' if present, else after the first
					   // '+'. Example: a key 'abcNULL#+/data' gives '/data'. A key with neither
					   // leaves the list at five elements, and that drive is then skipped by name
					   // extraction.
					   vals.add(key1.substring(key1.indexOf("NULL#+")+6,key1.length()));
				   } else if(key1 != null && key1.indexOf("+") != -1) {
					   vals.add(key1.substring(key1.indexOf("+")+1,key1.length()));
				   }
				   
				   utilizationDtlls.add(vals);
				}
				// add list objects into drive utilization list and send it for extraction
				if(utilizationDtlls.size() > 0) {
					
					//Execute automation utility on drive
					HashMap automtnDtlsDrvwise = executeAndGetAtmtnClnupDtls(utilizationDtlls);
					//prepare details for drive utilization report details.
					
					List driveNmsFromUtlznDtls = getDriveNmsFromUtlznDtls(utilizationDtlls);
					// Names come from the same utilization lists sent to the cleanup step, so each
					// is looked up in the returned map; a name without an entry keeps flag 5.0.
					for (int driveIndex = 0; driveIndex < driveNmsFromUtlznDtls.size(); driveIndex++) {
						String driveNm = (String)driveNmsFromUtlznDtls.get(driveIndex);
						
						double curDriveAutmtnSt = (Double)automationStsAsFlag.get(CONST_NOT_ENABLED);
						String Nkey1 = siteName + siteAndInfoSeparator + infoFieldSeparator + driveNm;
						if(automtnDtlsDrvwise != null && automtnDtlsDrvwise.get(driveNm) != null 
								&& automtnDtlsDrvwise.get(driveNm).toString().length() > 0) {
							try {
								// The map holds, per drive, the Double flag taken from
								// automationStsAsFlag.
								curDriveAutmtnSt = (Double)automtnDtlsDrvwise.get(driveNm);
							} catch (NumberFormatException e) {
								if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);
							}
						}
			          	addValueToResultSet(Nkey1, automationIndex, curDriveAutmtnSt);
			          	
						if(cacheTestResults && resultHash.get(Nkey1) != null) {
						   ArrayList tmp = (ArrayList)resultHash.get(Nkey1);
						   // Only lists with six elements carry the automation slot; index 5 is
						   // replaced in place so the cached status matches the reported one.
						   if(tmp.size() > 5) {
							  tmp.remove(5);
							  tmp.add(5, new Double(curDriveAutmtnSt));
						   }
						   resultHash.put(Nkey1, tmp);
						}					          	
					} 
				}
				utilizationDtlls = null;// clear memory					
			}
		}
			
		// If tests results are being cached, save the new results in a cache hash table
		if (cacheTestResults) {
			// The cache is replaced as a whole under dsync, so a reader never sees a half-built
			// table: it is saved once the NFS, vanished and automation entries are in.
			synchronized (dsync) {
				lastResults = resultHash;
				lastCacheTime = System.currentTimeMillis();
			}
		}
		
		updateAllResultSets(true);
		if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Ended", null);
		return(true);
	}

    /**
     * For each NFS mount from 'mount -t nfs', probes the mount with ls and, if nothing appears in
     * the probe's second output list, measures it with 'df -k' on that mount. Returns key to five
     * values (capacity MB, used MB, free MB, percent used, availability), an empty list when the
     * probe gives no output pair, or an empty table on any setup failure.
     */
    public Hashtable findNFSDrive() {
        final String methodName = "findNFSDrive";
        if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
        
        String command = null;
        Hashtable outputHash = new Hashtable();
        ArrayList mountHash = null;

        String cmdLsDir = "";
        String mntCommand = "";

        command = "/usr/sbin/mount";
        cmdLsDir = null;
        mntCommand = null;

        mountHash = new ArrayList();
        // If /usr/sbin/mount does not exist, isDynamicInfoTest is set, errorMsg is filled and an
        // empty table is returned.
        if(!new File(command).exists()) {
          command = new String("/usr/sbin/mount");
          File aFile=new File(command);
          if(!aFile.exists()) { 
            command=null;
            isDynamicInfoTest = true;
          }
        }
        if(command == null) {
          errorMsg = new String("DiskSpaceTest : /usr/sbin/mount is not exist!");
          return(outputHash);
        }
        
        // Lists NFS mounts only; the output lines go to getNFSNames, which keeps the first two
        // tokens of each line.
        mntCommand = command+" -t nfs";
        
		EgUtilities util = EgUtilities.createInstance();
		
        ArrayList COut = util.getExecOutputLines(mntCommand);
        if(COut == null || COut.size() < 2) {
          errorMsg = new String("DiskSpaceTest : Unable to execute \""+mntCommand+"\" command");
          return(outputHash);
        }
			 
        mountHash = (ArrayList)COut.get(0);
			
        if(mountHash == null || mountHash.size() <= 0) {
          errorMsg = new String("DiskSpaceTest : Unable to execute \""+mntCommand+"\" command");
          return(outputHash);
        }
        
        // A null or empty name map, including the null returned when a line cannot be split, ends
        // with an empty table.
        HashMap hmap = getNFSNames(mountHash);
        if(hmap == null || hmap.size() == 0) {
          errorMsg = new String("DiskSpaceTest : Unable to execute \"NFS names \" not found");
          return(outputHash);
        }
        Iterator it = hmap.keySet().iterator();
        String key = null;;
        String val = null;
        ArrayList results = new ArrayList();
        // results is recreated for each mount, so entries in the table never share a list.
        while(it.hasNext()) {
        	results = new ArrayList();
          key = (String)it.next();
          val =  (String)hmap.get(key);

          // The ls probe runs against the second token of the mount line, under the same sudo
          // settings as df.
          cmdLsDir = "ls "+val;
          if (sudoFlag) {
            cmdLsDir = "sudo "+cmdLsDir;
            if (sudoPath != null && sudoPath.trim().length() > 0)
              cmdLsDir = sudoPath+cmdLsDir;
          }


          TimeExecThread t = null;
          t = new TimeExecThread(cmdLsDir, commandTimeOut);
          while(true) {
            if(t.isDone()) {
              ArrayList output = t.getOutput();
              // An output without exactly two lists leaves results empty for this mount.
              if(output == null || output.size() != 2) break;
              ArrayList intdOut = (ArrayList)output.get(1);
              // No lines in the second list means the probe passed and df is run on the mount; any
              // line there gives the unavailable row of four -5 values and availability 0.
              if(intdOut == null || intdOut.size() <= 0) {
                String cmd2 = "df -k "+val;
                if (sudoFlag) {
                  cmd2 = "sudo "+cmd2;
                  if (sudoPath != null && sudoPath.trim().length() > 0)
                    cmd2 = sudoPath+cmd2;
                }
                
                TimeExecThread t2 = null;
                t2 = new TimeExecThread(cmd2, commandTimeOut);
                while(true) {
                  if(t2.isDone()) {
                    ArrayList out2 = t2.getOutput();
                    // No output pair, or no df lines, gives the same unavailable row.
                    if(out2 == null || out2.size() < 2) {
                    	results.add(new Double(-5.0));
                    	results.add(new Double(-5.0));
                    	results.add(new Double(-5.0));
                    	results.add(new Double(-5.0));
                    	results.add(new Double(0));
                    	break;
                    }
                    ArrayList intdOut2 = (ArrayList)out2.get(0);
                    if(intdOut2 == null || intdOut2.size() == 0) {
                    	results.add(new Double(-5.0));
                    	results.add(new Double(-5.0));
                    	results.add(new Double(-5.0));
                    	results.add(new Double(-5.0));
                    	results.add(new Double(0));
                    	break;
                    }
                    
                    // parseOutput replaces the list, so the drive's first five values come from
                    // the first usable df line, or are the unavailable row.
                    results = parseOutput(intdOut2);
                    intdOut2 = null;
                    break;
                  }
                  try {
                    Thread.currentThread().sleep(250);
                  } catch(Exception e) { }
                } 
              } else {
            	  results.add(new Double(-5.0));
            	  results.add(new Double(-5.0));
            	  results.add(new Double(-5.0));
            	  results.add(new Double(-5.0));
            	  results.add(new Double(0));
              } 
              
              intdOut = null;
              break;
            } 
            
            try {
              Thread.currentThread().sleep(250);
            } catch(Exception e) {
            }
          }    
          
          // The mount's second token is the key when reportLocalNfsName is set, otherwise the
          // first token; two mounts with the same key overwrite each other here.
          if(reportLocalNfsName) {
        	  outputHash.put(val, results);
          } else {
        	  outputHash.put(key, results);
          }
          t = null;
          results = null;
        } 
        
        if(isDebug) logForDebug("DEBUG", className, methodName, "outputHash: "+outputHash, null);
        if(isDebug_methodEntryExit) logForDebug("DEBUG", className, methodName, "Exited", null);
        return(outputHash);
    }

    /**
     * Turns mount output lines into first token to second token, skipping header lines that start
     * with 'node' or '--------'. Returns null for empty input or when any line throws, such as a
     * line with fewer than two tokens, which discards the names already collected.
     */
    public HashMap getNFSNames(ArrayList aListData) {
    	final String methodName = "getNFSNames";
    	if(isDebug_methodEntryExit) logForDebug("DEBUG", className, methodName, "Entered", null);
    	if(isDebug) logForDebug("DEBUG", className, methodName, "aListData: "+aListData, null);
    	
    	HashMap returnMap = new HashMap();
      try {
        if(aListData == null || aListData.size() == 0) {
          return null;
        }
        String tData;
        String tName;
        String tDir;
        
        int size = aListData.size();
        
        for(int i = 0; i < size; i++) {
          tData = (String)aListData.get(i);
          tData.trim(); 
          if(tData.startsWith("node") || tData.startsWith("--------")) continue;
          StringTokenizer st = new StringTokenizer(tData);
          tName = st.nextToken();
          // The first-token check catches a header preceded by spaces, since StringTokenizer skips
          // leading whitespace.
          if(tName.equalsIgnoreCase("node") || tName.equalsIgnoreCase("--------")) continue;
          
          tDir = st.nextToken();
          tName.trim(); tDir.trim();
          // A repeated first token keeps only the last line's second token.
          returnMap.put(tName, tDir);
          tData = null; tName = null; tDir = null;
          tName = null;
        }
      } catch (Exception ae){
        ae.printStackTrace();
        return null;
      }
      
      if(isDebug) logForDebug("DEBUG", className, methodName, "returnMap: "+returnMap, null);
      if(isDebug_methodEntryExit) logForDebug("DEBUG", className, methodName, "Exited", null);
      return(returnMap);
    }
    
    /**
     * Turns df lines for one mount into capacity MB, used MB, free MB, percent used and
     * availability 100. Seven-token lines are read like the local df lines; each appends five
     * values, so callers use the first five. With no usable line the result is the unavailable
     * row: four -5 values and 0.
     */
    public ArrayList parseOutput(ArrayList aListData) {
    	final String methodName = "parseOutput";
    	if(isDebug_methodEntryExit) logForDebug("DEBUG", className, methodName, "Entered", null);
    	if(isDebug) logForDebug("DEBUG", className, methodName, "aListData: "+aListData, null);
    	
    	  ArrayList aListReturnValue = new ArrayList();
    	  if(aListData == null || aListData.size() == 0) {
    	    aListReturnValue.add(new Double(-5.0));
    	    aListReturnValue.add(new Double(-5.0));
    	    aListReturnValue.add(new Double(-5.0));
    	    aListReturnValue.add(new Double(-5.0));
    	    aListReturnValue.add(new Double(0));
    	    return(aListReturnValue);
    	  }

            long totalKb = 0, usedKb = 0, availKb = 0;
            double usedPct = 0;
            String line = null;
		  
		    StringTokenizer dfTokenizer;
		    int lineCount = aListData.size();
			for(int index = 0; index < lineCount; index++) {
			      line = (String)aListData.get(index);
			      if(line.startsWith("Filesystem")) continue;
				  dfTokenizer = new StringTokenizer(line);
                  int dfTokensCount = dfTokenizer.countTokens();
				  // This branch reads the second and third tokens into totalKb and availKb; a total
				  // of zero is treated as unmeasurable.
				  if(dfTokensCount == 7) {
				          dfTokenizer.nextToken(); // filesystem
				          try {
					          totalKb = Long.parseLong(dfTokenizer.nextToken().trim());
					          availKb = Long.parseLong(dfTokenizer.nextToken().trim());
				          } catch(Exception e) {
				            	// A line whose size columns do not parse is skipped rather than
				            	// failing the mount.
				            	continue;
				          }
				          dfTokenizer.nextToken();
				          dfTokenizer.nextToken();
				          dfTokenizer.nextToken();
				          
				          // A zero total appends the unavailable row instead of dividing by zero.
				          if(totalKb == 0) {
			          			aListReturnValue.add(new Double(-5.0));
			          			aListReturnValue.add(new Double(-5.0));
			          			aListReturnValue.add(new Double(-5.0));
			          			aListReturnValue.add(new Double(-5.0));
			          			aListReturnValue.add(new Double(0));
				          } else {
				          	// Here used is total less avail. Example: 1000 total and 700 avail
				          	// gives 300 used and 30.0%.
				          	usedKb = totalKb-availKb;
				              usedPct = (double)usedKb*100/totalKb;
				              aListReturnValue.add(new Double(totalKb/1024.0));
				              aListReturnValue.add(new Double(usedKb/1024.0));
				              aListReturnValue.add(new Double(availKb/1024.0));
				              aListReturnValue.add(new Double(usedPct));
				              aListReturnValue.add(new Double(100));
				          }
				  }
		      }
		      
		      if(aListReturnValue == null || aListReturnValue.size() == 0) {
			      aListReturnValue.add(new Double(-5.0));
			      aListReturnValue.add(new Double(-5.0));
			      aListReturnValue.add(new Double(-5.0));
			      aListReturnValue.add(new Double(-5.0));
			      aListReturnValue.add(new Double(0));
		      }

      if(isDebug) logForDebug("DEBUG", className, methodName, "aListReturnValue: "+aListReturnValue, null);
      if(isDebug_methodEntryExit) logForDebug("DEBUG", className, methodName, "Exited", null);
      return(aListReturnValue);
    }
    
    /**
     * Builds the cleanup configuration from the three pipe-separated arguments and the INI: per
     * drive, the utilization percentage, the rules as given after placeholder expansion, and those
     * rules split by validateRule into accepted and rejected. Returns null when the INI load
     * fails, any argument is empty or 'none', or the counts differ.
     */
    private Map getCnfgrdAtmtnDtls() {
    	final String methodName = "getCnfgrdAtmtnDtls";
    	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
        		"driveNms:  "+driveNms+ ", driveUtlztnPrcnts: "+driveUtlztnPrcnts+ ", cleanupRules: "+cleanupRules, null);
    	
    	Map returnMap = null;
    	
      try {
    	  	String osNm = System.getProperty("os.name");
        	boolean isWindows = false;
        	// Windows is detected by 'WINDOWS' in os.name in any case; it decides uppercasing, ':'
        	// handling and which INI keys are read.
        	if(osNm != null && osNm.toUpperCase().indexOf("WINDOWS") > -1) isWindows = true;
        	// The INI load must succeed first, since it fills the protected-path arrays and the
        	// default rule text used below.
        	if(loadValuesFromIniForAutomation(new IniFile(agntCnfgDir+egTestsIniFileNm), isWindows)) {
      	  	    if(driveNms == null || driveNms.trim().equals("") || driveNms.trim().equalsIgnoreCase("none") ||
      			      driveUtlztnPrcnts == null || driveUtlztnPrcnts.trim().equals("") ||  driveUtlztnPrcnts.trim().equalsIgnoreCase("none") ||
      			      cleanupRules == null || cleanupRules.trim().equals("") || cleanupRules.trim().equalsIgnoreCase("none")) {
		  		      	if(isDebug) logForDebug(CONST_ERROR, className, methodName, "Either the configuration parameters has empty or none.", null);
				} else {
					String separator = "|";
					// myTokenizer keeps empty pieces, so 'C||D' gives three drive names, one of
					// them empty, and the counts must still match.
					ArrayList driveNmsList = myTokenizer(driveNms.trim(), separator);
					ArrayList driveUtlztnPrcntsList = myTokenizer(driveUtlztnPrcnts.trim(), separator);
					ArrayList cleanupRulesList = myTokenizer(cleanupRules.trim(), separator);
					
					if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
							"driveNmsList:  "+driveNmsList+ ", driveUtlztnPrcntsList: "+driveUtlztnPrcntsList+ ", cleanupRulesList: "+cleanupRulesList + ", osNm: "+osNm, null);
					
					if(driveNmsList != null && driveNmsList.size() > 0 
							&& driveUtlztnPrcntsList != null && driveUtlztnPrcntsList.size() > 0
							&& cleanupRulesList != null && cleanupRulesList.size() > 0) {
						
						if(driveNmsList.size() == driveUtlztnPrcntsList.size() 
								&& driveNmsList.size() == cleanupRulesList.size()) {
							
							returnMap = new HashMap();
							// The protected-path arrays go into the map by reference; the cleanup
							// thread receives them through it.
							returnMap.put("notToDeleteFromIni", notToDeleteFromIni);
							returnMap.put("notToDeleteHardCoded", notToDeleteHardCoded);
							
							Map driveDetailsMap = new HashMap();
							for (int driveNmIndex = 0; driveNmIndex < driveNmsList.size(); driveNmIndex++) {
								String cnfgrdDriveNm = (String)driveNmsList.get(driveNmIndex);
								String driveUtlztnPrcnt = (String)driveUtlztnPrcntsList.get(driveNmIndex);
								String cleanupRules = (String)cleanupRulesList.get(driveNmIndex);
								
								String searchStr = null;
								String replaceWith = null;
								Map filterOutput = null;
								// Only one placeholder is expanded per rule group, the Windows one
								// first; the default text's ';' separators become '~#~' so its
								// entries split like the given rules. If no default was read, the
								// placeholder stays, since replaceAll returns its input unchanged
								// when the replacement is null.
								if(cleanupRules.indexOf(CONST_CNFGRD_WINDOWS) > -1) {
									searchStr = CONST_CNFGRD_WINDOWS;
									replaceWith = replaceAll(defaultCnfgrdFromIniAsStr, ";", "~#~");
									cleanupRules = replaceAll(cleanupRules, searchStr, replaceWith);
								} else if(cleanupRules.indexOf(CONST_CNFGRD_NON_WINDOWS) > -1) {
									searchStr = CONST_CNFGRD_NON_WINDOWS;
									replaceWith = replaceAll(defaultCnfgrdFromIniAsStr, ";", "~#~");
									cleanupRules = replaceAll(cleanupRules, searchStr, replaceWith);
								}
								
								// On Windows the whole rule group is uppercased, matching the
								// uppercased drive prefix and protected paths used in
								// validateRule.
								if(isWindows) cleanupRules = cleanupRules.toUpperCase();
								ArrayList givenCnfgrdCleanupRules = myTokenizer(cleanupRules, "~#~");
									
								// If filterCleanupRules fails partway, both lists come back null
								// and are stored as null.
								filterOutput = filterCleanupRules(cnfgrdDriveNm, givenCnfgrdCleanupRules, isWindows);
								
								ArrayList filteredCleanupRules = (ArrayList)filterOutput.get("filteredCleanupRules");
								ArrayList filteredOutCleanupRules = (ArrayList)filterOutput.get("filteredOutCleanupRules");;
								
								// prepare filterOutput for each drive name.
								Map each_drive_details = new HashMap();
								each_drive_details.put("utlznPrcnt", driveUtlztnPrcnt);
								each_drive_details.put("givenRules", givenCnfgrdCleanupRules);
								each_drive_details.put("filteredRules", filteredCleanupRules);
								each_drive_details.put("filteredOutRules", filteredOutCleanupRules);
								
								driveDetailsMap.put(cnfgrdDriveNm, each_drive_details);
							} // End of for loop.
							
							// add drive Details Map into returnMap
							returnMap.put("driveDetails", driveDetailsMap);
							
						} else {
							if(isDebug) logForDebug(CONST_ERROR, className, methodName, 
				  		      			"The number of arguments for Drive names, Utilization % and Cleanup rules is not same.", null);
						}
					} else {
						if(isDebug) logForDebug(CONST_ERROR, className, methodName, "Having issue in the configuration parameters", null);
					}
				}        	  
	  		} else {
	  			if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "Issue in loading the values from "+egTestsIniFileNm+" file", null);
			}
      } catch (Exception e) {
    		if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);
    		else e.printStackTrace(System.err);
      }
      
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cnfgrdAtmtnDtls: "+returnMap, null);  	
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
  	
  	return(returnMap);
    }
  
  /**
   * Returns the entry with a leading environment variable resolved, or null when the entry is
   * blank, its variable cannot be resolved, or it holds '?', '*', '"', '<', '>', '|', a space
   * beside '/', or a ':' the OS does not allow. Example: on Windows 'C:/A:/B' fails for its second
   * ':'; elsewhere 'C:/x' fails for its ':'.
   */
  private String getValidatedNotToDeleteEntry(String notToDeleteEntry, boolean isWindows) {    
    final String methodName = "getValidatedNotToDeleteEntry";
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "notToDeleteEntry: "+notToDeleteEntry+", isWindows: "+isWindows, null);    
    
    String validatedNotToDelete = null;
    
    if(notToDeleteEntry != null && !"".equals(notToDeleteEntry.trim())) {
      try {
          notToDeleteEntry = notToDeleteEntry.trim();
          String envSubstdrule = getEnvSubstdRule(notToDeleteEntry, isWindows);
          
          if(envSubstdrule != null) {
            if(envSubstdrule.indexOf("?") > -1 || envSubstdrule.indexOf("*") > -1) {
              // if envSubstdrule contains '?','*' then invalid
            } else if(envSubstdrule.indexOf("\"") > -1 || envSubstdrule.indexOf("<") > -1 || envSubstdrule.indexOf(">") > -1 || 
                envSubstdrule.indexOf("|") > -1) {
              // if envSubstdrule contains '"','<','>','|' then invalid
            } else if(envSubstdrule.indexOf(" /") > -1 || envSubstdrule.indexOf("/ ") > -1) {
              // if envSubstdrule contains ' /','/ ' then invalid
            } else if(!isWindows && (envSubstdrule.indexOf(":") > -1 || envSubstdrule.indexOf("\\") > -1)) {
              // if envSubstdrule (for non-windows) contains ':' and/or '\\' then invalid
            } else if(isWindows) {
              // for envSubstdrule (for windows)
              if(envSubstdrule.indexOf(" :") > -1 || envSubstdrule.indexOf(": ") > -1 || envSubstdrule.indexOf(" \\") > -1 || 
                  envSubstdrule.indexOf("\\ ") > -1) {
                // if envSubstdrule contains ' :',': ',' \\','\\ ' then invalid
              } else if(envSubstdrule.indexOf(":") > -1 && envSubstdrule.indexOf(":", envSubstdrule.indexOf(":")+1) > -1) {
                // if envSubstdrule contains more than one ':' then invalid
              } else {
                  validatedNotToDelete = envSubstdrule;
              }
            } else {
              validatedNotToDelete = envSubstdrule;
            }
          } else {
            // A leading '%' or '$' variable with no closing mark gives null from getEnvSubstdRule,
            // and the trimmed entry is returned as is, without the character checks.
            validatedNotToDelete = notToDeleteEntry; 
          }
      } catch (Exception e) {
        validatedNotToDelete = null;
      }
    }

    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "validatedEntry: "+validatedNotToDelete, null);
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
    return(validatedNotToDelete);
  }
  
  /**
   * Reads the protected paths for this OS from the INI, validates them and the hard-coded list,
   * and stores them in the static arrays and loads the default rule text only if every entry in
   * both is valid. One invalid entry returns false and nulls both arrays, which makes
   * getCnfgrdAtmtnDtls return null.
   */
  private boolean loadValuesFromIniForAutomation(IniFile egTestsIniFile, boolean isWindows) {
	 final String methodName = "loadValuesFromIniForAutomation";
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "egTestsIniFile: "+egTestsIniFile+", isWindows: "+isWindows, null);
    
    boolean returnFlag = true;
      
    try {
        String [] notToDeleteFromIniTmp = null;
        String [] notToDeleteHardCodeArrTmp = null;
        
        if(isWindows) {
          notToDeleteFromIniTmp = getEntryFromIniAsStrArr(egTestsIniFile, CONST_SUB_AUTMN_NOT_DELETE_VLS, CONST_KEY_FOR_WINDOWS, true);
          notToDeleteHardCodeArrTmp = notToDeleteForWindows;
          
        } else {
          notToDeleteFromIniTmp = getEntryFromIniAsStrArr(egTestsIniFile, CONST_SUB_AUTMN_NOT_DELETE_VLS, CONST_KEY_FOR_NONWINDOWS, false);
          notToDeleteHardCodeArrTmp = notToDeleteForNonWindows;
        }
        
        StringBuilder validatednotToDeleteFromIni = new StringBuilder();
        StringBuilder invldNotToDeleteFromIni = new StringBuilder();
        boolean isFirstValidEntryFrIni = true;
        // Blank pieces, such as those between ';;', are skipped rather than counted as invalid.
        for(int index = 0; index < notToDeleteFromIniTmp.length; index++) {
          String notToDeleteEntryFrIni = notToDeleteFromIniTmp[index];
          if(notToDeleteEntryFrIni != null && !"".equals(notToDeleteEntryFrIni.trim())) {
            String validatednotToDelete = getValidatedNotToDeleteEntry(notToDeleteEntryFrIni, isWindows);
            if(validatednotToDelete != null && !"".equals(validatednotToDelete.trim())) {
              // Windows entries are uppercased and '\' turned into '/', so later prefix tests
              // compare like with like.
              if(isWindows) validatednotToDelete = replaceAll(validatednotToDelete.toUpperCase(), "\\", "/");
              if(!isFirstValidEntryFrIni) validatednotToDeleteFromIni.append(";");
              validatednotToDeleteFromIni.append(validatednotToDelete);
              isFirstValidEntryFrIni = false;
            } else {
              invldNotToDeleteFromIni.append(notToDeleteEntryFrIni+";");
            }
          }
        }
        
        StringBuilder validnotToDeleteHardCode = new StringBuilder();
        StringBuilder invldNotToDeleteHardCode = new StringBuilder();
        boolean isFirstValidEntry = true;
        for(int index = 0; index < notToDeleteHardCodeArrTmp.length; index++) {
          String notToDeleteEntryHardCoded = notToDeleteHardCodeArrTmp[index];
          if(notToDeleteEntryHardCoded != null && !"".equals(notToDeleteEntryHardCoded.trim())) {
            String validatednotToDeleteHardCode = getValidatedNotToDeleteEntry(notToDeleteEntryHardCoded, isWindows);
            if(validatednotToDeleteHardCode != null && !"".equals(validatednotToDeleteHardCode.trim())) {
              if(isWindows) validatednotToDeleteHardCode = replaceAll(validatednotToDeleteHardCode.toUpperCase(), "\\", "/");
              if(!isFirstValidEntry) validnotToDeleteHardCode.append(";");
              validnotToDeleteHardCode.append(validatednotToDeleteHardCode);
              isFirstValidEntry = false;
            } else {
              invldNotToDeleteHardCode.append(notToDeleteEntryHardCoded+";");
            }
          }
        }
        
        // A list with no valid entries does not reassign its static array, which keeps any value
        // from an earlier load.
        if("".equals(invldNotToDeleteFromIni.toString().trim()) && "".equals(invldNotToDeleteHardCode.toString().trim())) {
          if(!"".equals(validatednotToDeleteFromIni.toString().trim())) {
            notToDeleteFromIni = validatednotToDeleteFromIni.toString().split(";");
          }
          
          if(!"".equals(validnotToDeleteHardCode.toString().trim())) {
            notToDeleteHardCoded = validnotToDeleteHardCode.toString().split(";");
          }
          
          // The default rule text is stored raw and ';'-separated; its rules are checked later,
          // when getCnfgrdAtmtnDtls expands them and passes them through validateRule.
          if(isWindows) {
            defaultCnfgrdFromIniAsStr = egTestsIniFile.getValue(CONST_SUB_AUTMN_DFLT_VLS, CONST_KEY_FOR_WINDOWS);
          } else {
            defaultCnfgrdFromIniAsStr= egTestsIniFile.getValue(CONST_SUB_AUTMN_DFLT_VLS, CONST_KEY_FOR_NONWINDOWS);
          }
        } else {
          returnFlag = false;
          notToDeleteFromIni = null;
          notToDeleteHardCoded = null;
          if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
              "Not to delete entries are having invalid paths. "
                + "Invalid Not to delete entries from INI: '"+invldNotToDeleteFromIni+"'. "
                + "Invalid Not to delete entries from hard coded in the code: '"+invldNotToDeleteHardCode+"'.", 
                null);
        }
        
        if(isDebug) {
          printStrArray(notToDeleteHardCoded, methodName, "notToDeleteHardCoded");
          printStrArray(notToDeleteFromIni, methodName, "notToDeleteFromIni");
          logForDebug(CONST_DEBUG, className, methodName, "defaultCnfgrdFromIniAsStr: "+defaultCnfgrdFromIniAsStr, null);
        }
      } catch (Exception e) {
        returnFlag = false;
        if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);
    }

    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "status: "+returnFlag, null);
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
    return(returnFlag);
  }
  
  /**
   * Returns the INI value split on ';' after trimming leading and trailing ';' and turning '\'
   * into '/'; an absent or empty value gives an empty array. Example on Windows: ';C:\Temp\;D:\x;'
   * becomes 'C:/TEMP/' and 'D:/X'.
   */
  private String[] getEntryFromIniAsStrArr(IniFile egTestsIniFile, String subject, 
      String key, boolean isForWindows) {
    final String methodName = "getEntryFromIniAsStrArr";
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
        "Parameters:- egTestsIniFile: "+egTestsIniFile+", subject: "+subject+", key: "+key+", isForWindows: "+isForWindows, null);
    
    String[] entryFromIni = new String[0];
    String strEntryFromIni = egTestsIniFile.getValue(subject, key);
    
    if(strEntryFromIni != null && !"".equals(strEntryFromIni)) {
      while(strEntryFromIni.startsWith(";")) {
        strEntryFromIni = strEntryFromIni.substring(1).trim();
      }
      
      while(strEntryFromIni.endsWith(";")) {
        strEntryFromIni = strEntryFromIni.substring(0, strEntryFromIni.length()-1).trim();
      }
      
      String tmpStringAsStrBldr = replaceAll(strEntryFromIni, "\\", "/");
      if(isForWindows) tmpStringAsStrBldr = tmpStringAsStrBldr.toUpperCase();
      
      // Empty pieces from ';;' inside the value survive the split; the caller skips them.
      entryFromIni = tmpStringAsStrBldr.split(";");
    }
    
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
        "entryFromIni: "+entryFromIni+", length: "+(entryFromIni != null ? entryFromIni.length : 0), null);
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
    return(entryFromIni);
  }
  
  /**
   * Logs the array length and a comma-joined listing; a null array logs nothing.
   */
  private void printStrArray(String[] arr, String methodNm, String varNm) {
    if(arr != null) {
      logForDebug(CONST_DEBUG, className, methodNm, varNm+".length: "+arr.length, null);
      StringBuffer display = new StringBuffer();
      for(int index = 0; index < arr.length; index++) {
        String value = arr[index];
        display.append(value);
        if(index < arr.length-1) {
          display.append(", ");
        }
      }
      logForDebug(CONST_DEBUG, className, methodNm, varNm+" values: "+display, null);
    }
  }
  
  /**
   * Returns a map with 'filteredCleanupRules', the rules validateRule accepts, and
   * 'filteredOutCleanupRules', the rest, each keeping the rule text and order. On an exception
   * both keys stay null.
   */
  private Map filterCleanupRules(String cnfgrdDriveNm, List cleanupRules, boolean isWindows) {   
	 final String methodName = "filterCleanupRules";
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
    		"Parameters:- cnfgrdDriveNm: " +cnfgrdDriveNm + ", cleanupRules: "+cleanupRules+", isWindows: "+isWindows, null);
    
    Map filterOutput = new HashMap();
    filterOutput.put("filteredCleanupRules", null);
    filterOutput.put("filteredOutCleanupRules", null);
    
    List filteredCleanupRules = new ArrayList();
    List filteredOutCleanupRules = new ArrayList();
    
    try {
    	for (int cleanupRuleIndex = 0; cleanupRuleIndex < cleanupRules.size(); cleanupRuleIndex++) {
    		String cleanupRule = (String)cleanupRules.get(cleanupRuleIndex);    		
  		// The trimmed rule is checked, but the untrimmed text is what gets stored.
  		if(validateRule(cleanupRule.trim(), cnfgrdDriveNm, isWindows, notToDeleteHardCoded, notToDeleteFromIni)) {
  			filteredCleanupRules.add(cleanupRule);
  		} else {
  			filteredOutCleanupRules.add(cleanupRule);  			  			
  		}
    	}
      filterOutput.put("filteredCleanupRules", filteredCleanupRules);
      filterOutput.put("filteredOutCleanupRules", filteredOutCleanupRules);
    }
    catch (Exception e) {
        if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);
        else e.printStackTrace(System.err);
    }
    
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "filterOutput: "+filterOutput, null);
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
    return(filterOutput);
  }
  
  private boolean validateRule(String cleanupRule, String driveName, boolean isWindows, String[] notToDeleteHardCoded, String[] notToDeleteFromIni) {
  	final String methodName = "validateRule";
  	
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "Parameters:- cleanupRule: "+cleanupRule, null);
  	
    boolean returnVal = true;
    
    if(cleanupRule != null) {
    	// Replaced with forward slash, if rule contains back slash
    	String cleanupRuleWithFrwdSlsh = replaceAll(cleanupRule, "\\", "/");
    	// refactor drive name
    	if(isWindows) driveName = driveName.toUpperCase()+":/";
    	// Stays true while the rule passes; each rejection sets it false along with returnVal, so
    	// later checks are skipped. A rule starting with '*' is rejected before anything else.
    	boolean stopExecution = true;
    	
      // checking whether * directly added check
      if(cleanupRuleWithFrwdSlsh.startsWith("*")) {
        stopExecution = false;
        returnVal = false;
        if(isDebug) {
        	logForDebug(CONST_DEBUG, className, methodName, 
        			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because wild card is not supported at the beginning", null);
        }
      }
      
      // Resolve environment variable at the beginning of the clean up rule
      String envSubstdrule = null;
      
      if(stopExecution) {
      	try {
  				envSubstdrule = getEnvSubstdRule(cleanupRuleWithFrwdSlsh, isWindows);
  				// make rule invalid if the rule resolves to the complete drive or root directory
  				if(envSubstdrule != null && (driveName.equalsIgnoreCase(envSubstdrule) || (driveName+"*").equalsIgnoreCase(envSubstdrule))) {
    				stopExecution = false;
    				returnVal = false;
            if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
          			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because rule is configured to remove entire drive", null);
  				} else if(envSubstdrule != null && (envSubstdrule.indexOf(" /") > -1 || envSubstdrule.indexOf("/ ") > -1)) {
  		      	stopExecution = false;
  						returnVal = false;
  		      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
  		      			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because of containing special characters", null);  						
  					// if envSubstdrule contains special characters then it is invalid.												
  				} else if(envSubstdrule != null && (envSubstdrule.indexOf("?") > -1 || envSubstdrule.indexOf("\"") > -1 ||
  		     	   envSubstdrule.indexOf("<") > -1 || envSubstdrule.indexOf(">") > -1 || envSubstdrule.indexOf("|") > -1 ||
  		     	   (!isWindows && envSubstdrule.indexOf(":") > -1) || 
  		     	   (isWindows && envSubstdrule.indexOf(":") > -1 && envSubstdrule.indexOf(":", envSubstdrule.indexOf(":")+1) > -1))) {
  		      	// '?', '"', '<', '>' and '|' reject the rule on any OS; ':' rejects it outside
  		      	// Windows, while on Windows only a second ':' does.
  		      	stopExecution = false;
  						returnVal = false;
  		      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
  		      			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because of containing special characters", null);
  				}
  			} catch (Exception e) {
  				returnVal = false;
  				stopExecution = false;
  				if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, 
  		      		"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' due to issue in resolving environment variable", e);
				}
			}
			
      if(stopExecution) {
          
          if(envSubstdrule != null) {
        	  	// The resolved rule must start with the drive prefix; it is then checked against
        	  	// protected paths both as resolved and in its written form, so a protected path
        	  	// spelled either way stops it.
        	  	if(envSubstdrule.startsWith(driveName)) {
        	  		boolean matchedInNotToDelete = isRulePartOfNotToDelete(cleanupRule, envSubstdrule, driveName, notToDeleteHardCoded, notToDeleteFromIni);
        	  		if(!matchedInNotToDelete) {
        	  			matchedInNotToDelete = isRulePartOfNotToDelete(cleanupRule, cleanupRuleWithFrwdSlsh, driveName, notToDeleteHardCoded, notToDeleteFromIni);
        	  		}      	  		
					returnVal = !matchedInNotToDelete;					
          	  	} else {
    				returnVal = false;
    				if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
    		      			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because it is not configured for the same drive", null);
    			}
          } else {
            // A rule left unresolved, because its leading variable has no closing mark, is checked
            // in its written form only.
            if(cleanupRuleWithFrwdSlsh.startsWith(driveName)) {
            	boolean matchedInNotToDelete = isRulePartOfNotToDelete(cleanupRule, cleanupRuleWithFrwdSlsh, driveName, notToDeleteHardCoded, notToDeleteFromIni);
            	returnVal = !matchedInNotToDelete;				  
            } else {
    				returnVal = false;
    				if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
    		      			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because it is not configured for the same drive", null);  							
    			}
          }
      } 			
  	}

    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "isValidRule: "+returnVal, null);
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
    return(returnVal);
  }
  
  /**
   * Resolve environment var at the beginning (absolute path starts with environment variable), if present and resolves against the computed values.
   */
  private String getEnvSubstdRule(String rule, boolean isWindows) throws Exception {
  	final String methodName = "getEnvSubstdRule";
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "rule: "+rule, null);
    
  	String envSubstdrule = null;
  	String envVarAtBgnng = null;
  	int envFrstIndx = -1;
  	int envWldIndx = -1;
  	if(isWindows) {
  		if(rule.startsWith("%")) {
  			envFrstIndx = rule.indexOf("%");
  			envWldIndx = rule.indexOf("%", envFrstIndx+1);
  			if(envFrstIndx > -1 && envWldIndx > -1) {
  				envVarAtBgnng = rule.substring(envFrstIndx+1, envWldIndx);
  				envVarAtBgnng = System.getenv(envVarAtBgnng);
  				// throw exception if rule starts with an environment variable which cannot be resolved(e.g., some fictitious variable like %MyPathValue% if specified at the beginning of the absolute path).
					if(envVarAtBgnng != null) {
						envSubstdrule = envVarAtBgnng.toUpperCase()+rule.substring(envWldIndx+1);
					} else {
            throw new Exception("Unable to get the value for the environment variable");
					}
  			}
  		} else {
  			envSubstdrule = rule;
  		}
  	} else {
  		if(rule.startsWith("$")) {
  			envFrstIndx = rule.indexOf("$");
  			envWldIndx = rule.indexOf("/", envFrstIndx+1);
  			if(envFrstIndx > -1 && envWldIndx > -1){
  				envVarAtBgnng = rule.substring(envFrstIndx+1, envWldIndx);
  				envVarAtBgnng = System.getenv(envVarAtBgnng);
  				// throw exception if rule starts with an environment variable which cannot be resolved(e.g., some fictitious variable like $MyPathValue if specified at the beginning of the absolute path).
					if(envVarAtBgnng != null) {
						envSubstdrule = envVarAtBgnng+rule.substring(envWldIndx);
					} else {
						throw new Exception("Unable to get the value for the environment variable");
					}
  			}
  		} else {
  			envSubstdrule = rule;
  		}
  	}
  	
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "envSubstdrule: "+envSubstdrule, null);
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
  	return(envSubstdrule);  	
  }
  
  /**
   * Returns true when the compared rule, or the rule as a folder with a trailing '/', starts with
   * any protected path, checking hard-coded entries before INI ones. Each protected path is first
   * cut back to the last separator before its first '*'.
   */
  private boolean isRulePartOfNotToDelete(String cleanupRule, String cleanupRuleForCompare, 
  		String driveName, String[] notToDeleteHardCoded, String[] notToDeleteFromIni) {
    final String methodName = "isRulePartOfNotToDelete";
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
        "cleanupRule: "+cleanupRule + ", cleanupRuleWithFrwdSlsh: "+cleanupRuleForCompare, null);
    
    boolean returnValue = false;
    boolean checkFrmOne = true;
    
    if(notToDeleteHardCoded != null) {
    	for(int index = 0; index < notToDeleteHardCoded.length; index++) {
          	if((cleanupRuleForCompare + "/").startsWith(trimWildCardSegment(notToDeleteHardCoded[index]))) {
          		checkFrmOne = false;
          		returnValue = true;
          		if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
        			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because it is part of not to delete files/folders", null);
          		break;
          	}
    	}
    }
    
    
    
    if(checkFrmOne) {
    	if(notToDeleteFromIni != null) {
      	for(int index = 0; index < notToDeleteFromIni.length; index++) {
      		if((cleanupRuleForCompare + "/").startsWith(trimWildCardSegment(notToDeleteFromIni[index]))) {
      			checkFrmOne = false;
      			returnValue = true;
	  			if(isDebug) logForDebug(CONST_DEBUG, className, methodName, 
	    			"The automation clean up rule '"+cleanupRule+"' is filtered out for the drive '"+driveName+"' because it is part of not to delete files/folders specified in INI", null);
      			break;
      		}
      	}
    	}
    }
    
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "partOfNotToDelete: "+returnValue, null);
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
    return(returnValue);
  }
  
	private String trimWildCardSegment(String ruleToTrim) {
	   	final String methodName = "trimWildCardSegment";
	   	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
	   	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "path: "+ruleToTrim, null);
	   	
	  	String wildCardTrimmdPath = ruleToTrim;
	  	
	   	try {
	  		if(ruleToTrim == null || ruleToTrim.trim().startsWith("*")) throw new Exception();
	  		int index = ruleToTrim.indexOf("*");
	      if (index > -1) {
	      	String pathUpToWildCard = ruleToTrim.substring(0, index);
	      	int frwdIndx = pathUpToWildCard.lastIndexOf("/"); 
	      	int backIndx = pathUpToWildCard.lastIndexOf("\\");
	      	index = frwdIndx > backIndx ? frwdIndx : backIndx;
	      	if (index > -1) {
	      		wildCardTrimmdPath = ruleToTrim.substring(0, index+1);
	      	}
	      }
	  	} catch (Exception e) {
	  	  if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, "Issue while trimming wild card segment from the path "+ ruleToTrim, e);
	  	}
	  	
	  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "wildCardTrimmdPath: "+wildCardTrimmdPath, null);
	    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
	    return(wildCardTrimmdPath);
	}
	
	/**
	 * Replaces every occurrence of oldString in content with newString.
	 */
	private String replaceAll(String content, String oldString, String newString) {
	  	final String methodName = "replaceAll";
	  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
	    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "content: "+content+" , "
	  			+ "oldValue: "+oldString+" , "
	  			+ "newValue: "+newString+" , ", null);
	    
	    String replacedContent = content;
	    
	    // Plain text replacement with no regular expressions; for example 'a\b\c' with '\'
	    // replaced by '/' gives 'a/b/c'. A null argument or no occurrence returns content as
	    // given.
	    if(content != null && oldString != null && newString != null && content.indexOf(oldString) > -1) {
	      StringBuffer sb = new StringBuffer();
	      // Each pass copies the text before the next match plus the replacement and drops
	      // everything up to the end of the match; the tail after the last match is appended after
	      // the loop.
	      while(content.indexOf(oldString) > -1) {
	        sb.append(content.substring(0, content.indexOf(oldString)) + newString);
	        content = content.substring(content.indexOf(oldString)+oldString.length(), content.length());
	      }
	      if(content.length() > 0) sb.append(content);
	      replacedContent = sb.toString();
	    }
	    
	    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "replacedContent: "+replacedContent.toString(), null);
	    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
	    return(replacedContent);
	}
	
	/**
	 * Joins the array with ', '; a null array gives null and an empty one gives ''.
	 */
	private String getStringArrAsStr(String[] arr) { 
		String arrAsStr = null;
		if(arr != null) {
	      StringBuilder sb = new StringBuilder();
	      for (int i=0; i<arr.length;i++) {
	        String tmpName = arr[i];
	        sb.append(tmpName);
	        if (i < arr.length-1) {
	          sb.append(", ");
	        }
	      }
	      arrAsStr = sb.toString();
		}
		return(arrAsStr);
	}
	
	// extract all drive names from each drive utilization details array list and return as list
	private List getDriveNmsFromUtlznDtls(ArrayList curDrvUtlznDtls) {    
		final String methodName = "getDriveNmsFromUtlznDtls";
		if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
		if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "curDrvUtlznDtls: "+curDrvUtlznDtls, null);
    
		List driveNmsFromUtlznDtls = new ArrayList();
		
		for (int i=0; i < curDrvUtlznDtls.size(); i++) {
			ArrayList eachDriveDetails = (ArrayList)curDrvUtlznDtls.get(i);
			// Only lists with a sixth element carry a drive name. A trailing ':\' or '\' is
			// removed, so 'C:\' gives 'C' and 'D\' gives 'D'; names such as '/data' pass
			// unchanged.
			if (eachDriveDetails != null && eachDriveDetails.size() > 5) {
				String driveNm = (eachDriveDetails.get(5)).toString().trim();
        if(driveNm.endsWith(":\\")) {
          driveNm = driveNm.substring(0, driveNm.lastIndexOf(":\\"));
        } else if(driveNm.endsWith("\\")) {
          driveNm = driveNm.substring(0, driveNm.lastIndexOf("\\"));
        }
				
				driveNmsFromUtlznDtls.add(driveNm);
			}
		}
		
		if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "driveNmsFromUtlznDtls: "+ driveNmsFromUtlznDtls, null);
		if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
		
		return(driveNmsFromUtlznDtls);
	}
  
  /**
   * Blocks for at most 65 % of measurePeriod while the cleanup thread is RUNNING, sleeping 3 s
   * between checks, and returns early once it reports COMPLETED. In any other state, or with no
   * thread, it re-checks without sleeping until the limit passes. Example: measurePeriod 300000
   * gives a limit of 195000.
   */
  private void waitOrTimeoutForCleanupThread() {
    final String methodName = "waitForCleanupThread";
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
    
    long startTime =  (new Date()).getTime();
    long endTime = startTime;
    long maxLimitTimeForCleanupThread = (long)(measurePeriod*.65);
    
    if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "maxLimitTimeForCleanupThread: "+maxLimitTimeForCleanupThread, null);
    
    
    while(endTime-startTime < maxLimitTimeForCleanupThread) {
      if(diskSpcTstAtmtnClnup != null && CONST_RUNNING.equals(diskSpcTstAtmtnClnup.curThreadStatus)) {
        try {
          Thread.sleep(3000L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else if(diskSpcTstAtmtnClnup != null && 
          CONST_COMPLETED.equals(diskSpcTstAtmtnClnup.curThreadStatus)) {
        break;
      }
      endTime = (new Date()).getTime();
    }
    
    if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
  }
  
  /** 
   * Runs the automated cleanup for the given drive utilization details and returns the automation status for each drive.
   */  
  private HashMap executeAndGetAtmtnClnupDtls(ArrayList curDrvUtlznDtls) {
  	final String methodName = "executeAndGetAtmtnClnupDtls";
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "curDrvUtlznDtls: "+curDrvUtlznDtls, null);
      
      HashMap atmtnDtlsDrvwise = new HashMap();
      String osNm = System.getProperty("os.name");
      // The detail table is rebuilt on every pass, so drives not in this pass's lists lose their
      // entry.
      driveAutoClnDtls_DD.clear();
      
      try{
    	  List driveNmsFromUtlznDtls = getDriveNmsFromUtlznDtls(curDrvUtlznDtls);
    	  
    	  String threadStatus = null;
    	  String automationsts = CONST_NOT_ENABLED;
    	  HashMap prvsAutmtinDtls = null;
    	  
    	  if (isAutoCleanUpReq) {
    		  
    		// Example: with measurePeriod 300000 ms the countdown of 3600000 reaches 0 on the
    		// twelfth pass, which reloads the configuration and restarts the hour.
    		timeToLoadIniForAutmn = timeToLoadIniForAutmn-measurePeriod;
    		// read from agent ini file, normal flow
    	    if(timeToLoadIniForAutmn <= 0) {
    	    	// consider again after one hour
    	    	timeToLoadIniForAutmn = HOUR_IN_MILLISECONDS;
    	    	cnfgrdAutmnDetails = getCnfgrdAtmtnDtls();
    	    }  			
    		
    		if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cnfgrdAutmnDetails: "+cnfgrdAutmnDetails, null);
         	if(isDebug) {
         		logForDebug(CONST_DEBUG, className, methodName, "diskSpcTstAtmtnClnup: "+diskSpcTstAtmtnClnup, null);
         		if(diskSpcTstAtmtnClnup != null) {
         			logForDebug(CONST_DEBUG, className, methodName, "diskSpcTstAtmtnClnup.curThreadStatus: "+diskSpcTstAtmtnClnup.curThreadStatus, null);
         		}
         	}
         	
         	// A thread that finished before this pass began has its lists kept as the previous
         	// details and is dropped, so a new thread starts below.
         	if (diskSpcTstAtmtnClnup != null && CONST_COMPLETED.equals(diskSpcTstAtmtnClnup.curThreadStatus)) {
         		// format the previous automation details
         		prvsAutmtinDtls = formatPrvClndupDtls(diskSpcTstAtmtnClnup.cleanedupDtls);
         		if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "prvsAutmtinDtls: "+prvsAutmtinDtls, null);
             	diskSpcTstAtmtnClnup = null;
        	}
         		
          if(diskSpcTstAtmtnClnup == null) {
            // Synchronizes on a string literal, which is interned, so every instance in the JVM
            // shares this lock; the second null check inside stops two instances from each
            // starting a thread.
            synchronized("automtnCleanup") {
              if(diskSpcTstAtmtnClnup == null) {
              	// The new thread gets the current configuration, this pass's utilization lists and
              	// this test object; its status is set to STARTED before start, so the first check
              	// sees a known state.
              	diskSpcTstAtmtnClnup = new DiskSpaceTestAutomationCleanup(osNm, cnfgrdAutmnDetails, curDrvUtlznDtls, this, reportingName, isAboveJRE17, isDebug, isDebug_methodEntryExit);
              	// updated curThreadStatus
                diskSpcTstAtmtnClnup.curThreadStatus = CONST_STARTED;
                diskSpcTstAtmtnClnup.start();
              }
            }
            // Each pass waits for a new thread or one still running; a thread in any other state,
            // such as FAILED, is kept, and no new one starts until it reports COMPLETED.
            waitOrTimeoutForCleanupThread();
          } else if(diskSpcTstAtmtnClnup != null && CONST_RUNNING.equals(diskSpcTstAtmtnClnup.curThreadStatus)) {
          	waitOrTimeoutForCleanupThread();
          }
    	  }

          // The status read here, after the wait, decides every drive's row in this pass.
          if(diskSpcTstAtmtnClnup != null) {
          	threadStatus = diskSpcTstAtmtnClnup.curThreadStatus;
          }
        
        
        // build the automation details for each drive
        for (int driveNmIndex = 0; driveNmIndex < driveNmsFromUtlznDtls.size(); driveNmIndex++) {
        	String cnfgrdDriveNm = (String)driveNmsFromUtlznDtls.get(driveNmIndex);
        	
        	if (threadStatus == null) {
        		automationsts = CONST_NOT_ENABLED;
        	} else {
        		automationsts = threadStatus;
        	}
        	
        	String prvsRmvdFlAndFld = "";
        	String prvsUntbToRmvdFlAndFld = "";
        	String curAutmtnDtls = null;
        	
        	// Without previous details for the drive, both previous fields show '-'.
        	if (prvsAutmtinDtls == null || prvsAutmtinDtls.size() <= 0 || prvsAutmtinDtls.get(cnfgrdDriveNm) == null) {
        		prvsRmvdFlAndFld = "-";
        		prvsUntbToRmvdFlAndFld = "-";
        	} else {
            	HashMap prvsAutmtinDtlsForCurDrv = (HashMap)prvsAutmtinDtls.get(cnfgrdDriveNm);
        		if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "prvsAutmtinDtlsForCurDrv: "+prvsAutmtinDtlsForCurDrv, null);
        		prvsRmvdFlAndFld = prvsAutmtinDtlsForCurDrv.get("RemovedFilesAndFolders") == null 
        				? "-" : prvsAutmtinDtlsForCurDrv.get("RemovedFilesAndFolders").toString();
            
        		prvsUntbToRmvdFlAndFld = prvsAutmtinDtlsForCurDrv.get("UnableToRemovedFilesAndFolders") == null 
        				? "-" : prvsAutmtinDtlsForCurDrv.get("UnableToRemovedFilesAndFolders").toString();
        	}
        	
        	// For a completed thread, each drive's own status, lists and freed space come from its
        	// 'cleanedupDriveDtls' entry; a drive missing there is NOT_ENABLED with '-' fields.
        	if (diskSpcTstAtmtnClnup != null && CONST_COMPLETED.equals(threadStatus)) {
        		HashMap automtnDtlsFrAllDrvs = (HashMap)diskSpcTstAtmtnClnup.cleanedupDtls.get("cleanedupDriveDtls");
		        if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "automtnDtlsFrAllDrvs: "+automtnDtlsFrAllDrvs, null);
        		String clnedFlAndFldLst = "";
        		String untbdFlAndFldLst = "";
        		long cleanedupSpaceInbytes = 0;
        		
        		if (automtnDtlsFrAllDrvs != null && automtnDtlsFrAllDrvs.get(cnfgrdDriveNm) != null) {
        			HashMap automtnDtlsForCurDrv = (HashMap)automtnDtlsFrAllDrvs.get(cnfgrdDriveNm);
            
        			clnedFlAndFldLst = 
                		cnvrtListToStrWithCstmSprtr((ArrayList)automtnDtlsForCurDrv.get("RemovedFilesAndFolders"), "#~#");
            
        			untbdFlAndFldLst = 
                		cnvrtListToStrWithCstmSprtr((ArrayList)automtnDtlsForCurDrv.get("UnableToRemovedFilesAndFolders"), "#~#");
            
        			// Freed bytes are turned into a decimal unit text, so 2500000000 gives '2.5
        			// GB'; zero stays '-'.
        			cleanedupSpaceInbytes = 
        				Long.parseLong(automtnDtlsForCurDrv.get("cleanedSpaceinBytes").toString().trim());
            
            	String cleanupSpace = "-";
            	if(cleanedupSpaceInbytes > 0) cleanupSpace = getMmryCapcityWithUnit(cleanedupSpaceInbytes);      
            
            automationsts = (String)automtnDtlsForCurDrv.get("automationstatus");

            // Six fields joined by '~!~' in fixed order; each list field is cut to 4000 characters
            // separately.
            curAutmtnDtls = automationsts
                +CNST_DLMTR+(clnedFlAndFldLst.length() > CNST_DB_CLMN_LNGTH 
                ? clnedFlAndFldLst.substring(0, CNST_DB_CLMN_LNGTH) : clnedFlAndFldLst)
                
                +CNST_DLMTR+(untbdFlAndFldLst.length() > CNST_DB_CLMN_LNGTH 
                ? untbdFlAndFldLst.substring(0, CNST_DB_CLMN_LNGTH) : untbdFlAndFldLst)
                
                +CNST_DLMTR+(cleanupSpace.length() > 0 ? cleanupSpace : "-")
                
                +CNST_DLMTR+(prvsRmvdFlAndFld.length() > CNST_DB_CLMN_LNGTH 
                ? prvsRmvdFlAndFld.substring(0, CNST_DB_CLMN_LNGTH) : prvsRmvdFlAndFld)
                
                +CNST_DLMTR+(prvsUntbToRmvdFlAndFld.length() > CNST_DB_CLMN_LNGTH 
                ? prvsUntbToRmvdFlAndFld.substring(0, CNST_DB_CLMN_LNGTH) : prvsUntbToRmvdFlAndFld);
            
        			
        		} else {
              automationsts = CONST_NOT_ENABLED;
              curAutmtnDtls = automationsts
                +CNST_DLMTR+("-")
                +CNST_DLMTR+("-")
                +CNST_DLMTR+("-")
                +CNST_DLMTR+(prvsRmvdFlAndFld.length() > CNST_DB_CLMN_LNGTH ? prvsRmvdFlAndFld.substring(0, CNST_DB_CLMN_LNGTH) : prvsRmvdFlAndFld)
                +CNST_DLMTR+(prvsUntbToRmvdFlAndFld.length() > CNST_DB_CLMN_LNGTH ? prvsUntbToRmvdFlAndFld.substring(0, CNST_DB_CLMN_LNGTH) : prvsUntbToRmvdFlAndFld);
        		}
          } else if (diskSpcTstAtmtnClnup != null && (CONST_RUNNING.equals(threadStatus) || CONST_STARTED.equals(threadStatus))) {
            automationsts = threadStatus;
            curAutmtnDtls = automationsts
              +CNST_DLMTR+("-")
              +CNST_DLMTR+("-")
              +CNST_DLMTR+("-")
              +CNST_DLMTR+(prvsRmvdFlAndFld.length() > CNST_DB_CLMN_LNGTH ? prvsRmvdFlAndFld.substring(0, CNST_DB_CLMN_LNGTH) : prvsRmvdFlAndFld)
              +CNST_DLMTR+(prvsUntbToRmvdFlAndFld.length() > CNST_DB_CLMN_LNGTH ? prvsUntbToRmvdFlAndFld.substring(0, CNST_DB_CLMN_LNGTH) : prvsUntbToRmvdFlAndFld);
          } else {
        		// No thread, or a thread in another state such as FAILED: the status is followed
        		// by five '-' fields, so previous details are not shown either.
        		curAutmtnDtls = automationsts
          	 	+CNST_DLMTR+("-")
              +CNST_DLMTR+("-")
              +CNST_DLMTR+("-")
              +CNST_DLMTR+("-")
              +CNST_DLMTR+("-");
        	}
        	
          // Example: a drive reporting the 'No files and folders...' text gets flag 4.0, the same
          // as COMPLETED.
          if (CONST_COMPLETED_WT_FL_DLTD.equalsIgnoreCase(automationsts) || 
          	CONST_COMPLETED_NO_FL_DLTD.equalsIgnoreCase(automationsts)) {
            automationsts = CONST_COMPLETED;
          }            
        	// The Double flag stored here is what executeTest writes to the automation measure for
        	// this drive.
        	atmtnDtlsDrvwise.put(cnfgrdDriveNm, automationStsAsFlag.get(automationsts));

        	if (!CONST_NOT_REQUIRED.equalsIgnoreCase(automationsts)) {
        		driveAutoClnDtls_DD.put(cnfgrdDriveNm, curAutmtnDtls);
          }
        } // end of for loop       
         
        // A thread that completed during this pass is dropped after its results are reported, so
        // the next pass starts a fresh one and shows no previous details for it.
        if (CONST_COMPLETED.equals(threadStatus)) {
        	diskSpcTstAtmtnClnup = null;
        }

      } catch (Exception e) {
   		// Any exception is logged whether or not debug is on, and the map built so far is
   		// returned.
   		logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(),e);
      }
      
      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "atmtnDtlsDrvwise: "+atmtnDtlsDrvwise, null);
      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "driveAutoClnDtls_DD: "+driveAutoClnDtls_DD, null);
      
      if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
      
      return atmtnDtlsDrvwise;
  }  
  
  /**
   * Format previous Automation details to save space
   */
  private HashMap formatPrvClndupDtls(HashMap prevClndupDrvDtls) {    
  	final String methodName = "formatPrvClndupDtls";
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "Given arguments:- prevClndupDrvDtls: "+prevClndupDrvDtls, null);

  	HashMap frmtdPrvsAutmtClndDtls = null;
  	
  	try {
  		// Returns drive name to a map of 'RemovedFilesAndFolders' and
  		// 'UnableToRemovedFilesAndFolders', each '#~#'-joined or '-' when empty; null when the
  		// thread recorded no drive details or on an exception.
  		HashMap automtnDtlsFrAllDrvs = (HashMap)prevClndupDrvDtls.get("cleanedupDriveDtls");
  		if (automtnDtlsFrAllDrvs != null && automtnDtlsFrAllDrvs.size() > 0) {
  			frmtdPrvsAutmtClndDtls = new HashMap();
  	  		Iterator driveNmsIter = automtnDtlsFrAllDrvs.keySet().iterator();
  	  		while(driveNmsIter.hasNext()) {
  	  			HashMap fmtdPrvAutmtClndDtlsForDrv = new HashMap();
  	  			String driveNm = (String)driveNmsIter.next();
  	    		String clnedFlAndFldLst = "";
  	    		String untbdFlAndFldLst = "";
  	    		
  	    		if(automtnDtlsFrAllDrvs.get(driveNm) != null) {
  	    			HashMap automtnDtlsForCurDrv = (HashMap)automtnDtlsFrAllDrvs.get(driveNm);
  	            
  	    			clnedFlAndFldLst = 
  	                		cnvrtListToStrWithCstmSprtr((ArrayList)automtnDtlsForCurDrv.get("RemovedFilesAndFolders"), "#~#");
  	            
  	    			untbdFlAndFldLst = 
  	                		cnvrtListToStrWithCstmSprtr((ArrayList)automtnDtlsForCurDrv.get("UnableToRemovedFilesAndFolders"), "#~#");
  	    		}
  	    		
  				fmtdPrvAutmtClndDtlsForDrv.put("RemovedFilesAndFolders", clnedFlAndFldLst.trim().length() == 0 ? "-" : clnedFlAndFldLst);
  				fmtdPrvAutmtClndDtlsForDrv.put("UnableToRemovedFilesAndFolders", untbdFlAndFldLst.trim().length() == 0 ? "-" : untbdFlAndFldLst);
  				frmtdPrvsAutmtClndDtls.put(driveNm, fmtdPrvAutmtClndDtlsForDrv);
  	  		}
  		}
  	} catch (Exception e) {
  		if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);      			
  	}

  	if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "frmtdPrvsAutmtClndDtls: "+frmtdPrvsAutmtClndDtls, null);
  	if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
  	return(frmtdPrvsAutmtClndDtls);
  }

  /*
   * method to convert give array list strings and method returns string which will be sapareted by specified separator
   */
  private String cnvrtListToStrWithCstmSprtr(ArrayList filesAndFolders, String separator) {
      final String methodName = "cnvrtListToStrWithCstmSprtr";
      if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "filesAndFolders: "+filesAndFolders, null);

      
      String cnvrtdListToStrWithSprtr = "";
      
      try {
          if(filesAndFolders != null) {
            
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<filesAndFolders.size(); i++) {
              // Each element is turned into text and trimmed; for example '/a ' and '/b' with
              // '#~#' give '/a#~#/b'. A null list gives ''.
              sb.append(filesAndFolders.get(i).toString().trim());
              if (i < filesAndFolders.size()-1) {
                sb.append(separator);
              }
            }
            cnvrtdListToStrWithSprtr = sb.toString();
          }
      } catch(Exception e) {
      	if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);      			
      }
      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "cnvrtdListToStrWithSprtr: "+cnvrtdListToStrWithSprtr, null);
      if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);

      return cnvrtdListToStrWithSprtr;
  }
  
  /**
   * method to print messages to console for DEBUG flag enabled
   *
   */
  private static void logForDebug(String debugAs, String className, String methodNm, String message, Throwable e) {
    try {
      // A new SimpleDateFormat is made on each call, and each call prints one line to standard
      // output.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss.SSS");
      String logTime = dateFormat.format(new Date());
      // With an exception, the line carries EXCEPTION and the exception's message instead of
      // debugAs and message, and the stack trace goes to standard error.
      if (e != null) {
        System.out.println(logTime+" : "+CONST_EXCEPTION+" : "+className+": "+methodNm+" : "+e.getMessage());
        e.printStackTrace(System.err);
      } else {
        System.out.println(logTime+" : "+debugAs+" : "+className+": "+methodNm+" : "+message);
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  // myTokenizer used to make string to array list if input is not null and length is not  zero
  private static ArrayList myTokenizer(String value, String splitBy) {
    ArrayList tokens = new ArrayList();
    // Splits on the literal separator, trims each piece and keeps empty ones. Examples: 'a | b'
    // gives 'a' and 'b'; 'a||b' gives 'a', '' and 'b'; 'a|' gives 'a' and ''; an empty or null
    // value gives an empty list.
    if (value == null || value.length() == 0) return tokens;
    
    String token = null;
    int prevIdx = 0;
    int idx = value.indexOf(splitBy);
    
    while (idx >= 0) {
      token = value.substring(prevIdx, idx);
      tokens.add(token.trim());
      prevIdx = idx+splitBy.length();
      idx = value.indexOf(splitBy, prevIdx);
    }
    token = value.substring(prevIdx);
    tokens.add(token.trim());
    
    return(tokens);
  }
  /*
   * method to convert memory capacity in to respective capacity unit and it will return unit with size in string eg: 10 GB
   */
  private String getMmryCapcityWithUnit(long mmrySizeInBytes) {
      final String methodName = "getMmryCapcityWithUnit";
      if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Entered", null);
      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "mmrySizeInBytes: "+mmrySizeInBytes, null);
      
      
      String mmrySzWithUnit = "-";
      try {
          DecimalFormat decimalFormat1 = new DecimalFormat("#0.0");
          String largestUnit = CNST_BYTES;// considering largest unit

          // Zero or negative sizes give '-'. At the edges the lower unit wins: exactly 1000000
          // bytes prints '1000.0 KB' and exactly 1000000000 prints '1000.0 MB'. Examples: 999
          // gives '999 Bytes' and 1500 gives '1.5 KB'.
          if(mmrySizeInBytes > 0) {
              if ( mmrySizeInBytes < bytesInKb) {
                  mmrySzWithUnit = String.valueOf(mmrySizeInBytes)+CNST_BYTES;
              } else if(mmrySizeInBytes >= bytesInKb && mmrySizeInBytes <= bytesInMb) {
                  mmrySzWithUnit = String.valueOf(decimalFormat1.format(mmrySizeInBytes/bytesInKb))
                                  +CNST_KB;
                  largestUnit = CNST_KB;
              } else if(mmrySizeInBytes >= bytesInMb && mmrySizeInBytes <= bytesInGb) {
                  mmrySzWithUnit = String.valueOf(decimalFormat1.format(mmrySizeInBytes/bytesInMb))
                                  +CNST_MB;
                  largestUnit = CNST_MB;
              } else if(mmrySizeInBytes >= bytesInGb && mmrySizeInBytes <= bytesInTB) {
                  mmrySzWithUnit = String.valueOf(decimalFormat1.format(mmrySizeInBytes/bytesInGb))
                                  +CNST_GB;
                  largestUnit = CNST_GB;
              } else {// consider Terabyte
                  // Anything above 1000000000000 bytes is shown in TB, so 3500000000000 gives '3.5
                  // TB'.
                  largestUnit = CNST_TB;
                  mmrySzWithUnit = String.valueOf(decimalFormat1.format(mmrySizeInBytes/bytesInTB))+largestUnit;
              }
          }
          
      } catch(Exception e) {
      	if(isDebug) logForDebug(CONST_EXCEPTION, className, methodName, e.getMessage(), e);      			
      }
      
      if(isDebug) logForDebug(CONST_DEBUG, className, methodName, "mmrySzWithUnit: "+mmrySzWithUnit, null);
      if(isDebug_methodEntryExit) logForDebug(CONST_DEBUG, className, methodName, "Exited", null);
      return mmrySzWithUnit;
  }
}
