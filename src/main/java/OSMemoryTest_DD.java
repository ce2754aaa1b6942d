/*
 * Produces per-process detail rows about physical memory for upload. Physical_mem_utilze_dd runs
 * memlist.sh, parses each line into a PID, memory percent, VSZ and command, and uploads one row
 * per process. Used_phy_mem_dd runs memlist_all_process.sh through getMemoryInfoForDD, which
 * converts percentages to MB using OSMemoryTest.totalMemory and groups records by lower-cased
 * executable name. getProcessTotUsedMemoryList then sums each group and orders the groups with
 * sort, and the top ten are uploaded. Script output is kept in static lists with timestamps, so
 * instances share one script run per cache window, and both upload methods replace the inherited
 * output list before calling uploadResults.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class to retrieve the top processes for
 * physical memory utilized.
 */

public class OSMemoryTest_DD extends EgTest_DD {
    /**
     * Holds the result of the most recent uploadResults call from either upload method.
     */
    boolean uploadStatus = false;
    /**
     * Time of the last memlist.sh run; 0 forces a run on the first call.
     */
    private static long lastMemUpdateTime = 0;
    /**
     * Copy of the last memlist.sh output, reused by every instance while the cache window is open.
     */
    private static ArrayList lastMemDD = new ArrayList();
    /**
     * Lock object for the memlist.sh cache fields lastMemDD and lastMemUpdateTime.
     */
    public static String sync = new String("mem");
    /**
     * Copy of the last memlist_all_process.sh output, paired with lastMemScriptUpdateTime.
     */
    private static ArrayList scriptMemDD = new ArrayList();
    private static long lastMemScriptUpdateTime = 0;

    public OSMemoryTest_DD(String testId) {
        super(testId);
    }

    // Method to upload details of processes utilizing physical memory, as reported by memlist.sh

    public void Physical_mem_utilze_dd(String name, String type, String key, String unit, String status, String thresholds, String post,
                                       String message, String remedy, String instanceType, EgTest theTest) {
        // invoke the memlist.sh on agent and parse the output from it
        long now = System.currentTimeMillis();
        // The cache window is a third of the test period, for example 100000 ms for 300000; it
        // becomes 60000 ms when caching is off or the period is not positive.
        long minMeasurePeriod1 = theTest.minMeasurePeriod / 3;
        if (!theTest.cacheTestResults || minMeasurePeriod1 <= 0) {
            minMeasurePeriod1 = 60000;
        }
        if (now - lastMemUpdateTime > minMeasurePeriod1) {
            synchronized (sync) {
                // The age is checked again inside the lock, so when several threads see an expired
                // cache only the first one reruns the script and the others copy its result.
                if (System.currentTimeMillis() - lastMemUpdateTime > minMeasurePeriod1) {
                    loadScript("memlist.sh");
                    // The lines left in output after loadScript are cloned into the shared cache,
                    // so later edits to output do not change the cached copy.
                    lastMemDD = (ArrayList) output.clone();
                    lastMemUpdateTime = System.currentTimeMillis();
                } else {
                    output = (ArrayList) lastMemDD.clone();
                }
            }
        } else {
            synchronized (sync) {
                output = (ArrayList) lastMemDD.clone();
            }
        }
        // With no script output nothing is uploaded and uploadStatus keeps its previous value.
        if (output == null || output.size() == 0) {
            return;
        }

        // final data to be uploaded
        ArrayList uploadData = new ArrayList();
        int size = output.size();
        for (int i = 0; i < size; i++) {
            String theData = (String) output.get(i);

            // Header lines are recognised only by containing "MEM" or "PID", so any data line
            // whose command contains either word is dropped as well.
            if (theData.indexOf("MEM") >= 0 || theData.indexOf("PID") >= 0) {
                continue;
            }

            theData = theData.trim();
            int ind1 = theData.indexOf(" ");
            if (ind1 < 0) continue;

            String pid = theData.substring(0, ind1);
            theData = theData.substring(ind1);
            if (theData == null) continue;
            theData = theData.trim();

            ind1 = theData.indexOf(" ");
            if (ind1 < 0) continue;
            String mem = theData.substring(0, ind1);
            if (mem == null) continue;
            // Processes whose memory column reads "0" or "0.0" get no row.
            if (mem.equalsIgnoreCase("0") || mem.equalsIgnoreCase("0.0")) {
                continue;
            }
            theData = theData.substring(ind1);
            if (theData == null) continue;
            theData = theData.trim();

            ind1 = theData.indexOf(" ");
            if (ind1 < 0) continue;
            String vsz = theData.substring(0, ind1);
            if (vsz == null) continue;
            vsz = vsz.trim();
            theData = theData.substring(ind1 + 1);
            if (theData == null) continue;
            theData = theData.trim();

            // The rest of the line must contain resultSep; for example, "1234 2.5 10240 java -jar
            // x" followed by resultSep yields PID 1234, memory 2.5, VSZ 10240 and command "java
            // -jar x".
            String command = theData.substring(0, theData.indexOf(resultSep));
            if (command == null) continue;
            command = command.trim();
            // Row layout: PID, memory, command, VSZ, "-", "-5", "-5", "-", joined by fieldSep.
            String tempM = pid + fieldSep + mem + fieldSep + command + fieldSep + vsz + fieldSep + "-" + fieldSep + "-5" + fieldSep + "-5" + fieldSep + "-";
            uploadData.add(tempM);
        }
        output = uploadData;

        try {
            // Upload failures are logged and not rethrown.
            uploadStatus = uploadResults(name, type, unit, status, thresholds, post, message, remedy, instanceType);
        } catch (Exception e) {
            logToErrorFile("Error", "Exception while uploading");
        }

    }

