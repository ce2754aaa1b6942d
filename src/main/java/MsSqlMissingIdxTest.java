import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The missing indexes that SQL Server has noted, per database, from its missing-index views, over
 * JDBC (-host -port -user -password, the last encrypted): how many, the user seeks they would have
 * served and the highest average user impact (%). Its detailed diagnosis lists them: all, the ten
 * with the most seeks and the ten with the highest impact: statement, equality columns, inequality
 * columns, included columns, seeks and impact, joined by the DD separator.
 */
public class MsSqlMissingIdxTest extends GenericTest {
	/**
	 * The three DD tables are keyed by database name. They hold all rows, the ten with most seeks
	 * and the ten with highest impact.
	 */
	Hashtable msSqlMissingIdxHashtableDD = new Hashtable();
	Hashtable msSqlMissingIdxUserSeekDD = new Hashtable();
	Hashtable msSqlMissingAvgUsrImpactDD = new Hashtable();
	private String fieldSep = new EgTesterInfo("agent").getDDSeparator1();

	private static final String QUERY = "SELECT DB_NAME(d.database_id), d.statement, d.equality_columns, d.inequality_columns, "
			+ "d.included_columns, s.user_seeks, s.avg_user_impact FROM sys.dm_db_missing_index_details d "
			+ "JOIN sys.dm_db_missing_index_groups g ON g.index_handle = d.index_handle "
			+ "JOIN sys.dm_db_missing_index_group_stats s ON s.group_handle = g.index_group_handle";

	public MsSqlMissingIdxTest(String[] args) {
		super(args);
		setMeasureCount(3);
	}

	public void computeMeasures(Hashtable params) {
		String url = "jdbc:sqlserver://" + targetHost + ":" + portNo + ";encrypt=false;loginTimeout=10";
		Hashtable indexes = new Hashtable();
		// All rows are read before any measure is added. Any failure sets errorMsg and returns, so
		// a poll adds either every database or none.
		try (Connection conn = DriverManager.getConnection(url, getValueForParam("user"), EgCrypt.decrypt(getValueForParam("password")));
				Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(QUERY)) {
			while (rs.next()) {
				ArrayList rows = (ArrayList) indexes.get(rs.getString(1));
				if (rows == null) {
					indexes.put(rs.getString(1), rows = new ArrayList());
				}
				// Row layout read by position in lines(): the four text columns joined by
				// fieldSep, then seeks and impact as Doubles.
				rows.add(new Object[] {rs.getString(2) + fieldSep + rs.getString(3) + fieldSep + rs.getString(4) + fieldSep + rs.getString(5),
						new Double(rs.getLong(6)), new Double(rs.getDouble(7))});
			}
		} catch (Exception e) {
			errorMsg = "Cannot read the missing indexes of " + url + ": " + e.getMessage();
			logToErrorFile("ERROR", entity, errorMsg);
			return;
		}
		Enumeration databases = indexes.keys();
		while (databases.hasMoreElements()) {
			String db = (String) databases.nextElement();
			ArrayList rows = (ArrayList) indexes.get(db);
			// Seeks are summed and impact is the maximum. For example, rows of 10 seeks at 40% and
			// 5 seeks at 75% give 15 and 75.
			double seeks = 0, impact = 0;
			for (int i = 0; i < rows.size(); i++) {
				Object[] row = (Object[]) rows.get(i);
				seeks += ((Double) row[1]).doubleValue();
				impact = Math.max(impact, ((Double) row[2]).doubleValue());
			}
			msSqlMissingIdxHashtableDD.put(db, lines(rows, -1));
			msSqlMissingIdxUserSeekDD.put(db, lines(rows, 1));
			msSqlMissingAvgUsrImpactDD.put(db, lines(rows, 2));
			ArrayList values = new ArrayList();
			// The order is count, total seeks, highest impact, matching setMeasureCount(3).
			values.add(new Double(rows.size()));
			values.add(new Double(seeks));
			values.add(new Double(impact));
			addNewMeasure(db, values);
		}
	}

	/** The rows as DD lines: all of them, or the ten highest in column by. */
	private ArrayList lines(ArrayList rows, final int by) {
		// Sorting a copy keeps the caller's list in query order for the by < 0 call.
		ArrayList sorted = new ArrayList(rows);
		if (by > 0) {
			Collections.sort(sorted, new Comparator() {
				public int compare(Object a, Object b) {
					// Comparing b to a gives descending order.
					return ((Double) ((Object[]) b)[by]).compareTo((Double) ((Object[]) a)[by]);
				}
			});
		}
		ArrayList lines = new ArrayList();
		// A negative by lists every row; otherwise at most the first ten sorted rows are listed.
		for (int i = 0; i < sorted.size() && (by < 0 || i < 10); i++) {
			Object[] row = (Object[]) sorted.get(i);
			// The numbers print as Doubles, so 12 seeks appear as "12.0".
			lines.add(row[0] + fieldSep + row[1] + fieldSep + row[2]);
		}
		return lines;
	}

	public void freeTest() {
		msSqlMissingIdxHashtableDD = new Hashtable();
		msSqlMissingIdxUserSeekDD = new Hashtable();
		msSqlMissingAvgUsrImpactDD = new Hashtable();
	}
}
