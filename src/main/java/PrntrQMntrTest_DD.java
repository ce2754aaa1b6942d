/*
 * Provides a detail method for five of the queue categories kept by PrntrQMntrTest: running,
 * waiting, down, queued and other. Each method casts the test it receives to PrntrQMntrTest, adds
 * every non-empty "~!~"-joined record from the matching list as a line via addLine, then calls
 * uploadResults with its own arguments. The lists must first be filled by that test's execute;
 * after freeTest, or when a list is empty, nothing is added or uploaded. Failures in either step
 * are logged to the test's error file with the stack trace.
 */
import java.util.ArrayList;

public class PrntrQMntrTest_DD extends EgTest_DD
{
	/**
	 * Holds the result of the most recent uploadResults call made by any method of this instance.
	 */
	boolean uploadStatus=false;

	public PrntrQMntrTest_DD (String testname)
	{
		super (testname);
		System.out.println("PrntrQMntrTest_DD constructor called == ");
	}

	/**
	 * Reads running_list, which PrntrQMntrTest fills only from 11-token lpstat lines in the
	 * RUNNING state; parentEntityID is not passed on to uploadResults.
	 */
	public void No_of_running_dd (String entityID, String className, String parentEntityID, String testName, String testDesc, String user, String instance, String pattern1, String pattern2, String pattern3, EgTest egTest)
	{
		try
		{
			// A test of another class makes this cast throw; the catch below logs it and returns
			// before any upload.
			PrntrQMntrTest ptest = (PrntrQMntrTest) egTest;			
			ArrayList newList = ptest.running_list;
			System.out.println("PrntrQMntrTest_DD RUNNING: newList == "+newList);
			// A null or empty list returns without calling uploadResults.
			if (newList == null || newList.size() == 0) { return;}
			
			int opt_size = newList.size();
			for (int ct = 0; ct < opt_size; ct++)
			{
				String optLine = (String) newList.get(ct);
				// Blank records are skipped, and the rest are trimmed before being added.
				if (optLine == null || optLine.trim().length()==0) {continue;}
				{
					optLine = optLine.trim();
					addLine (optLine);
				}
			}

		}
		catch(Exception e)
		{
			 // An error while collecting lines stops the method, so lines already added are not
			 // uploaded here.
			 String trace = EgInstallInfo.getStackTraceAsString(e);
			 egTest.logToErrorFile("ERROR", egTest.entity, trace);
			 return;
		}
		try
		{
		    	// The method returns the same way whether the upload succeeds or not; the status
		    	// is only kept in uploadStatus.
		    	uploadStatus = uploadResults (entityID, className, testName, testDesc, user, instance, pattern1, pattern2, pattern3);
		     	if(uploadStatus){  return; }

		}
		catch(Exception e)
		{
			String trace = EgInstallInfo.getStackTraceAsString(e);
			egTest.logToErrorFile("ERROR", egTest.entity, trace);
			return;
		}
		return;
	}


	/**
	 * Same steps as No_of_running_dd, over waiting_list, which is filled from 9-token lines in the
	 * DEV_WAIT or WAITING state.
	 */
	public void No_of_waiting_dd (String entityID, String className, String parentEntityID, String testName, String testDesc, String user, String instance, String pattern1, String pattern2, String pattern3, EgTest egTest)
	{
		try
		{
			PrntrQMntrTest ptest = (PrntrQMntrTest) egTest;			
			ArrayList newList = ptest.waiting_list;
			System.out.println("PrntrQMntrTest_DD WAITING: newList == "+newList);
			if (newList == null || newList.size() == 0) { return;}
			
			int opt_size = newList.size();
			for (int ct = 0; ct < opt_size; ct++)
			{
				String optLine = (String) newList.get(ct);
				if (optLine == null || optLine.trim().length()==0) {continue;}
				{
					optLine = optLine.trim();
					addLine (optLine);
				}
			}

		}
		catch(Exception e)
		{
			 String trace = EgInstallInfo.getStackTraceAsString(e);
			 egTest.logToErrorFile("ERROR", egTest.entity, trace);
			 return;
		}
		try
		{
		    	uploadStatus = uploadResults (entityID, className, testName, testDesc, user, instance, pattern1, pattern2, pattern3);
		     	if(uploadStatus){  return; }

		}
		catch(Exception e)
		{
			String trace = EgInstallInfo.getStackTraceAsString(e);
			egTest.logToErrorFile("ERROR", egTest.entity, trace);
			return;
		}
		return;
	}

	
	/**
	 * Same steps over down_list, which holds three-field queue, device and state records for
	 * queues that are OFF or DOWN.
	 */
	public void No_of_down_dd (String entityID, String className, String parentEntityID, String testName, String testDesc, String user, String instance, String pattern1, String pattern2, String pattern3, EgTest egTest)
	{
		try
		{
			PrntrQMntrTest ptest = (PrntrQMntrTest) egTest;			
			ArrayList newList = ptest.down_list;
			System.out.println("PrntrQMntrTest_DD Down: newList == "+newList);
			if (newList == null || newList.size() == 0) { return;}
			
			int opt_size = newList.size();
			for (int ct = 0; ct < opt_size; ct++)
			{
				String optLine = (String) newList.get(ct);
				if (optLine == null || optLine.trim().length()==0) {continue;}
				{
					optLine = optLine.trim();
					addLine (optLine);
				}
			}

		}
		catch(Exception e)
		{
			 String trace = EgInstallInfo.getStackTraceAsString(e);
			 egTest.logToErrorFile("ERROR", egTest.entity, trace);
			 return;
		}
		try
		{
		    	uploadStatus = uploadResults (entityID, className, testName, testDesc, user, instance, pattern1, pattern2, pattern3);
		     	if(uploadStatus){  return; }

		}
		catch(Exception e)
		{
			String trace = EgInstallInfo.getStackTraceAsString(e);
			egTest.logToErrorFile("ERROR", egTest.entity, trace);
			return;
		}
		return;
	}

