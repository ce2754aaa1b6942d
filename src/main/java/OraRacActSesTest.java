/*
 * Connects to an Oracle cluster, lists the user sessions in gv$session joined to gv$process,
 * leaving out a set of wait events, and counts them per instance label ("DB0" followed by
 * inst_id). The constructor reads and normalises the connection parameters. computeMeasures fills
 * measureHash with counts and ddHash with one detail line per session, then adds one measure per
 * instance. With no rows, every instance in gv$instance gets 0. When the connection is null, each
 * instance reported on the last successful run gets -1. freeTest clears ddHash.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Reports the number of active user sessions per instance of an Oracle
 * cluster, with the session details kept for detailed diagnosis.
 * 
 * This is a dynamic info test .
 */
public class OraRacActSesTest extends GenericTest {
	private String oraSid = "";
    private String userName = "";
    private String userPasswd = "";
    /**
     * Turned off by the constructor when servicename is blank, so the connection is made by SID
     * instead of by service.
     */
    private boolean service = true;
    private String serviceName = "";

	ArrayList measureList = null;

    
    /**
     * Instance label to session count, stored as a String and rebuilt on each computeMeasures
     * call.
     */
    Hashtable measureHash = null;
	/**
	 * Instance label to its session detail lines; the first row of an instance in a run stores a
	 * new list, and later rows of that run append to it.
	 */
	public Hashtable ddHash = new Hashtable();
	private static String fieldSep = new String("");
	private static String sync0 = new String("x");

    private static final double DEFAULT_MINUS_ONE = -1.0;

	/**
	 * Instance labels measured on the last successful connection; they get -1 values when the next
	 * connection fails.
	 */
	private ArrayList prevInfoList = new ArrayList();
    /**
     * @param args takes an array of Strings as command-line arguments.
     */
    public OraRacActSesTest(String [] args) {
        super(args);

        // There is only one measure
        setMeasureCount(1);
        this.isDynamicInfoTest = true;

        oraSid  = getValueForParam("orasid");
        userName = getValueForParam("username");

            // "user" is accepted when "username" is absent.
            if(userName == null) {
            userName = getValueForParam("user");
            }

        userPasswd = getValueForParam("password");

		serviceName = getValueForParam("servicename");

		// debug becomes true only for "true" or "yes" (any case), false when absent, and keeps its
		// inherited value for any other text.
		String tmpDebug = getValueForParam("debug");

		if(tmpDebug == null) {
		this.debug = false;
		}

		if(tmpDebug !=null && (tmpDebug.equalsIgnoreCase("true")  ||  tmpDebug.equalsIgnoreCase("yes"))){
		this.debug = true;
		}
        if(oraSid == null){
        oraSid  = getValueForParam("sid");
        }

         // "NULL", "none" and empty values are treated as unset and become "".
         if(userName == null || userName.equalsIgnoreCase("NULL") || userName.equalsIgnoreCase("none") || (userName.length() == 0) ) {
            userName = "";
        }

          if(oraSid == null || oraSid.equalsIgnoreCase("NULL") || oraSid.equalsIgnoreCase("none") || (oraSid.length() == 0) ) {
            oraSid = "";
        }

         if(userPasswd == null || userPasswd.equalsIgnoreCase("NULL") || userPasswd.equalsIgnoreCase("none") || (userPasswd.length() == 0) ) {
            userPasswd = "";
        }

		if(serviceName == null || serviceName.equalsIgnoreCase("NULL") || serviceName.equalsIgnoreCase("none") || (serviceName.length() == 0) ) {
            service = false;
        }

		if(fieldSep.length() == 0) {
            synchronized(sync0) {
                if(fieldSep.length() == 0) {
                    EgTesterInfo ti = new EgTesterInfo("agent");
                    fieldSep = ti.getDDSeparator1();
                }
            }
        }

		needAgentlessDD = true;
		
    }

