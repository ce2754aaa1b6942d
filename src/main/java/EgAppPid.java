/*
 * Builds a map from process id to command line for a Windows machine by running tasklist and the
 * AppPid.vbs script, either locally or on a remote host through XCmdGeneric. execute runs both
 * commands and parses the tasklist CSV into a temporary user-name map. It then walks the script's
 * lines, split on "#~#", to fill the returned map and the two public maps userHash and
 * processMeasureHash. Both public maps are replaced at the start of every execute call, so callers
 * read them after a call returns and before the next one. A failed script run returns null; a
 * failed tasklist run only loses the tasklist user names.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class EgAppPid {
    private EgUtilities egutil = EgUtilities.createInstance();
    /**
     * Charset copied from EgLanguageHelper at construction; when it is non-empty it is applied
     * only to the local script run, never to tasklist or to remote runs.
     */
    private String encodingFormat = null;
    /**
     * Process id to user name from the last execute call, taken from tasklist when tasklist
     * produced entries, otherwise from the script's third field.
     */
    public Hashtable userHash = null;
    /**
     * Process id to a list of six strings in the order minPF, maxPF, minVirtualMem, maxVirtualMem,
     * iHandles, iThreads; only script lines with at least nine fields add an entry.
     */
    public Hashtable processMeasureHash = null;

    public static void main(String[] args) 
    {
        EgAppPid appPid = new EgAppPid();
    }

    public EgAppPid() 
    {
        if(!EgLanguageHelper.isDone) {
            EgLanguageHelper.getEncodingFormat();
        }
        encodingFormat = EgLanguageHelper.encoding;
    }

    private ArrayList executeScript(String command)
    {
        EgUtilities util = EgUtilities.createInstance();
        ArrayList tempList = util.getExecOutputLines(command);
        if(tempList == null || tempList.size() < 2) {
            System.out.println("Cannot run the executable : " + command);
            return null;
        }

        ArrayList stdOut = (ArrayList)tempList.get(0);
        return stdOut;
    }
    /**
     * Delegates to the one-argument form; the flag is not consulted.
     */
    public Hashtable execute(String machName, boolean isWindowsMachine)
    {
        return execute(machName);
    }
    public Hashtable execute(String machName)
    {
        String taskListCommand = "";
        String vbscriptCommand = "";
        // The local run uses the script in the install lib directory, while the remote run uses
        // the copy in the XCmd remote directory and adds EgMainAgent's optional cscript
        // parameters.
        String localVbscriptCommand = "cscript.exe  //Nologo "+ EgInstallInfo.getInstallDir() + "/lib/AppPid.vbs";
        String remoteExeName = "AppPid.vbs";
        XCmdGeneric xmc = null;
        Hashtable retHash = new Hashtable();
        ArrayList taskListOutput = null;
        ArrayList vbscriptOutput = null;

        xmc = null;
        taskListOutput = new ArrayList(); 
        vbscriptOutput = new ArrayList();
        userHash = new Hashtable();
        processMeasureHash = new Hashtable();

        boolean isLocalHost = false;
        // Only the literal name localhost, in any case, runs the commands on this machine; every
        // other name goes through XCmdGeneric.
        if (machName.equalsIgnoreCase("localhost")) {
            isLocalHost = true;
        }

        if(isLocalHost) {
            taskListCommand = "tasklist /v /fo csv";
            taskListOutput  = egutil.getExecOutputLines(taskListCommand);
            if(encodingFormat != null && encodingFormat.length()>0) {
                vbscriptOutput  = egutil.getExecOutputLines(localVbscriptCommand, encodingFormat);
            } else {
                vbscriptOutput  = egutil.getExecOutputLines(localVbscriptCommand);
            }
        }
        else {
            try {
                if(xmc == null) {
                    xmc = new XCmdGeneric(machName);
                } 
                // The script is copied only when the remote check reports it absent, so repeated
                // calls reuse the copy already on the host.
                if(!xmc.checkForExeOnRemote(remoteExeName)) {
                    xmc.copyExeToRemote(EgInstallInfo.getInstallDir() + "/lib/AppPid.vbs", true);
                }
                taskListCommand = "tasklist /v /fo csv";
                taskListOutput  = xmc.executeRemoteCommand(taskListCommand);
                vbscriptCommand = "cscript.exe  //Nologo " + EgMainAgent.strCScriptOptionalParamters + " " + EgInstallInfo.getXCmdRemoteDirectory() + remoteExeName;
                vbscriptOutput  = xmc.executeRemoteCommand(vbscriptCommand);
            } 
            catch (Exception e) 
            {
                // Nulling both outputs makes the check below return null for any remote failure.
                e.printStackTrace();
                taskListOutput = null;
                vbscriptOutput = null;
            }
        }

        // The script output must hold at least two lists, with stdout at index 0; otherwise the
        // call returns null and leaves userHash and processMeasureHash empty.
        if(vbscriptOutput == null || vbscriptOutput.size() < 2) {
            System.out.println("[EgAppPid] Failed to run AppPid.vbs ");
            return null;
        }

        Hashtable temphash = new Hashtable();
        if (taskListOutput != null && taskListOutput.size() >= 2) {
            ArrayList stdOut = (ArrayList)taskListOutput.get(0); //vector 0 is std output

            try 
            {
                if (stdOut != null && stdOut.size() > 0) {
                    int stdOutSize = stdOut.size();
                    for (int i = 0; i < stdOutSize; i++) {
                        String dispLine = ((String) stdOut.get(i)).trim();
						if (dispLine == null || dispLine.length() == 0 || dispLine.startsWith("Ok") || dispLine.startsWith("EgDone 0(0x0)") || dispLine.indexOf("Image Name") >= 0) {
							continue;
						}

						// Quotes become '#', so every field boundary reads #,#; splitting on that
						// keeps commas inside a value. Example: "a.exe","12","Console","1","5,000
						// K",... becomes #a.exe#,#12#,... and splits into "#a.exe", "12",
						// "Console", "1", "5,000 K", and so on; the first and last tokens keep a
						// stray '#'.
						if (dispLine.indexOf('\"') >= 0) {
							dispLine = dispLine.replace('\"', '#');
						}
						ArrayList tokDispLine = myTokenizer(dispLine, "#,#");

						if (tokDispLine == null || tokDispLine.size() < 9) {
							continue;
						}
						// Although it is called Imgname, the second field is the key that is later
						// compared with each script process id; the seventh field is the value
						// copied into userHash.
						String Imgname = (String) tokDispLine.get(1);
						String UName = ((String) tokDispLine.get(6)).trim();
						temphash.put(Imgname.trim(), UName);

                    }
                }
                else 
                {
                    System.out.println("[EgAppPid] No output from AppPid.vbs");
                    System.out.println("[EgAppPid] AppPid.vbs Command returned " + vbscriptOutput);
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                // A parse failure discards every tasklist entry, so user names then come from the
                // script alone.
                temphash = new Hashtable();
            }

        } else {
            String msg = "[EgAppPid] Failed to run" + taskListCommand;
            System.out.println(msg);
        }

        ArrayList stdOut = (ArrayList)vbscriptOutput.get(0); //vector 0 is std output

        try 
        {
            if (stdOut != null && stdOut.size() > 0) 
            {
                int stdOutSize = stdOut.size();
                ArrayList tokDispLine = null;
                String dispLine = "";
                for (int i = 0; i < stdOutSize; i++) 
                {
                    dispLine = ((String) stdOut.get(i)).trim();
                    // A usable line holds the image, the process id and the user name, separated
                    // by "#~#"; nine or more fields add six process measures. Lines with fewer
                    // than three fields are skipped.
                    tokDispLine = myTokenizer(dispLine, "#~#");
                    if(tokDispLine != null && tokDispLine.size() >= 3) { 
                        String Imgname = (String) tokDispLine.get(0);
                        String processid = (String) tokDispLine.get(1);
                        String UName = ((String) tokDispLine.get(2)).trim();
                        String img = Imgname.trim();
                        // A quoted iexplore.exe path loses its quotes. Example:
                        // "C:\p\iexplore.exe" -x gives front C:\p\iexplore.exe (the leading quote
                        // is dropped and 12 characters of the name are kept) and second " -x" (the
                        // closing quote is skipped), joining to C:\p\iexplore.exe -x.
                        int first=img.toLowerCase().indexOf("iexplore.exe\"");
                        String front = "";
                        if(first > 0) {
                            front =img.substring(1,first + 12);
                            String second = img.substring(first+13);
                            img = front + second;
                        } else {
						    // Otherwise a leading or a trailing quote turns every quote in the
						    // string into a space; the trim further down removes the outer ones.
						    if(img.startsWith("\""))
							{
								img = img.replace('\"',' ');
							}
							if(img.endsWith("\""))
							{
								img = img.replace('\"',' ');
							}
                        }
                        // mask the password passed to egremote
                        if(img.toLowerCase().indexOf("egremote") >= 0) {
                            // The value after /pwd: up to the next space is replaced. Example:
                            // egremote.exe /pwd:abc /x gives front "egremote.exe /pwd:", back "abc
                            // /x" cut to " /x", and the result egremote.exe /pwd:**** /x. A
                            // password at the end leaves nothing after the stars.
                            first=img.indexOf("/pwd:");
                            if(first > 0) {
                                front = img.substring(0,first + "/pwd:".length());
                                String back = img.substring(first + "/pwd:".length()).trim();
                                int bfirst = back.indexOf(" ");
                                back = bfirst >= 0 ? back.substring(bfirst) : "";
                                img = front + "****" + back;
                            }
                        }
                        img = img.trim();
                        String pid = processid.trim();
                        // A repeated process id overwrites the earlier entry in every map it
                        // reaches.
                        retHash.put(pid,img);
						if (tokDispLine.size() >= 9) {
	                        String minPF = (String)tokDispLine.get(3);
		                    String maxPF = (String)tokDispLine.get(4);
			                String minVirtualMem = (String)tokDispLine.get(5);
				            String maxVirtualMem = (String)tokDispLine.get(6);
					        String iHandles = (String)tokDispLine.get(7);
						    String iThreads = (String)tokDispLine.get(8);
							if (minPF == null) minPF = "";
							if (maxPF == null) maxPF = "";
							if (minVirtualMem == null) minVirtualMem = "";
							if (maxVirtualMem == null) maxVirtualMem = "";
							if (iHandles == null) iHandles = "";
							if (iThreads == null) iThreads = "";
							ArrayList processMeasures = new ArrayList();
							processMeasures.add(minPF);
							processMeasures.add(maxPF);
							processMeasures.add(minVirtualMem);
							processMeasures.add(maxVirtualMem);
							processMeasures.add(iHandles);
							processMeasures.add(iThreads);
							processMeasureHash.put(pid, processMeasures);
						}
						
						// When tasklist produced entries, only a matching process id gets a user
						// name, and a process missing from tasklist gets none; the script's own
						// user name is used only when tasklist yielded nothing at all.
						if (temphash != null && temphash.size() > 0) {
							Enumeration enum1;
							enum1 = temphash.keys();
							while (enum1.hasMoreElements()) {
								String proID = (String) enum1.nextElement();
								String val = (String) temphash.get(proID);
								if (proID.equals(pid)) {
									userHash.put(proID, val);
								}
							}
						} else 
							userHash.put(pid, UName);

                    }
                }
            }
            else
            {
                System.out.println("[EgAppPid] No output from AppPid.vbs");
                System.out.println("[EgAppPid] AppPid.vbs Command returned " + vbscriptOutput);
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            retHash =  new Hashtable();
        }

        return retHash;
    }

    
    /**
     * Splits on a multi-character delimiter and trims each piece; consecutive or trailing
     * delimiters give empty strings. Example: "a#~##~#b#~#" with "#~#" yields "a", "", "b", "". A
     * null or empty line gives an empty list; any other line gives at least one token.
     */
    private static ArrayList myTokenizer(String line, String del)
    {
        if(line == null || line.length() == 0) {
            return new ArrayList();
        }
        ArrayList retVal = new ArrayList();
        String tokVal = null;
        int index = line.indexOf(del);
        int currindex = 0;
        while(index >= 0)
        {
            tokVal = line.substring(currindex, index).trim(); 
            retVal.add(tokVal);
            currindex = index + del.length(); 
            index = line.indexOf(del, currindex);
        }
        tokVal = line.substring(currindex).trim();
        retVal.add(tokVal);
        return retVal;
    }

}
