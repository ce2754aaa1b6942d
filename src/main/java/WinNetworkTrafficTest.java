/*
 * Reports per-interface network traffic. It lists interfaces from netstat -i, runs sudo entstat on
 * each one, and turns the cumulative byte and error counters into changes since the previous run.
 * computeMeasures drives the flow: getInterfaceNameList picks the interface names,
 * getInterfaceDataList parses one entstat report into six numbers, and getDiffMeasure subtracts
 * the value stored for that interface in the four prev_ tables. Those tables are the only state
 * kept between calls, so a change can first be reported on the second run, and a failed netstat
 * run clears them. Throughout, -5 marks a value that could not be obtained.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WinNetworkTrafficTest extends GenericTest
{
	private EgUtilities egutil = null;
	private static final String command = "netstat -i";
	private String itfCmd = "sudo entstat ";
	/**
	 * Multiplying a byte count by this divides it by 131072, giving units of 1,048,576 bits; for
	 * example, 2,621,440 bytes becomes 20.
	 */
	private static final double BToMb = 1.0d /(1024 * 128); 

	/**
	 * Holds the last raw counter for each interface name; getDiffMeasure reads it on the next
	 * call, and it is overwritten after each interface is processed.
	 */
	private Hashtable prev_txBytes = new Hashtable ();
	private Hashtable prev_rxBytes = new Hashtable ();
	private Hashtable prev_txErrors = new Hashtable();
	private Hashtable prev_rxErrors = new Hashtable();
	
	public WinNetworkTrafficTest(String args[])
	{
		super(args);
		this.setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	}
	

	public void computeMeasures(Hashtable paramHashtable) 
	{
		try
		{
			// When meAgentless is set, nothing is collected and the history tables are left as
			// they are.
			if (meAgentless)
			{
				return;
			}
			if(egutil == null)
			{
				egutil = EgUtilities.createInstance();
			}
			
			ArrayList netstatOut = egutil.getExecOutputLines(command);
	
			// Element 0 of the exec result holds the output lines. Fewer than two elements, no
			// lines or no interfaces each clear the history, so the next successful run has no
			// baseline and reports -5 for every change.
			if(netstatOut == null || netstatOut.size()  < 2)
			{
				prev_txBytes = new Hashtable();
				prev_rxBytes = new Hashtable();
				prev_txErrors = new Hashtable();
				prev_rxErrors = new Hashtable();
				return;
			}	
			
			ArrayList outputLines = (ArrayList)netstatOut.get(0);
			
			if(outputLines == null || outputLines.size() == 0)
			{
				prev_txBytes = new Hashtable();
				prev_rxBytes = new Hashtable();	
				prev_txErrors = new Hashtable();
				prev_rxErrors = new Hashtable();			
				return;
			}
			
			ArrayList itfList = getInterfaceNameList(outputLines);
			if(itfList == null || itfList.size() == 0)
			{
				prev_txBytes = new Hashtable();
				prev_rxBytes = new Hashtable();		
				prev_txErrors = new Hashtable();
				prev_rxErrors = new Hashtable();
				return;
			}

			int listSize = itfList.size();
			for (int i = 0;i < listSize; i++)
			{
				
				//Measures for a single interface
				double rxMB = -5;
				double rxErrors = -5;
				double txMB = -5;
				double txErrors = -5;
				double totalMBytesPersec = -5;
				double utilization = -5;
				
				
				String itfname = (String)itfList.get(i);				
				// Appends the interface name to the entstat command. A result with fewer than six
				// values, such as the empty list returned on failure, skips the interface without
				// emitting a measure or updating its history.
				ArrayList entstatVals = getInterfaceDataList(itfCmd + itfname);	
								
				if(entstatVals == null || entstatVals.size() < 6)
				{
					continue;	
				}
				
				//getInterfaceDataList returns an array list with entstat parameters.
				
				double txBytes = ((Double)entstatVals.get(2)).doubleValue();
				// Indices follow the order in which getInterfaceDataList adds values: 0 rx bytes,
				// 1 rx errors, 2 tx bytes, 3 tx errors, 4 queue length, 5 data rate.
				double rxBytes = ((Double)entstatVals.get(0)).doubleValue();
				double txErrs = ((Double)entstatVals.get(3)).doubleValue();
				double rxErrs = ((Double)entstatVals.get(1)).doubleValue();
				double txQueueLength = ((Double)entstatVals.get(4)).doubleValue();
				double dataRateMbits = ((Double)entstatVals.get(5)).doubleValue();
				
				if(rxBytes >= 0)
				{
					// The byte change becomes a per-second rate; for example, 2,621,440 received
					// bytes over 10 seconds gives 2,621,440 × BToMb = 20, and 20 divided by 10
					// gives 2.0.
					rxMB = getDiffMeasure(rxBytes,(Double)prev_rxBytes.get(itfname));
					if (rxMB >= 0 && timeSinceLastTest > 0)
					{
						rxMB = (rxMB * BToMb)/timeSinceLastTest;
					}
				}

				if(txBytes >= 0)
				{
					txMB = getDiffMeasure(txBytes, (Double)prev_txBytes.get(itfname));
					if (txMB > 0 && timeSinceLastTest > 0)
						txMB = (txMB * BToMb)/timeSinceLastTest;
				}

				if(rxErrs >= 0)
				{
					// Error counts stay as plain changes since the last run and are not divided by
					// the elapsed time.
					rxErrors = getDiffMeasure(rxErrs, (Double)prev_rxErrors.get(itfname));
				}

				if(txErrs >= 0)
				{
					txErrors = getDiffMeasure(txErrs, (Double)prev_txErrors.get(itfname));
				}
				
				// Total is the sum of the known rates; it stays -5 when neither direction is known.
				if(rxMB >= 0)
					totalMBytesPersec = rxMB;

				if(txMB >= 0)
				{
					if(totalMBytesPersec < 0) totalMBytesPersec=0;
					totalMBytesPersec += txMB;
				}

				if(totalMBytesPersec >= 0 && dataRateMbits > 0)
				{
					// For example, rx 2.0 plus tx 1.0 gives 3.0, which against a data rate of 100
					// is 3.0 percent. Results above 100 are clamped to 100, and a data rate of
					// zero or -5 leaves utilization at -5.
					utilization = (totalMBytesPersec)/dataRateMbits * 100.0;
					if(utilization > 100) utilization = 100.0;
				}
				
				// History is written even when a counter was -5; getDiffMeasure takes such a
				// value as no history, so the next run reports -5 for it.
				prev_rxBytes.put(itfname, new Double(rxBytes));
				prev_rxErrors.put(itfname, new Double(rxErrs));
				prev_txBytes.put(itfname, new Double(txBytes));
				prev_txErrors.put(itfname, new Double(txErrs));
				
				// Seven values are emitted under the interface name in this fixed order: rx rate,
				// tx rate, data rate, utilization, queue length, rx error change, tx error change.
				ArrayList values = new ArrayList();		
				values.add(new Double(rxMB));
				values.add(new Double(txMB));
				values.add(new Double(dataRateMbits));
				values.add(new Double(utilization));
				values.add(new Double(txQueueLength));
				values.add(new Double(rxErrors));
				values.add(new Double(txErrors));
				
				addNewMeasure(itfname, values);	
			}
		}
		catch(Exception e)
		{
			// An exception ends the loop, so interfaces after the failing one get no measure on
			// this run.
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Get 'netstat -i' interface name list
	 */
	private ArrayList getInterfaceNameList(ArrayList stringList)
	{
		// Keeps the first token of rows that have at least nine tokens. It skips header rows
		// containing Name, Mtu or Address, the name lo0 in any letter case, and names already
		// seen, so an interface listed on several rows appears once.
		ArrayList itfNameList  = new ArrayList();
		
		try
		{
				for(int i = 0,lineCount = stringList.size(); i < lineCount; i++)
				{
					String str = (String)stringList.get(i);
					if(str == null || str.trim().length() == 0)
					{
						continue;
					}
						
					str = str.trim();
					//skip header lines
					if (str.indexOf("Name") < 0 && str.indexOf("Mtu") < 0 && str.indexOf("Address") < 0)
					{
						StringTokenizer tok = new StringTokenizer(str);
						if(tok.countTokens() >= 9)
						{
							String name = tok.nextToken();
							if(name != null)
							{
								name = name.trim();

								if(name.length() != 0 && !name.equalsIgnoreCase("lo0") && 
												!itfNameList.contains(name))
									itfNameList.add(name);
							}
						}
					}
				}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return itfNameList;
		
	}
	
	/**
	 * Parses the output of the given entstat command into
	 * rx bytes, rx errors, tx bytes, tx errors, tx queue length and data rate.
	 */
	private ArrayList getInterfaceDataList(String cmd)
	{
		// Returns an empty list when the command output is missing or empty or when parsing
		// throws. Otherwise it returns six values, each -5 when its line was not found or did not
		// parse.
		ArrayList itfDataList = new ArrayList();
		
		try
		{
			ArrayList entstatOut = egutil.getExecOutputLines(cmd);
			
			if(entstatOut == null || entstatOut.size()  < 2)
			{
				return itfDataList;
			}	
			
			ArrayList outputLines = (ArrayList)entstatOut.get(0);
			
			if(outputLines == null || outputLines.size() == 0)
			{
				return itfDataList;
			}
			
			
			double txBytes = -5, rxBytes = -5, txErrors = -5, rxErrors = -5;
			double txQueueLength = -5, txDataRate = -5;
			// Positions taken from the header line naming both Transmit and Receive Statistics
			// decide which column of each two-column line is transmit. Without that header both
			// stay -1, so the first column is read as receive.
			int TransmitStatsPosition = -1, ReceiveStatsPosition = -1;
			
			for(int i = 0,size = outputLines.size();i < size; i++)
			{
				String str = (String)outputLines.get(i);
				if(str == null || str.trim().length() == 0)
				{
					continue;
				}
				
				str = str.trim();	
				if(str.indexOf("Transmit Statistics") >= 0 && str.indexOf("Receive Statistics") >= 0)				
				{
					TransmitStatsPosition = str.indexOf("Transmit Statistics");
					ReceiveStatsPosition = str.indexOf("Receive Statistics");
				}
					
				//find 'tx/rx bytes'  line
				else if(str.indexOf("Bytes") >= 0)
					{						
						// The first value lies between the first colon and the last "Bytes", and
						// the second value follows the last colon. For example, "Bytes: 1200
						// Bytes: 3400" gives tx 1200 and rx 3400 when the Transmit column comes
						// first.
						int firstcolPos = str.indexOf(":");	
						int secondcolPos = str.lastIndexOf(":");
						
						String firstWord = str.substring(firstcolPos+1,str.lastIndexOf("Bytes"));
						
						String secondWord = str.substring(secondcolPos+1);
						if(TransmitStatsPosition < ReceiveStatsPosition)
						{
							txBytes = getDoubleValue(firstWord);
							rxBytes = getDoubleValue(secondWord);
						}
						else
						{
							rxBytes = getDoubleValue(firstWord);
							txBytes = getDoubleValue(secondWord);
						}
						
						
					}
					else if(str.indexOf("Transmit Errors") >= 0 && str.indexOf("Receive Errors") >= 0	)	
					{
						// The first value ends where the other column's label begins, which is
						// "Receive" or "Transmit" depending on which column comes first.
						int firstcolPos = str.indexOf(":");	
						int secondcolPos = str.lastIndexOf(":");											
						if(TransmitStatsPosition < ReceiveStatsPosition)
						{
							String firstWord = str.substring(firstcolPos+1,str.indexOf("Receive"));
							String secondWord = str.substring(secondcolPos+1);
							txErrors = getDoubleValue(firstWord);
							rxErrors = getDoubleValue(secondWord);
						}
						else{
							String firstWord = str.substring(firstcolPos+1,str.indexOf("Transmit"));
							String secondWord = str.substring(secondcolPos+1);
							rxErrors = getDoubleValue(firstWord);
							txErrors = getDoubleValue(secondWord);	
						}
							
					}
					else if(str.indexOf("Current S/W+H/W Transmit Queue Length") >= 0 )
					{
						int colonPos = str.indexOf(":");							
						txQueueLength = getDoubleValue(str.substring(colonPos+1));
					}
					else if(str.indexOf("Adapter Data Rate") >= 0)
					{   
						int colonPos = str.indexOf(":");	
						txDataRate = getDoubleValue(str.substring(colonPos+1));
					}		
			}
			itfDataList.add(new Double(rxBytes));
			itfDataList.add(new Double(rxErrors));
			itfDataList.add(new Double(txBytes));
			itfDataList.add(new Double(txErrors));
			itfDataList.add(new Double(txQueueLength));
			itfDataList.add(new Double(txDataRate));		
		}
		catch(Exception e)	
		{
			e.printStackTrace();
		}
		
		return itfDataList;
		
	}
	
	
	/**
	 * Returns currVal minus the stored value, or -5 when there is no stored value, the stored
	 * value is negative, or the counter went down. For example, 1000 then 1500 gives 500, and 1000
	 * then 800 gives -5.
	 */
	private double getDiffMeasure(double currVal, Double prevHashObj)
	{
		double retVal = -5;
		try
		{
			if((prevHashObj) != null && prevHashObj.doubleValue() >= 0)
			{
				double prevValue = prevHashObj.doubleValue();
				retVal = currVal - prevValue;
				retVal =(retVal < 0) ? -5 : retVal;
			}
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return retVal;
		}	
		
		return retVal;
	}
	
	/**
	 * Parses the trimmed text, giving -5 for null, blank or non-numeric input.
	 */
	private double getDoubleValue(String val)
	{
		double retVal = -5;
		try
		{
			if(val == null || val.trim().length() == 0)
			{
				return retVal;
			}
			retVal = Double.parseDouble(val.trim());
		}
		catch(Exception e)
		{
			System.out.println("[WinNetworkTrafficTest] Exception in getDoubleValueMethod:" + e);
			e.printStackTrace();
		}
		return retVal;
	}
}
