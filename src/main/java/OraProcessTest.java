/*
 * Samples every process with the ps command and, for each configured name:pattern pair, counts the
 * matching processes and sums their CPU and memory percentages into three measures per name. The
 * constructor parses the command-line options into parallel names and patterns arrays and loads
 * the shared field separator. executeTest resets the per-pattern accumulators and parses each ps
 * line. For every match it also appends a separator-joined detail line to ddProcessHash, keyed by
 * process name. OraProcessTest_DD reads ddProcessHash for detailed diagnosis, and freeTest
 * replaces it with an empty table.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OraProcessTest extends EgTest { 
    /**
     * Number of name:pattern entries parsed from -process; it sizes every per-pattern array below
     * and bounds each loop over them.
     */
    private int listLength = 0;

    /**
     * Per-pattern accumulators, indexed like names and patterns; executeTest zeroes them at the
     * start of every run.
     */
    private double [] cpuUtil;
    private double [] memUtil;
    private int [] countProcesses;

    /**
     * Raw name:pattern entries split from the -process value on "#", kept only until the
     * constructor splits them into names and patterns.
     */
    ArrayList list = new ArrayList();
    private String [] names;
    private String [] patterns;

    /**
     * Column positions of the three measures passed to addValueToResultSet, matching
     * numOutputFields = 3 set in the constructor.
     */
    private static int countProcessesIndex = 0;
    private static int cpuUtilIndex = 1;
    private static int memUtilIndex = 2;

    private int countProcess = 0;

    private String sidName;

    /**
     * Value reported for every measure of an unmatched name in passive mode; the constructor sets
     * it to -5 when passive and 0 otherwise.
     */
    private int defValue = 0;
	

    
    /**
     * Maps a process name to the detail lines of its matching processes; filled by executeTest and
     * read by OraProcessTest_DD.
     */
    public Hashtable ddProcessHash = new Hashtable();

	/**
	 * Shared by all instances and loaded from EgTesterInfo by the first constructor that finds it
	 * empty; the length is checked again inside the lock on sync0, so concurrent constructors do
	 * the lookup once.
	 */
	private static String fieldSep = new String("");
	private static String sync0 = new String("x");
	EgUtilities egutil = EgUtilities.createInstance();

    /**
     * Runs the test from the command line.
     * @param args takes an array of Strings of command-line arguments.
     */
    public static void main(String[] args) {
        new OraProcessTest(args).executeTest();
    }

    public OraProcessTest(String [] args) {
        super(args);
        numOutputFields = 3;

        // With fewer than eight arguments, construction stops before the arrays are allocated, so
        // a later executeTest has no process to measure.
        if(args.length < 8) {
            System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
            return;
        }

        // Flags match case-insensitively and each consumes the next argument; a flag with no value
        // prints usage and returns before the arrays are allocated. -info is an alias of -sid and
        // sets both sidName and the inherited sid.
        for(int i=0;i<args.length;i++) {
            if(args[i].equalsIgnoreCase("-host")) {
                i++;
                if(i >= args.length) {
                    System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
                    return;
                }
                targetHost = new String(args[i]);
            } else if(args[i].equalsIgnoreCase("-port")) {
                i++;
                if(i >= args.length) {
                    System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
                    return;
                }
                portNo = new String(args[i]);
            } 
             else if(args[i].equalsIgnoreCase("-sid") || args[i].equalsIgnoreCase("-info")) {
                i++;
                if(i >= args.length) {
                    System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
                    return;
                }
                sidName = new String(args[i]);
                 sid = sidName;
            }
            
            else if(args[i].equalsIgnoreCase("-process")) {
                i++;
                if(i >= args.length) {
                    System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
                    return;
                }
                
                // One -process value can hold several entries separated by "#": "a:x#b:y" adds
                // "a:x" and "b:y" to list, and a repeated -process flag appends more.
                StringTokenizer st = new StringTokenizer(args[i], "#");
                int punchCount = st.countTokens();
                for (int cntr=0; cntr < punchCount; cntr++){
                    list.add(st.nextToken());
                }
            }

        } //for

        //get process name and pattern
        listLength = list.size();
        names = new String [listLength];
        patterns = new String [listLength];
        countProcesses = new int[listLength];
        cpuUtil = new double[listLength];
        memUtil = new double[listLength];

        // Each entry is split on ":" into its name and pattern, so "a:x" gives name "a" and
        // pattern "x"; only the first two tokens are read, so a pattern cannot contain ":".
        for (int cnt=0; cnt < listLength; cnt++){
            StringTokenizer  st = new StringTokenizer ((String)list.get(cnt), ":");
            names[cnt] = new String(st.nextToken());
            patterns[cnt] = new String(st.nextToken());
        }

        if(this.isPassive){
            defValue = -5;
        }
        else{
            defValue = 0;
        }
        // Double-checked load of the shared separator: the outer test skips the lock once it is
        // set.
        if(fieldSep.length() == 0) {
            synchronized(sync0) {
                if(fieldSep.length() == 0) {
                    EgTesterInfo ti = new EgTesterInfo("agent");
                    fieldSep = ti.getDDSeparator1();
                }
            }
        }
		egutil = EgUtilities.createInstance();
    }

    /**
     * This method executes the check
     */
    public boolean executeTest(){
        // initTest runs before the accumulators are reset, so each run starts from zero counts and
        // sums.
        initTest();
        for (int x=0;x<listLength;x++) {
          countProcesses[x] = 0;
          cpuUtil[x] = 0.0;
          memUtil[x] = 0.0;
        }

        // The output holds two lists: the standard output lines and the error lines.
		String ocmd = "ps -e -o pid,ppid,etime,pcpu,pmem,args";
		ArrayList ocmdOut = new ArrayList();
		
		ocmdOut = egutil.getExecOutputLines(ocmd);
		System.out.println(entity +":aListCmdOut::"+ocmdOut);

        try {
            String line = "";

            // The output is parsed only when it has exactly the two lists; otherwise no line is
            // read and every name reports a zero count.
            if (ocmdOut != null && ocmdOut.size() == 2) {
              ArrayList outv = (ArrayList)(ocmdOut.get(0));
              ArrayList errv = (ArrayList)(ocmdOut.get(1));
              System.out.println(entity + ":aout::"+outv);
                System.out.println(entity + ":aerr::"+errv);

				
              for (int cntr=0; cntr<outv.size();cntr++) {
                line = (String)outv.get(cntr);

                StringTokenizer st = new StringTokenizer (line);
                // The ps header line is recognised by its "%CPU" column title and skipped.
                if(line.indexOf("%CPU") > -1 ){
                    // header line
                }
                else if (st.countTokens() >= 6) {
                    if( st.countTokens() >= 6) {
					
					
                      // Tokens come in ps column order: pid, ppid, etime, pcpu, pmem; everything
                      // after them is rejoined with single spaces into cmd. For example, "123 1
                      // 01:02 0.5 1.2 ora x" gives pcpu "0.5", pmem "1.2" and cmd "ora x". ucpu is
                      // not in the ps output and always stays "-".
                      String pid = new String(st.nextToken());
                      String ppid = new String(st.nextToken());
                      String ucpu = "-";
                      String rt = new String(st.nextToken());
                      String pcpu = new String( st.nextToken());
                      String pmem = new String( st.nextToken());
                      String cmd= new String (st.nextToken());

                      while (st.hasMoreTokens()){
                        cmd+= " " + st.nextToken();
                      }

                      System.out.println("[OraProcessTest] pcpu " + pcpu
                          + " pmem " + pmem
                          +" arguments " + cmd);

                        // Each process line is tested against every pattern, so one process can
                        // count toward several names.
                        for (int cnt=0; cnt < listLength; cnt++){

                          if(isPatternMatch(cmd, patterns[cnt])){
                            if(countProcesses[cnt] == -5)
                            countProcesses[cnt] = 0;
                            if(cpuUtil[cnt] == -5.0)
                            cpuUtil[cnt] = 0.0;
                            if(memUtil[cnt] == -5.0)
                            memUtil[cnt] = 0.0;

                            countProcesses[cnt]++;

                            double pcpu_db = 0.0;
                            double pmem_db = 0.0;

                            // A value that fails to parse is logged and adds 0 to the sum, but the
                            // process is still counted.
                            try{
                                pcpu_db = Double.parseDouble(pcpu);
                            }catch(Exception ex){
                                errorMsg= "OraProcessTest "+"parsing CPU  pcpu is " + pcpu +" line " + line;
                                logToErrorFile("ERROR", entity, errorMsg);
                            }
                            try{
                                pmem_db = Double.parseDouble(pmem);
                            }catch(Exception ex){
                                errorMsg= "OraProcessTest "+"parsing MEMORY  pmem is " + pmem + " line " + line;
                                logToErrorFile("ERROR", entity , errorMsg);
                            }
                            cpuUtil[cnt] += pcpu_db;
                            memUtil[cnt] += pmem_db;

                            String punchLine = "";

                             // Empty, "null", "unknown" or "?" fields become "-", so every detail
                             // line keeps all of its positions.
                             if((pid == null) || (pid.length() == 0) || (pid.equalsIgnoreCase("null")) || (pid.equalsIgnoreCase("unknown")) || (pid.equalsIgnoreCase("?"))){
                                pid = "-";
                             }

                             if((ppid == null) || (ppid.length() == 0) || (ppid.equalsIgnoreCase("null")) || (ppid.equalsIgnoreCase("unknown")) || (ppid.equalsIgnoreCase("?"))){
                                ppid = "-";
                             }

                             if((rt == null) || (rt.length() == 0) || (rt.equalsIgnoreCase("null")) || (rt.equalsIgnoreCase("unknown")) || (rt.equalsIgnoreCase("?"))){
                                rt = "-";
                             }

                             if((pcpu == null) || (pcpu.length() == 0) || (pcpu.equalsIgnoreCase("null")) || (pcpu.equalsIgnoreCase("unknown")) || (pcpu.equalsIgnoreCase("?"))){
                                pcpu = "-";
                             }

                             if((pmem == null) || (pmem.length() == 0) || (pmem.equalsIgnoreCase("null")) || (pmem.equalsIgnoreCase("unknown")) || (pmem.equalsIgnoreCase("?"))){
                                pmem = "-";
                             }

                             if((cmd == null) || (cmd.length() == 0) || (cmd.equalsIgnoreCase("null")) || (cmd.equalsIgnoreCase("unknown")) || (cmd.equalsIgnoreCase("?"))){
                                cmd = "-";
                             }

                            // Seven fields in fixed order, joined with the separator loaded in the
                            // constructor; OraProcessTest_DD uploads these lines unchanged.
                            punchLine = pid + fieldSep + ppid + fieldSep + ucpu + fieldSep + rt + fieldSep + pcpu + fieldSep + pmem + fieldSep + cmd;

                            // If the name is not yet a key, a new one-line list is stored under
                            // it; otherwise the line is appended to the existing list.
                            if (ddProcessHash != null && ddProcessHash.size() > 0) {
                                if (ddProcessHash.containsKey(names[cnt])) {
                                   
                                   ((ArrayList)ddProcessHash.get(names[cnt])).add(punchLine);

                                }else {
                                   
                                   ArrayList aHashList = new ArrayList();
                                   aHashList.add(punchLine);
                                   ddProcessHash.put(names[cnt],aHashList);
                                             
                                }
                            }else {
                                ArrayList aHashList = new ArrayList();
                                aHashList.add(punchLine);
                               ddProcessHash.put(names[cnt],aHashList);
                            }



                         }
                      } // for list
                   }
                }
              }
            }

              // Active mode only: the first name with no match stops the scan and logs one error
              // for the whole run.
              boolean bDown = false;

              for  (int cnt=0; cnt < listLength; cnt++){
                  if(!this.isPassive && (countProcesses[cnt] == 0)){
                      bDown = true; // atleast one process is down
                      break;
                  }
              }

              if(bDown){
                  errorMsg= "OraProcessTest "+" atleast one process is down and ps output is  :" + line;
                  logToErrorFile("ERROR", entity,errorMsg);
              }

              for  (int cnt=0; cnt < listLength; cnt++){
                  // The result key combines siteName, sidName and the process name with the
                  // inherited separators.
                  String key = siteName + siteAndInfoSeparator + sidName + infoFieldSeparator + names[cnt];
                   // Passive mode with no match reports defValue (-5) for all three measures.
                   if(this.isPassive && (countProcesses[cnt] == 0)){

                      addValueToResultSet(key, countProcessesIndex, defValue);

                      addValueToResultSet(key, cpuUtilIndex, defValue );

                      addValueToResultSet(key, memUtilIndex, defValue);
                  }else{
                      // Active mode with no match reports a count of 0 and -5 for CPU and memory.
                      if(countProcesses[cnt] == 0){
                       cpuUtil[cnt] = -5.0;
                        memUtil[cnt] = -5.0;
                      }

                        addValueToResultSet(key, countProcessesIndex, countProcesses[cnt]);
                        addValueToResultSet(key, cpuUtilIndex, cpuUtil[cnt]);

                        double mem = memUtil[cnt];

                        // Memory is reported as the average per process, while CPU stays a sum.
                        // For example, three matches with 1.5, 2.0 and 2.5 % memory report 2.0,
                        // and CPU of 0.5, 0.5 and 1.0 reports 2.0.
                        if(countProcesses[cnt] > 0 && mem > 0.0){
                            mem = mem / countProcesses[cnt];
                        }

                        addValueToResultSet(key, memUtilIndex, mem);
                  }
              }
              updateAllResultSets();
              return true;
        } catch(Exception ex) {
            errorMsg = new String("I/O exception while executing " + " OraProcessTest");
            updateAllResultSets();
            return false;
        }
    }

    /**
     * Clears the detailed diagnosis data collected by the test.
     */
    public void freeTest() {
        // Replaces the detail table, so the next run starts with no lines for any name.
        ddProcessHash = new Hashtable();
    }

}
