/*
 * Runs nslookup for each comma-separated host in the iphost parameter and reports three values per
 * host, built from the command output and the elapsed time. Text found along the way is kept in
 * the public Dnsdd and Lookupdd maps, keyed by host, for NsLookupTest_DD to read; freeTest
 * replaces both maps with empty ones.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class NsLookupTest extends GenericTest {
	EgUtilities egu;
	String iphost = "";
	public Hashtable  Dnsdd =  new Hashtable();
	public Hashtable  Lookupdd =  new Hashtable();

	/**
	 * The first character must be a letter, digit or colon, and later ones may also be dots,
	 * underscores or hyphens, so entries with spaces or other characters never reach the command
	 * line.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9._:-]*");

	private static boolean isHostName(String host) {
		return host != null && HOST_PATTERN.matcher(host.trim()).matches();
	}

	public NsLookupTest(String[] args) {
		super(args);
		setMeasureCount(3);

		String sIphost = getValueForParam("iphost");

		isDynamicInfoTest=true;

		// NONE or NULL, in any letter case, leave iphost empty, which makes computeMeasures return
		// at once.
		if(!sIphost.equalsIgnoreCase("NONE") && !sIphost.equalsIgnoreCase("NULL"))
			 iphost = sIphost;

		egu = EgUtilities.createInstance();
	 }

	@Override
	public void computeMeasures(Hashtable tempConfigParamsTbl) {
		if(iphost == null || iphost.length() == 0) return;

		StringTokenizer toks = new StringTokenizer(iphost, ",");
		ArrayList arr1,arr2;
		String ip = "";

		while (toks.hasMoreTokens()) {
			ArrayList al = new ArrayList();
			ip=toks.nextToken();
			// An invalid entry is skipped, but empty command output below returns and leaves the
			// remaining hosts unmeasured.
			if (!isHostName(ip)) {
				System.err.println("Invalid host name or address ..." + ip);
				continue;
			}
			long startTime = System.currentTimeMillis();
			String cmd = "nslookup " + ip;
			ArrayList arr = egu.getExecOutputLinesForUnix(cmd);
			System.out.println("NsLookupTest_ex output: " + arr);
			if(arr == null || arr.size() == 0) {
				System.err.println("Error in executing the command ..." + cmd);
				return;
			}

			// Wall time in seconds, counted from before the command starts; for example, 350 ms
			// gives 0.35.
			double responseTime = (System.currentTimeMillis()- startTime)/1000.0;

			// The first list is parsed line by line. A non-empty second list overrides the lookup
			// text and sets serviceValue to 1, even after a ;; line has set it to 0.
			arr1 = (ArrayList)arr.get(0);
			arr2 = (ArrayList)arr.get(1);

			if(arr1 == null || arr1.size() == 0) {
				System.err.println("Error in executing the command ..." + cmd);
				return;
			}

			int size = arr1.size();
			String line = "";
			String dnsName = "" , lookup = "";
			boolean nameFound = false,serverFound = false;
			double serviceValue = 0;

			// Lines are uppercased, so matching ignores case. Only the first SERVER line supplies
			// the DNS name, taken as the text after its first colon.
			for (int j = 0; j < size ; ++j){
				line = (String) arr1.get(j);
				line = line.toUpperCase().trim();

				if(line.length() != 0) {
					if(line.startsWith(";;")){
						lookup = line.substring(0,line.length());
						Lookupdd.put(ip , new String(lookup));
						serviceValue = 0;
						break;
					}else if(line.indexOf("SERVER CAN'T FIND") >-1) {
						lookup = line.substring(0,line.length());
						Lookupdd.put(ip , new String(lookup));
						serviceValue = 1;
					}else if(line.startsWith("SERVER")) {
						if (serverFound == false) {
							dnsName = line.substring(line.indexOf(":")+1,line.length()).trim();
							Dnsdd.put(ip , new String(dnsName));
							serviceValue = 1;
							serverFound = true;
						}
					}
					else if(line.indexOf("NAME") >-1) nameFound = true;
				}
			}

			if (arr2 != null && arr2.size()> 0){
				line = (String) arr2.get(0);
				lookup = line;
				Lookupdd.put(ip , new String(lookup));
				serviceValue = 1;
			}

			// Any line containing NAME gives 1, 1 and the response time; otherwise the values are
			// serviceValue, 0 and -5.
			if (nameFound == true) {
				al.add(new Double(1));
				al.add(new Double(1));
				al.add(new Double(responseTime));
			} else {
				al.add(new Double(serviceValue));
				al.add(new Double(0));
				al.add(new Double(-5));
			}
			System.out.println("[NsLookupTest]DnsName=====>" + Dnsdd +"  Lookup=====>"+Lookupdd );
			System.out.println("NsLookupTest_ex]host====>"+ip+"measure====>"+al);
			addNewMeasure(ip, al);
		}
	}

	 @Override
	public void freeTest()
		{
			Dnsdd = new Hashtable();
			Lookupdd = new Hashtable();

		}

	 
	 public static void main(String args[]) {
			Hashtable h = new Hashtable();
			NsLookupTest nst = new NsLookupTest(args);
			nst.computeMeasures(h);
		}

}
