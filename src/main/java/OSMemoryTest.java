/*
 * Gathers an AIX host's physical memory figures, in MB, and reports total, used, free and percent
 * utilized as one measure list. computeMeasures either replays the list cached by a recent run or
 * calls execute. On its first successful run, execute reads the OS version with uname and the page
 * size with pagesize. Version 5 and later derive memory from vmstat -v page counts. Older versions
 * use bootinfo and vmstat. The static cache, version and page size are shared by every instance
 * and guarded by the gsync lock, and totalMemory is kept on the instance for OSMemoryTest_DD to
 * read.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Collects the physical memory measures of an AIX host.
 */
public class OSMemoryTest extends GenericTest {
    /**
     * Runs the shell commands whose output lines execute and getFreePhyMem parse.
     */
    EgUtilities egutil = EgUtilities.createInstance();

    /**
     * A static lock object, so every instance in the JVM synchronizes the shared cache fields on
     * the same monitor.
     */
    private static String gsync = new String("gsync");
    /**
     * -1 means the version has not been read yet; execute repeats the uname and pagesize probe
     * until this holds a parsed number.
     */
    private static int find_version = -1;
    // Memory info
    private static double tot_page_size = 4096.0;
    private static long bytestoMB = 1024 * 1024;
    private static long lastCacheTime = 0;
    /**
     * Static cache holding the last measure list under the key "measures", filled by execute and
     * emptied by stopTest.
     */
    private static Hashtable lastResults = new Hashtable();

    /**
     * Total memory in MB from the last execute run; Used_phy_mem_dd reads it to turn per-process
     * percentages into MB.
     */
    public double totalMemory = 0;

    /**
     * When true, OSMemoryTest_DD groups processes by their full command line instead of only the
     * executable.
     */
    public boolean is_group_process_with_args = false;

    /**
     * Constructor.
     *
     * @param testStruct String[]
     */
    public OSMemoryTest(String[] testStruct) {
        super(testStruct);
        setMeasureCount(measureCount);
        isDynamicInfoTest = true;

        // Only "yes" or "true", in any letter case, turn grouping with arguments on; a missing
        // parameter leaves it off.
        String group_pro_arg_str = getValueForParam("Group_processes_with_arguments");
        if (group_pro_arg_str != null && (group_pro_arg_str.equalsIgnoreCase("yes") || group_pro_arg_str.equalsIgnoreCase("true"))) {
            is_group_process_with_args = true;
        } else {
            is_group_process_with_args = false;
        }
    }

    /**
     * Clears the cached results when the test is stopped.
     */
    @Override
    public void stopTest() {
        // The cache is cleared only when caching is enabled, so a stop with caching off leaves the
        // static fields untouched.
        if (cacheTestResults) {
            synchronized (gsync) {
                lastResults.clear();
                lastCacheTime = 0;
            }
        }
    }

    /**
     * must be overriden
     *
     * @param testResults Hashtable
     */
    @Override
    public void computeMeasures(Hashtable testResults) {
        if (cacheTestResults) {
            synchronized (gsync) {
                // A cached list is reused only while it is younger than a third of
                // minMeasurePeriod; with a period of 300000 ms, results under 100000 ms old are
                // replayed instead of running the commands again.
                if ((lastResults != null) && (lastResults.size() > 0) && (System.currentTimeMillis() - lastCacheTime < (minMeasurePeriod / 3))) {
                    ArrayList results = null;
                    Hashtable local = (Hashtable) lastResults.clone();
                    if ((lastCacheTime != 0) && (local != null) && (local.size() > 0)) {
                        results = (ArrayList) local.get("measures");
                        if ((results != null) && (results.size() > 0)) {
                            addNewMeasure(results);
                        }
                        // This return is taken even when the cached list is missing or empty, so
                        // no measure is added and execute is not run on that call.
                        return;
                    }
                }
            }
        }
        execute();
    }

