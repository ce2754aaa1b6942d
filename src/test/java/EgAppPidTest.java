import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

public class EgAppPidTest {

	@Test
	public void processesWithUsersAndMemoryHereAndThroughWinexeAndNullForAHostItCannotReach() throws Exception {
		String pid = String.valueOf(ProcessHandle.current().pid());
		String commandLine = ProcessHandle.current().info().commandLine().get();
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "lib").mkdirs();
		new File(home, "bin").mkdirs();
		Files.copy(new File("install/lib/AppPid.vbs").toPath(), new File(home, "lib/AppPid.vbs").toPath());
		Files.createSymbolicLink(new File(home, "bin/winexe").toPath(), new File("stubs/bin/winexe").getAbsoluteFile().toPath());
		System.setProperty("EG_HOME", home.getPath());

		// The last argument holds a newline. The expected command line joins it with a space, so
		// an argument that spans lines must still give one entry keyed by its pid.
		Process twoLines = new ProcessBuilder("sh", "-c", "sleep 30", "line one\nline two").start();
		EgAppPid local = new EgAppPid();
		Hashtable processes = local.execute("localhost");
		twoLines.destroy();
		assertEquals(commandLine, processes.get(pid));
		assertEquals("sh -c sleep 30 line one line two", processes.get(String.valueOf(twoLines.pid())));
		// The user is expected as the output of the hostname command, a backslash and then the
		// login name.
		assertEquals(ZoneTestsTest.run("hostname") + "\\" + System.getProperty("user.name"), local.userHash.get(pid));
		ArrayList memory = (ArrayList) local.processMeasureHash.get(pid);
		assertEquals(6, memory.size());
		// The third measure must parse as a positive long, so it is held as a string rather than
		// as a number.
		assertTrue(Long.parseLong((String) memory.get(2)) > 0);

		EgAppPid remote = new EgAppPid();
		assertEquals(commandLine, remote.execute("127.0.0.1").get(pid));
		// The third argument is a tolerance: the two remote counts may differ by up to ten, since
		// processes start and end between runs.
		assertEquals(processes.size(), remote.execute("127.0.0.1").size(), 10);
		assertNull(new EgAppPid().execute("no-such-host.invalid"));
	}
}
