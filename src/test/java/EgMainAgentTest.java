import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;

public class EgMainAgentTest {

	/** Starts a manager on 127.0.0.1 that keeps each body it receives. */
	static List startManager(List bodies) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		bodies.add(String.valueOf(server.getAddress().getPort()));
		return bodies;
	}

	@Test
	public void runsEveryEntryAndLogsAMissingClass() throws Exception {
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		FileWriter ini = new FileWriter(new File(home, "agent/config/eg_tests.ini"));
		String[] placeholders = {"SystemEvtTest", "TermLoginTest", "WinProcessTest", "WinSvcStatusTest", "TemperatureTest", "SystemFaultsTest"};
		ini.write("[TESTS]\n1=NoSuchTest -host localhost\n2=WindowsReg_cf -host localhost -port 1 -egMeasPeriod 600\n");
		for (int i = 0; i < placeholders.length; i++) {
			ini.write("p" + i + "=" + placeholders[i] + " -host localhost -egMeasPeriod 600\n");
		}
		ini.close();
		System.setProperty("EG_HOME", home.getPath());
		List bodies = startManager(Collections.synchronizedList(new ArrayList()));
		String port = (String) bodies.remove(0);

		new EgMainAgent("127.0.0.1", port).startTests();
		for (int i = 0; i < 100 && bodies.size() < 7; i++) {
			Thread.sleep(100);
		}

		String all = String.join("", bodies);
		assertTrue(all, all.contains("WindowsReg_cf\nlocalhost\t1\tNULL\t+##NA##\t"));
		assertTrue(all, all.contains("\t##NA##\tNORMAL\t##NA##\tNORMAL\n"));
		for (int i = 0; i < placeholders.length; i++) {
			assertTrue(all, bodies.contains(placeholders[i] + "\n"));
		}
		String log = new String(Files.readAllBytes(new File(home, "agent/logs/error_log").toPath()));
		assertTrue(log, log.contains("NoSuchTest"));
		assertEquals(log, 1, log.split("\n").length);
	}
}