    /**
     * Counts the active user sessions per instance and adds one measure per
     * instance; on failure -1 values are reported.
     */
    public void computeMeasures(Hashtable hash){
        

		StringBuffer queryStrBuf = new StringBuffer();

		// One row per user session, joined to its process on inst_id and paddr, leaving out
		// message, SQL*Net, timer, null, PX and job-queue waits. Column 1 is the instance label
		// used as the key, and the read order below depends on the column order.
		queryStrBuf.append("select 'DB0'||b.inst_id db,");
		queryStrBuf.append("b.sid sessionId,p.spid sessionPid,b.machine,substr(b.process, 1, 7) processId,substrb(decode(instrb(b.module, '@'), 0, b.module, substrb(b.module, 1, instrb(b.module, '@') - 1)), 1, 16) module_name,");
		queryStrBuf.append("sql_id,decode(b.state, 'WAITING', b.seconds_in_wait, 0) waits,substrb(b.event, 1, 22) event_name,substrb((select object_name from dba_objects c where c.object_id = b.row_wait_obj# ),1,15) object_name");
		queryStrBuf.append(",decode(p1text,null,null,substr(p1text,1,6)||'='||rpad(substr(p1,1,8),5))||decode(p2text,null,null,','||substr(p2text,1,6)||'='||rpad(substr(p2,1,8),8))||decode(p3text,null,null,");
		queryStrBuf.append("','||substr(p3text,1,6)||'='||substr(p3,1,10)) parameter from gv$session b,gv$process p where b.event not like '%message%' and b.event not like '%SQL*Net%'");
		queryStrBuf.append(" and b.event not like '%timer%' and b.event not like '%null event%' and b.event not like 'PX%'");
		queryStrBuf.append(" and b.event <> 'jobq slave wait' and b.type = 'USER' and p.inst_id = b.inst_id and p.addr = b.paddr");
		queryStrBuf.append(" order by event, p1, p2");

		
		String querySt = queryStrBuf.toString();
		
		
		// Lists every instance label in the same "DB0"||inst_id form, for the path where the
		// session query returns no rows.
		String instanceQuery = "select 'DB0'||inst_id from gv$instance";
		

        
		boolean isAnyRows = false;

		
		if(this.debug) {
		System.out.println("OraRacActSesTest"+".............."+querySt);
		}
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

		Statement istmt = null;
        ResultSet irs = null;

				
		 try {
					conn = ConnectionManager.getOraClstrConn(entity, targetHost, portNo, oraSid, service, serviceName, userName, userPasswd,debug);

					// On a null connection, prevInfoList is kept rather than cleared, so repeated
					// failures keep reporting -1 for the same instances.
					if(conn == null) {
						System.out.println("Connection is null "); 
						logToErrorFile("Error  :", entity, "Connection is null for targetHost:" + targetHost + " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid + " serviceName:"+  serviceName);
						
						for(int i=0;i< prevInfoList.size();i++)	{
							ArrayList measureList = new ArrayList();
							String info = (String)prevInfoList.get(i);
							for(int j=0;j< this.measureCount;j++){
								measureList.add(new Double(DEFAULT_MINUS_ONE));
							}
							System.out.println("Adding MeasureList :"+measureList);
							addNewMeasure(info, measureList);
						}
						return;
					}
					else {
						// prevInfoList is cleared only after a connection succeeds, then refilled
						// with the instances measured on this run.
						prevInfoList = new ArrayList();
					}


					stmt = conn.createStatement();
					// Now execute the query
					rs = stmt.executeQuery(querySt);
					
					measureHash = new Hashtable();
					while (rs.next()) {
					isAnyRows = true;
					String inst_name = rs.getString(1);
					inst_name = inst_name.trim();
					
					String sessionId= rs.getString(2);
					String sessionPid= rs.getString(3);
					String machine= rs.getString(4);
					String processId= rs.getString(5);
					String moduleName= rs.getString(6);
					String sqlId= rs.getString(7);		
					String waits= rs.getString(8);
					String eventName= rs.getString(9);
					String objectName= rs.getString(10);
					String parameter= rs.getString(11);

					// Null or "null" columns become "-" and all others are trimmed, so every
					// detail line keeps its ten positions.
					if(sessionId==null || sessionId.equalsIgnoreCase("null")){
										sessionId="-";
						}else {
										sessionId=sessionId.trim();
						}
					if(sessionPid==null || sessionPid.equalsIgnoreCase("null")){
										sessionPid="-";
						}else {
										sessionPid=sessionPid.trim();
						}
					if(machine==null || machine.equalsIgnoreCase("null")){
										machine="-";
						}else {
										machine=machine.trim();
						}
					if(processId==null || processId.equalsIgnoreCase("null")){
										processId="-";
						}else {
										processId=processId.trim();
						}
					if(moduleName==null || moduleName.equalsIgnoreCase("null")){
										moduleName="-";
						}else {
										moduleName=moduleName.trim();
						}
					if(sqlId==null || sqlId.equalsIgnoreCase("null")){
										sqlId="-";
						}else {
										sqlId=sqlId.trim();
						}
					if(waits==null || waits.equalsIgnoreCase("null")){
										waits="-";
						}else {
										waits=waits.trim();
						}		
					if(eventName==null || eventName.equalsIgnoreCase("null")){
										eventName="-";
						}else {
										eventName=eventName.trim();
						}
					if(objectName==null || objectName.equalsIgnoreCase("null")){
										objectName="-";
						}else {
										objectName=objectName.trim();
						}	
					if(parameter==null || parameter.equalsIgnoreCase("null")){
										parameter="-";
						}else {
										parameter=parameter.trim();
						}

			        
					String punchLine=sessionId+fieldSep+sessionPid+fieldSep+machine+fieldSep+processId+fieldSep+moduleName+fieldSep+sqlId+fieldSep+waits+fieldSep+eventName+fieldSep+objectName+fieldSep+parameter;
					if(measureHash.containsKey(inst_name)){
						String count = "";
						ArrayList aHashList = new ArrayList();
						// The count is stored as a String, so it is parsed and incremented: "4"
						// becomes "5". The instance's detail list already exists from its first
						// row in this run.
						int intCount = Integer.parseInt(((String)measureHash.get(inst_name)).trim()) + 1;
               				 	count  = Integer.toString(intCount);
                				measureHash.put(inst_name,count);
						aHashList = (ArrayList)ddHash.get(inst_name);
						aHashList.add(punchLine);
						ddHash.put(inst_name,aHashList);
					 }
					else{
						String count = "1";
						ArrayList aHashList = new ArrayList();
						measureHash.put(inst_name,count);
                				aHashList.add(punchLine);
                               			ddHash.put(inst_name,aHashList);
					}
				}
				
                closeRS(rs);
                closeST(stmt);

               

                // Each instance gets one measure, its session count as a Double, and is remembered
                // in prevInfoList.
                if (isAnyRows && measureHash != null && measureHash.size() > 0){

					for(Iterator k=measureHash.keySet().iterator(); k.hasNext();) {
						ArrayList measureList = new ArrayList();
						String punchKey = (String) k.next();
	
						String punchCount = (String)measureHash.get(punchKey);
			
						measureList.add(new Double(punchCount));
						if(this.debug) {

						System.out.println("[OraRacActSesTest]:====>Info:=="+punchKey);
						System.out.println("[OraRacActSesTest]:====>count:=="+punchCount);
						System.out.println("[OraRacActSesTest]:====>infoList:=="+measureList);
						}
						addNewMeasure(punchKey, measureList);
						prevInfoList.add(punchKey);
					}
                }
                else { // no rows found
                // Add a 0.0 measure for every instance

                    istmt = conn.createStatement();
                    // Now execute the query
                    irs = istmt.executeQuery(instanceQuery);

                    // Every instance is reported with 0 active sessions, so none drops out of the
                    // results when the session query is empty.
                    while (irs.next()) {
                        String punchKey = irs.getString(1).trim();

                        ArrayList aHashList = new ArrayList();
                        aHashList.add(new Double(0.0));

                        addNewMeasure(punchKey, aHashList);
						prevInfoList.add(punchKey);
                    }

                }

                closeRS(irs);
                closeST(istmt);

				closeConn(conn);
			
            
        }catch(Exception ex) {
				logToErrorFile ("[OraRacActSesTest] compute Measure()","Exception while uploading ", ex.toString());
				ex.printStackTrace();
				// On any exception, a single -1 measure is added without an instance label.
				ArrayList measureList = new ArrayList();
				for(int j=0;j< this.measureCount;j++){
					measureList.add(new Double(DEFAULT_MINUS_ONE));
				}
				System.out.println("Adding MeasureList :"+measureList);
				addNewMeasure( measureList);
			}
			finally {
            // The result set, statement and connection are closed again whatever the outcome; SQL
            // errors raised while closing are only printed.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.out.println("Could not connect to the database(2): " +
                                   ex.getMessage());
            }
        }
    }

    /**
     * Clears the detailed diagnosis data collected by the test.
     */
    public void freeTest(){
		ddHash = new Hashtable();
    }
   
    /**
     * Closes quietly: any exception raised by close is ignored, so cleanup never interrupts
     * computeMeasures.
     */
    void closeRS(ResultSet s) {

       try {
            if(s != null) {
                s.close();
                s = null;
            }
        }
        catch(Exception ex) {
            s = null;
        }
    }

   void closeST(Statement s) {
        try {
            if(s != null) {
                s.close();
                s = null;
            }
        }
        catch(Exception ex) {
            s = null;
        }
    }

	void closeConn(Connection cn) {
        try {
            if(cn != null) {
                cn.close();
                cn = null;
            }
        }
        catch(Exception ex) {
            cn = null;
        }
    }



    /**
     * Runs a single computeMeasures pass with an empty parameter table.
     */
    public static void main(String[] args) {

        OraRacActSesTest toi =  new OraRacActSesTest(args);
        Hashtable h = new Hashtable();
        toi.computeMeasures(h);
    }
}
