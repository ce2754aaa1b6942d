import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the tests whose measures come from outside the agent's own code (EgCmdTest's scripts):
 * the measures they give pass through processMeasures before they are added.
 */
public class EgSmartTest extends GenericTest {
	/** Whether a configuration test's lines begin with their descriptor (-isDescriptorBased true). */
	boolean isDescriptorBased;

	public EgSmartTest(String[] args) {
		super(args);
		// Only the value "true", in any case, turns this on. An absent argument or any other value
		// leaves it false.
		isDescriptorBased = "true".equalsIgnoreCase(getValueForParam("isDescriptorBased"));
	}

	/** The measures need no methods loaded beyond the test's own: the cycle goes on. */
	boolean loadMethods() {
		return true;
	}

	/** Whether the test runs for this host's operating system: with -os, it must be this one's. */
	boolean getOs(Hashtable params) {
		String os = (String) params.get("os");
		// This is a prefix match in any case, so -os lin runs on a host whose os.name is "Linux".
		// Without an os parameter the test runs on every host.
		if (os == null || System.getProperty("os.name").toLowerCase().startsWith(os.toLowerCase())) {
			return true;
		}
		setErrorMessage("The test is for " + os + ", not for this " + System.getProperty("os.name") + " host");
		return false;
	}

	void setErrorMessage(String message) {
		errorMsg = message;
		logToErrorFile("ERROR", entity, message);
	}

	/**
	 * The base passes the measures through unchanged, and subclasses may rewrite them.
	 */
	ArrayList processMeasures(ArrayList measures) {
		return measures;
	}

	ArrayList processMeasures(String instance, ArrayList measures) {
		return measures;
	}
}
