import com.eg.snmpgetsubtree;

import java.util.ArrayList;

/**
 * Base of the SNMP tests. Its arguments: -snmpport (161), -snmpcommunity (public), -snmpversion
 * v1|v2|v3, -timeout (seconds), -data_over_tcp yes, and for v3 -username, -authtype MD5|SHA,
 * -authpass, -encryptflag true, -encrypttype DES|AES, -encryptpassword (passwords encrypted with
 * EgCrypt) and -context. runSnmpCmdForOid walks a subtree into lhs (each object's OID below the
 * walked one, e.g. "1.0") and rhs (its value).
 */
public class EgSnmpGenericTest extends GenericTest {
	protected String[] lhs;
	protected String[] rhs;

	public EgSnmpGenericTest(String[] args) {
		super(args);
	}

	private String param(String name, String otherwise) {
		String value = getValueForParam(name);
		// The literal "none", in any case, counts as unset, just like a missing argument.
		return value == null || value.equalsIgnoreCase("none") ? otherwise : value;
	}

	/** False when the walk fails or gives no object. */
	boolean runSnmpCmdForOid(String oid) {
		String version = param("snmpversion", "v1");
		ArrayList args = new ArrayList();
		args.add("-p");
		args.add(param("snmpport", "161"));
		if (version.equalsIgnoreCase("v3")) {
			// The stored passwords are decrypted just before the walk.
			String[] v3 = {"-v", "3", "-u", param("username", null), "-a", param("authtype", "MD5"), "-A", EgCrypt.decrypt(param("authpass", "")),
					"-n", param("context", "")};
			for (int i = 0; i < v3.length; i++) {
				args.add(v3[i]);
			}
			if (param("encryptflag", "false").equalsIgnoreCase("true")) {
				args.add("-x");
				args.add(param("encrypttype", "DES"));
				args.add("-X");
				args.add(EgCrypt.decrypt(param("encryptpassword", "")));
			}
		} else {
			args.add("-c");
			args.add(param("snmpcommunity", "public"));
			args.add("-v");
			// Any version other than v1 or v3 is sent as 2, so "v2c" gives "2".
			args.add(version.equalsIgnoreCase("v1") ? "1" : "2");
		}
		args.add(targetHost);
		args.add(oid);
		// The transport goes last, after the host and the OID.
		args.add(param("data_over_tcp", "no").equalsIgnoreCase("yes") ? "tcp" : "udp");
		ArrayList left = new ArrayList(), right = new ArrayList();
		try {
			ArrayList lines = new snmpgetsubtree((String[]) args.toArray(new String[0]), Integer.parseInt(param("timeout", "10"))).getSubTree();
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.get(i);
				int eq = line.indexOf('=');
				if (!line.startsWith(oid + ".") || eq < 0) {
					continue;
				}
				String value = line.substring(eq + 1);
				left.add(line.substring(oid.length() + 1, eq).trim());
				right.add(value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value);
			}
		} catch (Exception e) {
			errorMsg = "SNMP walk of " + oid + " on " + targetHost + " failed: " + e.getMessage();
			System.out.println(entity + ": " + errorMsg);
		}
		// Rows gathered before a failure are kept. Entry k of lhs and entry k of rhs come from the
		// same line.
		lhs = (String[]) left.toArray(new String[0]);
		rhs = (String[]) right.toArray(new String[0]);
		return lhs.length > 0;
	}
}
