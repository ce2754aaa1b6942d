/*
 * Measures a JMS queue on a schedule: each run counts every message on the queue and the messages
 * whose JMSTimestamp falls after a window start derived from timeSinceLastTest, then reports those
 * two numbers as the test's measures. The constructor reads and checks the parameters once, picks
 * a JNDI context factory and provider URL from the application_Server value, and clears
 * validParams when a required value is missing, which makes every later run return early. Each
 * debugComputeMeasures run builds a fresh InitialContext, looks up the connection factory and
 * queue, browses without consuming, and closes session, connection and context in its finally
 * block. For up to topNMessages matching messages it also builds a field-separated detail row and
 * appends it to mqJMSDDArrayList, which keeps growing until freeTest replaces it.
 */
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
<PRE><B>Summary : </B> <BR> JMSEgGenericTest designed to Measure WEBSPHERE MQ JMS Queue Monitoring.<BR>
<B>Configurable Params: </B> <BR>
&nbsp; jms_Port          :::: JMS port number.<BR> 
&nbsp; reporting_Name    :::: Name of the target.<BR>
&nbsp; provider_URL      :::: Provider URL file or LDAP url (e.g. ldap://<host-name>:53249).<BR> 
&nbsp; connection_Factory :::: Topic connection factory <BR>
&nbsp; destination_Name  :::: Queue Name <BR>
&nbsp; user                 :::: User name.<BR>
&nbsp; password             :::: Password<BR>
&nbsp; user_DN             :::: The is the domain of the user exists in diretory<BR>
&nbsp; user_DN_Password    :::: password of the user exsits in directory<BR>
&nbsp; ssl                   :::: if this is set to anything other than "false" then IBM MQ connections uses SSL connection.<BR> 
&nbsp; top_N_Messages      :::: If this equal "10", then the pane displays the meta data of recent 10 messages <BR>
&nbsp; show_JMS_Message_In_DD:: If JMS messages hold the sensative information, if not user don't want to show 
                             the JMS information in detail diagnostics, set this to 'No'
<B>Measured Values:</B><BR>
&nbsp; Total messages in the queue, recent messages in the queue.<BR>
 </PRE>
 **/

public class JMSEgGenericTest extends GenericTest {
	
	/**
	 * JNDI context factory class names; the constructor picks one from the application_Server
	 * value and getInitialContext(boolean) passes it as Context.INITIAL_CONTEXT_FACTORY.
	 */
	private static final String WEBLOGIC_INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
	
	/**
	 * Chosen for the first server option the constructor tests when jndi_Namespace_Location is
	 * blank or FILE; provider_URL then names the file-system naming root.
	 */
	private static final String WEBSPHERE_MQ_FILE_BASED_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.fscontext.RefFSContextFactory";
	
	/**
	 * Chosen for that same option when jndi_Namespace_Location is anything but FILE; names are
	 * then looked up with a cn= prefix.
	 */
	private static final String WEBSPHERE_MQ_LDAP_BASED_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	private static final String WEBSPHERE_WAS_INITIAL_CONTEXT_FACTORY = "com.ibm.websphere.naming.WsnInitialContextFactory";

	private static final String JBOSS_INITIAL_CONTEXT_FACTORY= "org.jboss.naming.remote.client.InitialContextFactory";
     
    /** jmsMeasureCount is the number of Measures/Samples collected in one test/getMultipleMeasures call */
    private static final int JMS_MEASURE_COUNT = 2;
    /** Static InitialContext */
    private static InitialContext INITIAL_CONTEXT = null;
    
    /**
     * Cleared after the first run that gets through the browse; until then the recent count is
     * reported as 0 and no detail rows are built.
     */
    private boolean isFirstTime = true;

    /**
     * Set only in the constructor's accepted branches; stays null when application_Server is
     * rejected, but then validParams is false and no context is ever built.
     */
    private String initialContextFactory = null;
    
    /**
     * Opened at the start of each run and closed in that run's finally block; the field only
     * carries it between the steps of one run.
     */
    private Connection connection;

    private Session session;

    protected String providerURL = null;
    
    protected String connectionFactory = null;

    protected String destinationName = null;
    
    /**
     * Detail rows built per run; blank, default or non-numeric input gives 5, and any parsed
     * integer, including 0 or a negative, is kept as is.
     */
    protected int topNMessages = 5;
    
    /**
     * False only when show_JMS_Message_In_DD is No in any case; the body field then carries a
     * fixed placeholder instead of the message body.
     */
    protected boolean showJMSMessageInDD = true;
    
    /**
     * Blank when the parameter is missing or reads NULL or none in any case; the same values are
     * used for the naming lookup and the JMS connection outside LDAP mode.
     */
    protected String userName="";
    
    protected String password = "";
    
    /**
     * The jms_Port value, or the inherited portNo when jms_Port is blank.
     */
    protected String jmsPortNo = null;
   
    protected String mqServer = null;
    
    /** This for to say use the LDAP to connect to Jndi Naming */
    protected boolean isWMQLDAP = false;
        
      /** This is active directory expected string */
    protected String user_DN = null;
    
    
    /** This is password value for active directory user */
    protected String user_DN_Password =null;
    
    /** This is flag used to establish SSL connection */
    protected boolean isSSL  = false;
  
    
    /** This is date pattern date format */
    private static String myDatePattern = "dd/MM/yy hh:mm:ss a";

    /**
     * Shared by all instances; printOut uses it to stamp each console line.
     */
    private static SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern);
    
    /** This is used to pad hex value */
    public static String[] pad = {"", "0", "00", "000", "0000"};
    
    private String errorMessage = "";
    
    private String infoMessage = "";
    /**
     * Separator placed between detail-row fields; loaded from EgTesterInfo in the constructor
     * under a lock on sync0 and shared by all instances.
     */
    private static String fieldSep = new String("");
    private static String sync0 = new String("x");
    /** This is DD arraylist */
    public ArrayList mqJMSDDArrayList = new ArrayList();
    
    /**
     * Cleared by any failed parameter check in the constructor; debugComputeMeasures then logs and
     * returns without adding measures.
     */
    private boolean validParams = true;
    
    public static int providerStatus  = -1;
    
    /** This is tlsVersion details */
    public static String tlsVersion = "SSLv3,TLSv1,TLSv1.1,TLSv1.2";
    
    /** This is keyMgrFactory details */
    public static String keyMgrFactory = "IbmX509";
    
    /** This is securityProvider details */
    public static String securityProvider = "com.ibm.jsse2.IBMJSSEProvider2";
    
    /** This is protocolHandler details */
    public static String protocolHandler = "com.ibm.net.ssl.www2.protocol";
    boolean isSSLFirstTime = true;
    static char[] hexDigit = {
		'0',  '1',  '2',  '3',  '4',  '5',  '6',  '7',
		'8',  '9',  'a',  'b',  'c',  'd',  'e',  'f'
	    };

    /**
     * Constructor JMSEgGenericTest for building test object with the test parameters passed in the String array argv[].
     * Call super(argv) at the start.
     * @param	argv String array of test commandline parameters
     **/
    public JMSEgGenericTest (String[] argv){
	    // The superclass constructor has to run first because the parameter lookups below and
	    // inherited fields such as portNo and targetHost are used right after it.
	    super(argv);
		// Two measures per run, added by debugComputeMeasures in this order: total messages on the
		// queue, then recent messages.
		setMeasureCount(JMS_MEASURE_COUNT);
		/* Fetching the required parameters from the supplied map object */
		
		 String tempPort =  getValueForParam("jms_Port");
		
		 // A blank jms_Port falls back to portNo; jmsPortNo then feeds the provider URLs built
		 // below.
		 if(tempPort == null || tempPort.trim().length() == 0)
			 jmsPortNo =portNo;
		 else
			 jmsPortNo =tempPort ;
		  
		 mqServer = getValueForParam("application_Server");
		
	     // Only these five names, compared ignoring case, are accepted; anything else, or a blank
	     // value, marks the parameters invalid and leaves initialContextFactory and providerURL
	     // null.
	     if(mqServer == null || mqServer.trim().length() <=0 || !(mqServer.equalsIgnoreCase("WebSphereMQ") || mqServer.equalsIgnoreCase("WebLogic")
	    		 || mqServer.equalsIgnoreCase("WebSphereAS") || mqServer.equalsIgnoreCase("JBoss7") || mqServer.equalsIgnoreCase("JBossWildFly")))
	     {
	    	 validParams = false;
	 		 errorMessage = "Please provide the application server vendor(Example : WebSphereMQ or WebLogic or WebSphereAS or JBoss7 or JBossWildFly) ";
			 printOut(errorMessage);
			 this.putErrorMessageToLogfile(errorMessage);
	    	
	     }
	     else
	     {
		     if(mqServer.equalsIgnoreCase("WebSphereMQ"))
		     {
		    	 tempPort = getValueForParam("jndi_Namespace_Location");
		    	 // Any non-blank jndi_Namespace_Location other than FILE selects LDAP naming;
		    	 // blank or FILE selects file-based naming in the else branch.
		    	 if(tempPort != null && tempPort.trim().length() != 0 && !tempPort.equalsIgnoreCase("FILE"))
		    	 {
		    		initialContextFactory = WEBSPHERE_MQ_LDAP_BASED_INITIAL_CONTEXT_FACTORY;
		    		isWMQLDAP = true;
		    		printOut("Is IBM WMQ monitored throw LDAP ? :"+isWMQLDAP);
		    		providerURL = getValueForParam("provider_URL");
		   		 
			   		 if(providerURL == null || providerURL.trim().length() == 0 )
			   		 {
			   			validParams = false;
			   			errorMessage = "Please provide the  providerURL for LDAP ";
			   			printOut(errorMessage );
			   			this.putErrorMessageToLogfile(errorMessage);
			   		 }
		    		user_DN =  getValueForParam("user_DN");
		       		user_DN_Password =  getValueForParam("user_DN_Password");
		       		tempPort = getValueForParam("ssl");
		       		
		       		// LDAP binds need both a DN and its password; the value NONE in any case
		       		// counts as missing.
		       		if(user_DN == null || user_DN.trim().length() == 0 || user_DN.equalsIgnoreCase("NONE"))
		       		{
		       			validParams = false;
		       			errorMessage = " Please provide a valid User DN";
		       			printOut(errorMessage);
		       			this.putErrorMessageToLogfile(errorMessage);
		       		}
		       		
		       		if(user_DN_Password == null || user_DN_Password.trim().length() == 0 || user_DN_Password.equalsIgnoreCase("NONE"))
		       		{
		       			validParams = false;
		       			errorMessage = " Please provide a valid password";
		       			printOut(errorMessage);
		       			this.putErrorMessageToLogfile(errorMessage);
		       		}
		       		
		       		// Any non-blank ssl value other than FALSE, ignoring case, turns SSL on, so
		       		// yes and true both enable it.
		       		if(tempPort != null && tempPort.trim().length() != 0 && !tempPort.equalsIgnoreCase("FALSE"))
		       		{
		       			isSSL = true;
		       			
		       		}else
		       		{
		       			isSSL = false;
		       		}
		       		
		       		printOut("WebSphereMQ user_DN   :"+user_DN);
		       		String encrypted = EgCrypt.encrypt(user_DN_Password);
		       		printOut("WebSphereMQ user_DN_Password(encrypted)  :"+encrypted);
		       		printOut("WebSphereMQ isSSL  :"+isSSL);
		    		
		    	}else
			     {
			    	 initialContextFactory = WEBSPHERE_MQ_FILE_BASED_INITIAL_CONTEXT_FACTORY; 
			    	 isWMQLDAP = false;
			    	 providerURL = getValueForParam("provider_URL");
			    	 
			    	 if(providerURL== null || providerURL.trim().length() == 0)
				   		 {
				   			validParams = false;
				   			errorMessage = "Please provide the  providerURL for File ";
				   			printOut(this.errorMessage );
				   			this.putErrorMessageToLogfile(errorMessage);
				   		 }
			     }
		     }
		     else if(mqServer.equalsIgnoreCase("WebLogic"))
			 {
		    	 initialContextFactory = WEBLOGIC_INITIAL_CONTEXT_FACTORY;
		    	 providerURL = "t3://"+targetHost+":"+jmsPortNo;     	    	 
			 }
		     else if(mqServer.equalsIgnoreCase("WebSphereAS")){
		    	 initialContextFactory = WEBSPHERE_WAS_INITIAL_CONTEXT_FACTORY;
		    	 providerURL = "iiop://"+targetHost+":"+jmsPortNo; 
		     }
		     else if(mqServer.equalsIgnoreCase("JBoss7")){
		    	 initialContextFactory = JBOSS_INITIAL_CONTEXT_FACTORY;
		    	 providerURL = "remote://"+targetHost+":"+jmsPortNo; 
		     }
		     else if(mqServer.equalsIgnoreCase("JBossWildFly")){
		    	 // Shares the context factory with the previous option; only the URL scheme
		    	 // differs, http-remoting instead of remote.
		    	 initialContextFactory = JBOSS_INITIAL_CONTEXT_FACTORY;
		    	 providerURL = "http-remoting://"+targetHost+":"+jmsPortNo; 
		     }
		     printOut("Monitored application server :"+mqServer);
	     }
	     
	     printOut("Provider URL  :"+providerURL);
	     
	    this.connectionFactory = getValueForParam("connection_Factory");
	   
	    
		 // Each failed check overwrites errorMessage, so the field ends up holding only the last
		 // failure, though every failure is printed and logged as it is found.
		 if(connectionFactory == null || connectionFactory.trim().length() == 0)
		 {
			validParams = false;
			errorMessage = "Please provide the  connection factory name ";
	    	 printOut(errorMessage);
	    	 this.putErrorMessageToLogfile(errorMessage);
		 }
		 
		  printOut("Connection factory :"+connectionFactory);
		 
		  this.destinationName = getValueForParam("destination_Name");
		
		  
		  if(destinationName == null || destinationName.trim().length() == 0)
			 {
				validParams = false;
		    	 errorMessage = "Please provide the destination  name ";
		    	 printOut(errorMessage);
		    	 this.putErrorMessageToLogfile(errorMessage);
			 }
		
		  printOut("Destination name :"+destinationName);
		  
		 
		  
		  tempPort = getValueForParam("top_N_Messages");
		  
		  // A parse failure falls back to 5 rather than invalidating the test.
		  if(tempPort == null || tempPort.trim().length() == 0 || tempPort.equalsIgnoreCase("default"))
		  {
			  topNMessages = 5; // Default 5
			  
		  }else
		  {
			  try
			  {
				  topNMessages = Integer.parseInt(tempPort) ;
			  }catch(Exception e )
			  {
				  topNMessages = 5; // Default 5
			  }
		  }
		  
		  tempPort = getValueForParam("show_JMS_Message_In_DD");
		  
		  if(tempPort != null && tempPort.trim().length() > 0 && tempPort.equalsIgnoreCase("No"))
		  {
			  showJMSMessageInDD = false;
		  }else
		  {
			  showJMSMessageInDD = true; // Default is show
		  }
		  
		 this.userName = getValueForParam("user");
		  
		 // NULL and none, in any case, are treated as meaning no credentials and become blank.
		 if(this.userName == null || this.userName.equalsIgnoreCase("NULL") ||  this.userName.equalsIgnoreCase("none"))
		 {
			 this.userName =""; 
		 }
		 printOut("User name :"+userName);
		 
		 this.password = getValueForParam("password");
		 
		 if(this.password == null || this.password.equalsIgnoreCase("NULL") ||  this.password.equalsIgnoreCase("none"))
		 {
			 this.password =""; 
		 }
		
		infoMessage = "Reporting Name :"+reportingName;
		printOut(infoMessage);
		// Double-checked: the outer test skips the lock once a separator is cached, and the inner
		// test stops a thread that waited on sync0 from fetching it again after another thread
		// already did.
		if (fieldSep.length() == 0 )
	    {
	    	synchronized(sync0){
		
		      if(fieldSep.length() == 0 ){
		    	
		        EgTesterInfo info = new EgTesterInfo("agent");
		        
               fieldSep = info.getDDSeparator1();
	    	  }
	    	}
	    }
	   
	 }
    
    public void printOut (String message) {
		printOut(message, true);
	}
    /**
     * Writes to standard output only when debug is true; the one-argument form always passes true,
     * so those lines print on every run, while per-message details follow the caller's debug flag.
     */
    public void printOut (String message, boolean debug) {
		if (debug) System.out.println(" >> [ "+entity+" ] : [ "+reportingName+" ] : [ "+mySDF.format(new Date())+" ] : >> "+message);
    }
	
    
    /**
     * All three log helpers tag the entry with reportingName and entity and differ only in the
     * level prefix.
     */
    public void putErrorMessageToLogfile(String message) {
		logToErrorFile("ERROR :", reportingName+" : "+entity, message);
    }
    
    public void putInfoMessageToLogfile(String message) {
		logToErrorFile("INFO :", reportingName+" : "+entity, message);
    }
    
    public void putWarningMessageToLogfile(String message) {
		logToErrorFile("WARNING :", reportingName+" : "+entity, message);
    }
    
    /**
     computeMeasures method is called every time when test is run.<BR>
     This method is used to calculate the measures.<BR>
      **/
    
    public void computeMeasures (Hashtable result) {
		// Runs with debug false, which keeps timeSinceLastTest as the framework set it and lets
		// the run hand its measures to addNewMeasure.
		debugComputeMeasures(this.params,false);
    }
    
    /**
     * Runs two cycles a minute apart with debug on; the first cycle reports 0 recent messages
     * because isFirstTime is still set, so only the second shows the real recent count, and
     * neither adds measures.
     */
    public static void main(String args[]){
		
		JMSEgGenericTest ggtDebug = new JMSEgGenericTest(args);
		Hashtable res = new Hashtable();
		int count = 0;
		boolean debug = true;
		while (count++<2 ){
		
		    ggtDebug.debugComputeMeasures( res, debug);
		    if (count < 2){
				try {Thread.sleep(60000);} 
				catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}

    /**
     * Runs one monitoring cycle. Paths that return inside the try (no context, no connection,
     * failed queue lookup) still close resources in finally but skip adding measures; a caught
     * JMSException instead falls through and reports whatever counts were reached, possibly 0 and
     * 0.
     */
    public void debugComputeMeasures (Hashtable res, boolean debug) {
    	
    	if(!validParams)
    	{
    		 errorMessage = "Test returned due to required parameter(s) missing  ";   	 
	    		 printOut(errorMessage);
	    		 this.putErrorMessageToLogfile(errorMessage);
	    		return;
    	}
    	
    	
		
		isSSLFirstTime  = false;
      if(mqServer.equalsIgnoreCase("WebSphereAS") && isSSLFirstTime )
      {
    	  try
  		{
      	  			  
      	  if(tlsVersion != null && tlsVersion.length() > 0)
  			System.setProperty("https.protocols", tlsVersion);  		
  		   		 
  		  if(securityProvider!= null && securityProvider.length() > 0 )
  		  {
  				Provider provider =  (Provider) Class.forName(securityProvider).getConstructor().newInstance();
  				providerStatus = Security.addProvider(provider);	
  		  }
  		  
  		  
  		if(protocolHandler != null && protocolHandler.length() > 0)
  			System.setProperty("java.protocol.handler.pkgs",protocolHandler);
  		}catch (Exception e) {
  			e.printStackTrace();
  		   }

  		isSSLFirstTime = false;
      }

		
		
		// One reference time for the window start, each message's age and expiry, and the elapsed
		// time printed at the end.
		long currentCapturedTime = System.currentTimeMillis();
	
		this.printOut("eG MQ JMS monitoring  started.",debug);
		 
		
		ArrayList measures = new ArrayList();
		int queueMessages = 0;   
		 
		int recentMessagesCount = 0;			
		 // Reset so the null check below and the finally block never act on a connection left from
		 // an earlier run.
		 this.connection = null;
		 boolean transacted = false;
		 int ackMode = Session.AUTO_ACKNOWLEDGE;
		 String selector = "";
		 InitialContext context = null;
		    try {
		    	
		    	// A new context is built every cycle and closed in finally.
		    	context = this.getInitialContext();
		    	
		    	if(context == null)
		    	{
		    		printOut("Context is null ,and not process the Queue monitoring ,Please check the IntialContext  ");		    		
		    		return;
		    	}		    	
		    	
				this.connection = this.getConnection(context);
				if (this.connection == null)
					return;
				// Non-transacted, auto-acknowledge session; messages are only browsed, so nothing
				// is removed from the queue.
				this.session = this.connection.createSession(transacted, ackMode);
				
				this.connection.stop();
				this.connection.start();
			 
			Queue destination = null;
			
			try
			{
				// LDAP naming stores entries under a cn= relative name, the same rule
				// getConnection uses for the factory.
				if(isWMQLDAP)
				{
					destination =  (Queue)    context.lookup("cn="+destinationName);
				}else
				{
					destination =  (Queue)    context.lookup(destinationName);
				}
				
			}catch (NamingException ne){
				// A bad queue name ends the run without measures; finally still closes session,
				// connection and context.
				ne.printStackTrace();
				return;
			}
			
			TimeZone tz = TimeZone.getDefault();
			
			printOut("TimeZone DisplayName  "+tz.getDisplayName(),debug);
			
			printOut("TimeZone ID  "+tz.getID(),debug);
			
			long offset = tz.getOffset(currentCapturedTime);
			
			printOut("TimeZone Offset  "+offset,debug);
			
			long from = 0;
			
			
			// Debug runs act as if the last run was 60 seconds ago, so the window is always one
			// minute.
			if(debug)
				timeSinceLastTest = 60d;
			printOut("timeSinceLastTest  :"+timeSinceLastTest);
			
			
			// For the first server option the window start moves further back by the absolute
			// time-zone offset in both branches: with timeSinceLastTest 60 and offset 19800000 ms,
			// from = now - 60000 - 19800000; with offset -18000000, from = now - 18000000 - 60000.
			// Offset 0 takes the else branch and gives now - 60000.
			if(mqServer.equalsIgnoreCase("WebSphereMQ"))
			{
				
				if(timeSinceLastTest > 0){				
					if (offset > 0 )
					{
						from = currentCapturedTime-(((long)timeSinceLastTest*1000)+offset);
						printOut("Offset  is greater than zero :"+offset);
						
					}
					else 
					{
						from = currentCapturedTime+offset-((long)timeSinceLastTest*1000);	
						printOut("Offset  is less than zero :"+offset);
					}
			   		 
				}
				
			}
			else{				
			    // Other options use the plain window, e.g. 300 seconds since the last run gives
			    // from = now - 300000. When timeSinceLastTest is not positive, from stays 0 and
			    // the selector matches any message whose timestamp is above 0.
			    if (timeSinceLastTest > 0)
			    	from = currentCapturedTime-((long)timeSinceLastTest)*1000;
			}

			
			
			printOut("Current time in milli seconds :"+currentCapturedTime);
			
			Message message = null;
			QueueBrowser browser;
			
			Enumeration enumerationTotal;
			ArrayList earlier = null;
			
			// This unfiltered browse only counts everything on the queue; Collections.list drains
			// the enumeration into a list first.
			earlier = Collections.list(session.createBrowser(destination).getEnumeration()); 
			
			queueMessages = earlier.size();
			printOut("Total messages in queue :"+queueMessages) ;
			
			enumerationTotal = null;
			// Standard JMS selector syntax: from = 5000 gives JMSTimestamp > 5000, so only
			// messages stamped after the window start are browsed.
			selector = "JMSTimestamp > "+from;
			
			if (selector == null) {
				browser = session.createBrowser(destination);
			} else {
				browser = session.createBrowser(destination, selector);
			}
			printOut("Qname : "+browser.getQueue());
			printOut("Message selector :"+browser.getMessageSelector());
			enumerationTotal = browser.getEnumeration();
			
		    earlier = Collections.list(enumerationTotal);
			
			// The first run after construction reports 0 whatever the browse found, and the copy
			// loop below then starts at -1 and adds nothing, so that run builds no detail rows.
			if (this.isFirstTime){
			  recentMessagesCount = 0;
			  printOut("Very first time sending recent message count as zero ,because agent restarted ");
			  this.isFirstTime = false;
			  
		   } else{
			   
			   recentMessagesCount = earlier.size();   
			   
		   }
			
           ArrayList earlierRecommand = null;
			
			if(earlier != null && !earlier.isEmpty() && earlier.size()>0)
			{
				earlierRecommand = new ArrayList();
				
				printOut("Top "+topNMessages+" message details :") ;
								
				// Rows are taken from the end of the browse list backwards: with 8 matches and
				// topNMessages 5, positions 7, 6, 5, 4, 3; with 3 matches, positions 2, 1, 0.
				if(recentMessagesCount >=topNMessages)
				{					
					int pos = recentMessagesCount - 1;
					for(int inc=0;inc<topNMessages;inc++,pos--)
					{
						earlierRecommand.add(earlier.get(pos));
					}				
					
				}else
				{
					printOut("recentMessagesCount is less than topNMessages ");
					
					for(int pos = recentMessagesCount - 1;pos >= 0;pos--)
					{
						earlierRecommand.add(earlier.get(pos));
					}					
					
					
				}
				
				
			} 
			
			printOut("Recent messages in queue  :"+recentMessagesCount) ;
			
			if(recentMessagesCount > 0)
			{
				if(recentMessagesCount >= topNMessages)
					printOut("Top "+topNMessages+" message  DD information from recent messages ");
				else
					printOut("Recent message(s) "+recentMessagesCount+" only ,So displaying  DD information from recent message(s) ");
				
				printOut("----------------------------------------------");
				
			}
			else
			{
				printOut("There is no recent messages in queue  ") ;
			}
			
			 if(earlierRecommand != null && !earlierRecommand.isEmpty() && earlierRecommand.size()>0)
			 {
				 
				 
				 
				 // Each row has twelve fields joined by fieldSep: message type, JMSType, message
				 // ID, destination, redelivered flag, minutes queued, delivery mode, time to live,
				 // priority band, JMSXAppID, JMSXDeliveryCount and body. Most header reads have
				 // their own try, so one failing getter only turns its own field into a
				 // placeholder.
				 for(int index=0;index<earlierRecommand.size();index++)
				 {
					 
					 StringBuffer buffer = new StringBuffer();
					 String defaultVal = "";
					 message = (Message) earlierRecommand.get(index);
					 Message jmsMessage = message;
					 
					 try
					 {
						 defaultVal = messageType(message);
						 printOut("messageType :"+defaultVal,debug);
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("messageType exception :"+e.toString());
					 }
					 
					 buffer.append(defaultVal);
					 
					 defaultVal  = "-";
					 
					 try
					 {
						 defaultVal = message.getJMSType();
						 printOut("jmsType :"+defaultVal,debug);
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("jmsType exception :"+e.toString());
					 }
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "-";
					 
					 try
					 {
						 defaultVal = message.getJMSMessageID();
						 printOut("jmsMessageID :"+defaultVal,debug);
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("jmsMessageID exception :"+e.toString());
					 }
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "-";
					 
					 try
					 {
						 defaultVal = message.getJMSDestination().toString();
						 printOut("jmsDestination :"+defaultVal,debug);
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("jmsDestination exception :"+e.toString());
					 }
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "-";
					 
					 try
					 {
						 
						 if(jmsMessage.getJMSRedelivered())
						 {
							 defaultVal = "Yes";
							 
						 }else
							 defaultVal = "No";
						 
						 printOut("jmsRedeliveredEnabled :"+defaultVal,debug);
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("jmsRedeliveredEnabled exception :"+e.toString());
					 }
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "-";
					 
					 try
					 {
						  // Age in whole minutes, truncated: read 450000 ms after sending gives
						  // 450 s, then 7. A timestamp at or after the captured time leaves the
						  // field as -.
						  long timestamp = jmsMessage.getJMSTimestamp();
						long messageDurationInMins = 0;
						long timestampDiff = currentCapturedTime - timestamp;
						 
						if (timestampDiff > 0)
						{
							messageDurationInMins = (timestampDiff/1000)/60; 
							defaultVal = ""+messageDurationInMins;
						}	
						 printOut("jmsMessageQueueDurationInMins :"+defaultVal,debug);
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("jmsMessageQueueDuration exception :"+e.toString());
					 }
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "unknown";
					  // -1 stays when the getter throws and falls through to unknown; 1 and 2 are
					  // the JMS non-persistent and persistent delivery modes.
					  int datype = -1;
					  try
					  {
						  datype    = jmsMessage.getJMSDeliveryMode();
						  
					  }catch(JMSException jmsex){
						  printOut("deliveryMode exception :"+jmsex.toString());
					  }
						if  (datype == 1) {
							defaultVal = "non_persistent";
						
						} else if (datype == 2) {
							defaultVal = "persistent";
							
						}
						printOut("jmsDeliveryMode :"+defaultVal,debug);
					
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "-";
					 
					 try
					 {
						 // JMSExpiration is an absolute time in ms. A future expiry is shown as
						 // the remaining ms, e.g. captured time plus 90000 gives 90000; one at or
						 // before the captured time gives Expired.
						 long expirationTime = jmsMessage.getJMSExpiration();
					   	 printOut("JMSExpiration :"+expirationTime,debug);
					     if (expirationTime == 0)
					     {
					     	// 0: the message never expires, so it keeps "-"
					     } else if  (currentCapturedTime >= expirationTime) 
					   	{
					   		defaultVal = "Expired";
						} else
							defaultVal = ""+(expirationTime - currentCapturedTime);
						  
					   	
					   	 printOut("jmsTimeToLive :"+defaultVal,debug);
						 printOut("Message.DEFAULT_TIME_TO_LIVE :"+Message.DEFAULT_TIME_TO_LIVE,debug);
						
					 }catch(Exception e)
					 {
						 defaultVal = "-";
						printOut("jmsTimeToLive exception :"+e.toString());
					 }
					  buffer.append(fieldSep+defaultVal);
					  
					  defaultVal  = "-";
					  
					  try
					  {
						 // JMS priorities run from 0 to 9 with 4 as the default; values outside
						 // that range give Unknown.
						 switch ( jmsMessage.getJMSPriority())
					   	   {
					   	     case 0: case 1: case 2: case 3:
					   	       defaultVal = "Low";
					   	      break;
					   	     case  4:
					   	    	defaultVal = "Default";
					       
					   	      break;
					   	     case 5: case 6: case 7: case 8: case 9:
					   	    	defaultVal = "High";
					   	      break;
					   	     default:
					   	    	defaultVal = "Unknown";
					   	      break;
					   	   }
					   	 
					   	  printOut("jmsPriority :"+defaultVal,debug);
						 
					  }catch(Exception e)
					  {
						  defaultVal = "-";
						  printOut("jmsPriority exception :"+e.toString());
					  }
					   buffer.append(fieldSep+defaultVal);
					  
					   String jmxAppId   = "-";
					   String jmxDeliveryCount    = "-";
					   
					   // Scans every property name, ignoring case, for the two JMSX properties,
					   // whose values replace the - defaults when present. This loop has no try of
					   // its own, so a JMSException here ends the whole run through the outer
					   // catch.
					   Enumeration enumProps = jmsMessage.getPropertyNames();
						String propName; 
						String propValue ;
						
					   while(enumProps.hasMoreElements())
					   {
						    propName  = enumProps.nextElement().toString();
							    
							    if(propName.equalsIgnoreCase("JMSXAppID"))
							    {
							    	Object obValue = jmsMessage.getObjectProperty(propName);
							    	propValue = obValue.toString();
							    	jmxAppId  = propValue;
							    	
							    }
							    if(propName.equalsIgnoreCase("JMSXDeliveryCount"))
							    {
							    	Object obValue = jmsMessage.getObjectProperty(propName);
							    	propValue = obValue.toString();
							    	jmxDeliveryCount  = propValue;
							    	
							    }
					   }
					   
					   printOut("jmxAppId :"+jmxAppId,debug);
					   printOut("jmsXDeliveryCount :"+jmxDeliveryCount,debug);
					   buffer.append(fieldSep+jmxAppId+fieldSep+jmxDeliveryCount);
					   // When hiding is requested the body is not read at all, so only this
					   // placeholder reaches the row.
					   String messageData = "User requested to eG to hide this message";
					   
					   if(showJMSMessageInDD)
						   messageData = jmsMsgBodyAsString(jmsMessage);
					   
					   printOut("jmsMessage :"+messageData,debug);
					   String str = buffer.append(fieldSep+messageData).toString();
					   
					   printOut("DD String "+str);
					    // Rows pile up in this list across runs until freeTest replaces it.
					    mqJMSDDArrayList.add(str);				  
						    
					    printOut("----------------------------------------------");
				 }
				 
			 }

			if (browser != null) {
               browser.close();
               
            }
			 
			  } catch (JMSException jmse) {
				  printOut("Error: "+ jmse.getMessage());
				  jmse.printStackTrace();
				}finally{
					// Session is closed before connection, and the connection is stopped before it
					// is closed. A JMSException skips the rest of this try but not the context
					// close below, which has its own.
					try
		  			{
		  				
		                if (session != null) {
		                    session.close();
		                }
		                if (this.connection != null) {
		                	this.connection.stop();
		                    this.connection.close();
		                }
		  			}catch(JMSException jex)
		  			{
		  				jex.printStackTrace();
		  			}
					// a naming context is made each run, so it is closed with the run
					try
					{
						if (context != null)
							context.close();
					}catch(NamingException nex)
					{
						nex.printStackTrace();
					}
					this.printOut("eG MQ JMS monitoring  stopped.",debug);
		  			
			
				}
		  			
		 
		  	// Reached only when the try finished or a JMSException was caught; the order total
		  	// then recent matches the two-measure count set in the constructor.
		  	measures.add(new Double(queueMessages));
			measures.add(new Double(recentMessagesCount));
			
			// Debug runs only print; measures reach addNewMeasure only through computeMeasures.
			if(!debug)		
			  addNewMeasure(measures);
			
			long afterRun = System.currentTimeMillis();
			printOut("Total time took to complete the test cycle (in milliseconds) "+(afterRun -currentCapturedTime));
		}
    
    /**
     * Drops the detail rows gathered since the last call by giving the field a new empty list.
     */
    public void freeTest() {
		mqJMSDDArrayList = new ArrayList();
    }
    
    
    
    /**
     * The specific JMS subtypes are tested before the general Message interface because each of
     * them is also a Message and would otherwise be reported as plain Message.
     */
    private  String messageType(Message m) {
	    if (m instanceof TextMessage)         return "TextMessage";
	    if (m instanceof BytesMessage)        return "BytesMessage";
	    if (m instanceof MapMessage)          return "MapMessage";
	    if (m instanceof ObjectMessage)       return "ObjectMessage";
	    if (m instanceof StreamMessage)       return "StreamMessage";
	    if (m instanceof Message)             return "Message";
	     
	     // Fall back to the simple class name
	     String specialClassName = m.getClass().getName();
	  
	     StringTokenizer tokenizer = new StringTokenizer(specialClassName,".");
	     String temporary = null;
	     while(tokenizer.hasMoreElements())
	     {
	    	 temporary = tokenizer.nextToken();
	     }
	    return temporary;
	}
    
    
    /**
     * Reads at most 1024 body bytes from the start; reset moves the read position back so earlier
     * reads of the same message do not shift the dump. A readBytes result of -1 at end of body, or
     * 0, gives -. A full buffer adds a trailing . . . line because the body may be longer.
     */
    private static String jmsBytesBodyAsString(Message m) {
	    byte[] body = new byte[1024];
	    int bytesRead = 0;
	    if (m instanceof BytesMessage) { 
	        try {
	        	((BytesMessage)m).reset();
	            bytesRead = ((BytesMessage)m).readBytes(body);
	        } catch (JMSException jsme) {
	            return jsme.toString();
	        }
	    } else if (m instanceof StreamMessage) { 
	        try {
	        	((StreamMessage)m).reset();
	            bytesRead = ((StreamMessage)m).readBytes(body);
	        } catch (JMSException jsme) {
	            return jsme.toString();
	        }
	    }

	    if (bytesRead <= 0) return "-";
        
	    return toHexDump(body, bytesRead) + (bytesRead >= body.length ? "\n. . ." : "");
	}
    
    /**
     * Turns the body into display text by message type; JMS errors while reading are returned as
     * their text rather than thrown. Bytes and stream bodies go through jmsBytesBodyAsString, and
     * map bodies become a name=value string in HashMap order.
     */
    private static String jmsMsgBodyAsString(Message m)  {
    	if (m instanceof TextMessage) {
    	    try {
    	        return ((TextMessage)m).getText();
    	    } catch (JMSException jsme) {
    	        return jsme.toString();
    	    }
    	} else if (m instanceof BytesMessage) {
    	    return jmsBytesBodyAsString(m);
    	} else if (m instanceof MapMessage) {
    	    MapMessage mm = (MapMessage) m;
    	    HashMap valuesMap = new HashMap();

    	    try {
    	        for (Enumeration e = mm.getMapNames(); e.hasMoreElements(); ) {
    	            String name = e.nextElement().toString();
    	            valuesMap.put(name, mm.getObject(name).toString());
    	        }
    	        return valuesMap.toString();
    	    } catch (JMSException jme) {
    	        return jme.toString();
    	    }
    	} else if (m instanceof ObjectMessage) {
    	    ObjectMessage om = (ObjectMessage) m;
    	    Serializable o   = null;

    	    try {
    	        o = om.getObject();
    	        if (o == null) return "null";
    	        return o.toString();
    	    } catch (Exception ex) {
    	        return ex.toString();
    	    }
    	} else if (m instanceof StreamMessage) {
    	    return jmsBytesBodyAsString(m);
    	} else if (m instanceof Message) {
    	    return "Can't get body for message of type Message";
    	} else {
    	    return "Unknown message type " + m;
    	}
		
	}
    
    /**
     * Prints bytes as 16-bit big-endian words in four-digit lowercase hex, eight words per line.
     * b.length must be even; length limits how many bytes are shown, and an odd length still reads
     * the next byte of b for the last word.
     */
    private static String toHexDump(byte[] b, int length) {
		
	    if ((b.length % 2) != 0) throw new IllegalArgumentException();
	    StringBuffer sb = new StringBuffer(b.length * 2);

	    int pos = 0;
	    while ((pos < b.length) && (pos < length)) {
	        // Bytes 0x0A, 0xFF give 0aff; bytes 0x80, 0x01 give 8001, because the 0xff00 mask
	        // drops the sign bits that shifting a negative byte leaves.
	        String val = Integer.toHexString((b[pos + 1] & 0xff) | ((b[pos] << 8) & 0xff00));
	        // Left-pads to four digits: val 5 has length 1, so pad[3] adds 000, giving 0005.
	        sb.append(pad[4 - val.length()]);
	        sb.append(val);

	        pos += 2;
	        // pos counts bytes, so a line break follows every 16 bytes, that is after each eighth
	        // word.
	        if ((pos % 16) == 0) {
	            sb.append("\n");
	        } else {
	            sb.append(" ");
	        }
	    }

	    return sb.toString();
	}
   
    private  String pad(String str, int length) {
	    
	       StringBuffer sb = new StringBuffer();
	       
	       int spaces = length - str.length();
	       
	       if (spaces <= 0)
	       {
	           return str;
	       }
	       
	       
	       while (spaces > 0)
	       {
	           sb.append(" ");
	          
	           --spaces;
	       }
	       sb.append(str);
	       return sb.toString();
	    
	 }
    
    /**
     * Looks up the factory with the same cn= rule as the queue lookup, then opens a connection
     * with userName and the password returned by EgCrypt.decrypt. A naming failure is logged and a
     * JMSException printed; both give null, and the caller then ends the run without measures.
     */
    public  Connection getConnection(InitialContext context) {
    	
    	ConnectionFactory lookedUpConnectionFactory=null;
    	try {
    		printOut("Connection Factory name :"+connectionFactory);
    		if(isWMQLDAP)
			 {
    			lookedUpConnectionFactory = (ConnectionFactory)context.lookup("cn="+connectionFactory);
			 }else
			 {
				 lookedUpConnectionFactory = (ConnectionFactory)context.lookup(connectionFactory);	 
			 }
    		
    	} catch (NamingException e) {
    		putErrorMessageToLogfile("Please check the TopicConnectionFactory name "+e.toString());
    		e.printStackTrace();
    		return null;
    	} 
  
    	
    	Connection conn=null;
    	try
    	{
    		String passWord = EgCrypt.decrypt(this.password);
    		
    		if(mqServer.equalsIgnoreCase("WebSphereMQ"))
    		{
    			conn=lookedUpConnectionFactory.createConnection(userName,passWord);	
    		}else
    		{
    			conn=lookedUpConnectionFactory.createConnection(userName,passWord);
    		}
    		
    	}catch(JMSException jmsex){
    		jmsex.printStackTrace();
    	}
		
	    return conn;
	 
     }
    
    /**
     * Times getInitialContext(true) and stores its result in the static INITIAL_CONTEXT, replacing
     * the earlier value; the result is null when context creation failed.
     */
    protected InitialContext getInitialContext() 
    {
    	long  start = System.currentTimeMillis();
		INITIAL_CONTEXT = getInitialContext(true);
		
		long end = System.currentTimeMillis();
		printOut("Total time took to  establish the initial context (in milliseconds)"+(end-start));
		return INITIAL_CONTEXT;
	}
    
    /**
     * Builds the JNDI environment for the naming mode chosen in the constructor and returns a new
     * InitialContext, or null after logging a NamingException. LDAP mode binds with user_DN by
     * simple authentication and follows referrals.
     */
    protected InitialContext getInitialContext(boolean reset) {
		InitialContext context =  null;
		
		Hashtable env = new Hashtable();
		if (isWMQLDAP){
		
			if(isSSL)
			{
				String javaRoot = System.getProperty("java.home");
				// javax.net.ssl.trustStore is a JVM-wide setting, so pointing it at the runtime's
				// cacerts file affects every later SSL connection in the process, not only this
				// bind.
				System.setProperty("javax.net.ssl.trustStore", javaRoot+"/lib/security/cacerts");
			
				env.put(Context.SECURITY_PROTOCOL, "ssl");
			}
			
			
			
			env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
			
			env.put(Context.PROVIDER_URL, providerURL);
			      
			    env.put(Context.SECURITY_PRINCIPAL,  user_DN);
			    
			    env.put(Context.SECURITY_CREDENTIALS,  user_DN_Password);
			    
			    env.put("java.naming.security.authentication", "simple");
			    		
			    env.put("javax.security.sasl.qop", "auth-int");
				      
				env.put(Context.REFERRAL, "follow");
			    
		}
		else
		{
			env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
            env.put(Context.PROVIDER_URL, providerURL);
            
            // Outside LDAP mode the naming lookup authenticates with the same user and password
            // the JMS connection uses later.
            env.put(Context.SECURITY_PRINCIPAL, this.userName);
            
            env.put(Context.SECURITY_CREDENTIALS,EgCrypt.decrypt(this.password));
		}
		
		try {
			context = new InitialContext(env);
			printOut("Successfully  created  initial context");
		} catch (NamingException ne)
		{
			String failMessage = "Failed to create initial context" ;
			printOut(failMessage);
			this.putErrorMessageToLogfile(failMessage);
			ne.printStackTrace();
		}

		
		return context;
		
	} 
    
    private String getHexHash(String user, String pw)
	{
		
		String temp = user + ":ApplicationRealm:" + pw;
		String hashcode = "";
		
		
		
		byte[] credential = null;
		// Create Password Hash
		try
		{
			credential = temp.getBytes(System.getProperty("file.encoding"));
		}
		catch(Exception e)
		{
			printOut("DEBUG: Exception while getting credential bytes : " + e.toString());
			e.printStackTrace();
			try
			{
				credential = temp.getBytes("UTF-8");
			}
			catch(Exception e1)
			{
				printOut("DEBUG Exception while getting credential bytes for UTF-8 also : " + e1.toString());
				e1.printStackTrace();
				return null;
			}
		}
		printOut("DEBUG Obtained bytes");

		
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			credential = digest.digest(credential);
			printOut("DEBUG Digested bytes");

			// convert to hex
			StringBuffer ks = new StringBuffer();
			for(int k = 0; k < credential.length; k++)
				ks.append(byteToHex(credential[k]));
			hashcode = ks.toString();
			printOut("DEBUG Hex value of hash is " + hashcode);
			return hashcode;
		}
		catch(Exception e)
		{
			printOut("DEBUG: Exception while creating digest : " + e.toString());
			e.printStackTrace();
		}
		return null;
	}
    
    private String byteToHex(byte b) {
		
		char[] t = {hexDigit[((b>>4)&0xf)],hexDigit[b&0xf]};
		return new String(t);
	}
		    
}
