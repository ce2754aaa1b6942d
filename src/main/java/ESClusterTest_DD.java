/*
 * Turns the health message left by ESClusterTest into a descriptor line and uploads it.
 * getStatusMsgDiscriptor casts the test it is given to ESClusterTest, reads the status table, and
 * appends the message followed by fieldSep. Cluster_Health_Status_dd uploads only when that
 * produced a line.
 */
import org.slf4j.Logger;

import java.util.Hashtable;

/**
 * The descriptor class for the ES cluster health status message.
 */
public class ESClusterTest_DD extends EgTest_DD
{
    /**
     * Holds the result of the most recent upload.
     */
    boolean uploadStatus = false;
	protected static final Logger logger = ElasticSearchBase.logger;
    public ESClusterTest_DD(String entity)
    {
        super(entity);
		logger.debug("[ESClusterTest_DD] is has started ");
    }

    /**
     * The test passed in must be an ESClusterTest, or the cast throws ClassCastException.
     */
    public boolean getStatusMsgDiscriptor(EgTest test){
        boolean dData = false;
         ESClusterTest clt = (ESClusterTest) test;
        /* For Descriptor - get hashtable from Test class */
        Hashtable hstatusMsg = clt.getClusterHealthStatus();
        if( hstatusMsg != null && hstatusMsg.size() > 0 ) {
            /* Get the status message from the hashtable */
            String status = (String)hstatusMsg.get("statusMsg");
            status = status + fieldSep;
            logger.debug("  [getStatusMsgDiscriptor]  The final ArrayList - measure contains :\n" + status);
            addLine(status);
            dData = true;
        }
        return dData;
    }

    public void Cluster_Health_Status_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test)
	{
		// Called outside the try block, so a failed cast or lookup propagates to the caller.
		boolean dData = getStatusMsgDiscriptor(test);
        if(dData)
		{	
			try
			{
				// targetHost and test are not forwarded to uploadResults.
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				if(uploadStatus)
				{ 
				}	
			}
			catch(Exception e)
			{ 
				logger.error("Error","Exception while uploading ESClusterTest_DD",e);
			}
		}
    }
}
