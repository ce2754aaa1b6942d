/*
 * Runs OraProcessTest with two patterns: jvm, which matches this test's surefire JVM, and none,
 * which matches nothing. It checks the counts and the -5.0 second value for none. It then sends
 * the DD through EgMainAgent.runDD to a TestManager and checks that the single body lists this
 * JVM's pid under Num_procs_running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OraProcessTestTest {

	@Test
	public void countsTheMatchingProcessesAndListsThemAsDD() throws Exception {
		String pid = String.valueOf(ProcessHandle.current().pid());
		OraProcessTest test = new OraProcessTest(new String[] {"-host", "localhost", "-port", "1", "-sid", "S",
				"-process", "jvm:*surefire*#none:*no-such-process-here*"});
		test.executeTest();
		// The key is NULL#, the -sid value S, a plus sign and the pattern's name.
		assertTrue(TcpTestTest.value(test, "NULL#S+jvm", 0) >= 1);
		assertEquals(0.0, TcpTestTest.value(test, "NULL#S+none", 0), 0);
		assertEquals(-5.0, TcpTestTest.value(test, "NULL#S+none", 1), 0);

		TestManager manager = new TestManager();
		new EgMainAgent("127.0.0.1", manager.port);
		EgMainAgent.runDD(test);
		// Only the jvm pattern has matching processes, and exactly one body is expected.
		assertEquals(1, manager.bodies.size());
		String all = manager.all();
		assertTrue(all, all.startsWith("OraProcessTest\tNum_procs_running\tlocalhost\t1\tNULL\tS+jvm\t"));
		assertTrue(all, all.contains("\n" + pid + "~!~"));
	}
}
