/*
 * Starts a stub cluster process on a free port that reads its state from a properties file, then
 * checks the first health row and detail line. It then rewrites the file and expects a status
 * value of 0 with a message about missing primary shards. The stub is destroyed in finally so it
 * never outlives the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ESClusterTestTest {

	@Test
	public void yellowWithUnassignedReplicasThenRedWithAPrimaryLost() throws Exception {
		System.setProperty("EG_HOME", new File("install").getAbsolutePath());
		File cluster = Files.createTempFile("cluster", ".properties").toFile();
		DiskSpaceTestTest.write(cluster, "cluster_name=t\nnodes=1\nindex.logs=4 1\n");
		String port = TestManager.freePort();
		Process es = new ProcessBuilder("java", "stubs/elasticsearch/Elasticsearch.java", port, cluster.getPath()).inheritIO().start();
		try {
			ESClusterTest test = new ESClusterTest(new String[] {"-host", "127.0.0.1", "-port", port});
			// Polls until the stub answers: up to 100 tries 100 ms apart, about 10 seconds,
			// stopping at the first row.
			for (int i = 0; i < 100 && test.results.size() == 0; i++) {
				Thread.sleep(100);
				test.executeTest();
			}
			Object[] v = ((EgResultSet) test.results.get("NULL#+")).values;
			assertEquals("[1.0, 1.0, 1.0, 4.0, 4.0, 4.0, 0.0, 0.0]", java.util.Arrays.asList(v).toString());
			String all = TestManager.dd(test);
			assertTrue(all, all.startsWith("ESClusterTest\tCluster_Health_Status\t127.0.0.1\t" + port + "\tNULL\t+\t"));
			assertTrue(all, all.endsWith("\n4 Replica shards are unallocated in the cluster~!~\n"));

			DiskSpaceTestTest.write(cluster, "cluster_name=t\nnodes=2\nindex.logs=4 1 1\n");
			// Cleared so that the checked row comes from the run after the file was rewritten.
			test.results.clear();
			test.executeTest();
			assertEquals(0.0, ((Double) ((EgResultSet) test.results.get("NULL#+")).values[0]).doubleValue(), 0);
			assertEquals("Primary shards are missing in the cluster", test.getClusterHealthStatus().get("statusMsg"));
		} finally {
			es.destroy();
		}
	}
}
