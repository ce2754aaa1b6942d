import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Connections to the databases the tests measure.
 */
public class ConnectionManager {

	/**
	 * A connection to an Oracle cluster through Oracle's thin driver, to the service when
	 * useService is set, else to the SID; null when none can be made.
	 */
	public static Connection getOraClstrConn(String entity, String host, String port, String sid, boolean useService,
			String serviceName, String user, String password, boolean debug) {
		// With useService the URL takes the //host:port/service form, otherwise host:port:SID.
		// Example: host db1, port 1521 and SID ORCL give jdbc:oracle:thin:@db1:1521:ORCL.
		String url = useService ? "jdbc:oracle:thin:@//" + host + ":" + port + "/" + serviceName : "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
		try {
			// The 30 s login timeout is a DriverManager-wide setting, so it also applies to other
			// connections opened later.
			DriverManager.setLoginTimeout(30);
			return DriverManager.getConnection(url, user, password);
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			System.out.println(entity + ": cannot connect to " + url + ": " + e);
			return null;
		}
	}
}