    // This method gets the memory information from the AIX box
    public void execute() {
        // Total physical memory
        double total_mem = -5;
        // -5 marks a value that could not be computed; it is what gets reported when a step fails.
        double used_mem = -5;
        double utilized_percentage = -5;
        double freemem = -5;
        double mem_pages = 0;
        double free_pages = 0;
        double cmp_pages = 0;
        try {

            // The version and page size probe runs only while find_version is still negative, so
            // later calls skip both commands.
            if (find_version < 0) {
                String Aixcommand = "uname -v";
                ArrayList commandOutputList = egutil.getCommandOutputLines(Aixcommand);
                String version_num = null;
                if (commandOutputList != null && commandOutputList.size() > 0) {
                    version_num = (String) (commandOutputList.get(0));
                    try {
                        find_version = Integer.parseInt(version_num);
                    } catch (Exception e) {
                        // Output that is not a plain integer stops the test and returns before any
                        // measure is added.
                        stopTest();
                        return;
                    }
                }
                // The first element of getExecOutputLines' result is taken as the list of stdout
                // lines, and its first line as the page size text.
                ArrayList stdoutList = egutil.getExecOutputLines("/usr/bin/pagesize");
                ArrayList pagesizeList = new ArrayList();
                if (stdoutList != null && stdoutList.size() > 0) {
                    pagesizeList = (ArrayList) stdoutList.get(0);
                }
                if (pagesizeList != null && pagesizeList.size() > 0) {
                    String pagesize = (String) pagesizeList.get(0);
                    try {
                        tot_page_size = Double.parseDouble(pagesize);
                    } catch (Exception ex) {
                        tot_page_size = 4096.0;
                    }
                }
            }

            // AIX 5 and later use vmstat -v; an unread version (-1) and older versions take the
            // bootinfo path below.
            if (find_version >= 5) {
                ArrayList myList = null;
                ArrayList stdoutList = egutil.getExecOutputLines("vmstat -v");
                myList = new ArrayList();
                if (stdoutList != null && stdoutList.size() > 0)
                    myList = (ArrayList) stdoutList.get(0);

                if (myList != null && myList.size() > 0) {
                    for (int i = 0; i < myList.size(); i++) {
                        String tk1 = ((String) myList.get(i)).trim();
                        if (tk1.indexOf("memory pages") > -1) {
                            // Keeps only the text before the label, so "  1048576 memory pages"
                            // leaves "1048576"; a later line that matches the same label
                            // overwrites the earlier value.
                            tk1 = tk1.substring(0, tk1.indexOf("memory pages"));
                            int index = tk1.indexOf("@");

                            // cut the value before any "@" suffix
                            if (index > -1) {
                                tk1 = tk1.substring(0, index);
                            }
                            // A value that does not parse as a number throws
                            // NumberFormatException, which the outer catch handles, and no measure
                            // is added.
                            mem_pages = Double.parseDouble(tk1.trim());
                        } else if (tk1.indexOf("free pages") > -1) {
                            tk1 = tk1.substring(0, tk1.indexOf("free pages"));
                            int index = tk1.indexOf("@");
                            if (index > -1) {
                                tk1 = tk1.substring(0, index);
                            }
                            free_pages = Double.parseDouble(tk1.trim());
                        } else if (tk1.indexOf("file pages") > -1) {
                            tk1 = tk1.substring(0, tk1.indexOf("file pages"));
                            int index = tk1.indexOf("@");
                            if (index > -1) {
                                tk1 = tk1.substring(0, index);
                            }
                            cmp_pages = Double.parseDouble(tk1.trim());
                        }
                    }
                }
                // Free memory counts both free and file pages; for example, (262144 + 131072)
                // pages × 4096 / 1048576 = 1536 MB.
                freemem = (((free_pages + cmp_pages) * tot_page_size) / bytestoMB);
                // For example, 1048576 pages × 4096 bytes / 1048576 = 4096 MB.
                total_mem = ((mem_pages * tot_page_size) / bytestoMB);

            } else {
                String command = "/usr/sbin/bootinfo -r";
                ArrayList commandOutputList = egutil.getCommandOutputLines(command, false);
                // The first output line is divided by 1024; for example, 4194304 gives 4096.0.
                if (commandOutputList.size() > 0 && commandOutputList != null)
                    total_mem = Double.parseDouble((String) commandOutputList.get(0)) / 1024;
                String second_command = "/usr/bin/vmstat 1 2";
                freemem = getFreePhyMem(second_command);
            }


            // Utilization is computed only when the total and the free amount are known and the
            // total is not below the free amount; otherwise it stays -5.
            if (total_mem > 0 && freemem >= 0 && total_mem >= freemem) {
                // For example, total 4096 and free 1536 give used 2560 and 62.5 percent; the
                // percentage is capped at 100.
                used_mem = total_mem - freemem;
                utilized_percentage = used_mem * 100 / total_mem;
                if (utilized_percentage > 100) utilized_percentage = 100;
            } else {
                utilized_percentage = -5;
            }

            // add new results
            ArrayList tempResults = new ArrayList();
            tempResults.add(new Double(total_mem)); // totalMem
            tempResults.add(new Double(used_mem));  // usedMem
            tempResults.add(new Double(freemem));   // freeMem
            tempResults.add(new Double(utilized_percentage));  // utilMem
            // Pads the list with -5 so it has the length measureCount expects: 8 entries above 4
            // measures, 10 above 8, and 11 above 10.
            if (measureCount > 4) {
                tempResults.add(new Double(-5));
                tempResults.add(new Double(-5));
                tempResults.add(new Double(-5));
                tempResults.add(new Double(-5));

                if (measureCount > 8) {
                    tempResults.add(new Double(-5));
                    tempResults.add(new Double(-5));

                    if (measureCount > 10) {
                        tempResults.add(new Double(-5));
                    }
                }
            }


            // The cache is stored before the measure is added, so calls arriving within the cache
            // window replay this same list.
            if (cacheTestResults) {
                synchronized (gsync) {
                    lastResults.put("measures", tempResults);
                    lastCacheTime = System.currentTimeMillis();
                }
            }

            // Set only after a run that did not throw; an exception leaves the previous total in
            // place.
            totalMemory = total_mem;
            //add results
            addNewMeasure(tempResults);

        } catch (Exception e) {
            // Any failure in parsing or command execution is printed, and no measure is added for
            // this run.
            e.printStackTrace();
        }
    }

    public double getFreePhyMem(String command) {
        // Returns -5 when the output is empty or a token is missing or not numeric.
        double free_mem = -5;
        ArrayList vmstatList = null;
        try {
            vmstatList = egutil.getCommandOutputLines(command, false);
            if (vmstatList != null && vmstatList.size() > 0) {
                // The last line of "vmstat 1 2" is the second sample, which is read instead of the
                // first.
                String sec_line = (String) vmstatList.get(vmstatList.size() - 1);
                StringTokenizer stk = new StringTokenizer(sec_line);
                stk.nextToken(); // skip the first three columns
                stk.nextToken();
                stk.nextToken();
                free_mem = Double.parseDouble(stk.nextToken());
                // The fourth column is divided by 256; for example, 51200 becomes 200.0.
                free_mem = free_mem / 256;
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return free_mem;
    }

    public static void main(String args[]) {
        OSMemoryTest pt = new OSMemoryTest(args);
        // Runs one measurement with the command-line arguments as the test structure and an empty
        // results table.
        pt.computeMeasures(new Hashtable());
    }
}
