/*
 * Fetches JSON from the Elasticsearch REST URL for the current entity, pulls the cluster values
 * out through an entity-specific JSON path, and reports them as one measure list. The health
 * colour in that list is replaced by a number: red 0, yellow 1, green 2. Each cycle of
 * computeMeasures starts a new status table, and getElasticClusterFinalMeasure fills it with a
 * message that getClusterHealthStatus hands out, so that message is only meaningful after
 * computeMeasures has run in the same cycle.
 */
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ESClusterTest extends ElasticSearchBase {

	/**
	 * Replaced at the start of each cycle so an old message never carries over; it stays empty
	 * when the fetch returns early or no colour keyword is found.
	 */
	Hashtable statusMsgReportTable = new Hashtable();

	public ESClusterTest(String[] args) {
		super(args);
		needAgentlessDD = true;
		isNewDynamicInfoTest = true;
		try
		{
			logger.info(logPrefix + " Initializing ElasticSearchClusterTest ...");
			this.setMeasureCount(measureCount);
			logger.info(logPrefix + " ElasticSearchClusterTest initialized successfully");
		}
		catch(Exception e)
		{
			logger.error(logPrefix + " Exception while initializing ElasticSearchClusterTest",e);
		}
	}

	public void computeMeasures(Hashtable parameterTable) {
		statusMsgReportTable = new Hashtable();
		try
		{
			logger.debug(logPrefix + " ElasticSearchClusterTest - Test cycle START ");
			String URL = getElasticSearchRestURLForTest(entity);
			logger.debug(logPrefix + " [computeMeasures] the URL is :" + URL);
			String jsonData = getElasticsearchJSONData(URL); // provided by ElasticSearchBase
			// Anything of four characters or fewer, such as "{}" or "null", counts as no data.
			if (jsonData == null || jsonData.length() <= 4)
			{
				logger.warn(logPrefix + " [computeMeasures] JSON data is NULL or Empty.  jsonData : " + jsonData);
				return;
			}
			logger.debug(logPrefix + " [computeMeasures] the JSON Data is :" + jsonData);
			Hashtable clusterInfoTable = getValueForKeyFromJSON_NonInfoBased(jsonData, entity.toUpperCase() + "_JSONPATH");
			if(clusterInfoTable != null && clusterInfoTable.size() > 0 ){
                ArrayList measures = getElasticClusterFinalMeasure(clusterInfoTable);
                if(measures != null && measures.size() > 0 ){
                    addNewMeasure(measures);
                }
			}
		}
		catch(Exception e)
		{
			logger.error(logPrefix + " [computeMeasures]Exception occured in computeMeasures method",e);
		}
		finally
		{
				logger.debug(logPrefix + " ElasticSearchClusterTest - Test cycle END ");
		}
	}

    public ArrayList getElasticClusterFinalMeasure(Hashtable clusterInfoTable){
    
        // The colour is still a String element here; only the first occurrence of each keyword is
        // replaced, and if several keywords appear, the message from the last matching check wins.
        ArrayList measures = updateMeasureIndex(clusterInfoTable, entity.toUpperCase()+"_INDEX",8);
        if(measures.contains("red")){
            measures.set(measures.indexOf("red"),new Double(0)); // replace the keyword red with 0
            statusMsgReportTable.put("statusMsg","Primary shards are missing in the cluster"); //hashtable is updated with status msg
        }
        if(measures.contains("yellow")){
            measures.set(measures.indexOf("yellow"),new Double(1)); // replace the keyword yellow with 1
            DecimalFormat df = new DecimalFormat("##");
            // The "##" pattern drops the fraction, so element 3 holding 4.0 gives "4 Replica
            // shards are unallocated in the cluster".
            statusMsgReportTable.put("statusMsg",df.format(measures.get(3)) +" Replica shards are unallocated in the cluster"); //hashtable is updated with status msg
        }
        if(measures.contains("green")){
            measures.set(measures.indexOf("green"),new Double(2)); // replace the keyword green with 2
            statusMsgReportTable.put("statusMsg","All shards are allocated in the cluster"); //hashtable is updated with status msg
        }
        logger.info(logPrefix + "  [getElasticClusterFinalMeasure]  The final ArrayList - finalaMeasureList contains " + measures );
        return measures;
    }
    
    // To get the cluster health status message
    public Hashtable getClusterHealthStatus(){
        return statusMsgReportTable;	  
    }

	public static void main(String[] args) {
		ESClusterTest test = new ESClusterTest(args);
		Hashtable ht = new Hashtable();
		test.computeMeasures(ht);
	}
}
