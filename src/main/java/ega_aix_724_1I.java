/*
 * Runs the agent upgrade's housekeeping through the UpgradeHelper callbacks. Before install it
 * clears a mibs folder. Around each replaced file it backs up and later merges eg_agent.jar, and
 * kills processes that may hold winexe. After install it edits the launch scripts, sets
 * permissions, clears the data and threshold folders and records the upgrade in eg_counter.ini.
 * The jar merge in filePostProcessing reads the eg_agent.jar.old that filePreProcessing produced
 * for the same file, so the two must run in that order. Paths are plain string concatenations onto
 * egInstallDir, and progress and errors are appended to autoupgrade.log.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class ega_aix_724_1I implements UpgradeHelper
{
	/**
	 * Install root as given to the constructor; joins such as egInstallDir + "lib" only land
	 * inside it when it ends with a separator.
	 */
	private String egInstallDir = null;
	/**
	 * Full path of the upgrade log, opened in append mode on every write.
	 */
	private String egAgentAutoUpgradeOut = null;
	public static final String fileSeparator = System.getProperty("file.separator");
	

	public ega_aix_724_1I(String installDir)
	{
		egInstallDir = installDir;
		// For example, "/opt/agent/" yields "/opt/agent/agent/logs/autoupgrade.log".
		egAgentAutoUpgradeOut = egInstallDir + "agent" + fileSeparator + "logs" + fileSeparator + "autoupgrade.log";
	}

	/**
	 * deleteDir's result is ignored; if the folder is absent, deleteDir finds no directory, its
	 * delete returns false, and nothing else happens.
	 */
	public void preInstallProcessing()
	{
		//remove the snmp mibs folder under .snmp of the install dir
		deleteDir(new File(egInstallDir + "/.snmp/mibs"));		
	}
	
	/**
	 * file is a path relative to the install root, and only its last name element is compared, so
	 * the match does not depend on which folder the file sits in.
	 */
	public void filePreProcessing(String file)
	{
		
		String fileName = new File(egInstallDir + file).getName();

		// The copy must come before the rename, because saveExistingAgentJarVersion reads
		// lib/eg_agent.jar, which backupTheFile moves to eg_agent.jar.old.
		if(fileName.equals("eg_agent.jar"))
		{
			saveExistingAgentJarVersion();
			backupTheFile(file);
		}
		
		// Before either winexe binary is replaced, running processes whose ps line contains
		// SmbCopy or the file's own name are killed.
		if(fileName.equals("winexe") || fileName.equals("winexe.2"))
		{
			killOtherExecProcesses("SmbCopy");	
			killOtherExecProcesses(fileName);	
		}
		
	}

	/**
	 * Copies lib/eg_agent.jar to a backup named after this class. It returns true on success and
	 * false if the source cannot be opened or any read or write fails. The caller ignores the
	 * result.
	 */
	private boolean saveExistingAgentJarVersion()
	{
		//take a backup of eg_agent.jar
		String eg_agent = egInstallDir +  "lib" + fileSeparator + "eg_agent.jar";
		// removeUnwantedJarFiles later keeps exactly this name while deleting other backups with
		// the same prefix.
		String eg_agent_old = egInstallDir + "lib" + fileSeparator + "eg_agent_jar_ega_aix_724_1I_backup";
		FileInputStream fis = null;
		FileOutputStream fos = null;
		File file = null;
		
		try 
		{
			// Opening the source first means a missing jar throws before any existing backup is
			// touched.
			fis = new FileInputStream(eg_agent);
			
			//remove any existing backup
			file = new File(eg_agent_old);
			try
			{
				if(file.exists())
					file.delete();
			}
			catch (Exception e) 
			{
				System.out.println(e.toString());
			}
			
			// FileOutputStream truncates, so the earlier delete only matters when the old backup
			// cannot be overwritten in place.
			fos = new FileOutputStream(eg_agent_old);
			
			//write the content of current jar into new backed up file
			int size;
			// read() returns one byte per call and -1 at end of file, so the copy is byte by byte
			// with no buffer.
			while((size = fis.read()) != -1)
			{
				fos.write(size);
			}
			
			fos.close();
			fis.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			try 
			{ 
				if (fos != null) 
					fos.close(); 

				if (fis != null)
					fis.close();
			}
			catch (Exception e) { };
		}
		
		return false;
	}

	/**
	 * Runs after the new file is in place, when lib/eg_agent.jar is the new jar and
	 * eg_agent.jar.old holds the previous one.
	 */
	public void filePostProcessing(String file)
	{
		String fileName = new File(egInstallDir + file).getName();

		// now update the eg_agent.jar with the entries kept from the old jar
		if(fileName.equals("eg_agent.jar"))
		{
			updateEgAgentJar();
		}
	}

	/**
	 * For file "lib/eg_agent.jar" the current file becomes "lib/eg_agent.jar.old", the name
	 * updateEgAgentJar looks for. Any earlier .old is removed first so the rename target is free.
	 */
	private void backupTheFile(String file)
	{
		File oldFile = new File(egInstallDir + file + ".old");
		File newFile = new File(egInstallDir + file);
		File renameTo = new File(egInstallDir + file + ".old");

		// if already oldfile is present, remove it
		if (oldFile.exists())
		{
			oldFile.delete();
		}

		// A failed rename throws nothing; it only writes two ERROR lines, and the later merge then
		// stops because no .old file exists.
		if (newFile.renameTo(renameTo))
		{
			writeToAgentAutoUpgradeLog("", "", "Has been renamed to "+ renameTo.toString());
		}
		else
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:backupTheFile()", "Could not rename existing "+ newFile);
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:backupTheFile()", "Please manually update the file "+ newFile);
		}
	}

	//Logs the messages to AutoUpgrade log
	private synchronized void writeToAgentAutoUpgradeLog(String msgType,String methodName,String logMsg)
	{
		// Each call opens the log, writes one line and closes it. Being synchronized, calls on one
		// instance cannot interleave their lines.
		EgDateInfo date=new EgDateInfo();
		date.egetDate();
		EgConfigInfo config = new EgConfigInfo("agent");
		
		PrintWriter log_file = null;
		try{
			// If the log cannot be opened, the message goes nowhere except a notice on stderr.
			log_file = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut,true));
		}	
		catch(Exception e)
		{	
			System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}	
		// Method name and message are joined with no separator. For example, ("ERROR", "x()",
		// "failed") gives "ERROR x()failed", and two empty prefixes give a line starting with a
		// single space.
		String writeinfo = new String(msgType+" "+methodName+logMsg);		
		log_file.println(writeinfo);
		log_file.close();
		return;	
	}

	// Rebuild eg_agent.jar from the entries of eg_agent.jar.old that are missing in the new jar
	// (plus all its *_ex.class entries) and all entries of the new jar
	private void updateEgAgentJar()
	{
		// The result is written to eg_agent_tmp.jar and then renamed over eg_agent.jar, so the new
		// jar is only replaced once the temp jar is complete.
		try
		{
			//create the tempJar
			File tempJar = new File(egInstallDir + "lib" +  fileSeparator + "eg_agent_tmp.jar");
			// The JarOutputStream below truncates this file anyway; creating it only ensures the
			// File exists for the later rename.
			if(!tempJar.exists())
				tempJar.createNewFile();

			File oldJar = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old");

			// Without the .old jar (backup rename failed or no pre step ran), the freshly
			// delivered eg_agent.jar is left untouched.
			if (!oldJar.exists())
			{
				writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:addICTestsToAgentJar()","  eg_agent.jar.old does not exist");
				return;
			}

			// First pass: only entry names of the new jar are gathered, stored as both key and
			// value, for membership tests.
			JarInputStream jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" +  fileSeparator + "eg_agent.jar"));
			//collect the entry names of the new jar to filter the old one
			Hashtable hsh = new Hashtable();
			JarEntry je =  null;			
			while((je =  jis.getNextJarEntry()) != null)
			{	
				String entryName = je.getName();
				hsh.put(entryName,entryName);
				jis.closeEntry();
			}
			
			jis.close();
			
			//populate from old jar	
			jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old"));
			// Entries from both passes go into this one stream, which stays open until the second
			// pass finishes.
			JarOutputStream tempJos = new JarOutputStream(new FileOutputStream(egInstallDir + "lib" +  fileSeparator + "eg_agent_tmp.jar"));
			Hashtable fromOld = new Hashtable();
									
			while((je =  jis.getNextJarEntry()) != null)
			{
				String entryName = je.getName();
				
				//skip entries present in the new jar, as the next loop writes their latest version;
				//*_ex.class entries are always taken from the old jar
				if(!entryName.endsWith("_ex.class") && hsh.get(entryName) != null)
						continue;
				
				//take class from old
				fromOld.put(entryName, entryName);
				// For example, with old entries A.class, B_ex.class and Old.class, and new entries
				// A.class, B_ex.class and New.class, this pass writes B_ex.class and Old.class.
				// Each entry is created from its name only, so the old entry's time and other
				// attributes are not carried over.
				tempJos.putNextEntry(new JarEntry(entryName));
				byte[] buff = new byte[1024];
				int readsize = 0;
				
				// On a JarInputStream, read returns -1 at the end of the current entry, not of the
				// whole jar.
				while((readsize = jis.read(buff,0,buff.length)) != -1)
				{
					tempJos.write(buff,0,readsize);
				}
						
				jis.closeEntry();
				tempJos.closeEntry();
			}
			
			jis.close();

			// Second pass. Every entry of the new jar that the first pass did not take from the old
			// one (its *_ex.class) is written after the carried-over ones.
			jis = new JarInputStream(new FileInputStream(egInstallDir + "lib" +  fileSeparator + "eg_agent.jar"));

			//populate from new jar, taking all its other entries
			while((je =  jis.getNextJarEntry()) != null)
			{	
				String entryName = je.getName();
				// Continuing the example, A.class and New.class come from the new jar. B_ex.class
				// is skipped because it was already written, and writing a duplicate name would
				// make putNextEntry throw.
				if(fromOld.get(entryName) != null)
						continue;
				tempJos.putNextEntry(new JarEntry(entryName));
				byte[] buff = new byte[1024];
				int readsize = 0;
							
				while((readsize = jis.read(buff,0,buff.length)) != -1)
				{
					tempJos.write(buff,0,readsize);
				}
				
				jis.closeEntry();
				tempJos.closeEntry();
			}
			
			jis.close();
			tempJos.close();
			
			File currentJar = new File(egInstallDir + "lib" +  fileSeparator + "eg_agent.jar");
			
			// Both originals are deleted before the rename, and each delete's boolean result is
			// appended to the log text.
			writeToAgentAutoUpgradeLog("", "", "deleting eg_agent.jar file....."+ currentJar.delete());
			writeToAgentAutoUpgradeLog("", "", "deleting eg_agent_old.jar file....."+ oldJar.delete());

			//rename the newly created eg_agent_tmp.jar to eg_agent.jar
			if (tempJar.renameTo(currentJar))
			{
				writeToAgentAutoUpgradeLog("", "", "Newly created eg_agent_tmp.jar has been renamed to "+ "eg_agent.jar");
			}
		}
		catch(InterruptedIOException ioException)
		{
			// InterruptedIOException and FileNotFoundException are subclasses of IOException, so
			// they must be caught before it; all three log the same way.
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:While adding the IC Tests to AgentJar...",ioException.toString());
			
		}
		catch(FileNotFoundException fileNotFoundException)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:While adding the IC Tests to AgentJar...",fileNotFoundException.toString());
		}
		catch(IOException ioException)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:While adding the IC Tests to AgentJar...",ioException.toString());
		}
			
	}


	/**
	 * Only existing paths are changed. A missing path returns silently, and a non-zero chmod exit
	 * status is logged rather than thrown.
	 */
	private void changePermission(String filename)
	{
		try
		{
			File file = new File(filename);
	 		if (!file.exists())
	 			return;

			// Only names ending in stop_agent or start_agent get 700. start_agent_debug does not
			// end with start_agent, so it gets 755.
			String cmd = "chmod 755 " + filename;
			if(filename != null && (filename.endsWith("stop_agent") || filename.endsWith("start_agent")))
				cmd = "chmod 700 " + filename;
			// waitFor blocks until chmod ends, so exitValue below is read from a finished process.
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			int ret = p.exitValue();

			if (ret != 0)
			{
				writeToAgentAutoUpgradeLog("", "", "Unable to change file permissions..for :" + filename);
				return;
			}
		}
		catch (IOException e)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:changePermission()",e.toString());
		}
		catch (InterruptedException e)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_aix_724_1I:changePermission()",e.toString());
		}
	}

	/**
	 * Returns true when anything already exists at the path, even a plain file. Otherwise it
	 * returns mkdirs' result, which creates missing parent folders too.
	 */
	public boolean createDirIfNeeded(String dirName)
	{
		File file = new File(dirName);
		if (!file.exists())
		{
			return file.mkdirs();
		}
		return true;
	}

	/**
	 * Recursively copies every file under sourceDir into targetDir, overwriting files of the same
	 * name.
	 */
	public boolean copyFiles(String sourceDir,String targetDir)
	{
		try
		{
			File[] jars = new File(sourceDir).listFiles();

			// A missing or unreadable source gives a null listing, which counts as success, as
			// does an empty folder.
			if(jars==null || jars.length<=0)
				return true;
				
			for(int jn=0;jn<jars.length;jn++)
			{
				writeToAgentAutoUpgradeLog("","","--------------------");
				// The nested call's result is ignored, so a failure in a subfolder does not change
				// this call's return value.
				if(jars[jn].isDirectory())
				{
					createDirIfNeeded(targetDir+fileSeparator+jars[jn].getName());
					copyFiles(sourceDir+fileSeparator+jars[jn].getName(),targetDir+fileSeparator+jars[jn].getName());
				}//if jars[jn].isDirectory()
				else
				{
					try 
					{
						//create the target file
						File tempJar = new File(targetDir +  fileSeparator + jars[jn].getName());
						writeToAgentAutoUpgradeLog("", "", targetDir + fileSeparator + jars[jn].getName());
	
						if(!tempJar.exists())
						{
							tempJar.createNewFile();
						}		

						// Output is opened before input, so a missing source file still leaves an
						// empty target file behind.
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempJar));
						BufferedInputStream in = new BufferedInputStream(new FileInputStream(sourceDir + fileSeparator + jars[jn].getName()));

						byte[] buff = new byte[1024];

						int readsize = 0;

						while((readsize = in.read(buff,0,buff.length)) != -1)
						{
							out.write(buff,0,readsize);
						}

						out.flush();
						out.close();
						in.close();

						writeToAgentAutoUpgradeLog("", "", targetDir + fileSeparator + jars[jn].getName() + " has been copied");
					}//try

					catch (Exception e)
					{
						// Per-file failures are logged and the loop moves on, so the method still
						// returns true after them.
						writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
					}//catch
				}//else
			}//for-jn
		}//try


		catch (Exception e)
		{
			writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
			return false;
		}//catch
		return true;
	}
	
	/**
	 * Works depth first: for a/b/c.txt it deletes c.txt, then b, then a. A path that does not
	 * exist returns false from delete.
	 */
	public static boolean deleteDir(File dir)
	{
		//deletes all files and sub directories under dir
		//returns true if all deletions were successful
		//if a deletion fails, the method stops attempting to delete and returns false
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			
			// The first failed child ends the walk, leaving the remaining siblings and this
			// directory in place.
			for (int i=0; i<children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				
				if (!success)
				{
					return false;
				}
			}	
		}	
		
		//the dir is now empty so delete it
		return dir.delete();
	}
	
	/**
	 * The steps run in a fixed order, so each later step sees the files the earlier ones wrote.
	 */
	public void postInstallProcessing()
	{
		// An existing start_agent_debug is patched here. If it is missing, updateStartAgent
		// creates it afterwards from the already edited start_agent.
		updateAgentdebugFile();
		removeUnwantedJarFiles();
		updateStartAgent();
		updateAgentMon();
		
		// These folders go through the recursive 755 branch; none of their names ends in
		// stop_agent or start_agent.
		changePermissionForFolder(egInstallDir + "/agent/lib");
		changePermissionForFolder(egInstallDir + "/agent/logs");
		changePermissionForFolder(egInstallDir + "/agent/config");
		changePermissionForFolder(egInstallDir + "/agent/data");
		changePermission(egInstallDir + "/bin/AgentMBeanDiscovery.sh");
		changePermission(egInstallDir + "/bin/d2u");
		changePermission(egInstallDir + "/bin/dig");
		changePermission(egInstallDir + "/bin/iAgent_aix");
		changePermission(egInstallDir + "/bin/remove_share");
		changePermission(egInstallDir + "/bin/reset_agent");
		changePermission(egInstallDir + "/bin/runEgPerfmonitor.sh");
		changePermission(egInstallDir + "/bin/setup_agent");
		changePermission(egInstallDir + "/bin/setup_dbagent");
		changePermission(egInstallDir + "/bin/setup_sybase.sh");
		changePermission(egInstallDir + "/bin/silent_install");
		changePermission(egInstallDir + "/bin/updateJar");
		changePermission(egInstallDir + "/bin/netprobe");
		changePermission(egInstallDir + "/bin/snmptrap");
		changePermission(egInstallDir + "/bin/snmpwalk");
		changePermission(egInstallDir + "/bin/start_agent");
		changePermission(egInstallDir + "/bin/start_agent_debug");
		changePermission(egInstallDir + "/bin/NTPCheck.sh");
		changePermission(egInstallDir + "/bin/qdrop.sh");
		changePermission(egInstallDir + "/bin/dd/memlist_all_process.sh");
		updateBTMJar();
		
		writeToAgentAutoUpgradeLog("", "", "Post Install Process");
		writeToAgentAutoUpgradeLog("", "", "******************************");
		
		writeToAgentAutoUpgradeLog("", "", "Clearing 'data' directory");

		// Only direct children are removed. A non-empty subfolder survives because File.delete
		// cannot remove it.
		File dataDir = new File(egInstallDir + "agent" + fileSeparator + "data");
		File[] files = dataDir.listFiles();
		if(files != null)
		{
			for(int ind = 0; ind < files.length; ind++)
				files[ind].delete();
		}
		
		writeToAgentAutoUpgradeLog("", "", "Data directory is cleared...");

		writeToAgentAutoUpgradeLog("", "", "Clearing 'threshold' directory");

		File thresholdDir = new File(egInstallDir + "agent" + fileSeparator + "threshold");
		File[] thresholdFiles = thresholdDir.listFiles();
		if(thresholdFiles != null)
		{
			for(int ind = 0; ind < thresholdFiles.length; ind++)
				thresholdFiles[ind].delete();
		}

		writeToAgentAutoUpgradeLog("", "", "Threshold directory is cleared...");

		//set the upgraded file's name and time to eg_counter.ini file
		Properties props = loadEgCounterIniFile();
		// Existing keys loaded from the file are kept; only these two are set, the time stored as
		// a decimal string.
		props.setProperty("LastUpgradedPackage", "ega_aix_724_1I.zip");
		long time = (new EgDateInfo()).egetUTCDate(false);
		props.setProperty("LastUpgradedTime", "" + time);
		storeEgCounterIniFile(props);

		//delete the upgrade helper class file
		writeToAgentAutoUpgradeLog("", "", "Deleting the helper class "+ "ega_aix_724_1I.class");
		// The helper's own class file at the install root is removed last, after every other step
		// has run.
		File helper = new File(egInstallDir + "ega_aix_724_1I.class");

		if (helper.exists())
		{
			helper.delete();
		}
		writeToAgentAutoUpgradeLog("", "", "Deleted helper class "+"ega_aix_724_1I.class");
	}
	
	/**
	 * Writes lines as UTF-8, each followed by the platform line separator, replacing the file.
	 */
	public boolean store(String file,ArrayList lines)
	{
		try
		{
			// A null or empty list returns false before the file is opened, so a failed read never
			// truncates a script.
			if(lines == null || lines.size() ==0)
				return false;
			
			// Opening a FileOutputStream truncates the target at once, before any line is written.
			OutputStreamWriter outstream = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
			BufferedWriter out = new BufferedWriter(outstream);
			
			String entry = null;
			for(int imd=0;imd<lines.size();imd++)
			{
				entry = (String)lines.get(imd);
				out.write(entry,0,entry.length());
				out.newLine();
			}
			
			if(out != null)
				out.close();
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Returns null when the file does not exist, and an empty list when reading throws. Either way
	 * callers return without writing.
	 */
	public ArrayList readFile(String file)
	{
		ArrayList retArr = new ArrayList();
		try
		{
			File f = new File(file);
			// Uses the platform default charset, unlike store, which writes UTF-8.
			if(!f.exists())
				return null;
			
			InputStreamReader instream = new InputStreamReader(new FileInputStream(file));
			BufferedReader in = new BufferedReader(instream);
			
			String entry = in.readLine();
			while(entry != null)
			{
				// Blank lines are dropped, so a script read here and written back by store loses
				// its empty lines.
				if(!entry.equals("") && entry.length() > 0)
					retArr.add(entry);
				entry = in.readLine();
			} //while
			
			if(in != null)
				in.close();
			
			if(instream != null)
				instream.close();
							
			return retArr;
		} //try
		catch(Exception ex)
		{
			ex.printStackTrace();
			return new ArrayList();
		}  
	}

	/**
	 * Kills the running processes whose command line contains procname.
	 */
	private void killOtherExecProcesses(String procname)
	{
		// Output lines come from the ps pipe run through the shell helper; the process IDs are
		// then killed with kill -9 one at a time.
		EgUtilities utils = EgUtilities.createInstance();
		// The name is wrapped in double quotes inside the shell command, so grep treats a name
		// with spaces as one pattern.
		String cmd = "ps -axww | grep " + "\"" + procname + "\"";
		
		//use the BSD style ps where it is available
		if(new File("/usr/ucb/ps").exists())
			cmd = "/usr/ucb/ps -axww | grep " + "\"" + procname + "\"";
		
		ArrayList lines = utils.getCommandOutputLines(cmd);
		writeToAgentAutoUpgradeLog("", "", procname + "<- procname :executed command to kill process "+ cmd );
		
		if(lines != null && lines.size() > 0)
		{
			for(int i=0;i<lines.size(); i++)
			{
				// Each line is trimmed so that the process ID is the text before the first space.
				String line = ((String)lines.get(i)).trim();
									
				String pid = "";
				if(line != null && line.indexOf(" ") > 0)
					pid = line.substring(0,line.indexOf(" "));
				
				// For "12345 pts/0 0:00 /opt/x/bin/winexe -U u", pid is "12345" and the rest of
				// the line is compared with procname.
				String procName = line.substring(line.indexOf(" ")+1);
				
				writeToAgentAutoUpgradeLog("", "", pid + " pid <--> processName " + procName);
		
				// This is a substring test on the whole remaining line, so the grep command itself
				// also matches, since its line contains the name.
				if(procName.indexOf(procname) >= 0)
				{
					utils.getExecOutputLines("kill -9 " + pid);
					writeToAgentAutoUpgradeLog("", "", " pid <--> killed pid  " + pid);
				}
			} //iterate for all the lines
		} //lines != null
	}

	/**
	 * Same flow as changePermission, but with chmod -R so every file under the folder gets 755.
	 */
	private void changePermissionForFolder(String filename)
	{
		try
		{
			File file = new File(filename);
	 		if (!file.exists())
	 			return;

			String cmd = "chmod -R 755 " + filename;
			if(filename != null && (filename.endsWith("stop_agent") || filename.endsWith("start_agent")))
				cmd = "chmod 700 " + filename;
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			int ret = p.exitValue();

			if (ret != 0)
			{
				writeToAgentAutoUpgradeLog("", "", "Unable to change file permissions..for :" + filename);
				return;
			}
		}
		catch (IOException e)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_lin_712_1I:changePermission()", e.toString());
		}
		catch (InterruptedException e)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_lin_712_1I:changePermission()", e.toString());
		}
	}
	
	/**
	 * Rewrites start_agent in one pass over its lines, building retLines, and writes the file back
	 * only when found shows an edit.
	 */
	private void updateStartAgent()
	{
		//read each line, add -Xss <n> m after the -Xrs parameter
		String inpfile = egInstallDir + "/bin/start_agent";
		String outFile = egInstallDir +"/bin/start_agent";
		
		//get the lines
		ArrayList lines = readFile(inpfile);
		ArrayList retLines = new ArrayList();
		
		if(lines == null || lines.size() == 0)
			return;
		
		boolean found = false, fixparam=false, jarlist=false;		

		// Holds -1 when the exact export line is missing; only then is it inserted after the unset
		// line below.
		int index = lines.indexOf("export IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"");

		for(int ij=0;ij<lines.size();ij++)
		{
			String temp = (String)lines.get(ij);

			// From this line on, fixparam stays true, so the CLASSPATH check below applies to
			// every later CLASSPATH= line.
			if(temp != null && temp.startsWith("jar_list="))
			{
				jarlist = true;
				fixparam = true;				
			}

			// While skipping, each line, the jar_list line included, is dropped. At the fi line
			// the new block is added, and the fi itself is then kept at the end of the loop to
			// close the rewritten block.
			if(jarlist==true)
			{
				String tempBuf = ((String)lines.get(ij));
				//the old jar_list block is dropped up to its "fi" and rewritten
				if(!tempBuf.equalsIgnoreCase("fi"))
					continue;

				retLines.add("jar_list=`ls $EG_HOME/lib | grep \".jar\" | awk '{print $1}'`");
				retLines.add("               if [ \"$jar_list\" ]");
				retLines.add("               then");
				
				retLines.add("\t               for jar in $jar_list");
				retLines.add("\t\t\t\t   do");
				retLines.add("\t\t            if [ $jar != \"jconn4.jar\" ]");
				retLines.add("\t\t\t\t\tthen");
				retLines.add("\t\t\t\t\t\tCLASSPATH=$CLASSPATH:$EG_HOME/lib/$jar");
				retLines.add("\t\t\t\t\t\texport CLASSPATH");
				retLines.add("\t\t\t\t\tfi");
				retLines.add("\t\t\t\t\tdone");
				jarlist=false;
				found = true;
			}
			// index1 searches the original lines. When no jconn4 line exists, this line is kept,
			// the jconn4 line is appended, and an export CLASSPATH line takes its place.
			if(fixparam==true && temp!=null && temp.startsWith("CLASSPATH="))
			{				
				int index1 = lines.indexOf("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar");
				if(index1 == -1)
				{
					retLines.add(temp);
					retLines.add("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar");
					temp = "export CLASSPATH";
					found = true;
				}

			}

			// The export is placed right after the unset line, so on a second run index finds it
			// and nothing is added.
			if(temp != null && temp.startsWith("unset IBM_JAVA_OPTIONS"))
			{
				if(index == -1)
				{	
					retLines.add(temp);
					temp="export IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"";
				}	
			}

			// Each missing option goes in just before " EgMainAgent ", except -Xss2m, which goes
			// right after -Xrs. For " EgMainAgent -Xrs foo", the -Xss step gives " EgMainAgent
			// -Xrs -Xss2m  foo", and the keepAlive step then puts its option at the very start of
			// the line.
			if(temp != null && temp.startsWith(" EgMainAgent "))
			{
				int indexBuf = temp.indexOf("-Xss");
				if(indexBuf == -1)
				{
					int indexRs = temp.indexOf("-Xrs")+"-Xrs".length();
					String temp1 = temp.substring(0,indexRs);
					String temp2 = temp.substring(indexRs);
					temp = temp1 + " -Xss2m " + temp2;
					found = true;
				}

				indexBuf = temp.indexOf("-Dhttp.keepAlive=false");
				if(indexBuf == -1)
				{
					int indexRs = temp.indexOf(" EgMainAgent ");
					String temp1 = temp.substring(0,indexRs);
					String temp2 = temp.substring(indexRs);
					temp = temp1 + " -Dhttp.keepAlive=false " + temp2;
					found = true;
				}

				indexBuf = temp.indexOf("-Djdk.http.auth.tunneling.disabledSchemes=");

				if(indexBuf == -1)
				{
					int indexRs = temp.indexOf(" EgMainAgent ");
					String temp1 = temp.substring(0,indexRs);
					String temp2 = temp.substring(indexRs);
					temp = temp1 + " -Djdk.http.auth.tunneling.disabledSchemes= " + temp2;
					found = true;
				}

				indexBuf = temp.indexOf("-Doracle.jdbc.timezoneAsRegion=false");

				if(indexBuf == -1)
				{
					int indexRs = temp.indexOf(" EgMainAgent ");
					String temp1 = temp.substring(0,indexRs);
					String temp2 = temp.substring(indexRs);
					temp = temp1 + " -Doracle.jdbc.timezoneAsRegion=false " + temp2;
					found = true;
				}
			}
			retLines.add(temp);
		}		

		// found is set only by the jar_list, jconn4 and EgMainAgent edits; adding the export line
		// alone does not set it.
		if(retLines != null && retLines.size() > 0)
		{
			if(found) // write back only if something was changed
				store(outFile,retLines);			
		}

		//create start_agent_debug if not available, with the agentout and agenterr file names
		createStartAgentDebugFile();
	}	

	/**
	 * Inserts the export line after the unset line when it is missing. It then writes the file
	 * back whenever any lines were read, even if nothing changed.
	 */
	private void updateAgentMon()
	{		
		String fileName = egInstallDir + "/bin/eGAgentmon";
		
		//get the lines
		ArrayList lines = readFile(fileName);
		ArrayList retLines = new ArrayList();
		
		if(lines == null || lines.size() == 0)
			return;
		
		// Computed once on the original lines; -1 means the export line is absent.
		int index = lines.indexOf("export IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"");

		for(int ij=0;ij<lines.size();ij++)
		{
			String temp = ((String)lines.get(ij));
			
			if(temp != null && temp.startsWith("unset IBM_JAVA_OPTIONS"))
			{
				if(index == -1)
				{	
					retLines.add(temp);
					temp="export IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"";
				}	
			}			
			retLines.add(temp);
		}

		if(retLines != null && retLines.size() > 0)
			store(fileName,retLines);

	}


	/**
	 * Same edit as updateAgentMon, applied to start_agent_debug, but only if that file already
	 * exists.
	 */
	private void updateAgentdebugFile()
	{		
		String fileName = egInstallDir + "/bin/start_agent_debug";
		
		if(!(new File(egInstallDir + "/bin/start_agent_debug").exists()))
			return;

		//get the lines
		ArrayList lines = readFile(fileName);
		ArrayList retLines = new ArrayList();

		if(lines == null || lines.size() == 0)
			return;

		int index = lines.indexOf("export IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"");		
		for(int ij=0;ij<lines.size();ij++)
		{
			String temp = ((String)lines.get(ij));
			
			if(temp != null && temp.startsWith("unset IBM_JAVA_OPTIONS"))
			{
				if(index == -1)
				{	
					retLines.add(temp);
					temp="export IBM_JAVA_OPTIONS=\"-Dcom.ibm.tools.attach.enable=no\"";
				}	
			}			
			retLines.add(temp);
		}

		if(retLines != null && retLines.size() > 0)
			store(fileName,retLines);

	}

	/**
	 * Creates start_agent_debug from start_agent only when it is missing, with the agent's stdout
	 * and stderr sent to log files. Any exception is swallowed silently.
	 */
	private void createStartAgentDebugFile()
	{
		try
		{

			if(new File(egInstallDir + "/bin/start_agent_debug").exists())
				return;

			String outFile = egInstallDir + "/bin/start_agent_debug";
			String inpfile  = egInstallDir + "/bin/start_agent";

			ArrayList retArr = new ArrayList();
			ArrayList lines = readFile(inpfile);

			if(lines ==	null || lines.size() <= 0)
				return;

			for(int imd=0;imd<lines.size();imd++)
			{
				String tie = (String)lines.get(imd);
				// Only nohup lines that start the EgMainAgent process are rewritten; all other
				// lines are copied as they are.
				if(tie.startsWith("nohup ") && tie.indexOf("EgMainAgent") > -1)
				{
					// For "nohup x EgMainAgent >/dev/null 2>&1 &", the prefix ends at the first
					// '>' and the suffix is the final "&". The result is "nohup x EgMainAgent
					// ><install>/agent/logs/agentout 2><install>/agent/logs/agenterr &".
					String prefix = tie.substring(0,tie.indexOf(">")+1);			//Upto ">"
					String suffix = tie.substring(tie.lastIndexOf("&"));			//&
					String recreate = prefix + egInstallDir + "/agent/logs/agentout" + " 2>" + egInstallDir + "/agent/logs/agenterr " + suffix;
					tie = recreate;
				}
				retArr.add(tie);
			}
			if(retArr != null && retArr.size() > 0)
				store(outFile,retArr);

			// changePermission gives this file 755, since its name does not end with start_agent.
			changePermission(egInstallDir + "/bin/start_agent_debug");
		}
		catch(Exception ex)
		{
		}
		
	}

	/**
	 * Deletes fixed leftover jars if present, then old eg_agent.jar backups. Errors are only
	 * printed or ignored, and it always returns true.
	 */
	private boolean removeUnwantedJarFiles()
	{
		//log4j.jar, jcert.jar, jnet.jar, jsse.jar and the unobfuscated btm jar are not required,
		//so we are deleting them as a part of upgrade.
		File f1;

		ArrayList files = new ArrayList();
		files.add(egInstallDir + "agent" +  fileSeparator + "lib" + fileSeparator+"log4j.jar");
		files.add(egInstallDir +  "lib" + fileSeparator + "jcert.jar");
		files.add(egInstallDir +  "lib" + fileSeparator + "jnet.jar");
		files.add(egInstallDir +  "lib" + fileSeparator + "jsse.jar");
		files.add(egInstallDir+"/lib/apm/Java/default/eg_btm_unobfuscated.jar");
	
		for(int count=0;count<files.size();count++)
		{
			String fileName = (String)files.get(count);
				
			try
			{
				f1=new File(fileName);
				if(f1.exists())
					f1.delete();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		//delete the eg_agent.jar backups of other aix upgrades, keeping this one's
		try
		{
			File inpDir = new File(egInstallDir + "lib");
			File[] files1=null;

			if(inpDir != null)
			{
				files1 = inpDir.listFiles();
				if(files1 != null && files1.length > 0)
				{
					for(int i=0;i<files1.length;i++)
					{
						String fileNam = files1[i].getName();
						// Every lib file with this prefix is deleted except this class's own
						// backup, compared case-insensitively.
						if(fileNam != null && fileNam.startsWith("eg_agent_jar_ega_aix"))
						{
							if(!fileNam.equalsIgnoreCase("eg_agent_jar_ega_aix_724_1I_backup"))
								files1[i].delete();
						}
					}
				}
			}
		}
		catch(Exception ex){}
	return true;
	}

	/**
	 * Copies lib/apm/Java/eg_btm.jar into each subfolder of lib/apm/Java except default.
	 * Per-folder errors are ignored, and the method always returns true.
	 */
	public boolean updateBTMJar()
	{
		boolean retVal = true;
		File inpDir = new File(egInstallDir + "/lib/apm/Java/");
		File[] dirs = inpDir.listFiles();
		if(dirs == null || dirs.length == 0)
			return true;
	
		int len = dirs.length;		
		
		for(int i=0;i<len;i++)
		{
			
			try
			{
				String path = dirs[i].getPath();
				String dirName = dirs[i].getName();
						
				// Plain files in the listing are skipped, and "default" is matched
				// case-insensitively.
				if(new File(path).isDirectory() && dirName != null && !(dirName.equalsIgnoreCase("default")))				
				{	
					EgInstallInfo.atomicFileCopy(egInstallDir + "/lib/apm/Java/eg_btm.jar", path+"/eg_btm.jar");
				}	
				
				
			}
			catch(Exception ex)
			{
			}
		}
		return retVal;
	}

	/**
	 * Returns the properties read from agent/config/eg_counter.ini. On an IOException it returns
	 * whatever was loaded so far, possibly nothing.
	 */
	public Properties loadEgCounterIniFile()
	{
		Properties props = new Properties();
		FileInputStream fis = null;	
		try
		{	
			File egInitFile = new File(egInstallDir + "agent" + fileSeparator + "/config/eg_counter.ini");
			// An empty file is created when missing so the load below has something to open; an
			// empty file gives empty properties.
			if(!egInitFile.exists())
			{
				egInitFile.createNewFile();
			}
			fis = new FileInputStream(egInitFile);
			props.load(fis);
			fis.close();
			fis = null;

		}
		catch(IOException e)
		{
			// fis is nulled after a normal close, so the close here only runs when the failure
			// came before it.
			if(fis!=null)
			{
				try
				{
					fis.close();
				}
				catch(Exception ex)
				{
				}
				finally
				{
					fis = null;
				}
			}
		}
		return props;
	}

	/**
	 * Rewrites eg_counter.ini with exactly the given properties; any failure is swallowed after
	 * closing the stream.
	 */
	public void storeEgCounterIniFile(Properties props)
	{
		FileOutputStream fos = null;	
		try
		{	
			File egInitFile = new File(egInstallDir +"agent" + fileSeparator +  "/config/" + "eg_counter.ini");

			fos = new FileOutputStream(egInitFile);
	
			// With a null comment, Properties.store writes only its date comment line before the
			// entries.
			props.store(fos,null);
			fos.close();
			fos = null;
		}
		catch(Exception e)
		{
			if(fos!=null)
			{
				try
				{
					fos.close();
				}
				catch(Exception ex)
				{
				}
				finally
				{
					fos = null;
				}
			}
		}
	}
}
