/*
 * Runs `lpstat -W`, optionally under a configured directory and with a sudo prefix, sorts each
 * output line into one of eleven instance lists by its queue or job state, and reports the list
 * sizes as eleven Double measures. computeMeasures is the entry point: it either replays measures
 * cached in static state shared by the whole class, or calls execute, which rebuilds the lists,
 * parses the output, caches the result and adds the measures. The public lists are read afterwards
 * by the PrntrQMntrTest_DD methods. They hold the records from the latest execute on this instance
 * until freeTest or the next execute replaces them, and each record is its fields joined with
 * "~!~".
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PrntrQMntrTest extends GenericTest
{
	EgUtilities egutil = null;
	/**
	 * Lock shared by every instance; it guards lastResults and lastCacheTime, which are static and
	 * so shared by all instances of this class in the JVM.
	 */
	private static String gsync = new String ("gsync");
	/**
	 * Wall-clock millis when measures were last cached; 0 means there is no usable cache, and
	 * computeMeasures will not replay while it is 0.
	 */
	private static long lastCacheTime = 0;
	/**
	 * Holds the last measures list under the key "measures"; execute fills it and stopTest empties
	 * it.
	 */
	private static Hashtable lastResults = new Hashtable ();

	/**
	 * Put in front of the command followed by a space; empty means no prefix.
	 */
	private String sudocmd = "";
	/**
	 * Joined in front of the command with "/"; empty means lpstat is run by its bare name.
	 */
	private String cmdPath = "";

	//Printer Queues
	public java.util.ArrayList ready_list =  new java.util.ArrayList();
	/**
	 * running_list is filled only from 11-token lines, waiting_list only from 9-token lines,
	 * queued_list only from 7-token lines, and ready_list and down_list only from 3-token lines;
	 * the remaining lists take matching states from any line shape.
	 */
	public java.util.ArrayList running_list =  new java.util.ArrayList();	
	public java.util.ArrayList waiting_list =  new java.util.ArrayList();
	public java.util.ArrayList down_list =  new java.util.ArrayList();
	public java.util.ArrayList init_list =  new java.util.ArrayList();
	public java.util.ArrayList sending_list =  new java.util.ArrayList();
	public java.util.ArrayList getHost_list =  new java.util.ArrayList();
	public java.util.ArrayList connect_list =  new java.util.ArrayList();
	public java.util.ArrayList busy_list =  new java.util.ArrayList();
	public java.util.ArrayList queued_list =  new java.util.ArrayList();
	public java.util.ArrayList other_list =  new java.util.ArrayList();
		
	public PrntrQMntrTest (String [] params)
	{
		super (params);
		setMeasureCount(super.measureCount);
		isNewDynamicInfoTest = true;

		// An empty value, or "none" or "null" in any case, leaves sudocmd empty so no prefix is
		// added; any other value is trimmed before use.
		String argStr = getValueForParam("sudo_cmd");
		if (argStr != null && argStr.length () > 0)
		{
			argStr = argStr.trim();
			if (argStr.equalsIgnoreCase ("none") || argStr.equalsIgnoreCase ("null"))
			{
			}
			else
			{
				sudocmd = argStr;
			}
		}

		// Same rule as sudo_cmd; for example "/usr/bin " is trimmed to "/usr/bin", and the command
		// then becomes "/usr/bin/lpstat -W".
		argStr = getValueForParam("lpstat_path");
		if (argStr != null && argStr.length () > 0)
		{
			argStr = argStr.trim();
			if (argStr.equalsIgnoreCase ("none") || argStr.equalsIgnoreCase ("null"))
			{
			}
			else
			{
				cmdPath = argStr;
			}
		}
				
	}

	/**
	 * Replaces every queue list with a fresh empty one, so later reads of the lists see no
	 * records; cached measures are left as they are.
	 */
	public void freeTest ()
	{
		//Printer Queues
		ready_list = new ArrayList();
		running_list = new ArrayList();
		waiting_list = new ArrayList();
		down_list = new ArrayList();
		init_list = new ArrayList();
		sending_list = new ArrayList();
		getHost_list = new ArrayList();
		connect_list = new ArrayList();
		busy_list = new ArrayList();
		queued_list = new ArrayList();
		other_list = new ArrayList();

		return;
	}

	/**
	 * Empties the shared cache and zeroes its timestamp, so the next computeMeasures on any
	 * instance runs lpstat again; nothing happens when caching is off.
	 */
	public void stopTest ()
	{
		if (cacheTestResults)
		{
			synchronized (gsync)
			{
				lastResults.clear();
				lastCacheTime = 0;
			}
		}
	}

	/**
	 * Replays cached measures only when caching is on, the cache is non-empty and it is younger
	 * than a third of minMeasurePeriod. For example, with minMeasurePeriod at 300000, a cache
	 * 90000 ms old is reused and one 120000 ms old is not. The queue lists are not rebuilt on the
	 * replay path.
	 */
	public void computeMeasures (Hashtable params)
	{
		if (cacheTestResults )
		{
			synchronized (gsync)
			{
				if (lastResults != null && lastResults.size() > 0 && System.currentTimeMillis() - lastCacheTime < (minMeasurePeriod / 3))
				{
					ArrayList res = null;
					// Hashtable.clone is shallow, so the measures list read here is the same
					// object that execute stored.
					Hashtable map = (Hashtable) lastResults.clone();	
					if (lastCacheTime != 0 && map != null && map.size() > 0)
					{
						res = (ArrayList) map.get("measures");		
						// An empty cached list adds nothing but still returns, so execute is
						// skipped for this call.
						if (res != null && res.size() > 0)	{	addNewMeasure (res);} 		
						return;		
					}
				}
			}
		}

		// Reached when caching is off, or the cache is empty, stale or has a zero timestamp.
		execute ();
	}

	/**
	 * Rebuilds every list first so records from an earlier run never mix with this one. An early
	 * return or exception leaves the lists empty or partly filled and adds no measures.
	 */
	public void execute ()
	{

		//Printer Queues
		ready_list = new ArrayList();
		running_list = new ArrayList();
		waiting_list = new ArrayList();
		down_list = new ArrayList();
		init_list = new ArrayList();
		sending_list = new ArrayList();
		getHost_list = new ArrayList();
		connect_list = new ArrayList();
		busy_list = new ArrayList();
		queued_list = new ArrayList();
		other_list = new ArrayList();

		try
		{
			String command = "lpstat -W";
		
			System.out.println("["+entity+"] cmdPath ==>"+cmdPath+"  sudocmd =>"+sudocmd);

			if(cmdPath!=null && cmdPath.trim().length()>0)
			{
				// The path is applied before the sudo prefix so sudo wraps the full path; with
				// cmdPath "/usr/bin" and sudocmd "sudo" the command becomes "sudo /usr/bin/lpstat
				// -W".
				command = cmdPath+"/"+command;
			}
				
			if (sudocmd != null && sudocmd.trim().length()>0)
			{
				command = sudocmd + " " +command;
			}
			
			// Created once, on first use, and reused by later runs on this instance.
			if (egutil == null)
			{
				egutil = EgUtilities.createInstance ();	
			}

			ArrayList out = egutil.getExecOutputLines(command);

			System.out.println("["+entity+"] command  ==>"+command+" and output ==>"+out);

			// Fewer than two elements counts as failure; element 0 must itself be the ArrayList of
			// output lines that is read below.
			if (out == null || out.size()<2)
			{
				logToErrorFile ("[Error]", entity, "command =>" + command + " out is null");
				return;
			}
			ArrayList queueDetails = new ArrayList();

			queueDetails= (ArrayList) out.get(0);

			// No output lines ends the run with no measures and no error log.
			if(queueDetails==null || queueDetails.size()==0)
			{
				return;
			}

			// Declared outside the loop so queue_name and queue_device keep their values from the
			// last 11-, 9- or 3-token line for the 7-token branch to use.
			String queue_device="";
			String queue_name="";
			String job_no="";
			String user_job="";
			String priority="";
			String state="";
			String blocks="";
			String bytes="";
			String opt1="";
			String opt2="";

			int out_size = queueDetails.size();

			for(int i=0;i<out_size;i++)
			{
				// populate the queue info from out
				String line= (String)queueDetails.get(i);
				
				if(line==null || line.trim().length()==0)
				{
					continue;
				}
				
				line=line.trim();
				/*Excluding the headings and seperators*/
 
				//Queue                Dev        State     Job  Files User       PP   %           Blocks     Bytes To
				//--------------------------------------------------------------------------------------------------

				if(line.indexOf("--------------------")>-1)
				{
					// this is seperator line
					continue;
				}

				if(line.indexOf("Queue                Dev ")>-1)
				{
					// this is heading line
					continue;
				}

				if(line.indexOf("no jobs queued on the port")>-1)
				{
					// this is an idle port line
					continue;
				}


				String state_edit="";
				// Splits only on spaces, so runs of spaces collapse but a tab stays inside a token
				// and changes the count; the token count alone picks the branch below.
				StringTokenizer st = new StringTokenizer(line," ");
				int line_size=st.countTokens();

				// An 11-token line keeps all eleven fields in order. RUNNING goes to running_list,
				// and states with no branch here, such as WAITING or QUEUED, go to other_list.
				if(st.hasMoreTokens() && line_size==11)
				{
					queue_name = st.nextToken();
					queue_device = st.nextToken();
					state = st.nextToken();
					job_no = st.nextToken();
					user_job = st.nextToken();
					priority = st.nextToken();
					String percent = st.nextToken();
					blocks = st.nextToken();
					bytes = st.nextToken();
					opt1 = st.nextToken();
					opt2 = st.nextToken();

					state_edit = queue_name+"~!~"+queue_device+"~!~"+state+"~!~"+job_no+"~!~"+user_job+"~!~"+priority+"~!~"+percent+"~!~"+blocks+"~!~"+bytes+"~!~"+opt1+"~!~"+opt2;

					if (state.equalsIgnoreCase("RUNNING"))
					{
						running_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("INIT") || state.equalsIgnoreCase("INITIALIZE"))
					{
						init_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("SENDING"))
					{
						sending_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("GETHOST"))
					{
						getHost_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("CONNECT"))
					{
						connect_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("BUSY") || state.equalsIgnoreCase("DEV_BUSY"))
					{
						busy_list.add(state_edit);
					}
					else 
					{
						other_list.add(state_edit);					
					}

				}

				else if(st.hasMoreTokens() && line_size==9)
				{
					queue_name = st.nextToken();
					queue_device = st.nextToken();
					state = st.nextToken();
					job_no = st.nextToken();
					user_job = st.nextToken();
					priority = st.nextToken();
					String percent = st.nextToken();
					blocks = st.nextToken();
					bytes = st.nextToken();

					// Two "-5" fields are inserted after the sixth field, so the nine tokens
					// become eleven fields, with percent, blocks and bytes in the last three
					// positions.
					state_edit = queue_name+"~!~"+queue_device+"~!~"+state+"~!~"+job_no+"~!~"+user_job+"~!~"+priority+"~!~"+"-5"+"~!~"+"-5"+"~!~"+percent+"~!~"+blocks+"~!~"+bytes;
					
					// This is the only shape that feeds waiting_list; both DEV_WAIT and WAITING
					// count as waiting.
					if (state.equalsIgnoreCase("DEV_WAIT") || state.equalsIgnoreCase("WAITING"))
					{
						waiting_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("INIT") || state.equalsIgnoreCase("INITIALIZE"))
					{
						init_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("SENDING"))
					{
						sending_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("GETHOST"))
					{
						getHost_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("CONNECT"))
					{
						connect_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("BUSY") || state.equalsIgnoreCase("DEV_BUSY"))
					{
						busy_list.add(state_edit);
					}
					else 
					{
						other_list.add(state_edit);					
					}
				}
				
				else if(st.hasMoreTokens() && line_size==7)
				{
					// continuation line: queue and device are taken from the previous line
					state = st.nextToken();
					job_no = st.nextToken();
					user_job = st.nextToken();
					priority = st.nextToken();
					String percent = st.nextToken();
					blocks = st.nextToken();
					bytes = st.nextToken();

					// If no earlier line in this run set queue_name and queue_device, both are
					// still "" here.
					state_edit = queue_name+"~!~"+queue_device+"~!~"+state+"~!~"+job_no+"~!~"+user_job+"~!~"+priority+"~!~"+"-5"+"~!~"+"-5"+"~!~"+percent+"~!~"+blocks+"~!~"+bytes;

					if (state.equalsIgnoreCase("QUEUED"))
					{
						queued_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("INIT") || state.equalsIgnoreCase("INITIALIZE"))
					{
						init_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("SENDING"))
					{
						sending_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("GETHOST"))
					{
						getHost_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("CONNECT"))
					{
						connect_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("BUSY") || state.equalsIgnoreCase("DEV_BUSY"))
					{
						busy_list.add(state_edit);
					}
					else 
					{
						other_list.add(state_edit);					
					}
				}

				else if (st.hasMoreTokens() && line_size==3)
				{
					// A 3-token line holds only queue, device and state, so its record has three
					// fields.
					queue_name = st.nextToken();
					queue_device = st.nextToken();
					state = st.nextToken();
					state_edit = queue_name+"~!~"+queue_device+"~!~"+state;
					// OFF and DOWN both count as down; the continue only ends this iteration, as
					// the other branches do.
					if(state.equalsIgnoreCase("OFF") || state.equalsIgnoreCase("DOWN"))
					{
						down_list.add(state_edit);
						continue;
					}
					else if (state.equalsIgnoreCase("READY"))
					{
						ready_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("INIT") || state.equalsIgnoreCase("INITIALIZE"))
					{
						init_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("SENDING"))
					{
						sending_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("GETHOST"))
					{
						getHost_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("CONNECT"))
					{
						connect_list.add(state_edit);
					}
					else if (state.equalsIgnoreCase("BUSY") || state.equalsIgnoreCase("DEV_BUSY"))
					{
						busy_list.add(state_edit);
					}
					else 
					{
						other_list.add(state_edit);					
					}
				}

				else
				{
					// other line widths: classify by any state keyword found in the line
					String temp_str = "";
					// Every non-empty token is joined with "~!~" in its original order; for
					// example "q1 dev GETHOST 12 root" becomes "q1~!~dev~!~GETHOST~!~12~!~root"
					// and goes to getHost_list.
					StringTokenizer st1 = new StringTokenizer(line," ");

					boolean jobOn = false;
					boolean getHostOn = false;
					boolean sendingOn = false;
					boolean connectOn = false;
					boolean busyOn = false;

					String con= "";

					while(st1.hasMoreTokens())
					{
						con= st1.nextToken();
						if (con == null ||  con.trim().length() == 0)
						{
							continue;
						}

						con =  con.trim();

						if (con.equalsIgnoreCase ("INIT") || con.equalsIgnoreCase("INITIALIZE"))
						{
							jobOn = true;
						}
						else if (con.equalsIgnoreCase ("SENDING"))
						{
							sendingOn = true;
						}
						else if (con.equalsIgnoreCase ("GETHOST"))
						{
							getHostOn = true;
						}
						else if (con.equalsIgnoreCase ("CONNECT"))
						{
							connectOn = true;
						}
						else if (con.equalsIgnoreCase ("BUSY") || con.equalsIgnoreCase("DEV_BUSY"))
						{
							busyOn = true;
						}

						if(temp_str!=null && temp_str.trim().length()==0)
						{
							temp_str = con;
						}
						else if(temp_str!=null && temp_str.trim().length()>0)
						{
							temp_str=temp_str+"~!~"+con;
						}
					}

					// When several keywords appear, the first test wins, in this order:
					// INIT/INITIALIZE, SENDING, GETHOST, CONNECT, BUSY/DEV_BUSY. A line with none
					// of them goes to other_list.
					if (jobOn)
					{
						init_list.add(temp_str);
					}
					else if (sendingOn)
					{
						sending_list.add(temp_str);
					}
					else if (getHostOn)
					{
						getHost_list.add(temp_str);
					}
					else if (connectOn)
					{
						connect_list.add(temp_str);
					}
					else if (busyOn)
					{
						busy_list.add(temp_str);
					}
					else 
					{
						other_list.add(temp_str);					
					}
				}
			}


			int no_of_ready=ready_list.size();
			int no_of_running=running_list.size();
			int no_of_waiting=waiting_list.size();
			int no_of_down=down_list.size();
			int no_of_init=init_list.size();
			int no_of_send=sending_list.size();
			int no_of_getHost=getHost_list.size();
			int no_of_connect=connect_list.size();
			int no_of_busy=busy_list.size();
			int no_of_queued=queued_list.size();
			int no_of_other=other_list.size();
	
			// The counts are added in a fixed order (ready, running, waiting, down, init, sending,
			// getHost, connect, busy, queued, other), and a value's position is what identifies
			// it, so reordering these lines changes what each measure means.
			measures = new ArrayList();
			measures.add (new Double (no_of_ready));
			measures.add (new Double (no_of_running));
			measures.add (new Double (no_of_waiting));
			measures.add (new Double (no_of_down));
			measures.add (new Double (no_of_init));	
			measures.add (new Double (no_of_send));
			measures.add (new Double (no_of_getHost));
			measures.add (new Double (no_of_connect));
			measures.add (new Double (no_of_busy));
			measures.add (new Double (no_of_queued));
			measures.add (new Double (no_of_other));				

				
			// The same list object is both cached and added, so later replays add the very list
			// stored here.
			if (cacheTestResults)
			{
				synchronized (gsync)
				{
					lastResults.put ("measures", measures);
					lastCacheTime = System.currentTimeMillis();
				}
			}
			System.out.println("["+entity+"] measures =>" +measures);
			addNewMeasure (measures);

		}
	
		catch(Exception e)
		{
			// Any exception is only printed; no measures are added or cached for this run.
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs one measurement with empty params, which passes through the cache check before execute.
	 */
	public static void main (String [] args)
	{
		PrntrQMntrTest pq = new PrntrQMntrTest (args);
		pq.computeMeasures(new Hashtable ());
	}
	

}
