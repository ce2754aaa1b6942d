/*
 * Starts a JMS broker from stubs/jms/Broker.java with a file-system JNDI folder, sends messages to
 * queue MyQ and checks the row and detailed diagnosis from JMSEgGenericTest. The first value is
 * the queue depth: 3 after the first run and 5 after two more are sent. The second value is 0 on
 * the first run and 2 on the next. The test then checks that an empty destination, a missing JNDI
 * folder, an unbound factory and a stopped broker each give no row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JMSEgGenericTestTest {

	/** Runs the broker helper: "start" returns the broker's process once it has started, the others wait for their end. */
	static Process broker(String... args) throws Exception {
		// The command is java -cp, the classpath read from target/classpath.txt, the source file
		// and then args. The java launcher runs a single source file without compiling it first.
		String[] command = new String[args.length + 4];
		command[0] = "java";
		command[1] = "-cp";
		command[2] = new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		command[3] = "stubs/jms/Broker.java";
		System.arraycopy(args, 0, command, 4, args.length);
		// args[1] is the action. Any action other than start must exit with status 0, and then no
		// process is returned.
		if (!args[1].equals("start")) {
			assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
			return null;
		}
		Process broker = new ProcessBuilder(command).redirectErrorStream(true).start();
		java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(broker.getInputStream()));
		String line;
		// Echoes the broker's output until it prints broker started, so the caller gets a broker
		// that is ready. If the output ends first, the loop also stops and the process is returned
		// as it is.
		while ((line = out.readLine()) != null && !line.equals("broker started")) {
			System.out.println(line);
		}
		return broker;
	}

	@Test
	public void messagesInTheQueueAndTheRecentOnesWithTheirDD() throws Exception {
		// A fresh EG_HOME means the error_log read below holds only this test's entries.
		System.setProperty("EG_HOME", Files.createTempDirectory("eghome").toString());
		String jndi = Files.createTempDirectory("jndi").toString();
		String port = TestManager.freePort();
		Process broker = broker(jndi, "start", port, "MyCF", "MyQ");
		try {
			broker(jndi, "send", "MyCF", "MyQ", "3");
			String[] args = {"-host", "127.0.0.1", "-port", port, "-application_Server", "WebSphereMQ", "-jndi_Namespace_Location", "FILE",
					"-provider_URL", new File(jndi).toURI().toString(), "-connection_Factory", "MyCF", "-destination_Name", "MyQ", "-user", "none",
					"-password", "none"};
			JMSEgGenericTest test = new JMSEgGenericTest(args);
			test.executeTest();
			assertEquals("[3.0, 0.0]", java.util.Arrays.asList(((EgResultSet) test.results.get("NULL#+")).values).toString());
			// Waits 1.5 s so that the second batch is sent well after the first run.
			Thread.sleep(1500);
			broker(jndi, "send", "MyCF", "MyQ", "2");
			test.executeTest();
			assertEquals("[5.0, 2.0]", java.util.Arrays.asList(((EgResultSet) test.results.get("NULL#+")).values).toString());
			String dd = TestManager.dd(test);
			assertTrue(dd, dd.startsWith("JMSEgGenericTest\tRecent_messages\t127.0.0.1\t" + port + "\tNULL\t+\t"));
			String[] lines = dd.split("\n");
			assertEquals(dd, 3, lines.length);
			for (int i = 1; i < 3; i++) {
				// The two DD lines after the header are the recent messages, message 2 before
				// message 1, each carrying a message ID and neither marked Expired.
				assertTrue(dd, lines[i].contains("~!~ID:") && lines[i].endsWith("~!~message " + (3 - i)) && !lines[i].contains("Expired"));
			}

			// args[13] is the -destination_Name value. Emptying it must log the request for a
			// destination and add no row.
			args[13] = "";
			JMSEgGenericTest noQueue = new JMSEgGenericTest(args);
			noQueue.executeTest();
			assertEquals(0, noQueue.results.size());
			String log = new String(Files.readAllBytes(new File(System.getProperty("EG_HOME"), "agent/logs/error_log").toPath()));
			assertTrue(log, log.contains("Please provide the destination  name"));

			// A JNDI folder that is not there gives no context, and no row.
			args[13] = "MyQ";
			// args[9] is the -provider_URL value, here pointing at a folder that does not exist.
			args[9] = new File(jndi, "missing").toURI().toString();
			JMSEgGenericTest noContext = new JMSEgGenericTest(args);
			noContext.executeTest();
			assertEquals(0, noContext.results.size());
			// A connection factory that is not bound, and a broker that is gone: no connection, and no row.
			args[9] = new File(jndi).toURI().toString();
			// args[11] is the -connection_Factory value.
			args[11] = "NoSuchCF";
			JMSEgGenericTest noFactory = new JMSEgGenericTest(args);
			noFactory.executeTest();
			assertEquals(0, noFactory.results.size());
			args[11] = "MyCF";
			broker.destroy();
			broker.waitFor();
			JMSEgGenericTest noBroker = new JMSEgGenericTest(args);
			noBroker.executeTest();
			assertEquals(0, noBroker.results.size());
		} finally {
			// The broker is destroyed again here, so it still stops when an assert fails before
			// the earlier destroy.
			broker.destroy();
			broker.waitFor();
		}
	}
}
