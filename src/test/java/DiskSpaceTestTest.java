/*
 * Exercises DiskSpaceTest against real mounts made with mount, so it needs root, the CLEANUP_DIR
 * and NFS_MOUNTS environment variables, and a df that takes --output. The tests cover df parity,
 * NFS drives read from the mount table file named by NFS_MOUNTS, automated clean-up of a tmpfs at
 * CLEANUP_DIR, and a df that cannot run. A class-wide temporary EG_HOME holds the eg_tests.ini the
 * tests read, and each test unmounts what it mounted in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiskSpaceTestTest {
	static File home;

	@BeforeClass
	public static void installWithCleanupSettings() throws Exception {
		home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		// Paths in the not-to-delete list are separated by ';'. CLEANUP_DIR is read here, and
		// keep.txt is the file the clean-up test expects to survive.
		write(new File(home, "agent/config/eg_tests.ini"), "[Automation_Not_to_delete_Values]\nDiskSpaceTest.Non_Windows.path=/etc/;"
				+ System.getenv("CLEANUP_DIR") + "/logs/keep.txt\n[Automation_Default_Values]\nDiskSpaceTest.Non_Windows.path=/tmp/\n");
		System.setProperty("EG_HOME", home.getPath());
	}

	static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	static void run(String command) throws Exception {
		assertEquals(command, 0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
	}

	static Object[] row(EgTest test, String drive) {
		// Rows are keyed "NULL#+" plus the mount point; a missing row gives null, so a caller that
		// indexes into it throws NullPointerException.
		EgResultSet rs = (EgResultSet) test.results.get("NULL#+" + drive);
		return rs == null ? null : rs.values;
	}

	@Test
	public void reportsEveryFileSystemThatDfShows() throws Exception {
		File dir = Files.createTempDirectory("notafolder").toFile();
		File onFile = new File(dir, "f");
		write(onFile, "");
		// Bind-mounts a file from a throw-away tmpfs over onFile, so df lists a mount point that
		// is a regular file. The tmpfs is unmounted at once, but the bind keeps its file.
		run("mkdir " + dir + "/t && mount -t tmpfs -o size=1m tmpfs " + dir + "/t && echo x > " + dir + "/t/f && mount --bind " + dir
				+ "/t/f " + onFile + " && umount " + dir + "/t");
		try {
			DiskSpaceTest test = new DiskSpaceTest(new String[] {"-host", "localhost", "-mcount", "6"});
			assertTrue(test.executeTest());
			Process df = new ProcessBuilder("/bin/df", "-k", "--output=size,avail,target").start();
			List lines = Arrays.asList(new String(df.getInputStream().readAllBytes()).split("\n"));
			assertEquals(lines.size() - 1, test.results.size());
			for (int i = 1; i < lines.size(); i++) {
				String[] f = ((String) lines.get(i)).trim().split("\\s+");
				Object[] v = row(test, f[2]);
				// df -k reports KB, so dividing by 1024 gives MB: 1048576 KB is 1024.0, checked
				// within 1 + 1% of the size, which is ±11.24.
				double size = Double.parseDouble(f[0]) / 1024;
				assertEquals(f[2], size, ((Double) v[0]).doubleValue(), 1 + size / 100);
				assertEquals(f[2], Double.parseDouble(f[1]) / 1024, ((Double) v[2]).doubleValue(), 1 + size / 100);
				// Column 4 is expected to be 100 for every folder mount and -5 for the file mount
				// made above.
				assertEquals(f[2], f[2].equals(onFile.getPath()) ? -5.0 : 100.0, ((Double) v[4]).doubleValue(), 0);
				assertEquals(5.0, ((Double) v[5]).doubleValue(), 0);
			}
		} finally {
			run("umount " + onFile);
		}
	}

	@Test
	public void measuresNfsDrivesAndReportsOneThatIsGone() throws Exception {
		File nfsMounts = new File(System.getenv("NFS_MOUNTS"));
		nfsMounts.getParentFile().mkdirs();
		File dir = Files.createTempDirectory("nfs").toFile();
		// An 8 MB tmpfs with 3,000,000 bytes written. The NFS row must report size 8.0 and match
		// the first four columns of the folder's own row.
		run("mount -t tmpfs -o size=8m tmpfs " + dir + " && head -c 3000000 /dev/zero > " + dir + "/a");
		// Both entries name the same folder; only srv:/ignored matches the -ignore_availability
		// pattern below.
		write(nfsMounts, "srv:/export " + dir + " nfs4 rw 0 0\nsrv:/ignored " + dir + " nfs rw 0 0\n");
		DiskSpaceTest test = new DiskSpaceTest(new String[] {"-host", "localhost", "-mcount", "6", "-discover_nfs", "yes",
				"-ignore_availability", "srv:/ign*"});
		try {
			test.executeTest();
		} finally {
			run("umount " + dir);
		}
		Object[] v = row(test, "srv:/export");
		assertEquals(8.0, ((Double) v[0]).doubleValue(), 0);
		assertEquals(Arrays.asList(row(test, dir.getPath())).subList(0, 4), Arrays.asList(v).subList(0, 4));
		assertEquals(100.0, ((Double) v[4]).doubleValue(), 0);
		assertEquals(-5.0, ((Double) v[5]).doubleValue(), 0);

		// With the mount table emptied, both NFS drives are gone. srv:/export shows 0.0 in column
		// 4, while the ignored one shows -5 there, as in every other column.
		write(nfsMounts, "");
		test.results.clear();
		test.executeTest();
		assertEquals("[-5.0, -5.0, -5.0, -5.0, 0.0, -5.0]", Arrays.asList(row(test, "srv:/export")).toString());
		assertEquals("[-5.0, -5.0, -5.0, -5.0, -5.0, -5.0]", Arrays.asList(row(test, "srv:/ignored")).toString());

		// With the clean-up on, a run within the period replays the cached NFS row.
		write(nfsMounts, "srv:/export /tmp nfs4 rw 0 0\n");
		DiskSpaceTest cached = new DiskSpaceTest(new String[] {"-host", "localhost", "-mcount", "6", "-discover_nfs", "yes",
				"-autmtd_actn_enbld_dskspc", "yes", "-drive_name", dir.getPath(), "-drive_utilization_percentage", "99",
				"-files_and_folders_to_be_cleaned", dir + "/x"});
		cached.cacheTestResults = true;
		cached.executeTest();
		String first = Arrays.asList(row(cached, "srv:/export")).toString();
		// Results are cleared so that the compared row comes from the second run alone.
		cached.results.clear();
		cached.executeTest();
		assertEquals(first, Arrays.asList(row(cached, "srv:/export")).toString());
	}

	@Test
	public void cleansAFullDriveAsItsRulesSayAndKeepsWhatIsNotToBeDeletedWithTheDetailsAsDD() throws Exception {
		String mount = System.getenv("CLEANUP_DIR");
		new File(mount).mkdirs();
		run("mount -t tmpfs -o size=1m tmpfs " + mount);
		try {
			new File(mount + "/logs/old").mkdirs();
			write(new File(mount + "/logs/keep.txt"), "keep");
			write(new File(mount + "/other.txt"), "other");
			// The 1 MB tmpfs gets two 300,000-byte files, which puts it over the 50% threshold;
			// one of the files sits in a subfolder.
			run("head -c 300000 /dev/zero > " + mount + "/logs/a.log && head -c 300000 /dev/zero > " + mount + "/logs/old/b.log");
			DiskSpaceTest test = new DiskSpaceTest(new String[] {"-host", "localhost", "-mcount", "6", "-autmtd_actn_enbld_dskspc", "yes",
					"-drive_name", mount, "-drive_utilization_percentage", "50", "-files_and_folders_to_be_cleaned", "$CLEANUP_DIR/logs"});
			test.executeTest();

			assertEquals(4.0, ((Double) row(test, mount)[5]).doubleValue(), 0);
			// Only keep.txt, protected by the ini file, remains in logs, and other.txt outside the
			// rule must remain too.
			assertEquals("[keep.txt]", Arrays.asList(new File(mount + "/logs").list()).toString());
			assertTrue(new File(mount + "/other.txt").exists());
			String details = TestManager.dd(test);
			// Detail lines are tab-separated: test, Automation_status, host, two NULLs, then "+"
			// and the drive.
			assertTrue(details, details.contains("DiskSpaceTest\tAutomation_status\tlocalhost\tNULL\tNULL\t+" + mount + "\t"));
			assertTrue(details, details.contains("\nFiles and folders as per configured rule are deleted~!~"));
			assertTrue(details, details.contains(mount + "/logs/a.log") && details.contains(mount + "/logs/old"));
			// The two 300,000-byte files are expected to appear as a total of 600.0 KB.
			assertTrue(details, details.contains("~!~600.0 KB~!~"));
			assertFalse(details, details.contains("keep.txt"));
		} finally {
			run("umount " + mount);
		}
	}

	@Test
	public void aDfThatCannotRunFailsWithNoRows() {
		// A sudo path that does not exist keeps df from running, so executeTest returns false and
		// no rows are made.
		DiskSpaceTest test = new DiskSpaceTest(new String[] {"-host", "localhost", "-use_sudo", "yes", "-sudo_path", "/no/such/dir"});
		assertFalse(test.executeTest());
		assertEquals("DiskSpaceTest could not be executed", test.errorMsg);
		assertEquals(0, test.results.size());
	}
}
