/*
 * Runs EgCmdTest with scripts placed in bin/ic under a temporary EG_HOME, whose agent/config holds
 * the eg_tests.ini from the install. Each output line of the form name value value becomes a row
 * keyed NULL#+name, and a line with too few fields, such as done, adds no row. The test also
 * checks the error message for a script path that climbs out of bin/ic, for a script without the
 * execute bit and for no -scriptFile at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class EgCmdTestTest {

	@Test
	public void aRowPerInstanceOfTheScriptAndErrorsForAScriptOutsideItsFolderOrNotRunnable() throws Exception {
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		new File(home, "bin/ic").mkdirs();
		Files.copy(new File("install/agent/config/eg_tests.ini").toPath(), new File(home, "agent/config/eg_tests.ini").toPath());
		File script = new File(home, "bin/ic/disks.sh");
		// disk1 takes its first value from $2, and the expected 10.0 shows that the script's
		// second argument carries the value given with -limit.
		DiskSpaceTestTest.write(script, "#!/bin/sh\necho \"disk1 $2 20\"\necho \"disk2 30 40\"\necho done\n");
		script.setExecutable(true);
		System.setProperty("EG_HOME", home.getPath());

		EgCmdTest test = new EgCmdTest(new String[] {"-host", "localhost", "-mcount", "2", "-scriptFile", "disks.sh", "-limit", "10"});
		test.executeTest();
		assertEquals(2, test.results.size());
		// The values come back as doubles, so the text 20 from the script reads 20.0.
		assertEquals("[10.0, 20.0]", Arrays.asList(((EgResultSet) test.results.get("NULL#+disk1")).values).toString());
		assertEquals("[30.0, 40.0]", Arrays.asList(((EgResultSet) test.results.get("NULL#+disk2")).values).toString());

		// In privileged mode the account is not passed on; a value with a space stays one argument.
		DiskSpaceTestTest.write(new File(home, "bin/ic/args.sh"), "#!/bin/sh\necho \"args $# 0\"\n");
		new File(home, "bin/ic/args.sh").setExecutable(true);
		EgCmdTest privileged = new EgCmdTest(new String[] {"-host", "localhost", "-mcount", "2", "-scriptFile", "args.sh", "-privileged_mode", "yes",
				"-username", "u", "-password", "secret", "-label", "two words"});
		privileged.executeTest();
		// The 4.0 is $#, the number of arguments the script received, so any change to which flags
		// are passed on changes this value.
		assertEquals("[4.0, 0.0]", Arrays.asList(((EgResultSet) privileged.results.get("NULL#+args")).values).toString());

		// The path starts inside ic but resolves outside bin/ic, and the error quotes it exactly
		// as given, followed by the folder it was looked for in.
		EgCmdTest outside = new EgCmdTest(new String[] {"-host", "localhost", "-mcount", "2", "-scriptFile", "../ic/../../agent/config/eg_tests.ini"});
		outside.executeTest();
		assertEquals("Script File ../ic/../../agent/config/eg_tests.ini not found in " + home + "/bin/ic", outside.errorMsg);
		DiskSpaceTestTest.write(new File(home, "bin/ic/noexec.sh"), "#!/bin/sh\necho 1 2\n");
		EgCmdTest noRunBit = new EgCmdTest(new String[] {"-host", "localhost", "-mcount", "2", "-scriptFile", "noexec.sh"});
		noRunBit.executeTest();
		// A script that cannot be run yields no rows, and errorMsg wraps the IOException whose
		// text carries Permission denied.
		assertEquals(0, noRunBit.results.size());
		assertTrue(noRunBit.errorMsg, noRunBit.errorMsg.startsWith("Error executing script/batch file noexec.sh. Reason: [java.io.IOException"));
		assertTrue(noRunBit.errorMsg, noRunBit.errorMsg.contains("Permission denied"));
		EgCmdTest none = new EgCmdTest(new String[] {"-host", "localhost", "-mcount", "2"});
		none.executeTest();
		assertEquals("Script File not defined", none.errorMsg);
	}
}
