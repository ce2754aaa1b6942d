/*
 * Runs a measurement script from the agent's bin/ic directory and turns its standard output into
 * measures for the EgSmartTest base class. computeMeasures checks the script name and forwards the
 * command-line arguments that are not reserved for the agent. It then picks an interpreter from
 * the file extension and the local OS, and runs the script through EgUtilities. Each output line
 * is split into an optional instance name and values, which go through the inherited
 * processMeasures and addNewMeasure. The scriptType field, set only for .vbs and .ps1 runs,
 * selects a parse path that drops banner lines and uses a separate separator from eg_tests.ini.
 */
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EgCmdTest extends EgSmartTest {
  private String scriptFile;
  private EgUtilities egutil = EgUtilities.createInstance();
  /**
   * Raw command-line array, kept so that computeMeasures can forward the flag and value pairs that
   * are not reserved to the script.
   */
  String [] realArgs=null;
  /**
   * True after a .vbs or .ps1 run until the parser resets it; it selects the second parse branch
   * and persists in the field between calls.
   */
  boolean scriptType = false;

  public EgCmdTest(String[] args) {
    super(args);

    realArgs=args;

  }

  public void computeMeasures(Hashtable hashArgs) {
    boolean success = loadMethods();
    if (!success)
      return;

		// Both separators are read on every call; an empty value makes the matching parser split
		// on whitespace. OtherScriptSeparator serves Unix, batch and other scripts, and
		// VbPsScriptSeparator serves VBScript and PowerShell.
		IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
		String otherScriptSeparator = ini.getValue("AGENT_SETTINGS", "OtherScriptSeparator");
		String vbpsScriptSeparator = ini.getValue("AGENT_SETTINGS", "VbPsScriptSeparator");

    ArrayList al_allMeasures = null;
    if (!hashArgs.containsKey("scriptFile")) {
      setErrorMessage("Script File not defined");
      return;
    }
    success = getOs(hashArgs);
    if (!success)
      return;

    this.scriptFile = (String) hashArgs.get("scriptFile");
    int problemIdx = scriptFile.indexOf(",");
    if (problemIdx >= 0)
      scriptFile = scriptFile.substring(0, problemIdx); //strip off , and whatever follows it

    // Names that resolve outside bin/ic, or that are not regular files, are rejected before any
    // command is built.
    if (!isScriptInScriptDir(scriptFile)) {
      setErrorMessage("Script File " + scriptFile + " not found in " + EgInstallInfo.getInstallDir() + "/bin/ic");
      return;
    }

    // collect the arguments to pass on to the script, as one string for the log and as a list
    // for the command; in privileged mode the account's user name, password and domain are not
    // passed on
    String scriptArgumentString = "";
    ArrayList scriptArguments = new ArrayList();
    boolean runasGiven = false;
    // privileged_mode takes precedence over use_egrunas. Only true or yes, in any case, sets
    // runasGiven, which both keeps the credential flags from the script and sends .ps1 files
    // through eGRunAS.
    String egUseEgRunAs = (String)hashArgs.get("privileged_mode");
    if(egUseEgRunAs == null)
        egUseEgRunAs = (String)hashArgs.get("use_egrunas");
    if(egUseEgRunAs != null && !egUseEgRunAs.equalsIgnoreCase("none"))
    {
        if(egUseEgRunAs.equalsIgnoreCase("true") || egUseEgRunAs.equalsIgnoreCase("yes"))
        {
            runasGiven = true;
        }
    }
    // Arguments are read as flag and value pairs, and reserved flags are skipped together with
    // their values. Example: -host h -threshold 5 gives the string "-threshold 5 " and the list
    // -threshold, 5. A flag with no value ends the loop. The leading dash is optional because it
    // is stripped and then added back.
    if(realArgs != null && realArgs.length > 0) {
      for(int i = 0; i < realArgs.length; i++) {
        String key = realArgs[i];
        if(key.startsWith("-")) {
           key = key.substring(1);
        }
        if(key.equalsIgnoreCase("host") || 
          key.equalsIgnoreCase("port") ||
          key.equalsIgnoreCase("mcount") ||
          key.equalsIgnoreCase("os") ||
          key.equalsIgnoreCase("egMeasHost") ||
          key.equalsIgnoreCase("scriptFile") ||
          key.equalsIgnoreCase("egMeasPeriod") ||
          key.equalsIgnoreCase("trgtHost") ||
          key.equalsIgnoreCase("rptName") ||
          (runasGiven && (key.equalsIgnoreCase("username") || key.equalsIgnoreCase("password") || key.equalsIgnoreCase("domain")))) { i++; continue;}
        
        String value = (i + 1 < realArgs.length) ? realArgs[i + 1] : null;
        if(value == null) { break; }
        scriptArgumentString = scriptArgumentString + "-" + key + " " + value + " ";
        scriptArguments.add("-" + key);
        scriptArguments.add(value);
        i++; continue;
      }
    }
    
    String localOSName = null;
		boolean isWindows = false;
    localOSName = System.getProperties().getProperty("os.name");
    System.out.println("[EgCmdTest] localOSName " + localOSName );
    // Any os.name that contains win, in any case, counts as Windows.
    if (localOSName != null && localOSName.toLowerCase().indexOf("win") >=0)
		  isWindows = true;

    ArrayList outputlines;
    String runcmd;
    if (isWindows == false)
    {
        System.out.println("[EgCmdTest] Agent running on Unix OS and scriptFile is : " + scriptFile);
        // Windows script types are refused here without setting an error message.
        if (scriptFile.endsWith(".vbs") || scriptFile.endsWith(".ps1") || scriptFile.endsWith(".bat"))
        {
					System.out.println("[EgCmdTest] Script file releated to Windows OS. So return!");
			    return;
        }

        // runcmd serves only the log and the failure message; the command itself runs from the
        // argument array, with the script path inserted at index 0.
        runcmd = EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile + " " + scriptArgumentString;
        scriptArguments.add(0, EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile);
        
        outputlines = egutil.getExecOutputLines((String[]) scriptArguments.toArray(new String[0]));
        System.out.println("Executing CmdTest: " + runcmd);
        System.out.println("CmdTest Unix output : " + outputlines);
    }
		else if (isWindows == true)
    {
        System.out.println("[EgCmdTest] Agent running on Windows OS and scriptFile is : " + scriptFile);
        // Unix shell scripts are refused on Windows, again without an error message.
        if (scriptFile.endsWith(".sh") || scriptFile.endsWith(".csh") || scriptFile.endsWith(".ksh") || scriptFile.endsWith(".bash"))
        {
					System.out.println("[EgCmdTest] Script file releated to Unix OS. So return!");
			    return;
        }
        //Wrapper script execution support for both VB and PowerShell
        if (scriptFile.endsWith(".vbs"))
        {
			    // The command runs from an array that starts with cscript.exe and the script path,
			    // followed by the forwarded arguments; scriptType routes its output to the
			    // banner-filtering parser.
			    runcmd = "cscript.exe " + EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile + " " + scriptArgumentString;
			    System.out.println("Executing CmdTest: " + runcmd);
					scriptType = true;
			    scriptArguments.addAll(0, Arrays.asList(new String[] {"cscript.exe", EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile}));
			    outputlines = egutil.getExecOutputLines((String[]) scriptArguments.toArray(new String[0]));
			    System.out.println("CmdTest vbs output : " + outputlines);
        }
        else if(scriptFile.endsWith(".ps1"))
        {
            //PowerShell script
            if(runasGiven)
            {
                String userName = (String) hashArgs.get("username");
                String password = (String) hashArgs.get("password");
                String domain = (String) hashArgs.get("domain");
                if (userName == null) {
                    userName = "";
                }
                if (password == null) {
                    password = "";
                }
                if(domain == null) {
                    domain = "";
                }
                userName = userName.trim();
                password = password.trim();
                domain = domain.trim();
                // In privileged mode, a blank user name or the value none falls back to the plain
                // PowerShell run; any other name runs the script through eGRunAS as that user.
                if(userName.trim().length() <=0 || userName.equalsIgnoreCase("none")) {
                    //username is not provided thru agent tests.ini, so execute as regular test
                    runcmd = EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile + " " + scriptArgumentString;
					scriptType = true;
                    System.out.println("Executing CmdTest: " + runcmd);
                    outputlines = egutil.getExecOutputLinesForPSCommand(runcmd);
                    System.out.println("CmdTest PowerShell output : " + outputlines);
                }
                else
                {
                    // ByPass is the default policy; RemoteSigned is used when
                    // EgMainAgent.isPSSignedScriptEnabled is set.
                    String psExecutionPolicy = "ByPass";
                    if(EgMainAgent.isPSSignedScriptEnabled)
                    {
                        psExecutionPolicy = "RemoteSigned";
                    }
                    String runAsCmdSuffix = " " + domain
                                                + " powershell.exe -InputFormat none -ExecutionPolicy " + psExecutionPolicy + " -command ";
                    // eGRunAS receives the password only as EgCrypt.oldencrypt output, and the
                    // script command follows in double quotes after the powershell -command
                    // option.
                    String egRunAsCmd = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe "
                                        + userName + " " + EgCrypt.oldencrypt(password) + runAsCmdSuffix;
                    // the password is masked in the logged command
                    String maskedRunAsCmd = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe "
                                        + userName + " ****" + runAsCmdSuffix;
                    System.out.println("CmdTest egRunAsCmd : " + maskedRunAsCmd);
                    runcmd = EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile + " " + scriptArgumentString;
                    System.out.println("CmdTest cmd : " + runcmd);
                    String maskedCmd = maskedRunAsCmd + "\"" + runcmd + "\"";
                    runcmd = egRunAsCmd + "\"" + runcmd + "\"" ;
					scriptType = true;
                    System.out.println("Executing CmdTest execCmd : " + maskedCmd);

                    // The string command goes to the eGRunAS entry point, and the result is
                    // checked and parsed below in the same way as the other runs.
                    outputlines = egutil.getExecOutputLinesFromeGRunas(runcmd);
                    System.out.println("CmdTest PowerShell output from eGRunAS : " + outputlines);
                }
            }
            else
            {
                //privileged mode is not requested, so execute as regular test
                runcmd = EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile + " " + scriptArgumentString;
				scriptType = true;
                System.out.println("Executing CmdTest: " + runcmd);
                outputlines = egutil.getExecOutputLinesForPSCommand(runcmd);
                System.out.println("CmdTest PowerShell output : " + outputlines);
            }
        }   
        else
        {
            //Batch file execution
            runcmd = "cmd.exe /c " + EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile + " "
                + scriptArgumentString;
            // Any other extension on Windows, not only .bat, runs through cmd.exe /c; scriptType
            // stays false, so the generic parser handles the output.
            System.out.println("Executing CmdTest: " + runcmd);
            scriptArguments.addAll(0, Arrays.asList(new String[] {"cmd.exe", "/c", EgInstallInfo.getInstallDir() + "/bin/ic/" + scriptFile}));
            outputlines = egutil.getExecOutputLines((String[]) scriptArguments.toArray(new String[0]));
            System.out.println("CmdTest output : " + outputlines);
        }   
    }
    else
    {
        setErrorMessage("Unexpected Operating System entry");
      	return;
    }

    // A null result, or one that lacks both the stdout and the stderr list, is a failure; the
    // error text includes whatever came back.
    if (outputlines == null || outputlines.size() < 2) {
      System.out.println("Failed to run"+ runcmd);
      setErrorMessage("Error executing script/batch file " + scriptFile + ". Reason: " + outputlines);
      return;
    }

    String tempLine = null;

    StringTokenizer st = null;

    try {
      ArrayList stdoutlines = (ArrayList) outputlines.get(0); //vector 0 is std output
      ArrayList stderrlines = (ArrayList) outputlines.get(1); //vector 1 is std error
      ArrayList al_removeMicrosoftCopyRightNotice=new ArrayList();		//vbscript output without the Microsoft copyright notice
      if (!scriptType) {

          if (stdoutlines != null && stdoutlines.size() > 0) 
          {
              int stdoutlinesSize = stdoutlines.size();
              for (int j = 0; j < stdoutlinesSize; j++) 
              {
                  tempLine = (String) stdoutlines.get(j);
                  tempLine = tempLine.trim();

                  // A line containing a double quote is split on quotes alone, and the configured
                  // separator is ignored.
                  if (tempLine.indexOf('\"') > -1) {
                      st = new StringTokenizer(tempLine, "\"");
                  } else {
                      if (otherScriptSeparator.equals("")) {
                          st = new StringTokenizer(tempLine);
                      } else {
                          st = new StringTokenizer(tempLine, otherScriptSeparator);
                      }
                  }

                  String instName = null;
                  ArrayList al_toks = new ArrayList();
                  // For a non-config test the token count must equal measureCount or measureCount
                  // plus one; with one extra token, the first is the instance name. Example with
                  // measureCount 2: "db1 5 7" gives instance db1 and the values 5.0 and 7.0, "5 7"
                  // has no instance, and "5" is skipped. Config tests skip this count check and
                  // take the first token as the name only when the test is descriptor based.
                  if (!isConfigTest) { 
                      if(st.countTokens() < measureCount || st.countTokens() > (measureCount + 1)){continue;} 
                      if (st.countTokens() > measureCount) {
                          instName = st.nextToken().trim();
                      }
                  } else { 
                      if (isDescriptorBased) {
                          instName = st.nextToken().trim();
                      }
                  }

                  // A line with no instance, or with the instance NONE, is the test's only measure
                  // set: its values are recorded and the method returns, so later lines are never
                  // read.
                  if (instName == null || instName.equalsIgnoreCase("NONE")) 
                  {
                      while (st.hasMoreTokens()) {
                          try {
                              if (isConfigTest) {
                                  al_toks.add(st.nextToken().trim()); 
                              } else {
                                  al_toks.add(new Double(st.nextToken().trim()));
                              }
                          } catch (Exception e) {
                              // An unparsable value becomes -1 and the error message is set, but
                              // the line is still recorded.
                              setErrorMessage("Error parsing measure from script/batch file : " + scriptFile);
                              al_toks.add(new Double(-1));
                          }
                      }
                      al_allMeasures = processMeasures(al_toks);
                      if (al_allMeasures == null || al_allMeasures.size() == 0) { return; }
                      addNewMeasure(al_allMeasures);
                      return;
                  }

                  String sVal;
                  while (st.hasMoreTokens()) {
                      try {
                          if (!isConfigTest) { 
                              al_toks.add(new Double(st.nextToken().trim()));
                          } else {
                              sVal = st.nextToken().trim();
                              // Config values that are blank after trimming are dropped.
                              if (sVal != null && sVal.trim().length() > 0) {
                                  al_toks.add(sVal.trim());
                              }
                          }
                      } catch (Exception e) {
                          setErrorMessage("Error parsing measure from script/batch file : " + scriptFile);
                          al_toks.add(new Double(-1));
                      }
                  }
                  if (!isConfigTest) { 
                      // Only numeric tests go through the per-instance processMeasures; config
                      // lists are added as they were parsed.
                      al_toks = processMeasures(instName, al_toks);
                  } //config tests may return nothing, so check for an empty result before adding
                  if (al_toks == null || al_toks.size() == 0) { continue; }
                  addNewMeasure(instName, al_toks);
              }
          }
          return;
      }
		else
		{
				int stdoutlinesSize;
				
				al_removeMicrosoftCopyRightNotice = new ArrayList();	//vbscript output without the Microsoft copyright notice
				stdoutlinesSize=stdoutlines.size();
				for(int cnt=0; cnt<stdoutlinesSize; cnt++)
				{
					String tmpStr = (String)stdoutlines.get(cnt);
        		System.out.println(tmpStr);
					tmpStr=tmpStr.trim();
					if(!tmpStr.startsWith("Microsoft") && !tmpStr.startsWith("Copyright") && !tmpStr.startsWith(" ") && !tmpStr.startsWith("--"))
						al_removeMicrosoftCopyRightNotice.add(tmpStr);
				}

        // Resetting here makes the next call start in the generic branch unless a .vbs or .ps1 run
        // sets the flag again.
        scriptType = false;
        if (al_removeMicrosoftCopyRightNotice != null && al_removeMicrosoftCopyRightNotice.size() > 0) 
        {
                int al_removeMicrosoftCopyRightNoticeSize = al_removeMicrosoftCopyRightNotice.size();
                for (int j = 0; j < al_removeMicrosoftCopyRightNoticeSize; j++) 
                {
                    tempLine = (String) al_removeMicrosoftCopyRightNotice.get(j);
                    tempLine = tempLine.trim();

                    // Only VbPsScriptSeparator applies here; quotes get no special handling.
                    if (vbpsScriptSeparator.equals("")) {
                        st = new StringTokenizer(tempLine);
                    } else {
                        st = new StringTokenizer(tempLine, vbpsScriptSeparator);
                    }

                    String instName = null;
                    ArrayList al_toks = new ArrayList();
                    // Unlike the generic branch, this count check also applies to config tests, so
                    // a config line here must hold measureCount or measureCount plus one tokens.
                    if (st.countTokens() < measureCount || st.countTokens() > (measureCount + 1)){continue;} 
                    if (!isConfigTest) { 
                        if (st.countTokens() > measureCount) {
                            instName = st.nextToken().trim();
                        }
                    } else { 
                        if (isDescriptorBased) {
                            instName = st.nextToken().trim();
                        }
                    }

                    if (instName == null || instName.equalsIgnoreCase("NONE")) 
                    {
                        while (st.hasMoreTokens()) {
                            try {
                                if (isConfigTest) {
                                    al_toks.add(st.nextToken().trim()); 
                                } else {
                                    al_toks.add(new Double(st.nextToken().trim()));
                                }
                            } catch (Exception e) {
                                setErrorMessage("Error parsing measure from script/batch file : " + scriptFile);
                                al_toks.add(new Double(-1));
                            }
                        }
                        al_allMeasures = processMeasures(al_toks);
                        if (al_allMeasures == null || al_allMeasures.size() == 0) { return; }
                        addNewMeasure(al_allMeasures);
                        return;
                    }

                    while (st.hasMoreTokens()) {
                        try {
                            // a configuration test's values are text
                            al_toks.add(isConfigTest ? (Object) st.nextToken().trim() : new Double(st.nextToken().trim()));
                        } catch (Exception e) {
                            setErrorMessage("Error parsing measure from script/batch file : " + scriptFile);
                            al_toks.add(new Double(-1));
                        }
                    }
                    if (!isConfigTest) { 
                        al_toks = processMeasures(instName, al_toks);
                    } //config tests may return nothing, so check for an empty result before adding
                    if (al_toks == null || al_toks.size() == 0) { continue; }
                    addNewMeasure(instName, al_toks);
                }
            }
            return;
        }
    } catch (Exception e) {
      // Any other exception ends the test with the exception text as its error message.
      setErrorMessage("Error executing script/batch : "+scriptFile+". Reason: "+e.toString());
    }
  }

  /**
   * Both bin/ic and the candidate are resolved to canonical paths, so .. segments are collapsed
   * before the prefix test. Example: ../x.sh resolves beside bin/ic, fails the
   * separator-terminated prefix and returns false. A name that resolves to a directory also fails,
   * and an IOException counts as not found.
   */
  private static boolean isScriptInScriptDir(String fileName) {
    try {
      File baseDir = new File(EgInstallInfo.getInstallDir() + "/bin/ic").getCanonicalFile();
      File target = new File(baseDir, fileName).getCanonicalFile();
      return target.getPath().startsWith(baseDir.getPath() + File.separator) && target.isFile();
    } catch (IOException e) {
      return false;
    }
  }

  

}
