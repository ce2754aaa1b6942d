/*
 * Builds an agent home holding an old eg_agent.jar, start scripts and data directories. It then
 * packs an upgrade zip with the compiled helper class ega_aix_724_1I, a new jar and a new script,
 * and runs EgMainAgent -upgrade on that zip. The assertions pin down how jar entries are merged,
 * how start_agent is patched, the backup and counter file, and the emptying of data, threshold and
 * mib directories. They also check the upgrade log. A final check asks EgClassLoader for the
 * helper twice and expects the same class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UpgradeTest {

	/**
	 * Writes contents[i] as entry names[i]; the two arrays must be the same length.
	 */
	static void zip(File file, String[] names, byte[][] contents) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			out.write(contents[i]);
			out.closeEntry();
		}
		out.close();
	}

	/**
	 * Returns the entry's text, or null when the jar has no entry of that name.
	 */
	static String entry(JarFile jar, String name) throws Exception {
		JarEntry e = jar.getJarEntry(name);
		return e == null ? null : new String(jar.getInputStream(e).readAllBytes());
	}

	@Test
	public void thePackageHelperMergesTheJarPatchesTheScriptsAndRecordsTheUpgradeInItsLog() throws Exception {
		File d = Files.createTempDirectory("eghome").toFile();
		for (String dir : new String[] {"bin", "lib/apm/Java/default", "lib/apm/Java/ibm", "agent/lib", "agent/config", "bin/dd", "agent/data/old",
				"agent/threshold", ".snmp/mibs/x"}) {
			new File(d, dir).mkdirs();
		}
		// agent/data gets a plain file and a directory that holds a file; only the directory is
		// expected to survive.
		DiskSpaceTestTest.write(new File(d, "agent/data/cache"), "x");
		DiskSpaceTestTest.write(new File(d, "agent/data/old/keep"), "x");
		DiskSpaceTestTest.write(new File(d, "agent/threshold/t"), "x");
		DiskSpaceTestTest.write(new File(d, "lib/apm/Java/eg_btm.jar"), "btm");
		// The old jar has A and C as plain names and B_ex as a name ending in _ex.
		zip(new File(d, "lib/eg_agent.jar"), new String[] {"A.class", "B_ex.class", "C.class"}, new byte[][] {"old A".getBytes(), "old B".getBytes(), "old C".getBytes()});
		// These lines are the anchors the upgrade edits: the CLASSPATH line, unset
		// IBM_JAVA_OPTIONS and -Xrs. The nohup line is the one expected again, with log
		// redirection, in start_agent_debug.
		DiskSpaceTestTest.write(new File(d, "bin/start_agent"), "#!/bin/sh\njar_list=`ls $EG_HOME/lib`\nif [ \"$jar_list\" ]\nthen\n  echo $jar_list\nfi\n"
				+ "CLASSPATH=$EG_HOME/lib/eg_agent.jar\nunset IBM_JAVA_OPTIONS\njava -Xrs \\\n EgMainAgent -Xrs $ARGS\n"
				+ "nohup java EgMainAgent $ARGS > /dev/null 2>&1 &\n");
		DiskSpaceTestTest.write(new File(d, "bin/dd/memlist.sh"), "#!/bin/sh\necho old\n");
		new File(d, "bin/dd/memlist.sh").setExecutable(true);
		DiskSpaceTestTest.write(new File(d, "bin/eGAgentmon"), "#!/bin/sh\nunset IBM_JAVA_OPTIONS\n\necho mon\n");
		File newJar = new File(d, "new.jar");
		// The new jar replaces A, adds D, and carries a B_ex whose content is expected to lose.
		zip(newJar, new String[] {"A.class", "B_ex.class", "D.class"}, new byte[][] {"new A".getBytes(), "new B".getBytes(), "new D".getBytes()});
		File pkg = new File(d, "ega_aix_724_1I.zip");
		// The helper class is read from target/classes, so the classes must be compiled before
		// this test runs.
		zip(pkg, new String[] {"ega_aix_724_1I.class", "lib/eg_agent.jar", "bin/dd/memlist.sh"},
				new byte[][] {Files.readAllBytes(new File("target/classes/ega_aix_724_1I.class").toPath()), Files.readAllBytes(newJar.toPath()),
						"#!/bin/sh\necho new\n".getBytes()});
		System.setProperty("EG_HOME", d.getPath());

		EgMainAgent.main(new String[] {"-upgrade", pkg.getPath()});

		JarFile jar = new JarFile(new File(d, "lib/eg_agent.jar"));
		// Here A and D take the new content while B_ex and C keep the old. C is absent from the
		// new jar, and B_ex keeps its old bytes.
		assertEquals("new A", entry(jar, "A.class"));
		assertEquals("old B", entry(jar, "B_ex.class"));
		assertEquals("old C", entry(jar, "C.class"));
		assertEquals("new D", entry(jar, "D.class"));
		jar.close();
		assertFalse(new File(d, "lib/eg_agent.jar.old").exists());
		assertEquals("new", ZoneTestsTest.run(d + "/bin/dd/memlist.sh"));
		// The old jar is kept under a backup name that includes the package name.
		assertTrue(new File(d, "lib/eg_agent_jar_ega_aix_724_1I_backup").exists());
		String start = new String(Files.readAllBytes(new File(d, "bin/start_agent").toPath()));
		assertTrue(start, start.contains("CLASSPATH=$EG_HOME/lib/eg_agent.jar\nCLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar\nexport CLASSPATH\n"));
		assertTrue(start, start.contains("unset IBM_JAVA_OPTIONS\nexport IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"\n"));
		assertTrue(start, start.contains("-Xrs -Xss2m"));
		String debug = new String(Files.readAllBytes(new File(d, "bin/start_agent_debug").toPath()));
		assertTrue(debug, debug.contains("\nnohup java EgMainAgent $ARGS >" + d + "//agent/logs/agentout 2>" + d + "//agent/logs/agenterr &"));
		// The eg_btm.jar that was placed in lib/apm/Java must now exist under the ibm directory.
		assertTrue(new File(d, "lib/apm/Java/ibm/eg_btm.jar").exists());
		Properties counter = new Properties();
		counter.load(new java.io.FileInputStream(new File(d, "agent/config/eg_counter.ini")));
		assertEquals("ega_aix_724_1I.zip", counter.getProperty("LastUpgradedPackage"));
		// LastUpgradedTime is in epoch milliseconds and must lie within one minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(counter.getProperty("LastUpgradedTime"))) < 60000);
		// Of agent/data only the directory "old" remains, so the file "cache" is removed, and
		// agent/threshold ends up empty.
		assertEquals("[old]", java.util.Arrays.asList(new File(d, "agent/data").list()).toString());
		assertEquals(0, new File(d, "agent/threshold").list().length);
		assertFalse(new File(d, "ega_aix_724_1I.class").exists());
		// The helper class is not left in the home directory, and .snmp/mibs is removed.
		assertFalse(new File(d, ".snmp/mibs").exists());
		String log = new String(Files.readAllBytes(new File(d, "agent/logs/autoupgrade.log").toPath()));
		assertTrue(log, log.contains("Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar"));
		// A helper asked for twice from one loader is defined once.
		EgClassLoader loader = new EgClassLoader("target/classes/");
		assertSame(loader.loadClass("ega_aix_724_1I"), loader.loadClass("ega_aix_724_1I"));
	}
}
