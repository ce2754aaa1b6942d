// Stand-in for an Elasticsearch node, on 127.0.0.1: answers GET /_cluster/health for a cluster it
// models from a file, read again at each request:
//   cluster_name=<name>
//   nodes=<data nodes>
//   index.<name>=<primary shards> <replicas per primary> [<primaries lost with a node>]
// A replica is never put on its primary's node, so each primary gets at most nodes-1 replicas; a
// lost primary's replicas are lost too. Red when a primary is missing, yellow when a replica is
// unassigned, else green.
//   java stubs/elasticsearch/Elasticsearch.java <port> <cluster file>
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

public class Elasticsearch {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/_cluster/health", exchange -> {
			Properties cluster = new Properties();
			try (FileInputStream in = new FileInputStream(args[1])) {
				cluster.load(in);
			}
			int nodes = Integer.parseInt(cluster.getProperty("nodes", "1").trim());
			int primaries = 0, lost = 0, active = 0, unassigned = 0;
			for (String key : cluster.stringPropertyNames()) {
				if (!key.startsWith("index.")) {
					continue;
				}
				String[] shards = cluster.getProperty(key).trim().split("\\s+");
				int p = Integer.parseInt(shards[0]), r = Integer.parseInt(shards[1]);
				int l = shards.length > 2 ? Integer.parseInt(shards[2]) : 0;
				int placed = Math.min(r, nodes - 1);
				primaries += p - l;
				lost += l;
				active += (p - l) * (1 + placed);
				unassigned += l * (1 + r) + (p - l) * (r - placed);
			}
			String status = lost > 0 ? "red" : unassigned > 0 ? "yellow" : "green";
			// Relocating, initializing and delayed shards, pending tasks and in-flight fetches are
			// always 0 here, while a real node reports its current counts.
			String json = "{\"cluster_name\":\"" + cluster.getProperty("cluster_name", "cluster") + "\",\"status\":\"" + status
					+ "\",\"timed_out\":false,\"number_of_nodes\":" + nodes + ",\"number_of_data_nodes\":" + nodes
					+ ",\"active_primary_shards\":" + primaries + ",\"active_shards\":" + active + ",\"relocating_shards\":0"
					+ ",\"initializing_shards\":0,\"unassigned_shards\":" + unassigned + ",\"delayed_unassigned_shards\":0"
					+ ",\"number_of_pending_tasks\":0,\"number_of_in_flight_fetch\":0,\"task_max_waiting_in_queue_millis\":0"
					+ ",\"active_shards_percent_as_number\":" + (active + unassigned == 0 ? 100.0 : active * 100.0 / (active + unassigned)) + "}";
			byte[] body = json.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Elasticsearch stand-in on 127.0.0.1:" + args[0] + " for " + args[1]);
	}
}