	/**
	 * Same steps over queued_list, which is filled from 7-token lines in the QUEUED state whose
	 * queue and device come from an earlier line.
	 */
	public void No_of_queued_dd (String entityID, String className, String parentEntityID, String testName, String testDesc, String user, String instance, String pattern1, String pattern2, String pattern3, EgTest egTest)
	{
		try
		{
			PrntrQMntrTest ptest = (PrntrQMntrTest) egTest;			
			ArrayList newList = ptest.queued_list;
			System.out.println("PrntrQMntrTest_DD QUEUED: newList == "+newList);
			if (newList == null || newList.size() == 0) { return;}
			
			int opt_size = newList.size();
			for (int ct = 0; ct < opt_size; ct++)
			{
				String optLine = (String) newList.get(ct);
				if (optLine == null || optLine.trim().length()==0) {continue;}
				{
					optLine = optLine.trim();
					addLine (optLine);
				}
			}

		}
		catch(Exception e)
		{
			 String trace = EgInstallInfo.getStackTraceAsString(e);
			 egTest.logToErrorFile("ERROR", egTest.entity, trace);
			 return;
		}
		try
		{
   		    	uploadStatus = uploadResults (entityID, className, testName, testDesc, user, instance, pattern1, pattern2, pattern3);
             		if(uploadStatus){  return; }

		}
		catch(Exception e)
		{
			String trace = EgInstallInfo.getStackTraceAsString(e);
			egTest.logToErrorFile("ERROR", egTest.entity, trace);
			return;
		}
		return;
	}

	/**
	 * Same steps over other_list, which holds records whose state matched no category; records
	 * from other line widths carry all their tokens joined with "~!~".
	 */
	public void No_of_others_dd (String entityID, String className, String parentEntityID, String testName, String testDesc, String user, String instance, String pattern1, String pattern2, String pattern3, EgTest egTest)
	{
		try
		{
			PrntrQMntrTest ptest = (PrntrQMntrTest) egTest;			
			ArrayList newList = ptest.other_list;
			System.out.println("PrntrQMntrTest_DD other: newList == "+newList);
			if (newList == null || newList.size() == 0) { return;}
			
			int opt_size = newList.size();
			for (int ct = 0; ct < opt_size; ct++)
			{
				String optLine = (String) newList.get(ct);
				if (optLine == null || optLine.trim().length()==0) {continue;}
				{
					optLine = optLine.trim();
					addLine (optLine);
				}
			}

		}
		catch(Exception e)
		{
			 String trace = EgInstallInfo.getStackTraceAsString(e);
			 egTest.logToErrorFile("ERROR", egTest.entity, trace);
			 return;
		}
		try
		{
		    	uploadStatus = uploadResults (entityID, className, testName, testDesc, user, instance, pattern1, pattern2, pattern3);
		     	if(uploadStatus){  return; }

		}
		catch(Exception e)
		{
			String trace = EgInstallInfo.getStackTraceAsString(e);
			egTest.logToErrorFile("ERROR", egTest.entity, trace);
			return;
		}
		return;
	}

}
