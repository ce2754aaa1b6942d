/*
 * Holds cloud-check state for the agent, but every method has an empty body or returns a fixed
 * false or null.
 */
import java.util.ArrayList;

public class EgCloudAgentCheck 
{
	private static EgMainAgent parent = null;
  private boolean isFirstTime = true;
	private boolean isAWSInfra = false;
  private String intsanceId = "";
  private ArrayList al_ExternalTests = new ArrayList();
  public static long nextRunTimeOfCloudCheck = 0;

  public EgCloudAgentCheck(EgMainAgent agent) {
  	// The agent is stored in a static field, so each construction replaces it for all instances.
  	parent = agent;
  }

 	public void checkCloudAndUpdate(){
    
    }

	public boolean isAgentRunningInAWS() {
    return false; 
	 }
  
  private boolean isEC2Instance(ArrayList firstLines) {
    return false;
  }

  private String getAWSInstanceId(){
    return null;
  }

  public String getNickNamesForAgent(){
    return null;
  }
  
  private boolean uploadInstanceIdNickName(String strInstanceId, String strNickName){
    return false;
  }

  public ArrayList downloadExternalTests(){
    return null;
  }


  public static void main(String[] args){
   
  }
}
