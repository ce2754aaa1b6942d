/*
 * Parses net-snmp-style arguments once, in the constructor, into fields. Each getSubTree call then
 * opens a new Snmp session and builds a target: a community target for v1 or v2c, or a USM user
 * target for v3. It walks the subtree with GETNEXT requests through TreeUtils and turns each
 * variable binding into one text line. A timeout aborts the walk with an exception, while any
 * other walk error ends it early with the lines gathered so far. v3 calls add protocols to the
 * process-wide SecurityProtocols singleton, and the session is closed on every exit path.
 */
package com.eg;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Walks an SNMP subtree, v1, v2c or v3, over UDP or TCP, with net-snmp-like arguments:
 * -p port -c community -v 1|2|3 -u user -a MD5|SHA -A authpass -x DES|AES -X privpass -n context
 * (-o and -w n taken and ignored), then the host, the OID and, last, udp or tcp. getSubTree gives a
 * ".OID=value" line per object: numbers bare, strings in quotes.
 */
public class snmpgetsubtree {
	/**
	 * Padded with spaces so that the lookup of " " + a + " " matches whole flags only. -w is
	 * listed so its value is consumed and dropped, while -o is absent, so it is skipped on its own
	 * without taking a value.
	 */
	private static final String FLAGS = " -p -c -v -u -a -A -x -X -n -w ";
	private String port = "161", community = "public", version = "1", user, authType, authPass, privType, privPass, context = "";
	private String host, oid, transport = "udp";
	private int timeoutSeconds;

	public snmpgetsubtree(String[] args, int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
		ArrayList words = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			// A flag that is the last argument has no value to take, so it falls to the else
			// branch and is kept as a plain word.
			if (a != null && FLAGS.indexOf(" " + a + " ") >= 0 && i + 1 < args.length) {
				String value = args[++i];
				if (a.equals("-p")) port = value;
				else if (a.equals("-c")) community = value;
				else if (a.equals("-v")) version = value;
				else if (a.equals("-u")) user = value;
				else if (a.equals("-a")) authType = value;
				else if (a.equals("-A")) authPass = value;
				else if (a.equals("-x")) privType = value;
				else if (a.equals("-X")) privPass = value;
				else if (a.equals("-n") && value != null) context = value;
			} else if (a != null && a.length() > 0 && !a.equals("-o")) {
				words.add(a);
			}
		}
		host = (String) words.get(0);
		oid = (String) words.get(1);
		if (words.get(words.size() - 1).equals("tcp")) {
			transport = "tcp";
		}
	}

	public ArrayList getSubTree() throws Exception {
		// Checked before any transport is created; a user of "none", in any case, counts as
		// absent.
		if (version.equals("3") && (user == null || user.length() == 0 || user.equalsIgnoreCase("none"))) {
			throw new Exception("User name has to be provided for SNMP v3");
		}
		Snmp snmp = new Snmp(transport.equals("tcp") ? new DefaultTcpTransportMapping() : new DefaultUdpTransportMapping());
		try {
			AbstractTarget target;
			if (version.equals("3")) {
				SecurityProtocols.getInstance().addDefaultProtocols();
				// MD5, SHA-1 and DES are no longer among snmp4j's defaults, but agents still take them.
				SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
				SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
				SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());
				// Any authType other than SHA, null included, selects MD5. A null privType means
				// no privacy and AUTH_NOPRIV; AES selects AES-128, and any other value selects
				// DES.
				OID auth = "SHA".equalsIgnoreCase(authType) ? AuthSHA.ID : AuthMD5.ID;
				OID priv = privType == null ? null : "AES".equalsIgnoreCase(privType) ? PrivAES128.ID : PrivDES.ID;
				USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
				usm.addUser(new UsmUser(new OctetString(user), auth, new OctetString(authPass), priv, priv == null ? null : new OctetString(privPass)));
				((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).setSecurityModels(new SecurityModels().addSecurityModel(usm));
				UserTarget userTarget = new UserTarget();
				userTarget.setSecurityName(new OctetString(user));
				userTarget.setSecurityLevel(priv == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV);
				target = userTarget;
			} else {
				CommunityTarget communityTarget = new CommunityTarget();
				communityTarget.setCommunity(new OctetString(community));
				target = communityTarget;
			}
			// Only "3" and "1" are matched; any other version string, such as "2" or "2c", gives
			// v2c.
			target.setVersion(version.equals("3") ? SnmpConstants.version3 : version.equals("1") ? SnmpConstants.version1 : SnmpConstants.version2c);
			target.setAddress(GenericAddress.parse(transport + ":" + host + "/" + port));
			target.setTimeout(timeoutSeconds * 1000L);
			// One retry allows up to two sends per request.
			target.setRetries(1);
			// listen must run before the walk so that responses are read from the transport.
			snmp.listen();
			DefaultPDUFactory pdus = new DefaultPDUFactory(PDU.GETNEXT);
			pdus.setContextName(new OctetString(context));
			List events = new TreeUtils(snmp, pdus).getSubtree(target, new OID(oid));
			ArrayList lines = new ArrayList();
			for (int e = 0; e < events.size(); e++) {
				TreeEvent event = (TreeEvent) events.get(e);
				// A timeout fails the whole call; any other error returns the lines collected
				// before that event.
				if (event.isError()) {
					if (event.getStatus() == TreeEvent.STATUS_TIMEOUT) {
						throw new Exception("TimeoutException: no answer from " + host + ":" + port);
					}
					return lines;
				}
				VariableBinding[] bindings = event.getVariableBindings();
				for (int b = 0; bindings != null && b < bindings.length; b++) {
					Variable v = bindings[b].getVariable();
					String value;
					// Strings are quoted and numbers print through toLong; a type whose toLong
					// throws UnsupportedOperationException falls back to toString. The OID prints
					// without a leading dot, hence the added ".".
					if (v instanceof OctetString) {
						value = "\"" + v + "\"";
					} else {
						try {
							value = String.valueOf(v.toLong());
						} catch (UnsupportedOperationException notNumber) {
							value = v.toString();
						}
					}
					lines.add("." + bindings[b].getOid() + "=" + value);
				}
			}
			return lines;
		} finally {
			snmp.close();
		}
	}
}
