/*
 * Collects AIX load, CPU and memory measures for one host. The constructor reads the command-line
 * flags and the AIXusePS ini setting. Each executeTest call takes the last line of
 * RunVmstat.runCmd() output, maps its columns to run queue, blocked processes, free memory, scan
 * rate and CPU, then adds paging-space use from lsps -a. The eight values go to the result set
 * under a single Summary key at indexes 0 to 7. When cacheTestResults is set, results live in
 * static fields shared by all instances and guarded by dsync, so a run soon after another replays
 * them; stopTest empties that cache.
 */
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

//========================================================================
//======================== CLASS DECLARATION =============================
//========================================================================
// start class SystemTest
class SystemTest extends EgTest {
	/**
	 * True when either the -usePS flag or the AIXusePS ini setting is on; recomputed at the start
	 * of every executeTest.
	 */
	public boolean realUsePs = false;
	public boolean aixUsePs = false;
    // **********************************************************************
    // **********************  PRIVATE FIELDS  *******************************
    // **********************************************************************
	private static int Version = -1;
	/**
	 * Page size in bytes, read with /usr/bin/pagesize only when the static Version is 5 or above;
	 * -1 until read, 4096 when the output does not parse, and shared by every instance like
	 * Version.
	 */
	private static int pagesize = -1;
	/**
	 * Lock for Version, pagesize and the result cache; new String gives an object distinct from
	 * the interned literal, so code locking on a "dt" literal does not contend with it.
	 */
	private static String dsync = new String("dt");
	/**
	 * Sample count passed to RunVmstat in the constructor along with period.
	 */
	private int repeat = 2;
	private int period;
	/**
	 * Fields we report on
	 */
	public double cpuUtil = 0.0;
	private double run = 0.0;
	private double block = 0.0;
	private double swap = 0.0;
	private double free = 0.0;
	private double scan = 0.0;
	private double sysCpu = 0.0;
	private double steal = -5.0; // no data collected here
	/**
	 * Result-set key built in the constructor from siteName and the separators; also the key under
	 * which results are cached.
	 */
	private String index;
        public boolean usePs = false;
        public boolean isCpuFromIdle = false;

	/**
	 * Indexes to result set
	 */
	private static int cpuUtilIndex = 0;
	/**
	 * These positions, starting at cpuUtilIndex 0, must match the order values are added to the
	 * cache list, because a cached replay uses the list position as the index.
	 */
	private static int sysCpuIndex = 1;
	private static int runIndex = 2;
	private static int blockIndex = 3;
	private static int swapIndex = 4;
	private static int freeIndex = 5;
	private static int scanIndex = 6;
	private static int stealIndex = 7;
	/**
	 * Lists paging spaces; findSwapUsed reads the size, percent-used and active columns of each
	 * line after the header.
	 */
	private static String cmd1 = "/usr/sbin/lsps -a";
	private EgUtilities egutil = null;
	/**
	 * Bytes per MB, used to turn the vmstat -v page total into MB.
	 */
	private static long MBtob = (long) 1024 * 1024;
	/**
	 * Time in ms of the last cache fill; 0 means nothing cached, and a replay requires it to be
	 * non-zero.
	 */
	private static long lastCacheTime = 0;
	/**
	 * Maps the Summary key to its list of eight Double values; static, so every instance reads and
	 * writes the same entries.
	 */
	private static Hashtable lastResults = new Hashtable(); // Used to cache data
	/**
	 * isRealLpar is decided once from uname -L output; isLpar copies it unless ps-based collection
	 * is chosen, in which case it is false.
	 */
	public boolean isLpar = false;
	public boolean isRealLpar = false;
	private static String lparstatcmd = "uname -L";
	/**
	 * Ensures uname -L runs only on the first executeTest of this instance.
	 */
	private boolean firstTime = true;
    public boolean isEnabledFreeMemDD = false;

	   /**
	    * Empties the shared cache so the next executeTest in any instance runs vmstat again;
	    * executeTest calls it on every failure path.
	    */
	   public void stopTest() {

	     if (this.cacheTestResults) {
	       synchronized(dsync) {
	         lastResults.clear();
	         lastCacheTime = 0;
	       }
	     }
	   }
	   /**
	    * Runs the test twice, 10 seconds apart; with caching on, the second run replays the first
	    * run's values if 10 seconds is within a third of minMeasurePeriod.
	    */
	   public static void main(String[] args) {
	       SystemTest STest = new SystemTest(args);
	       STest.executeTest();
	       try
	       {
	          Thread.sleep(10000);
	       }
	       catch(Exception e)
	       {
	       }
	       STest.executeTest();
	    }