    // Method to upload details of Top 10 processes utilizing Physical memory,
    // grouped by process name, from the output of memlist_all_process.sh
    public void Used_phy_mem_dd(String name, String type, String key, String unit, String status, String thresholds, String post,
                                String message, String remedy, String instanceType, EgTest theTest) {

        ArrayList uploadData = new ArrayList();

        try {
            // The passed test must be an OSMemoryTest; if it is not, the cast throws, the catch
            // below leaves uploadData empty, and an empty output is uploaded.
            OSMemoryTest memoryTest = (OSMemoryTest) theTest;
            double physMem = memoryTest.totalMemory;
            long minMeasurePeriod1 = memoryTest.minMeasurePeriod / 3;

            // When physMem is still 0 because execute has not set it, every record's MB value
            // computes to 0.
            Hashtable processMap = getMemoryInfoForDD(memoryTest.is_group_process_with_args, minMeasurePeriod1, physMem);
            if (processMap == null || processMap.size() == 0) {
                output = new ArrayList();
                // An empty map ends the method with output cleared and no upload.
                return;
            }

            // each element in this arraylist contains 5 values co-related to the other
            ArrayList displayData = getProcessTotUsedMemoryList(processMap, physMem);
            if (displayData == null || displayData.size() == 0) {
                output = new ArrayList();
                return;
            }

            String commName = "";
            int listSize = displayData.size();
            for (int i = 0; i < listSize; i++) {
                // Each entry is split back into name, count, MB, percent and related command, in
                // the order getProcessTotUsedMemoryList joined them.
                ArrayList mList = myTokenizer((String) displayData.get(i), "~*~");
                if (mList == null || mList.size() < 5) continue;
                commName = (String) mList.get(0);
                int processCount = Integer.parseInt((String) mList.get(1));
                double utilMem = Double.parseDouble((String) mList.get(2));
                double utilPercent = Double.parseDouble((String) mList.get(3));
                String cmdName = (String) mList.get(4);

                // Upload row layout: -5, percent, related command, "-", process name, process
                // count, MB, "-".
                String rec = -5 + fieldSep + utilPercent + fieldSep + cmdName + fieldSep + "-" + fieldSep + commName + fieldSep + processCount + fieldSep + utilMem + fieldSep + "-";
                uploadData.add(rec);
                // Stops after index 9, so at most ten rows are uploaded; entries skipped for
                // having too few fields still use up one of the ten positions.
                if (i >= 9) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        output = uploadData;
        try {
            uploadStatus = uploadResults(name, type, unit, status, thresholds, post, message, remedy, instanceType);
        } catch (Exception e) {
            logToErrorFile("Error", "Exception while uploading");
        }
    }

    // This method gets the output from script, parses it and returns a Hashtable
    // that maps each process name to the group of records with that name
    private Hashtable getMemoryInfoForDD(boolean is_group_process_with_args, long minMeasurePeriod1, double physMem) {
        Hashtable processListMap = new Hashtable();
        try {

            long now = System.currentTimeMillis();
            // This cache has its own timestamp and takes the window passed in with no 60000 ms
            // fallback; a window of 0 or less reruns the script whenever any time has passed.
            if (now - lastMemScriptUpdateTime > minMeasurePeriod1) {
                loadScript("memlist_all_process.sh");
                scriptMemDD = (ArrayList) output.clone();
                lastMemScriptUpdateTime = now;
            } else {
                output = (ArrayList) scriptMemDD.clone();
            }

            if (output == null || output.size() == 0) {
                return processListMap;
            }

            int size = output.size();
            for (int i = 0; i < size; i++) {
                String theData = (String) output.get(i);

                if (theData.indexOf("MEM") >= 0 || theData.indexOf("PID") >= 0) {
                    continue;
                }

                theData = theData.trim();
                int ind1 = theData.indexOf(" ");
                if (ind1 < 0) continue;
                String pid = theData.substring(0, ind1);
                theData = theData.substring(ind1);
                if (theData == null) continue;
                theData = theData.trim();

                ind1 = theData.indexOf(" ");
                if (ind1 < 0) continue;
                String mem = theData.substring(0, ind1);
                if (mem == null) continue;
                if (mem.equalsIgnoreCase("0") || mem.equalsIgnoreCase("0.0")) {
                    continue;
                }

                double utilMem = -5;
                double utilPercentage = Double.parseDouble(mem);
                // A percentage becomes MB of the total; for example, 2.5 percent of 4096 MB is
                // 102.4.
                if (utilPercentage >= 0) utilMem = (utilPercentage * physMem) / 100;

                // get command name
                theData = theData.substring(ind1);
                if (theData == null) continue;
                theData = theData.trim();

                ind1 = theData.indexOf(" ");
                if (ind1 < 0) continue;
                String vsz = theData.substring(0, ind1);
                if (vsz == null) continue;
                vsz = vsz.trim();
                theData = theData.substring(ind1 + 1);
                if (theData == null) continue;
                theData = theData.trim();

                String command = theData.substring(0, theData.indexOf(resultSep));
                if (command == null) continue;
                command = command.trim();

                // now create a map . It should have process name mapped with a list of records
                String executable_name = command;

                // Without grouping by arguments, only the text before the first space is kept, so
                // "java -jar x" groups under "java".
                if (!is_group_process_with_args) {
                    int arg_index = executable_name.indexOf(" ");
                    if (arg_index > 0) {
                        executable_name = executable_name.substring(0, arg_index);
                    }
                }

                String pro_key = executable_name;
                if (pro_key != null && pro_key.trim().length() > 0) {
                    pro_key = pro_key.trim();
                }

                // create record for this process id as per format
                ArrayList rec1 = new ArrayList();
                // Record slots: "-", MB, executable name. getProcessTotUsedMemoryList reads the
                // first slot as the process name and the third as the related command.
                rec1.add("-");
                rec1.add(new Double(utilMem));
                rec1.add(executable_name);

                // now get the list from the hashtable for this process name
                pro_key = pro_key.toLowerCase();
                ArrayList pidList = (ArrayList) processListMap.get(pro_key);
                if (pidList == null) {
                    pidList = new ArrayList();
                }
                pidList.add(rec1);
                processListMap.put(pro_key, pidList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return processListMap;
    }

    /**
     * Splits a string on a literal separator and keeps empty fields, so "a~*~~*~b" gives ["a", "",
     * "b"]. A null or empty input gives an empty list.
     */
    private ArrayList myTokenizer(String processor, String sep) {
        if (processor == null || processor.length() == 0) return new ArrayList();
        ArrayList prcList = new ArrayList();
        String prcName;

        int ind1 = 0;
        int ind2 = 0;
        ind2 = processor.indexOf(sep);
        while (ind2 >= 0) {
            prcName = processor.substring(ind1, ind2);
            prcList.add(prcName);
            ind1 = ind2 + sep.length();
            ind2 = processor.indexOf(sep, ind1);
        }
        prcName = processor.substring(ind1);
        prcList.add(prcName);
        return prcList;
    }

    // Builds one entry per process name, sorted by memory utilized (descending).
    // Each entry holds: process name, number of processes with that name,
    // memory utilized, percentage of physical memory utilized and the related command
    private ArrayList getProcessTotUsedMemoryList(Hashtable processMap, double physMem) {
        ArrayList top10Process = new ArrayList();
        try {
            Enumeration key1 = processMap.keys();
            while (key1.hasMoreElements()) {
                String name1 = (String) key1.nextElement();
                ArrayList cList = (ArrayList) processMap.get(name1);

                if (cList == null) continue;
                if (cList.size() == 0) continue;

                double memUtilized = 0;
                double utilizedPer = 0;
                String exec_name = "";
                String related_cmd = "";
                // The count includes every record in the group, even those with a negative MB
                // value that are left out of the sum.
                int count = cList.size();
                ArrayList mappedList = new ArrayList();
                for (int i = 0; i < count; i++) {
                    ArrayList aList = (ArrayList) cList.get(i);
                    if (aList == null || aList.size() < 3) continue;
                    exec_name = (String) aList.get(0);
                    double mem_used = (Double) aList.get(1);
                    related_cmd = (String) aList.get(2);
                    // Only non-negative MB values are summed, and only their commands become
                    // candidates for the related command.
                    if (mem_used >= 0) {
                        memUtilized += mem_used;
                        mappedList.add(related_cmd);
                    }
                }
                // For example, records of 102.4 and 51.2 MB with physMem 4096 sum to 153.6 MB, or
                // 3.75 percent; the percentage stays 0 when physMem is not positive and is capped
                // at 100.
                if (physMem > 0) utilizedPer = (memUtilized / physMem) * 100;
                if (utilizedPer > 100) utilizedPer = 100;

                String related_exec = "";
                // The related command is the one from the first record that had a non-negative MB
                // value, or "-" when there is none.
                if (mappedList != null && mappedList.size() > 0) related_exec = (String) mappedList.get(0);
                if (related_exec == null || related_exec.trim().length() == 0)
                    related_exec = "-";
                else related_exec = related_exec.trim();

                String process_nm = "";
                if (exec_name == null || exec_name.trim().length() == 0)
                    process_nm = "-";
                else process_nm = exec_name.trim();

                // Fields are joined with "~*~" so that myTokenizer in sort and in Used_phy_mem_dd
                // can split them back by position.
                String finalStr = process_nm + "~*~" + count + "~*~" + memUtilized + "~*~" + utilizedPer + "~*~" + related_exec;
                top10Process.add(finalStr);
            }

            // Once every group has its entry, the list is ordered largest MB first.
            if (top10Process != null && top10Process.size() > 0) top10Process = sort(top10Process);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return top10Process;
    }

    /**
     * Orders "~*~" entries by their third field, the MB value, in descending order. For each i, it
     * compares the current stage1[i] with every earlier slot and swaps whenever the current value
     * is larger, which takes a number of comparisons quadratic in the list size.
     */
    public ArrayList sort(ArrayList process_list) {
        String valuePair[] = new String[process_list.size()];
        for (int i = 0; i < valuePair.length; i++) valuePair[i] = (String) process_list.get(i);
        String stage1[] = new String[valuePair.length];
        for (int i = 0; i < stage1.length; i++) stage1[i] = valuePair[i];
        int i, j;
        String keySet, keyGet;
        double keyVGet, keyVPut;
        String prevKey = "";
        String stage2 = "";
        String stage3 = "";
        // Trace for values 10, 30, 20: at i=1, 30 is larger than 10, giving 30, 10, 20. At i=2, 20
        // stays behind 30, then swaps with 10, giving 30, 20, 10.
        for (i = 0; i < stage1.length; i++) {
            for (j = 0; j < i; j++) {
                // keySet is read again on each pass of j because an earlier swap may have placed a
                // different entry at stage1[i].
                keySet = stage1[i];
                keyGet = stage1[j];
                ArrayList pidList = myTokenizer(keySet, "~*~");
                stage2 = (String) pidList.get(0);
                prevKey = (String) pidList.get(1);
                stage3 = (String) pidList.get(2);
                try {
                    keyVPut = Double.parseDouble(stage3);
                } catch (Exception e) {
                    System.out.println("OSMemoryTest exception " + e.toString() + " " + keySet);
                    // An entry whose MB value does not parse is left where it is for this
                    // comparison.
                    continue;
                }
                ArrayList keygetList = myTokenizer(keyGet, "~*~");
                stage2 = (String) keygetList.get(0);
                prevKey = (String) keygetList.get(1);
                stage3 = (String) keygetList.get(2);
                try {
                    keyVGet = Double.parseDouble(stage3);
                } catch (Exception e) {
                    System.out.println("OSMemoryTest exception " + e.toString() + " " + keyGet);
                    continue;
                }
                if (keyVPut > keyVGet) {
                    stage1[i] = keyGet;
                    stage1[j] = keySet;
                }
            }
        }
        ArrayList head_of_list = new ArrayList();
        for (i = 0; i < stage1.length; i++) {
            head_of_list.add(stage1[i]);
        }
        return head_of_list;
    }

}
