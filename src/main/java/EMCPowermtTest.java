/*
 * Runs a shell script from the install directory's bin folder and turns its text report of
 * multipath devices and their paths into numeric measures, one set per path. execCommand returns
 * the script's output lines and logs its error lines. computeMeasures walks those lines in order,
 * keeping the current device label in pName across lines, so a "Pseudo name" line and then a
 * "Logical device ID" line must come before the path lines they describe. Each path line with
 * eight or nine whitespace-separated columns yields a descriptor string and four Double values
 * passed to addNewMeasure. readFromFile reads a fixed file into a list of lines.
 */
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EMCPowermtTest extends GenericTest
{
    /**
     * Created in the constructor; execCommand relies on it being set before computeMeasures runs.
     */
    EgUtilities egutil = null;
    
    public EMCPowermtTest(String[] parameterList)
    {
        super(parameterList);
        isDynamicInfoTest = true;
        egutil = EgUtilities.createInstance();
        
    }
    
    public static void main(String[] aregs)
    {
        // Builds the test with a single host argument and runs one collection cycle with an empty
        // parameter table.
        EMCPowermtTest powermt = new EMCPowermtTest(new String[]{"-host","192.168.10.3"});
        Hashtable ht = new Hashtable();
        powermt.computeMeasures(ht);
        
    }
    
    /**
     * This method takes the command name as a parameter and executes in the shell of
     * the server.  If the execution reports errors, they are logged.
     * 
     * @param command - command name
     * 
     * @return ArrayList - output of the command execution on the shell
     */
    private ArrayList execCommand(String command)
    {
        ArrayList output = egutil.getExecOutputLines(command);
        System.out.println("output from exec:" + output);
        
        // the output from this command will be an array of two elements.
        // 1st - output 2nd - error
        if(output != null && output.size() >= 2)
        {
            // A non-empty error list is only logged; the output lines at index 0 are still
            // returned and parsed.
            ArrayList errorAry = (ArrayList)output.get(1);
            if(!errorAry.isEmpty()){
                super.logToErrorFile("ERROR", getClass().getName(), "Errors found while executing powermt:"+errorAry);
                System.err.println("Errors found while executing power mt:"+errorAry);
            }
            
            ArrayList ary = (ArrayList)output.get(0);
            System.out.println("the command output =>"+ ary);
            return ary;
        }
        else{
            // Covers both a null result and a list with fewer than two elements; computeMeasures
            // treats the null return the same as empty output.
            super.logToErrorFile("ERROR", getClass().getName(), "Error occured while executing powermt. No output received:");
            return null;
        }
    }
    
    public void computeMeasures(Hashtable m)
    {
        // The script is always looked up under the bin folder of the install directory, and no
        // arguments are passed to it.
        String command = new String(EgInstallInfo.getInstallDir() + "/bin/exec_powermt.sh");
        System.out.println("[EMCPowermtTest] command path =>" + command);
        
        ArrayList lines = execCommand(command);
        
        if(lines != null && !lines.isEmpty())
        {
            try
            {
                // Holds the label of the device whose path lines are being read; it keeps its
                // value from one loop pass to the next until another "Pseudo name" line replaces
                // it.
                String pName = "";
                StringTokenizer st = null;
                int eqInd = -1;
                
                for(int i=0;i<lines.size();i++)
                {
                    String line = (String)lines.get(i);
                    if((line==null) || (line.trim().length() == 0)) continue;
                    line = line.trim();
                    
                    // Column headers and separator rows carry no values, so they are dropped
                    // before the "=" search and the column split.
                    if(line.startsWith("CLARiiON ID")) continue;
                    if(line.startsWith("state")) continue;
                    if(line.startsWith("Owner")) continue;
                    if(line.startsWith("=======")) continue;
                    if(line.startsWith("-------")) continue;
                    if(line.startsWith("###")) continue;
                    if(line.trim().equals("\n")) continue;
                    
                    if(line.getBytes().length == 0) continue;
                    
                    System.out.println("[EMCPowermtTest] the line =>" + line);
                    
                    eqInd = -1;
                    // Found once per line and shared by both label branches; only the text after
                    // the first "=" is kept, so "Pseudo name=emcpowera" gives pName "emcpowera".
                    eqInd = line.indexOf("=");
                    if(line.startsWith("Pseudo name"))
                    {
                        if(eqInd == -1)
                        {
                            super.logToErrorFile(getClass().getName(), "ERROR", "= missing in pseudo name of powermt test");
                            System.err.println("= missing in pseudo name of powermt test");
                        }
                        else
                            pName = line.substring(eqInd+1);
                    }
                    else if(line.startsWith("Logical device ID"))
                    {
                        if(eqInd == -1)
                        {
                            super.logToErrorFile(getClass().getName(), "ERROR", "= missing in pseudo name of powermt test");
                            System.err.println("= missing in pseudo name of powermt test");
                        } 
                        else
                        {
                            // A device ID line with no earlier "Pseudo name" line still gets a
                            // prefix, so the descriptor starts with "N/A".
                            if(pName.equals("")) 
                                pName = "N/A";
                            
                            // Example: "Logical device ID=6006 [LUN 5]" gives "6006 [LUN 5]", the
                            // text after " [" is "LUN 5]", the trailing "]" is removed, and pName
                            // "emcpowera" becomes "emcpowera:LUN 5". Without " [" the whole value
                            // is appended, and each further ID line appends again to the current
                            // pName.
                            String ldid = line.substring(eqInd+1);
                            String firstBracket = " [";
                            int ind = ldid.indexOf(firstBracket);
                            if(ind!=-1)
                            {
                                ldid = ldid.substring(ind + firstBracket.length());
                                
                                String lastBracket = "]";
                                if(ldid.endsWith(lastBracket))
                                    ldid = ldid.substring(0, ldid.length() - lastBracket.length());
                                
                            }
                            
                            pName = pName + ":" + ldid;
                        }
                    }    
                    else
                    {
                        // path lines: split into whitespace separated columns
                        st = new StringTokenizer(line," ");
                        // Rows with fewer than eight columns cannot fill the four measures, so
                        // they are logged and skipped without changing pName.
                        if(st.countTokens() < 8) 
                        {
                            System.err.println("Incorrect token count received for powermt descriptor "+pName+". Expected:9. Actual:"+st.countTokens());
                            System.err.println("Problematic record received for powermt is :" + line);
                            super.logToErrorFile(getClass().getName(), "ERROR", "Incorrect token count " + st.countTokens());
                            continue;
                        }
                        int totalTokenCount = st.countTokens();
                        System.out.println("[EMCPowermtTest] token count ==>" + totalTokenCount);
                        
                        ArrayList measureList = new ArrayList();
                        String thisInfo = "";
                        
                        // Eight columns: columns 0 to 3 go into the descriptor as "pName:c0
                        // c1:c2:c3", columns 4 and 5 become 1 or 0, and columns 6 and 7 must parse
                        // as numbers.
                        if(totalTokenCount == 8)
                        {
                            String tokenAry[] = new String[8];
                            int k=0;
                            while(st.hasMoreTokens())
                            {
                                tokenAry[k] = st.nextToken(); k++;
                            }
                            
                            System.out.println("all tokens tokenAry    ==>" + pName +":"+tokenAry[0]+" "+tokenAry[1]+":"+tokenAry[2]+":"+tokenAry[3]+" "+tokenAry[4]+" "+tokenAry[5]+":"+tokenAry[6]+":"+tokenAry[7]);
                            
                            // Any mode other than "active" and any state other than "alive",
                            // compared without case, maps to 0.
                            if(tokenAry[4].equalsIgnoreCase("active")) tokenAry[4] = "1"; else tokenAry[4] = "0";
                            if(tokenAry[5].equalsIgnoreCase("alive")) tokenAry[5] = "1"; else tokenAry[5] = "0";
                            
                            measureList = new ArrayList();
                            thisInfo = pName + ":"+tokenAry[0]+" "+tokenAry[1]+":"+tokenAry[2]+":"+tokenAry[3]; 
                            
                            // new Double throws NumberFormatException on a non-numeric column;
                            // that is caught only by the outer handler, which ends parsing of
                            // every remaining line.
                            measureList.add(new Double(tokenAry[4]));
                            
                            measureList.add(new Double(tokenAry[5]));
                            
                            measureList.add(new Double(tokenAry[6]));
                            
                            measureList.add(new Double(tokenAry[7]));
                            
                            System.out.println("measureList at count token 8 =>" + measureList + " thisInfo =>"+ thisInfo);
                            
                        }
                        else if(totalTokenCount == 9)
                        {
                            // Nine columns: the extra column 4 is joined to the descriptor after a
                            // space, so mode, state and the two counts move one column to the
                            // right.
                            String tokenAry[] = new String[9];
                            int k=0;
                            while(st.hasMoreTokens())
                            {
                                tokenAry[k] = st.nextToken(); k++;
                            }
                            
                            if(tokenAry[5].equalsIgnoreCase("active")) tokenAry[5] = "1"; else tokenAry[5] = "0";
                            if(tokenAry[6].equalsIgnoreCase("alive")) tokenAry[6] = "1"; else tokenAry[6] = "0";
                            
                            measureList = new ArrayList();
                            thisInfo = pName + ":"+tokenAry[0]+" "+tokenAry[1]+":"+tokenAry[2]+":"+tokenAry[3]+" "+tokenAry[4]; 
                            
                            measureList.add(new Double(tokenAry[5]));
                            
                            measureList.add(new Double(tokenAry[6]));
                            
                            measureList.add(new Double(tokenAry[7]));
                            
                            measureList.add(new Double(tokenAry[8]));
                            
                            System.out.println("measureList at token count 9 =>" + measureList + "  and info =>" + thisInfo);
                            
                        }// end count token == 9 block
                        // A line of more than 9 columns is skipped.
                        else continue;
                        
                        // Failures from addNewMeasure are caught per line, so one rejected row
                        // does not stop the rows after it.
                        try
                        {
                            super.addNewMeasure(thisInfo, measureList);
                        }catch(Exception ae)
                        {
                            super.logToErrorFile(getClass().getName(), "ERROR", "Error adding measures:" + ae);
                            ae.printStackTrace();
                        }
                    }// end else of logical device id block                     
                }// end for block
            }catch(Exception e)
            {
                super.logToErrorFile(getClass().getName(), "ERROR", "Error adding measures:" + e);
                e.printStackTrace();
            }
            
            // Printed even when the outer handler stopped the loop early.
            System.out.println(getClass().getName() + " execution finished");
        }else{
            // Empty or null output is logged twice with the same text, and the inherited errorMsg
            // field is set to it as well.
            super.logToErrorFile(getClass().getName(), "ERROR", "Command output could not be empty.");
            errorMsg = new String("Command output could not be empty.");
            super.logToErrorFile(getClass().getName(), "ERROR", errorMsg);
        }
    }    
        
    /**
     * Reads every line of a fixed file into a list; a missing file gives an empty list, and a read
     * error gives the lines read before it, with the reader closed by try-with-resources.
     */
    private ArrayList readFromFile()
    {
        ArrayList list = new ArrayList();
        File f = new File("/tmp/devallclassall.txt");
        if(!f.exists()){
            System.err.println("File doesnt exist:"+ f.getAbsolutePath());
            return list;
        }    
        
        try (BufferedReader br = new BufferedReader(new FileReader(f)))
        {
            String line = null;
            while((line = br.readLine()) != null)
                list.add(line);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return list;
    }
}
