import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Calls the operations of a web service over HTTP, each as a SOAP request to the service's URL:
 * -url <service URL> -service <name> -operations <op1,op2,...>. Per operation (info
 * service:operation): availability (100, or 0 when the call faults: an HTTP error or a SOAP
 * Fault) and response time in seconds. getFaultOperations gives the faulted ones of the last run,
 * "operation~HTTP status~reply".
 */
public class WebServiceTest extends GenericTest {
	private Hashtable faultOperations = new Hashtable();

	public WebServiceTest(String[] args) {
		super(args);
		// Two measures per operation, matching the availability and response time values added
		// below.
		setMeasureCount(2);
	}

	public void computeMeasures(Hashtable params) {
		String url = getValueForParam("url");
		String service = getValueForParam("service");
		ArrayList faults = new ArrayList();
		StringTokenizer operations = new StringTokenizer(getValueForParam("operations"), ",");
		while (operations.hasMoreTokens()) {
			String operation = operations.nextToken().trim();
			// The time covers connecting, sending and reading, and also a call that throws, so a
			// failed call still reports how long it took.
			long start = System.currentTimeMillis();
			// Stays -1 when an exception comes before a response code, and -1 is below 200, so
			// that call counts as a fault.
			int status = -1;
			String reply = "";
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				con.setRequestProperty("SOAPAction", operation);
				OutputStream out = con.getOutputStream();
				out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + operation
						+ "/></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
				out.close();
				status = con.getResponseCode();
				// HttpURLConnection.getInputStream throws for status 400 and above, so the error
				// stream is read for those; it may be null.
				InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
				reply = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
				con.disconnect();
			} catch (Exception e) {
				reply = e.toString();
			}
			double seconds = (System.currentTimeMillis() - start) / 1000.0;
			// "Fault>" matches a Fault element's tags whatever namespace prefix they use.
			boolean fault = status < 200 || status >= 400 || reply.indexOf("Fault>") >= 0;
			if (fault) {
				// '~' separates the fields of an entry, so it is removed from the reply.
				// Whitespace runs collapse so that each entry stays on one line.
				faults.add(operation + "~" + status + "~" + reply.replace('~', ' ').replaceAll("\\s+", " ").trim());
			}
			ArrayList values = new ArrayList();
			values.add(new Double(fault ? 0 : 100));
			values.add(new Double(seconds));
			addNewMeasure(service + ":" + operation, values);
		}
		// The entry is replaced on every run, so it holds only the last run's faults, and an empty
		// list when none faulted.
		faultOperations.put(service, faults);
	}

	/** The operations of a service that faulted in the last run. */
	public ArrayList getFaultOperations(String service) {
		// Null for a service that has not been run yet.
		return (ArrayList) faultOperations.get(service);
	}
}
