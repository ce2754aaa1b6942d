/*
 * Checks SystemInfo_cf against prtconf twice: once against the real /usr/sbin/prtconf, and once
 * with a script that TestManager.runWith bind-mounts over that path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.egurkha.util.EgUtilities;

import java.io.File;

import org.junit.Test;

public class SystemInfo_cfTest {

	@Test
	public void reportsModelAndSerialFromPrtconf() {
		String line = (String) EgUtilities.createInstance().getCommandOutputLines("/usr/sbin/prtconf", false).get(0);
		SystemInfo_cf test = new SystemInfo_cf(new String[] {"-host", "localhost"});
		assertTrue(test.executeTest());
		Object[] values = ((EgResultSet) test.results.get("NULL#+")).values;
		// The real first prtconf line must split at its comma into the two values, model first.
		assertEquals(line, "System Model: " + values[0] + "," + values[1]);
	}

	@Test
	public void aModelLineWithNoCommaIsTheModelAlone() throws Exception {
		File prtconf = File.createTempFile("prtconf", "");
		DiskSpaceTestTest.write(prtconf, "#!/bin/sh\necho 'System Model: IBM 9117-MMA'\n");
		prtconf.setExecutable(true);
		String out = TestManager.runWith(prtconf, "/usr/sbin/prtconf", "SystemInfo_cf -host localhost");
		// When the model line has no comma, the second value is reported as "-".
		assertTrue(out, out.contains(" [IBM 9117-MMA, -]"));
	}
}
