import com.eg.IniFile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Elasticsearch tests: the REST URL of a test, the JSON it answers and the fields taken
 * out of it in measure order. The settings, keyed by the test's name, are in section
 * [ELASTICSEARCH] of eg_tests.ini: <TEST>_RESTPATH (the URL's path), <TEST>_JSONPATH (the fields
 * to take, dotted paths, comma-separated) and <TEST>_INDEX (those fields in measure order).
 */
public class ElasticSearchBase extends GenericTest {
	static Logger logger = LoggerFactory.getLogger(ElasticSearchBase.class);
	String logPrefix;
	/**
	 * The ini file is read when each test object is built.
	 */
	private IniFile settings = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");

	public ElasticSearchBase(String[] args) {
		super(args);
		logPrefix = "[" + entity + "]";
	}

	String getElasticSearchRestURLForTest(String test) {
		// The path is appended straight after the port, so it must begin with '/'.
		return "http://" + targetHost + ":" + portNo + settings.getValue("ELASTICSEARCH", test.toUpperCase() + "_RESTPATH");
	}

	/** The body of a GET of url; null when it fails. */
	String getElasticsearchJSONData(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = con.getInputStream();
			// The body is decoded as UTF-8. An HTTP error status throws from getInputStream and
			// makes the method return null.
			String json = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return json;
		} catch (Exception e) {
			logger.warn(logPrefix + " cannot get " + url + ": " + e);
			return null;
		}
	}

	/** The JSON's values for the fields of setting key: field -> Double, or String for a word. */
	Hashtable getValueForKeyFromJSON_NonInfoBased(String json, String key) {
		Hashtable values = new Hashtable();
		JSONObject object = new JSONObject(json);
		// Fields may be separated by commas, spaces or both.
		StringTokenizer fields = new StringTokenizer(settings.getValue("ELASTICSEARCH", key), ", ");
		while (fields.hasMoreTokens()) {
			String field = fields.nextToken();
			// A dotted field becomes a JSON pointer, so "indices.docs.count" is looked up as
			// /indices/docs/count. A missing path gives null and is left out. Booleans are stored
			// as strings.
			Object value = object.optQuery("/" + field.replace('.', '/'));
			if (value instanceof Number) {
				values.put(field, new Double(((Number) value).doubleValue()));
			} else if (value != null) {
				values.put(field, value.toString());
			}
		}
		return values;
	}

	/** The values in the order of setting key, count of them; -5 for a field without a value. */
	ArrayList updateMeasureIndex(Hashtable values, String key, int count) {
		ArrayList measures = new ArrayList();
		StringTokenizer fields = new StringTokenizer(settings.getValue("ELASTICSEARCH", key), ", ");
		// Exactly count measures are returned: a short list is padded with -5 and extra fields are
		// dropped. With fields "a,b", count 3 and only b found, the result is [-5, b, -5].
		while (measures.size() < count) {
			Object value = fields.hasMoreTokens() ? values.get(fields.nextToken()) : null;
			measures.add(value == null ? new Double(-5) : value);
		}
		return measures;
	}
}
