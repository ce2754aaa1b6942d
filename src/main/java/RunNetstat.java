import com.eg.EgUtils;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

//Runs the netstat command for the current platform and parses its output into connection lists

public class RunNetstat extends GenericTest
{

	/** Lists to hold the netstat output */

	protected static ArrayList al_local = null; //Netstat local Ip address list
	protected static ArrayList al_remote = null;//Netstat remote ip address list
	protected static ArrayList al_sendQ = null;//Netstat Send Queue list
	protected static ArrayList al_receiveQ = null;//Netstat Receive Queue list
	protected static ArrayList al_state_local = null;//Netstat State list

	public static ArrayList al_localIps = null;//holds the local ips
	public static ArrayList al_localPorts = null;//holds the local port numbers

	public static ArrayList al_remoteIps = null;//holds the remote ips
	public static ArrayList al_remotePorts = null;//holds the remote ports

	public String str_os = null;
	private String str_cmd = null;//Netstat command for different platforms

	private static long lastUpdateTime = 0;//stores the last update time
	private static long maxUpdatePeriod = EgMainAgent.netstatCacheTime;//maximum update period

	protected boolean isWindows = false;
	protected boolean isLinux = false;
	protected boolean isSun = false;
	protected boolean isAixHp = false;

	private static String syncString = "RunNetstat";

	protected EgUtilities egutil = null;

	public RunNetstat(String[] arg)
	{
		super(arg);
		this.str_os = System.getProperty("os.name").toLowerCase();
		if(this.str_os.indexOf("win") != -1)
		{
			this.str_cmd = "netstat -an -p tcp";
			isWindows = true;
		} else if(this.str_os.indexOf("lin") != -1)
		{
			/*If /proc/net/ files are available use the 
			 * linux specific output from these files for getting
			 * the connection details
			 * 
			 * Else use the netstat command for the above.
			 */ 
			
			this.str_cmd = "netstat -tan";
			isLinux = true;
		} else if(this.str_os.indexOf("sunos") != -1)
		{
			this.str_cmd = "netstat -an -P tcp";
			isSun = true;
		} else if(this.str_os.indexOf("hp-ux") != -1 || this.str_os.indexOf("aix") != -1)
		{
			this.str_cmd = "netstat -an";
			isAixHp = true;
		}
		
		// The first call after construction uses 30 as its period. Since the value is compared
		// with millisecond differences, that is 30 ms. runNetstat then replaces it with the
		// configured cache time.
		maxUpdatePeriod = 30;
		
		egutil = EgUtilities.createInstance();
	}

	/** Main method */
	public static void main(String[] args)
	{
		RunNetstat m_runNetstat = new RunNetstat(args);
		m_runNetstat.runNetstat();
	}

