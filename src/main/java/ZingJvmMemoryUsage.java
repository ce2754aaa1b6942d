/*
 * Runs the zing-ps tool with "-s" on Linux targets and turns its output into measures.
 * processResult reads the summary rows "Used:", "Free:" and "Total:", each with six numbers, and
 * reports one measure per descriptor with used, free, total, percent used and a process count.
 * Process rows that follow the "Found ... process" line go into three lists kept in fields: all
 * rows, rows with contingency above zero, and rows with pause above zero. getDDList hands those
 * lists out by descriptor name, so it only has data after computeMeasures has run.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ZingJvmMemoryUsage extends GenericTest {
	
	/**
	 * Five values per measure, in the order processResult adds them: used, free, total, percent
	 * and process count.
	 */
	private int measurecount = 5;
	/**
	 * The order matches the six numeric columns of each summary row, so index i picks column i;
	 * indexes 2, 4 and 5 also select the lists in getDDList.
	 */
	private static  String[] descriptor = {"Physical", "Linux", "Zing:Total", "Zing:Reservable", "Zing:Contingency", "Zing:PausePrevention"};
	/**
	 * Candidate locations, tried in this order by getZingPSPath.
	 */
	private static String[] zingPSPath = {"/usr/bin/zing-ps", "/usr/local/bin/zing-ps", "/usr/sbin/zing-ps"};
	/**
	 * Lowercased OS name of the monitored JVM, taken from alos when it is set and from the local
	 * os.name otherwise; computeMeasures checks it for "linux".
	 */
	private String targetJVMOsName = "";
	public ZingJvmMemoryUsage(String[] args) {
		super(args);			
		setMeasureCount(measurecount);
		this.isNewDynamicInfoTest = true;
		if (alos != null) {			
			this.targetJVMOsName = alos.toLowerCase();
		} else {
			this.targetJVMOsName = System.getProperty("os.name").toLowerCase();
		}
	}
	
	/**
	 * Returns the first candidate that exists on disk, or an empty string when none do, which
	 * computeMeasures treats as tool not found.
	 */
	private String getZingPSPath() {
		String usedLibPath = "";
		for (int i=0; i<zingPSPath.length; i++){
			String currEntry = zingPSPath[i];
			
			if(new File(currEntry).exists()){
				usedLibPath = zingPSPath[i];
				break;
			}		
		}
		return usedLibPath;
	}
	
  /**
  * On a Linux target, looks up the zing-ps binary via getZingPSPath(),
  * runs it with "-s" and hands the output lines to processResult().
  */ 
	public void computeMeasures(Hashtable ht) {
		ArrayList cmdOutput = null;
		// Targets that are not Linux report no measures at all.
		if (this.targetJVMOsName.indexOf("linux") <= -1) {					
			return;
		}
		boolean isExists = false;
		String zingPSPath = getZingPSPath();		
		if (zingPSPath != null && zingPSPath.length() > 0) {
			isExists = true;
		}
		if (isExists) {
			try {
				String psCmd = zingPSPath + " -s";
				// Each output line is one element of the list; an empty or null result skips
				// parsing.
				cmdOutput = EgUtilities.createInstance().getCommandOutputLines(psCmd);
				if (cmdOutput != null && cmdOutput.size() > 0) {
					processResult(cmdOutput);
				}
			} catch (Exception e) {
				System.out.println("Exception occured ZingJvmMemoryUsage " + e.getMessage());
				e.printStackTrace();
			}
		}	
	}	
	
  /**
  * This method is used to divide  the target string into
  * number of sub strings using StringTokenizer class. And put the
  * one by one string into double array.
  */ 
	private static double[] getDetails(String targetStr, int idx) {
		// A row must split into exactly seven space-separated tokens, a label plus six values; any
		// other count gives null, and processResult then reports nothing. For example "Used: 10 20
		// - 40 50 60" gives {10, 20, -1, 40, 50, 60}.
		StringTokenizer st = new StringTokenizer(targetStr, " ");
		int cntToken = st.countTokens();
		double[] percentArray = null;
		if (cntToken == 7) {					
			percentArray  = new double[6];
			//idx Ignore
			st.nextToken();
			for (int i=0; i<percentArray.length; i++) {
				percentArray[i] = doubleConversion(st.nextToken());
			}			
			
		}
		
		return percentArray;
	}
	
	/**
	 * "-" becomes -1 to mark a missing value; null, empty or unparseable text becomes 0.
	 */
	private static double doubleConversion(String target) {
		double value = 0;
		if (target != null && target.length() > 0) {
			if (target.equals("-")) {				
				return -1;
			} else {
				try {
					value = Double.parseDouble(target);
				} catch (Exception e) {
					e.printStackTrace();				
				}
			}
		}
		return value;
	}
	
	private void processResult(ArrayList output) {
		double[] usedArray = null; 
		double[] freeArray = null;
		double[] totalArray = null;
		int totalPids = 0;
		
		// The lists are rebuilt on each run, so getDDList sees only the latest output; the
		// contingency and pause lists stay null unless a row qualifies.
		ddTotalList =  new ArrayList();
		ddContingencyList = null;
		ddPauseList = null;
		if (output != null && output.size() > 0) {			
			int noOfLines = output.size();
			// 0 while reading the summary section, 1 once the "Found ... process" line has been
			// seen; later lines are then read as process rows.
			int proContinue = 0;
			for (int i=0; i<noOfLines; i++) {		
				String eachLine = (String) output.get(i); 
				if (eachLine.length() == 0) {
					continue;
				} 
				String trimeachLine = eachLine.trim();
				
				if (proContinue == 0) {
					if (trimeachLine.startsWith("Used:")) {
						usedArray = getDetails(trimeachLine, 0);
					} else if (trimeachLine.startsWith("Free:")) {
						freeArray = getDetails(trimeachLine, 1);
					} else if (trimeachLine.startsWith("Total:")) {
						totalArray = getDetails(trimeachLine, 2);
					} 
					
					// The second token is taken as the process count, so "Found 3 processes" gives
					// totalPids 3; if it is not an integer the count stays 0.
					if (trimeachLine.indexOf("Found") > -1 && trimeachLine.indexOf("process") > -1) {
						proContinue = 1;
						StringTokenizer st = new StringTokenizer(trimeachLine, " ");
						if (st.countTokens() >= 2){
							st.nextToken();
							String total = st.nextToken();
							if (total != null && total.length() > 0) {
								try {
									totalPids = Integer.parseInt(total);
								} catch (Exception e) {
									e.printStackTrace();
								}								
							}
						}
					}
				} else {
					// Skips the column header row of the process table.
					if (trimeachLine == null || trimeachLine.startsWith("USER")) {
						continue;
					} else {
						StringTokenizer mystrToken = new StringTokenizer(trimeachLine, " ");
					
						// Rows need at least ten tokens: user, pid, one ignored column, virt, res,
						// shr, contingency, pause, psc, then the command words.
						if (mystrToken.countTokens() >= 10) {
							ArrayList ddList =  new ArrayList();
							
							String user = mystrToken.nextToken();
							String pid = mystrToken.nextToken();
							/* ignore */
							mystrToken.nextToken();
							String virt = mystrToken.nextToken();
							String res = mystrToken.nextToken();
							String shr = mystrToken.nextToken();
							String contingency = mystrToken.nextToken();
							String pause = mystrToken.nextToken();
							String psc = mystrToken.nextToken();
							// The command may contain spaces, so all remaining tokens are joined
							// again, each followed by a space.
							StringBuffer comm = new StringBuffer();
							while (mystrToken.hasMoreTokens()) {
								comm.append(mystrToken.nextToken()).append(" ");
							}							
							String command = comm.toString();
							// The stored order starts with pid and then user, which is not the
							// order of the columns in the row.
							ddList.add(pid);
							ddList.add(user);
							ddList.add(virt);
							ddList.add(res);
							ddList.add(shr);
							ddList.add(contingency);
							ddList.add(pause);
							ddList.add(psc);
							ddList.add(command);
							
							ddTotalList.add(ddList);
							// Rows with a contingency above zero also go to the contingency list;
							// a value that is not an integer is logged and keeps the row out of
							// that list only.
							try {
								int conIntValue = Integer.parseInt(contingency);
								if (conIntValue > 0) {
									if (ddContingencyList == null) {
										ddContingencyList = new ArrayList();
									}
									ddContingencyList.add(ddList);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
															
							try {
								int pauseIntValue = Integer.parseInt(pause);
								if (pauseIntValue > 0) {
									if (ddPauseList == null) {
										ddPauseList = new ArrayList();
									}
									ddPauseList.add(ddList);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
																					
																													
						}
					}					
				}				
			} //End For
		}
		
		// All three summary rows must have parsed, or no measure is reported.
		if (usedArray != null && usedArray.length > 0 && freeArray != null && freeArray.length > 0 && totalArray != null && totalArray.length > 0) {
			for (int i=0; i<descriptor.length; i++) {
				String desc = descriptor[i];

				double used = usedArray[i];
				double free = freeArray[i];
				double total = totalArray[i]; 
				// -5 stays when used is missing (-1) or total is not positive; otherwise, for
				// example, used 25 and total 200 give 12.5.
				double percent = -5;
				if (used > -1 && total > 0) {
					percent = (used/total) * 100;
				} 
				ArrayList valuesList = new ArrayList();
				valuesList.add(new Double(used));
				valuesList.add(new Double(free));
				valuesList.add(new Double(total));
				valuesList.add(new Double(percent));
				// Only the Zing:Total measure carries the process count; the other descriptors get
				// -5 in that slot.
				if (desc.equals(this.descriptor[2])) {
					valuesList.add(new Double(totalPids));	
				} else {
					valuesList.add(new Double(-5));	
				}
													
				addNewMeasure(desc, valuesList);
			}
		}
	}
	
	private ArrayList ddTotalList = null;
	private ArrayList getTotalDDList() {
		return ddTotalList;
	}
	
	private ArrayList ddContingencyList = null;
	private ArrayList getContingencyDDList() {
		return ddContingencyList; 
	}
	
	private ArrayList ddPauseList = null;
	private ArrayList getPauseDDList() {
		return ddPauseList; 
	}
	
	/**
	 * Matches by substring: a name containing "Zing:Total" gets every process row,
	 * "Zing:Contingency" the rows with contingency above zero, "Zing:PausePrevention" the rows
	 * with pause above zero, and any other name null.
	 */
	public ArrayList getDDList(String objName) {
		if (objName != null) {			
			if (objName.indexOf(descriptor[2]) > -1) {
				return getTotalDDList();
			} else if (objName.indexOf(descriptor[4]) > -1) {
				return getContingencyDDList();
			} else if (objName.indexOf(descriptor[5]) > -1) {
				return getPauseDDList();
			}
		}
		return null;
	}
}