            public boolean isDoneCpuDD = false;
            public boolean isDoneMemDD = false;

            public void freeTest()
            {
                isDoneCpuDD = false;
                isDoneMemDD = false;
            }
    // **********************************************************************
    // ********************  CONSTRUCTOR METHOD  **************************
    // **********************************************************************
    /**
     * Constructor for class SystemTest
     * @param csmdlargs Command line args as String array
     */
	public SystemTest(String[] csmdlargs) {
		super(csmdlargs);
		//
		// Process command line args
		//
		if (!(  csmdlargs.length >= 4 &&
			    csmdlargs[0].equalsIgnoreCase("-host") &&
				csmdlargs[2].equalsIgnoreCase("-duration"))){
		   System.err.println(
							  "Usage: SystemTest -host <hostName> -duration <period> ");

		    return;
		}
		numOutputFields = 8;
		targetHost = new String(csmdlargs[1]);
		// A non-numeric duration throws NumberFormatException out of the constructor.
		period = Integer.parseInt(csmdlargs[3]);
		// Scans every argument, including the -host and -duration pairs; a value of True, Yes or Y
		// in any case turns a flag on.
		for(int i=0;i<csmdlargs.length;i++)
		{
			            if(csmdlargs[i].equalsIgnoreCase("-enable_memory_diagnosis"))
			            {
			                if((i+1)<csmdlargs.length)
			                {
			                    String lval=csmdlargs[i+1].trim();
			                    i++;
			                    if((lval!=null)&&(lval.equalsIgnoreCase("True")||lval.equalsIgnoreCase("Yes")||lval.equalsIgnoreCase("Y")))
			                    {
			                        isEnabledFreeMemDD=true;
			                    }
			                    else
			                    {
			                        isEnabledFreeMemDD=false;
			                    }
			                }
			            }
                        else if(csmdlargs[i].equalsIgnoreCase("-usePS"))
                        {
                            if((i+1)<csmdlargs.length)
                            {
                                String lval=csmdlargs[i+1];
                                if((lval.equalsIgnoreCase("yes"))||(lval.equalsIgnoreCase("y"))||(lval.equalsIgnoreCase("true")))
                                    usePs = true;
                            }
                            // Unlike the other flags, -usePS always skips the next argument, even
                            // when it is the last one, and its value is compared without trimming.
                            i++;
                        }
		        else if(csmdlargs[i].equalsIgnoreCase("-include_wait"))
                        {
                            if((i+1)<csmdlargs.length)
                            {
                                String lval=csmdlargs[i+1].trim();
                                i++;
                                if((lval!=null)&&(lval.equalsIgnoreCase("True")||lval.equalsIgnoreCase("Yes")||lval.equalsIgnoreCase("Y")))
                                {
                                    isCpuFromIdle = true;
                                }
				else
					isCpuFromIdle = false;
                            }
                        }
		}
		
		// AIXusePS is read here and again in each executeTest, so an ini change takes effect
		// without a new instance.
		IniFile inif = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
		String rval = inif.getValue("AGENT_SETTINGS","AIXusePS");
		if(rval!=null && (rval.equalsIgnoreCase("yes")  || rval.equalsIgnoreCase("true")))
			aixUsePs = true;
		else
		{
			aixUsePs = false;
		}
		index = new String(siteName +
		 siteAndInfoSeparator + infoFieldSeparator + "Summary");
		// Instantiate RunVmstat object

		new RunVmstat(repeat, period);
		// egutil runs uname, lsps and vmstat -v; the RunVmstat object just built is not kept,
		// since executeTest calls the static RunVmstat.runCmd().
		egutil = EgUtilities.createInstance();
	}
    /**
     * Helper Method to find swap used.
     * @return Swap Used in MB
     */
	private double findSwapUsed() {


		// The command result's first element is the list of output lines; fewer than two elements,
		// or no lines, gives -5.0, the no-data value used throughout.
		ArrayList outLines = egutil.getExecOutputLines(cmd1);
		if (outLines == null || outLines.size() < 2) return -5.0;
		ArrayList ar = (ArrayList) outLines.get(0);
		if (ar == null || ar.size() == 0) return -5.0;
		int asize = ar.size();
		double tswap = 0.0;
		// Starts at 1 to skip the header line; lines with fewer than eight tokens are ignored.
		for (int j = 1; j < asize; j++) {
			String line = (String)  ar.get(j);

			StringTokenizer st = new StringTokenizer(line);
			if(st.countTokens() < 8) continue;
			// Skips the first three columns; the fourth is the size with a two-letter unit, the
			// fifth the percent used and the sixth whether the space is active.
			st.nextToken();
			st.nextToken();
			st.nextToken();
			String sz = st.nextToken();
			String susedS = st.nextToken();
			String actives = st.nextToken();
			if(actives.equalsIgnoreCase("yes") ||
			  actives.equalsIgnoreCase("y")) {
				double size = -5.0;
				// drop the two-character unit suffix
				try{
					size = Double.parseDouble(sz.substring(0, sz.length()-2));
				} catch(Exception ne) {
				}
				double suse = -5.0;
				try {
					suse =   Double.parseDouble(susedS);
				} catch(Exception ne) {
				}
				// A column that fails to parse stays -5.0 and drops that paging space. Example:
				// size 512MB at 25 percent used adds 0.25 * 512 = 128 to the total.
				if( (suse < 0.0) || (size < 0.0) ) continue;
				// add per paging space usage to total usage
				tswap = tswap +  ((suse/100.0) * size);
			}
		} // end for j
		// Only active spaces count; with none, the total is 0.0.
		return tswap;


	}
    /**
     * Helper method to execute a command
     * @param cmd Command to be executed as String
     * @return Output lines
     */
	private ArrayList execCommand(String cmd) {
		// Returns the output lines, or null when the command result has fewer than two elements.
		ArrayList outLines = egutil.getExecOutputLines(cmd);
		if (outLines == null || outLines.size() < 2) return null;
		ArrayList ar = (ArrayList) outLines.get(0);
		return ar;
	}
    /**
     * Helper method to find actual free memory in MB; the vmstat free
     * value is divided by 256, and on version 5 and later the free and
     * file pages reported by vmstat -v are used instead.
     */
	private double getActualFreeMemValue(String valueS_) {
		// Starts from the vmstat fre value divided by 256, e.g. 198849 gives about 776.75; this
		// value is returned whenever the version, page size or vmstat -v data cannot be used, and
		// it stays -5.0 if the input does not parse.
		double val = -5.0;
		try {
			val = Double.parseDouble(valueS_);
			val = val / 256.0;
		} catch (Exception e) {
		}
		try {
			// Double-checked under dsync so only one thread runs uname -v and pagesize; a Version
			// of -5 after a parse failure is still below 0, so the check repeats on the next call.
			if (Version < 0) {
				synchronized (dsync) {
					if (Version >= 0) {
					} else {
						ArrayList tmp = execCommand("uname -v");
						if (tmp == null) {
							return val;
						}
						// Keeps the last output line, which is parsed as the version number.
						String tmpS = ""; //$NON-NLS-1$
						// we want last elem of the array
						for (int x = 0; x < tmp.size(); x++) {
							tmpS = (String) tmp.get(x);
						}
						tmpS = tmpS.trim();
						try {
							Version = Integer.parseInt(tmpS);
						} catch (Exception e) {
							Version = -5;
							return val;
						}
						if (Version >= 5) {
							tmp = execCommand("/usr/bin/pagesize");
							if (tmp == null) {
								return val;
							}
							// we want last elem of the array
							for (int x = 0; x < tmp.size(); x++) {
								tmpS = (String) tmp.get(x);
							}
							tmpS = tmpS.trim();
							pagesize = -5;
							try {
								pagesize = Integer.parseInt(tmpS);
							} catch (Exception e) {
								pagesize = 4096; // default page size
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Version = -5;
			return val;
		}
		if (Version < 5) {
			return val;
		} else {
			// On version 5 and later, free memory is free pages plus file pages from vmstat -v,
			// times the page size, in MB.
			ArrayList tmp = execCommand("vmstat -v");
			if (tmp == null) {
				return val;
			}
			double free_p = 0.0;
			double file_p = 0.0;
			String tmpS = ""; //$NON-NLS-1$
			int size = tmp.size();
			try {
				for (int x = 0; x < size; x++) {
					tmpS = (String) tmp.get(x);
					// Each matching line has the count before its label; text from an @ onward is
					// dropped before parsing. Lines matching neither label are ignored, and a
					// missing label contributes 0.
					if (tmpS.indexOf("free pages") > -1) { //$NON-NLS-1$
						tmpS = tmpS.substring(0, tmpS.indexOf("free pages")); //$NON-NLS-1$
						int ind = tmpS.indexOf("@"); // ignore junk after @ //$NON-NLS-1$
						if (ind > -1) {
							tmpS = tmpS.substring(0, ind);
						}
						free_p = Double.parseDouble(tmpS.trim());
					} else if (tmpS.indexOf("file pages") > -1) { //$NON-NLS-1$
						tmpS = tmpS.substring(0, tmpS.indexOf("file pages")); //$NON-NLS-1$
						int ind = tmpS.indexOf("@"); // ignore junk after @ //$NON-NLS-1$
						if (ind > -1) {
							tmpS = tmpS.substring(0, ind);
						}
						file_p = Double.parseDouble(tmpS.trim());
					}
				}
				// Example: 100000 free and 50000 file pages at 4096 bytes give 150000 * 4096 /
				// 1048576 = 585.9375 MB.
				val = (free_p + file_p) * pagesize;
				if (val < 0) {
					val = -5.0;
				} else {
					val = val / MBtob;
				}
				return val;
			} catch (Exception e) {
				// A parse failure returns the earlier fre / 256 estimate.
				return val;
			}
		}
	}
    /**
     * @memberof SystemTest
     * Test load and CPU parameters. Parse the output of vmstat.
     *
     * Parameters collected: CPU, sys CPU, running and blocked
     * processes, used swap, free memory size and scan rate.
     *
     * @return true if results were reported, false on failure
     */
	public boolean executeTest() {
		initTest();
		 // Re-read on each run; realUsePs is on if either the -usePS flag or this setting is on.
		 IniFile inif = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
	         String rval = inif.getValue("AGENT_SETTINGS","AIXusePS");
	         if(rval!=null && (rval.equalsIgnoreCase("yes")  || rval.equalsIgnoreCase("true")))
        	         aixUsePs = true;
	         else
        	 {
                 	aixUsePs = false;
        	 }

		if(!usePs && !aixUsePs) realUsePs = false;
		else realUsePs = true;
		// uname -L output containing both -1 and NULL means no LPAR; any other non-empty first
		// line means an LPAR. With no usable output, isRealLpar stays false.
		if(firstTime) {
			ArrayList tmp = egutil.getExecOutputLines(lparstatcmd);
			if (tmp == null || tmp.size() < 2 ) {
				// do nothing
			} else {
				ArrayList tmp1 = (ArrayList) tmp.get(0);
				if(tmp1 !=null && tmp1.size() >0) {
					String tmpS = (String) tmp1.get(0);
					if(tmpS != null) {
						if(tmpS.length() > 0) {
							if(tmpS.indexOf("-1") > -1 && tmpS.indexOf("NULL") > -1) {
								isRealLpar = false;
							} else {
								isRealLpar = true;
							}
						}
					}
				}
			}
			firstTime = false;
		}
		if(realUsePs) {
			isLpar = false;
		} else {
			isLpar = isRealLpar;
		}
		try {
			if (this.cacheTestResults) {
				synchronized(dsync) {
					if (lastResults != null &&
					lastResults.size() > 0) {
						// compute if cache is valid
						long dtime = System.currentTimeMillis();
						// Cached values are reused only within a third of minMeasurePeriod: with
						// 300000, a fill 90000 ms old is replayed and one 120000 ms old is not.
						if (dtime - lastCacheTime < minMeasurePeriod / 3) {
							Hashtable lastRes = (Hashtable) lastResults.clone();
							if (lastCacheTime != 0) {
								Enumeration et =  lastRes.keys();
								while (et.hasMoreElements()) {
									String key = (String) et.nextElement();
									ArrayList al = (ArrayList) lastRes.get(key);
									if (al != null) {
										// List position m is used as the result index; position 0
										// also restores cpuUtil.
										for (int m = 0; m < al.size(); m++) {
											double tval = ((Double) al.get(m)).doubleValue();
											if (m == 0)cpuUtil = tval;
											addValueToResultSet(key, m, tval);
										}
									}
								}
								updateAllResultSets();
								// A replay returns without running vmstat or lsps.
								return true;
							} // end if lastCacheTime != 0
						} // end if dtime -lastCacheTime ...
					} // end if lastResults != null
				}
			} // end if cacheTestResults
			// A result with fewer than two elements records an error message, empties the cache
			// through stopTest and returns false.
			ArrayList outLines = RunVmstat.runCmd();
			if(outLines == null || outLines.size() < 2) {
				errorMsg =  new String("Failed to run vmstat");
				updateAllResultSets();
				stopTest();
				return false;
			}
			/*
				  Sample o/p of the vmstat -s 5 2
				  kthr    memory                         page                                faults          cpu
				  ----- --------------------------- ------------------------------------ ------------------ -----------
				  r  b   avm    fre re pi po fr sr cy  in    sy cs us sy id wa
				  2  0 29280 198849  0  0  0  0  0  0 631   216 95  1  1 99  0
				  2  0 29280 198857  0  0  0  0  0  0 486   298 37  0  0 99  0
				 */
			ArrayList ar = (ArrayList) outLines.get(0);
			if(ar == null || ar.size() == 0) {
				errorMsg =  new String("Failed to run vmstat");
				updateAllResultSets();
				stopTest();
				return false;
			}
			// Uses the last output line, the final sample; in the sample above, the second data
			// row.
			String aLine = (String) ar.get(ar.size() -1);

			StringTokenizer stk = new StringTokenizer(aLine);
			// Tokens are mapped by position: 0 r, 1 b, 2 avm, 3 fre, 8 sr, 13 us, 14 sy, 15 id;
			// other columns are ignored. A shorter line leaves the missing fields at their values
			// from the previous run, and user and idle at 0.
			String[] component = new String[stk.countTokens()];
			int sz = stk.countTokens();
			double user = 0.0;
			double idle = 0.0;
			for (int j = 0; j < sz; j++) {
				component[j] = stk.nextToken();
				switch(j) {
					case 0:
						   // Parse failures here, unlike for idle, reach the outer catch and fail
						   // the whole run.
						   run = Double.parseDouble(component[j]);
						System.out.println(" run " + run);
					break;
					case 1:
						   block = Double.parseDouble(component[j]);
						System.out.println(" block " + block);
					break;
					case 2:
						   // This avm-based value is replaced by findSwapUsed after the loop.
						   swap = Double.parseDouble(component[j]);
					       swap = swap / 256;
						System.out.println(" swap " + swap);
					break;
					case 3:
						   free = getActualFreeMemValue(component[j]);

						System.out.println(" free " + free);
					break;
					case 8:
						   scan =  Double.parseDouble(component[j]); // page scan rate
					if (scan > 999999){
						scan = -5.0;
					}
						System.out.println(" scan " + scan);
					break;
					case 13:
						   user = Double.parseDouble(component[j]);
					break;
					case 14:
						   sysCpu = Double.parseDouble(component[j]);

						System.out.println(" SysCpu " + sysCpu);
					break;
					case 15:
						   try{
						   idle = Double.parseDouble(component[j]);
						   }catch (Exception e){
							  e.printStackTrace();
						   }

						System.out.println(" Idle Cpu " + idle);
					break;

				}
			}  // end for j
                // With -include_wait, CPU is 100 minus idle (idle capped at 100), so wait time
                // counts as busy; otherwise it is user plus system. For the last sample row: 100 -
                // 99 = 1, versus 0 + 0 = 0.
                if(isCpuFromIdle){
                        if(idle > 100)
                                idle = 100;
			cpuUtil = 100.0 - idle;
			}else{
				cpuUtil = user + sysCpu;
			}
			// find swap used
			swap = findSwapUsed();
			// Record data in the results hash map for the instance
			addValueToResultSet(index, cpuUtilIndex, cpuUtil);
			addValueToResultSet(index, sysCpuIndex, sysCpu);
			addValueToResultSet(index, runIndex, run);
			addValueToResultSet(index, blockIndex, block);
			addValueToResultSet(index, swapIndex, swap);
			addValueToResultSet(index, freeIndex, free);
			addValueToResultSet(index, scanIndex, scan);
			addValueToResultSet(index, stealIndex, steal);
			// The cached list follows the index order above, and setting lastCacheTime makes the
			// entry valid for replay.
			if (this.cacheTestResults) {
				synchronized (dsync) {
					ArrayList al = new ArrayList();
					al.add(new Double(cpuUtil));
					al.add(new Double(sysCpu));
					al.add(new Double(run));
					al.add(new Double(block));
					al.add(new Double(swap));
					al.add(new Double(free));
					al.add(new Double(scan));
					al.add(new Double(steal));
					lastResults.put(index, al);
					lastCacheTime = System.currentTimeMillis();
				}
			}
			updateAllResultSets(); // commit results
			return true;
		}
		catch (Exception e) {
			// Any other exception, such as a failed parse, reports a generic error, clears the
			// cache and returns false.
			errorMsg = new String("Exception in SystemTest");
			updateAllResultSets();
			stopTest();
			return false;
		}
	} // end of executeTest

} // end class SystemTest