	/** Runs netstat and parses the results */
	public synchronized void runNetstat()
	{
		long curTime = System.currentTimeMillis();

		// This first check runs without the class-wide lock, so callers inside the cache period
		// return at once. It is repeated under the lock because another thread may have refreshed
		// the lists meanwhile.
		if(curTime - lastUpdateTime < maxUpdatePeriod)
			return;

		// The instance lock only serialises calls on one object. This lock on a shared string
		// orders all instances, because the lists they write are static.
		synchronized(syncString)
		{
			if(curTime - lastUpdateTime < maxUpdatePeriod)
				return;

			// Subsequent runs use the configured cache period.
			maxUpdatePeriod = EgMainAgent.netstatCacheTime;

			// The timestamp is set before parsing, so a failed or empty run still blocks further
			// runs until maxUpdatePeriod has passed.
			lastUpdateTime = System.currentTimeMillis();

			ArrayList connLines = null;

			try
			{
				/*If netstat command is not available on Linux, then /proc/net/ files should be used
				for getting the connection details.
				Call is made to a parse method here.*/
				if(!EgMainAgent.isNetStatExistsOnLinux && isLinux)
				{
					//Get the connection details for /proc/net/tcp and /proc/net/udp
					connLines = getAllConnectionList();

					if(connLines != null && connLines.size() > 0)
					{
						parseConnDetails(connLines);
						// The /proc path fills al_local, al_localIps/al_localPorts and
						// al_remoteIps/al_remotePorts itself.
						return;
					}
				}

				ArrayList al = egutil.getExecOutputLines(this.str_cmd);
				// At least two entries are required. Only entry 0 is read, as the list of output
				// lines.
				if(al == null || al.size() < 2)
					return;

				// The lists are replaced only once output exists, so an empty netstat result keeps
				// the previous snapshot.
				al_local = new ArrayList();//holds the local ips
				al_remote = new ArrayList();//holds the remote ips
				al_state_local = new ArrayList();//holds the states
				al_sendQ = new ArrayList();
				al_receiveQ = new ArrayList();
				String str_t = null;
				StringTokenizer st = null;

				//Parsing the result into a datastructure format.
				int x = 0;

				ArrayList temp_al = (ArrayList)al.get(x);
				if(temp_al == null || temp_al.size() == 0)
				{
					return;
				}

				for(int j = 0; j < temp_al.size(); j++)
				{
					str_t = (String)temp_al.get(j);
					// Dashed separator lines in the header are skipped before the token count is
					// checked.
					if(str_t.indexOf("------") != -1)
					{
						continue;
					}

					st = new StringTokenizer(str_t ," ");

					if(isWindows)
					{
						// Only rows with exactly four tokens are kept. The Windows output has no
						// queue columns, so both queues are recorded as "0" to keep all five lists
						// index-aligned.
						if(st.countTokens() == 4)
						{
							str_t = st.nextToken(); //proto

							al_receiveQ.add("0");
							al_sendQ.add("0");

							str_t = st.nextToken(); //local
							al_local.add(str_t);

							str_t = st.nextToken(); //remote
							al_remote.add(str_t);

							str_t = st.nextToken(); //state
							al_state_local.add(str_t);
						}
					}
					else if(isLinux)
					{
						//Netstat command
						String localAddr = null;
						// Rows with six tokens that begin with "Active" are header lines and are
						// dropped. All five lists get one entry per kept row, and that parallel
						// indexing must hold.
						if(st.countTokens() == 6)
						{
							localAddr = st.nextToken(); //proto
							if(!localAddr.equalsIgnoreCase("Active"))
							{
								str_t = st.nextToken(); //RecvQ
								al_receiveQ.add(str_t);
								str_t = st.nextToken(); //SendQ
								al_sendQ.add(str_t);
								str_t = st.nextToken(); //local
								if(str_t.startsWith("::ffff:")) // IPv6 addresses on Linux can be in the wierd ::ffff:aaa.bbb.ccc.ddd format
								{
									str_t = str_t.substring(str_t.indexOf("::ffff:") + 7);
								}
								al_local.add(str_t);
								str_t = st.nextToken(); //remote
								if(str_t.startsWith("::ffff:")) // IPv6 addresses on Linux can be in the wierd ::ffff:aaa.bbb.ccc.ddd format
								{
									str_t = str_t.substring(str_t.indexOf("::ffff:") + 7);
								}
								al_remote.add(str_t);
								str_t = st.nextToken(); //state
								al_state_local.add(str_t);
							}
						}
					}
					else if(isSun)
					{
						// On this platform, local and remote come first, and the window columns
						// sit before each queue. The window values are read and discarded.
						if(st.countTokens() == 7)
						{
							str_t = st.nextToken(); //local
							if(str_t.startsWith("::ffff:")) // IPv6-mapped addresses in the ::ffff:aaa.bbb.ccc.ddd format
							{
								str_t = str_t.substring(str_t.indexOf("::ffff:") + 7);
							}
							al_local.add(str_t);

							str_t = st.nextToken(); //remote
							if(str_t.startsWith("::ffff:")) // IPv6-mapped addresses in the ::ffff:aaa.bbb.ccc.ddd format
							{
								str_t = str_t.substring(str_t.indexOf("::ffff:") + 7);
							}
							al_remote.add(str_t);

							str_t = st.nextToken(); //send window
							str_t = st.nextToken(); //SendQ
							al_sendQ.add(str_t);

							str_t = st.nextToken(); //receive window
							str_t = st.nextToken(); //RecvQ
							al_receiveQ.add(str_t);

							str_t = st.nextToken(); //state
							al_state_local.add(str_t);
						}
					}
					else if(isAixHp) 
					{

						if(st.countTokens() == 6)
						{
							str_t = st.nextToken(); //proto
							// Non-tcp rows are skipped before any list is touched, so the lists
							// stay aligned.
							if(str_t.equalsIgnoreCase("Active") || str_t.indexOf("tcp") == -1)
								continue;

							str_t = st.nextToken(); //RecvQ
							al_receiveQ.add(str_t);
							str_t = st.nextToken(); //SendQ
							al_sendQ.add(str_t);
							str_t = st.nextToken(); //local
							if(str_t.startsWith("::ffff:")) // IPv6-mapped addresses in the ::ffff:aaa.bbb.ccc.ddd format
							{
								str_t = str_t.substring(str_t.indexOf("::ffff:") + 7);
							}

							al_local.add(str_t);
							str_t = st.nextToken(); //remote
							if(str_t.startsWith("::ffff:")) // IPv6-mapped addresses in the ::ffff:aaa.bbb.ccc.ddd format
							{
								str_t = str_t.substring(str_t.indexOf("::ffff:") + 7);
							}

							al_remote.add(str_t);
							str_t = st.nextToken(); //state
							al_state_local.add(str_t);

						}
					}

				}//end of j


				// parsing the Ips and port numbers of local and remote
				getLocalIpPorts();
				getRemoteIpPorts();

			}//end of try
			catch(Exception e)
			{
				System.out.println("runNetstat : Caught here : " + e);
				e.printStackTrace();
				return;
			}
		}//synchronized

	}

