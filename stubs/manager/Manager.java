// Stand-in for the manager, which receives what the agent measures: an HTTP server on 127.0.0.1
// that prints the body of each POST it receives (the first line names what follows, the rest are
// the lines).
// java stubs/manager/Manager.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;

public class Manager {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), "UTF-8");
			synchronized (Manager.class) {
				System.out.print("== from " + exchange.getRemoteAddress() + ": " + body);
				System.out.flush();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Manager stand-in listening on 127.0.0.1:" + args[0]);
	}
}
