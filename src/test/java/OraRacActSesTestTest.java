/*
 * Two checks of OraRacActSesTest without a database. With nothing on the port, it adds no row and
 * logs that the connection is null, naming the host, port and SID. With rows and ddHash filled by
 * hand, its DD output is the Active_sessions header for +DB01 followed by that session line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class OraRacActSesTestTest {

	@Test
	public void withNoDatabaseReachableItLogsTheMissingConnection() throws Exception {
		System.setProperty("EG_HOME", Files.createTempDirectory("eghome").toString());
		String port = TestManager.freePort();
		OraRacActSesTest test = new OraRacActSesTest(new String[] {"-host", "127.0.0.1", "-port", port, "-orasid", "ORCL", "-username", "u",
				"-password", "p"});
		test.executeTest();
		assertEquals(0, test.results.size());
		String log = new String(Files.readAllBytes(new File(System.getProperty("EG_HOME"), "agent/logs/error_log").toPath()));
		assertTrue(log, log.contains("Connection is null for targetHost:127.0.0.1 reportingName :127.0.0.1 Port :" + port + " SID :ORCL"));
	}

	/** No Oracle here: the sessions are those an instance's row would carry. */
	@Test
	public void theSessionsOfAnInstanceAreItsRowsDD() throws Exception {
		OraRacActSesTest test = new OraRacActSesTest(new String[] {"-host", "127.0.0.1", "-port", "1521", "-orasid", "ORCL"});
		// DB02 has a row but no ddHash entry, and the exact expected string shows it produces no
		// DD text.
		test.addNewMeasure("DB01", new ArrayList(Arrays.asList(new Double(1))));
		test.addNewMeasure("DB02", new ArrayList(Arrays.asList(new Double(0))));
		test.ddHash.put("DB01", new ArrayList(Arrays.asList("12~!~3456~!~app1~!~789~!~sqlplus~!~abc~!~4~!~db file sequential read~!~T~!~file#=1")));
		String dd = TestManager.dd(test);
		// The header ends with measurementHost, the text null and NORMAL. The one session line
		// follows exactly as it was stored.
		assertEquals("OraRacActSesTest\tActive_sessions\t127.0.0.1\t1521\tNULL\t+DB01\t" + test.measurementHost + "\tnull\tNORMAL\n"
				+ "12~!~3456~!~app1~!~789~!~sqlplus~!~abc~!~4~!~db file sequential read~!~T~!~file#=1\n", dd);
	}
}