	/** Gets all the connection lines from /proc/net/tcp and /proc/net/udp.
	 * The lines of both files are collected into one array list, which is
	 * then parsed by parseConnDetails.
	 *    
	 * @return ArrayList with all the connection details
	 */
	public ArrayList getAllConnectionList()
	{
		ArrayList allConnList = new ArrayList();
		try
		{            
			String[] arr_commands = new String[2];
			arr_commands[0] = "cat /proc/net/tcp";
			arr_commands[1] = "cat /proc/net/udp";

			ArrayList al = egutil.getExecOutputLines(arr_commands[0]);
			if(al != null &&  al.size() >= 2)
			{
				allConnList = (ArrayList)al.get(0);
			}

			al = egutil.getExecOutputLines(arr_commands[1]);
			if(al != null &&  al.size() >= 2)
			{
				ArrayList al_connList = (ArrayList)al.get(0);
				for(int i =0; al_connList != null && i < al_connList.size(); i++)
				{
					allConnList.add(al_connList.get(i));
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return allConnList;
	}

	/**
	 * Parses connection details as per running Netstat command.
	 * The ArrayList connLines will have the details of /proc/net/tcp
	 * and /proc/net/udp contents which will be parsed and keeps the 
	 * external architecture and flow same.
	 */
	public void parseConnDetails(ArrayList connLines)
	{
		try
		{           
			int i = 0;

			al_local = new ArrayList();//holds the local ips
			al_remote = new ArrayList();//holds the remote ips
			al_state_local = new ArrayList();//holds the states
			al_sendQ = new ArrayList();
			al_receiveQ = new ArrayList();


			al_localIps = new ArrayList();//holds the local ips
			al_localPorts = new ArrayList();//holds the local ports
			al_remoteIps = new ArrayList();//holds the remote ips
			al_remotePorts = new ArrayList();//holds the remote ports


			int size = connLines.size();
			for(i = 0 ; i < size ; i++)
			{
				String line = (String)connLines.get(i);

				if(line == null || line.trim().length() == 0 || line.indexOf("local_address") >= 0 || line.indexOf("rem_address") >= 0)
					continue;

				StringTokenizer st = new StringTokenizer(line);

				// Fewer than 17 tokens marks the row as malformed or not a socket row.
				if(st.countTokens() < 17)
					continue;

				// Token no. 1 is the sl number.
				st.nextToken();

				//Local address and Remote Address Calculation
				String localIpPort = st.nextToken();
				String remIpPort = st.nextToken();

				//Local Address i.e. Local Ip and Port
				int index = localIpPort.indexOf(":");

				// If there is no colon, index is -1 and substring throws. The catch then stops the
				// whole loop, and the rows collected so far remain.
				String ipAddr = localIpPort.substring(0, index);
				String portNo = localIpPort.substring(index + 1);

				String localPort = getPortInDec(portNo);
				String localIp = getIpAddressToDecForm(ipAddr);
				// Local entries use the "ip:port" form, which matches what getLocalIpPorts would
				// produce on Linux.
				String localIpPortNo = localIp + ":" + localPort;

				//Remote Address i.e. Remote Ip and Port
				index = remIpPort.indexOf(":");

				ipAddr = remIpPort.substring(0, index);
				portNo = remIpPort.substring(index + 1);

				ipAddr = getIpAddressToDecForm(ipAddr);
				// al_remote stores only the IP; the port goes to al_remotePorts.
				String remotePort = getPortInDec(portNo);

				//status
				String status = getStatus(st.nextToken());

				//Recv-Q and Send Q calculation
				String queueStr = st.nextToken();

				index = queueStr.indexOf(":");
				// The tx_queue:rx_queue field is hex and is converted like the ports, with the
				// first half used as the send queue.
				String queueattach = getPortInDec(queueStr.substring(0, index));
				String queue_RX = getPortInDec(queueStr.substring(index+1));

				al_receiveQ.add(queue_RX);
				al_sendQ.add(queueattach);
				// All nine lists are appended together, so each index describes one socket.
				al_remote.add(ipAddr);
				al_state_local.add(status);
				al_local.add(localIpPortNo);
				al_localIps.add(localIp);
				al_localPorts.add(localPort);
				al_remoteIps.add(ipAddr);
				al_remotePorts.add(remotePort);
			}
		}//end of try
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/*
	 * ESTABLISHED
	 * SYN_SENT
	 * SYN_RECEIVED
	 * FIN_WAIT1
	 * FIN_WAIT2
	 * TIME_WAIT
	 * CLOSE
	 * CLOSE_WAIT
	 * LAST_ACK
	 * LISTEN
	 * CLOSING
	 * UNKNOWN
	 */
	private String getStatus(String stat)
	{
		String status = "-";
		try
		{
			if(stat == null || stat.trim().length() <= 0)
				return status;


			stat = stat.trim();
			if(stat.equalsIgnoreCase("01"))
			{
				status = "ESTABLISHED";
			}
			else if(stat.equalsIgnoreCase("02"))
			{
				status = "SYN_SENT";
			}
			else if(stat.equalsIgnoreCase("03"))
			{
				status = "SYN_RECEIVED";
			}
			else if(stat.equalsIgnoreCase("04"))
			{
				status = "FIN_WAIT1";
			}
			else if(stat.equalsIgnoreCase("05"))
			{
				status = "FIN_WAIT2";
			}
			else if(stat.equalsIgnoreCase("06"))
			{
				status = "TIME_WAIT";
			}
			else if(stat.equalsIgnoreCase("07"))
			{
				status = "CLOSE";
			}
			else if(stat.equalsIgnoreCase("08"))
			{
				status = "CLOSE_WAIT";
			}
			else if(stat.equalsIgnoreCase("09"))
			{
				status = "LAST_ACK";
			}
			else if(stat.equalsIgnoreCase("0A"))
			{
				status = "LISTEN";
			}
			else if(stat.equalsIgnoreCase("0B"))
			{
				status = "CLOSING";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}

	private String getIpAddressToDecForm(String ipAddr)
	{
		try
		{

			long ipAddrValue = Long.parseLong(ipAddr, 16);
			// /proc/net/tcp stores the IPv4 address as little-endian hex, so the four bytes are
			// reversed here. Example: "0100007F" parses to 0x0100007F and becomes 0x7F000001,
			// which prints as 127.0.0.1.
			ipAddrValue =(ipAddrValue << 24 | ipAddrValue << 8 & 0x00FF0000 | ipAddrValue >> 8 & 0x0000FF00 | ipAddrValue >>> 24 );
			// Each octet is masked with 0xFF, so bits that the left shift pushes above 32 in the
			// long never reach the output.
			return (((ipAddrValue >> 24)& 0xFF) + "." + ((ipAddrValue >> 16)& 0xFF) + "." + ((ipAddrValue >> 8)& 0xFF) + "." + (ipAddrValue & 0xFF));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "0.0.0.0";
	}

	private String getPortInDec(String portStr)
	{
		String portNo = "0";
		try
		{
			// The port field is hex. Example: "0050" gives 80, and "1F90" gives 8080. An
			// unparsable value leaves "0".
			int port = Integer.parseInt(portStr, 16);
			portNo = String.valueOf(port);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return portNo;
	}
	/** Method to parse the Local IPs and ports from the output
	 * The info is then stored in the lists al_localIps and al_localPorts
	 */
	public void getLocalIpPorts()
	{
		String str_t = "";
		al_localIps = new ArrayList();//holds the local ips
		al_localPorts = new ArrayList();//holds the local ports

		/* for windows and linux */
		if(isWindows || isLinux)
		{
			StringTokenizer st_t = null;
			for(int i = 0; i < al_local.size(); i++)
			{
				str_t = (String)al_local.get(i);

				st_t = new StringTokenizer(str_t ,":");
				ArrayList tmpAl = new ArrayList();

				while(st_t.hasMoreTokens())
					tmpAl.add(st_t.nextToken());

				// The last two colon-separated tokens are used as ip and port, so the IPv6 form
				// "::1:22" yields ip "1". Entries with fewer tokens are skipped, so these lists
				// may become shorter than al_local.
				if(tmpAl.size() >= 2)
				{
					str_t = (String)tmpAl.get(tmpAl.size()-2);//ip adderss
					al_localIps.add(str_t);

					str_t = (String)tmpAl.get(tmpAl.size()-1);//port
					al_localPorts.add(str_t);
				}

			}
		}
		/* for Sun, aix and hp-ux  */
		else if(isSun || isAixHp)
		{
			int dotIndex = -1;
			String port = null;
			for(int i = 0; i < al_local.size(); i++)
			{
				str_t = (String)al_local.get(i);

				dotIndex = str_t.lastIndexOf(".");
				port = str_t.substring(0, dotIndex);//ip adderss
				al_localIps.add(port);

				port = str_t.substring(dotIndex + 1);//port
				al_localPorts.add(port);

			}//end of for
		}
	}//end of method

	/** Method to parse the Remote IPs and ports from the output
	 * The info is then stored in the lists al_remoteIps and al_remotePorts
	 */
	public void getRemoteIpPorts()
	{
		String str_ip = null;
		al_remoteIps = new ArrayList();//holds the remote ips
		al_remotePorts = new ArrayList();

		/* for windows and linux */
		if(isWindows || isLinux)
		{
			StringTokenizer st = null;
			for(int i = 0; i < al_remote.size(); i++)
			{
				str_ip = (String)al_remote.get(i);
				st = new StringTokenizer(str_ip ,":");

				// The StringTokenizer built above is not used. The split comes from egTokenizer.
				ArrayList tmpAl = EgUtils.egTokenizer(str_ip , ":");

				if(tmpAl.size() >= 2)
				{
					String port = (String)tmpAl.get(tmpAl.size()-2);//ip adderss
					al_remoteIps.add(port);

					String portNo = (String)tmpAl.get(tmpAl.size()-1);//port
					al_remotePorts.add(portNo);
				}
			}
		}
		/* for sunos, aix and hpux */
		else if(isSun || isAixHp)
		{
			int dotIndex = -1;
			String portNo = null;
			for(int i = 0; i < al_remote.size(); i++)
			{
				str_ip = (String)al_remote.get(i);

				dotIndex = str_ip.lastIndexOf(".");
				// Remote entries without a dot, such as "*.*" variants, are skipped, so these
				// lists can be shorter than al_remote.
				if(dotIndex == -1)
				{
					continue;
				}

				portNo = str_ip.substring(0, dotIndex);
				al_remoteIps.add(portNo);

				portNo = str_ip.substring(dotIndex + 1);
				al_remotePorts.add(portNo);
			}//end of  for
		}
	}//end of method
}
