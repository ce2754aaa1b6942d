/*
 * Runs MsSqlMissingIdxTest against a free port where no server listens. It checks that the test
 * adds no row, that errorMsg names the JDBC URL and that the same text goes to error_log. It then
 * fills msSqlMissingIdxUserSeekDD for database sales, adds that database's row by hand and checks
 * that the DD output carries the Missing_idx_by_seeks header for +sales followed by the line
 * unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MsSqlMissingIdxTestTest {

	@Test
	public void withNoServerItReportsItsErrorAndTheDDUploadsAKeysLines() throws Exception {
		System.setProperty("EG_HOME", Files.createTempDirectory("eghome").toString());
		// The failure checks below rely on nothing listening on this port.
		String port = TestManager.freePort();
		MsSqlMissingIdxTest test = new MsSqlMissingIdxTest(new String[] {"-host", "127.0.0.1", "-port", port, "-user", "sa", "-password", "none"});
		test.executeTest();
		assertEquals(0, test.results.size());
		assertTrue(test.errorMsg, test.errorMsg.startsWith("Cannot read the missing indexes of jdbc:sqlserver://127.0.0.1:" + port));
		String log = new String(Files.readAllBytes(new File(System.getProperty("EG_HOME"), "agent/logs/error_log").toPath()));
		assertTrue(log, log.contains("Cannot read the missing indexes"));

		// The lines a server would have given for database sales, and its row.
		test.msSqlMissingIdxUserSeekDD.put("sales", new ArrayList(Arrays.asList("[sales].[dbo].[orders]~!~[customer]~!~null~!~null~!~42.0~!~80.5")));
		// The row for sales must exist as well, since the DD line is only expected under that
		// row's header.
		test.addNewMeasure("sales", new ArrayList(Arrays.asList(new Double(1), new Double(42), new Double(80.5))));
		String all = TestManager.dd(test);
		assertTrue(all, all.contains("MsSqlMissingIdxTest\tMissing_idx_by_seeks\t127.0.0.1\t" + port + "\tNULL\t+sales\t"));
		// The newlines on both sides show the line is emitted on its own line, after the header.
		assertTrue(all, all.contains("\n[sales].[dbo].[orders]~!~[customer]~!~null~!~null~!~42.0~!~80.5\n"));
	}
}
