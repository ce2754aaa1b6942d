import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Detailed-diagnosis handlers for MsSqlMissingIdxTest: each method reads one of that test's
 * Hashtables, adds its lines for the given key and uploads them.
 */
public class MsSqlMissingIdxTest_DD extends EgTest_DD 
{
	/**
	 * Holds the result of the last uploadResults call; shared by all three methods, so it reflects
	 * whichever ran last.
	 */
	boolean uploadStatus=false;

public MsSqlMissingIdxTest_DD(String t) 
{
   super(t);
}



/**
 * DD method for the missing index count.
 *
 * @param testName - Name of the test
 * @param machineName - Machine on which the result has to be uploaded
 * @param buildName - Build Name on which the test was run
 * @param dbName - DB on which the result has to be uploaded
 * @param userName - DB user name
 * @param password - DB password of the userName
 * @param key - Unique primary Id associated with the TestId
 * @param startTime - When the test was started
 * @param endTime - When the test was ended
 * @param comment - comment
 */
 public void Missing_index_count_dd(String testName,
	 String machineName, String buildName, String dbName, String userName,
	 String password, String key, String startTime, String endTime,
	 String comment,  EgTest t)
   { 
	   try
	   {
		   // Process Hashtable and Add lines.			   
		Hashtable msSqlMissingIdxHashtableDD = ((MsSqlMissingIdxTest)t).msSqlMissingIdxHashtableDD;

	   	   String key1 = "";
	   	   String newKey = "";
		   // key1 stays "" unless the key starts with "+", so an unprefixed key looks up the ""
		   // entry; the "+" prefix is what selects the table row, e.g. "+17" looks up "17".
		   if(key.startsWith("+"))
			   key1 = key.substring(1,key.length());
			
		   // Values are ArrayLists of Strings; each String becomes one line.
		   ArrayList temp = (ArrayList)msSqlMissingIdxHashtableDD.get(key1);
		   // A missing or empty list returns here, before the upload block, so nothing is uploaded
		   // for this key.
		   if(temp==null || temp.size()<1)
		   	   return;
		   for (int i = 0; i < temp.size(); i++)
		   {
			   newKey = (String)temp.get(i);
			   addLine(newKey);
		   }
	   }
	   catch (Exception e)
	   {
	   	   System.out.println("Exception in MsSqlMissingIdxTest_DD.Table_count_dd():"+e.toString());
	   	   e.printStackTrace();
	   }
	   
	   try
	   {
		   // Upload runs even if the lookup or addLine threw, since the catch above only logs and
		   // falls through; the original key, with its "+", is passed on, and buildName is not.
		   uploadStatus = uploadResults(testName, machineName, dbName,
				   userName,password, key, startTime, endTime, comment);
		   if(uploadStatus)
		   		return;
			   
	   }
	   catch (Exception e)
	   {
		   logToErrorFile("Error","Exception while uploading MsSqlMissingIdxTest_DD");
	   }
   }


/**
 * DD method for the missing indexes by user seeks.
 *
 * @param testName - Name of the test
 * @param machineName - Machine on which the result has to be uploaded
 * @param buildName - Build Name on which the test was run
 * @param dbName - DB on which the result has to be uploaded
 * @param userName - DB user name
 * @param password - DB password of the userName
 * @param key - Unique primary Id associated with the TestId
 * @param startTime - When the test was started
 * @param endTime - When the test was ended
 */
 public void Missing_idx_by_seeks_dd(String testName,String machineName,
		 String buildName,String  dbName, String userName, String password,
		 String key, String startTime, String endTime, String comment,  EgTest t)
   {
		 try
		 {
			   // Process Hashtable and Add lines.			   
			Hashtable msSqlMissingIdxUserSeekDD = ((MsSqlMissingIdxTest)t).msSqlMissingIdxUserSeekDD;

		   	   String key1 = "";
		   	   String newKey = "";
			   // Same "+" prefix rule as Missing_index_count_dd; an unprefixed key looks up "".
			   if(key.startsWith("+"))
				   key1 = key.substring(1,key.length());
				
			   ArrayList temp = (ArrayList)msSqlMissingIdxUserSeekDD.get(key1);
			   if(temp==null || temp.size()<1)
			   	   return;
			   for (int i = 0; i < temp.size(); i++)
			   {
				   newKey = (String)temp.get(i);
				   addLine(newKey);
			   }
		   }
		   catch (Exception e)
		   {
		   	   System.out.println("Exception in MsSqlMissingIdxTest_DD.Table_count_dd():"+e.toString());
		   	   e.printStackTrace();
		   }
		   
		   try
		   {
			   // Reached even after a failure above, as in Missing_index_count_dd.
			   uploadStatus = uploadResults(testName, machineName, dbName,
					   userName,password, key, startTime, endTime, comment);
			   if(uploadStatus)
			   		return;
				   
		   }
		   catch (Exception e)
		   {
			   logToErrorFile("Error","Exception while uploading MsSqlMissingIdxTest_DD");
		   }

   }


/**
 * DD method for the missing indexes by average user impact.
 *
 * @param testName - Name of the test
 * @param machineName - Machine on which the result has to be uploaded
 * @param buildName - Build Name on which the test was run
 * @param dbName - DB on which the result has to be uploaded
 * @param userName - DB user name
 * @param password - DB password of the userName
 * @param key - Unique primary Id associated with the TestId
 * @param startTime - When the test was started
 * @param endTime - When the test was ended
 */
public void Missing_idx_by_impact_dd(String testName,String machineName,
		String buildName, String dbName, String userName, String password,
		String key, String startTime, String endTime, String comment,  EgTest t)
{
	try
	{
		   // Process Hashtable and Add lines.			   
		Hashtable msSqlMissingAvgUsrImpactDD = ((MsSqlMissingIdxTest)t).msSqlMissingAvgUsrImpactDD;

	   	   String key1 = "";
	   	   String newKey = "";
		   // Same "+" prefix rule as the other two methods.
		   if(key.startsWith("+"))
			   key1 = key.substring(1,key.length());
			
		   ArrayList temp = (ArrayList)msSqlMissingAvgUsrImpactDD.get(key1);
		   if(temp==null || temp.size()<1)
		   	   return;
		   for (int i = 0; i < temp.size(); i++)
		   {
			   newKey = (String)temp.get(i);
			   addLine(newKey);
		   }
	   }
	   catch (Exception e)
	   {
	   	   System.out.println("Exception in MsSqlMissingIdxTest_DD.Table_count_dd():"+e.toString());
	   	   e.printStackTrace();
	   }
	   
	   try
	   {
		   // Reached even after a failure above, as in the other two methods.
		   uploadStatus = uploadResults(testName, machineName, dbName,
				   userName,password, key, startTime, endTime, comment);
		   if(uploadStatus)
		   		return;
			   
	   }
	   catch (Exception e)
	   {
		   logToErrorFile("Error","Exception while uploading MsSqlMissingIdxTest_DD");
	   }
}

}
