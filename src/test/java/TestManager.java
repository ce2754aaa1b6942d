import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A manager for the tests: an HTTP server on 127.0.0.1 that keeps each body it receives. */
class TestManager {
	/**
	 * Synchronized because the server's handler thread adds bodies while a test reads them.
	 */
	final List bodies = Collections.synchronizedList(new ArrayList());
	final String port;

	TestManager() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Port 0 lets the system choose, so the real port is read back.
		port = String.valueOf(server.getAddress().getPort());
	}

	String all() {
		// The lock keeps the handler from adding a body during the join.
		synchronized (bodies) {
			return String.join("", bodies);
		}
	}

	/** The DD lines the agent uploads for the test's last run. */
	static String dd(EgTest test) throws Exception {
		// Each call starts a new server, so the result holds only this runDD's upload.
		TestManager manager = new TestManager();
		new EgMainAgent("127.0.0.1", manager.port);
		EgMainAgent.runDD(test);
		return manager.all();
	}

	/** Runs a program's main (class and args) in a mount namespace of its own, with file over path; what it printed. */
	static String runWith(File file, String path, String program) throws Exception {
		// The bind mount exists only in the new mount namespace, so the host's file at path stays
		// untouched. exec makes the exit status that of java.
		Process p = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind " + file + " " + path + " && exec "
				+ System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " " + program)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails with the printed output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/** A TCP port of 127.0.0.1 that nothing listens on. */
	static String freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		// Closed before returning, so nothing listens on the port.
		free.close();
		return port;
	}
}
