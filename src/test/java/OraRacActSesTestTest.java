import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
}
