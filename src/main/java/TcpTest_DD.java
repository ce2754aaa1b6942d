/*
 * Builds detailed-diagnosis rows for established TCP connections from the netstat lines held by a
 * TcpTest. Current_connections filters out headers and wildcard, listening and TIME_WAIT rows,
 * rejoins rows split across two lines, takes the remote address from ESTABLISHED and CLOSE_WAIT
 * rows by token position, and counts connections per remote. sorting orders those counts from
 * highest to lowest and keeps at most ddDisplayLimit rows, each a remote, fieldSep and its count.
 * Current_connections_dd adds each row with addLine and then uploads them.
 */
import com.eg.IPV6Helper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TcpTest_DD  extends EgTest_DD{

  /**
   * Set from uploadResults on each diagnosis call.
   */
  boolean uploadStatus = false;

  public TcpTest_DD(String Entity_DD) {
      super(Entity_DD);
  }


  /**
   * Scratch value reused while counting remotes; it holds the count just before each increment.
   */
  int countval=0;

   /*Builds the detailed diagnosis lines for the current connections
   *and uploads them
   */
   public void Current_connections_dd( String tem_siteName1, String tem_host1, String tem_entity1,String timeStamp1, String configuredName1,
                             String incidentId1, String entityId1, String alarmId1, String alarmStr1,String Entity1, EgTest SuperClass_Object)
   {
    ArrayList temp =null;

    // The test object must be a TcpTest, otherwise the cast throws ClassCastException.
    TcpTest testObject = (TcpTest)SuperClass_Object;
    // A null row list adds nothing, but the upload still runs.
    temp = Current_connections(testObject.al_DDOutput, testObject.reportNames, testObject.ddDisplayLimit);
    if(temp != null){
      for(int i =0;i<temp.size();i++){
        addLine((String)temp.get(i));
      }
     }
    // Upload exceptions are printed and logged, not rethrown.
    try {
      uploadStatus = uploadResults(tem_siteName1, tem_host1, timeStamp1, configuredName1,
                            incidentId1, entityId1, alarmId1, alarmStr1, Entity1);
      if(uploadStatus){
      }
    }
    catch (Exception ex)
    {
       ex.printStackTrace();
       logToErrorFile("Error","Exception while uploading");
    }

   }

  /*
   * Method to get All the Current connections TcpCurrentEstablished sessions
   */
  private ArrayList Current_connections(ArrayList output_Lines, boolean reportNames, int ddLimit)
  {
    // With no netstat lines it returns null, which the caller treats as no rows.
    if(output_Lines == null)return null;
    ArrayList proc_Lines= new ArrayList();
    String sepString = " ";
    String value = "";
    String preStr = "";
    String bufStr = "";

    int Line_Len = output_Lines.size();
    for(int m=0;m<Line_Len;m++)
    {
      String st = (String)output_Lines.get(m);
      if(st != null && st.length() != 0){
        st =st.trim();

        // Headers, wildcard-address rows, listening sockets and TIME_WAIT rows never count.
        if(st.startsWith("Active Connections") || st.startsWith("Proto")) continue;
        if(st.indexOf("0.0.0.0")>-1) continue;
        if(st.indexOf("LISTENING")>-1) continue;
        if(st.indexOf("TIME_WAIT")>-1) continue;

        StringTokenizer ST= new StringTokenizer(st, sepString);
        int len_ST = ST.countTokens();
        for(int i=0;i<len_ST ;i++)
        {
          if(i==len_ST-1)
          {
            value = ST.nextToken().trim();
            if ( value.indexOf(":") > 0)
            {
                if(bufStr.equalsIgnoreCase("")){
                  bufStr = bufStr + st;
                }else{
                  bufStr = bufStr + " " + st;
                }
            }
          }
          if (ST.hasMoreElements()) ST.nextToken();
        } // for

        if(st.indexOf("ESTABLISHED")>-1 || st.indexOf("CLOSE_WAIT") > -1)
        {
          ST= new StringTokenizer(st, sepString);
          len_ST = ST.countTokens();
          preStr = "";
             // A row holding only the state is prefixed with the buffered text, giving the
             // four-token shape, and the buffer is cleared.
             if( len_ST == 1 && bufStr != null && bufStr.length() > 0 ){
                 st = bufStr + " " + st;
              ST= new StringTokenizer(st, sepString);
                 len_ST = ST.countTokens();
                 bufStr="";
             }
		     // Token count decides where the remote address is: 4 tokens puts it 3rd, 6 tokens
		     // puts it 5th (CLOSE_WAIT rows of that shape are dropped), more than 6 puts it 2nd;
		     // rows of any other count are dropped.
		     if(len_ST == 4) {
		        // Four tokens, protocol, local, remote, state: the third is the remote address.
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        value = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		      }
		   else if(len_ST == 6)
		     {
		        if(st.indexOf("CLOSE_WAIT") > -1 ) continue;
		        // Six tokens, as in "tcp 0 0 local remote ESTABLISHED": the fifth is the remote
		        // address.
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        value = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		     }

		   else if(len_ST >6)
		     {
		        // More than six tokens: the second token is taken as the address and the next five
		        // are consumed and ignored.
		        preStr = ST.nextToken().trim(); //Skipping Protocol
		        value = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		        preStr = ST.nextToken().trim();
		     }
		   else continue;
			// Values starting with a dot are skipped.
			if(value.startsWith("."))  continue;

          if( (value.lastIndexOf(":") > -1))
          {
            boolean ipFlag;
            boolean ipv6flag;
			StringTokenizer stCol = new StringTokenizer(value,".");
	        int stTk1 = stCol.countTokens();
	        if(stTk1 <= 4 && stTk1 != 2)
	        {
             preStr = (value.substring(0,value.lastIndexOf(":"))).trim();
             ipFlag = false;
             value="";
             // Without names, the host part is kept as is only if it is an IPv4 or IPv6 address;
             // otherwise its colon-separated pieces are searched for the first IPv4 address, and
             // if none is found an empty string is counted, which sorting later skips.
             if(reportNames == false)
              {
                ipFlag = isIpAddress(preStr);
                ipv6flag = IPV6Helper.validateIPV6(preStr);
                if( ipFlag == true || ipv6flag)
                {
                value="";
                value=preStr;
                }else{
                     StringTokenizer ST1s= new StringTokenizer(preStr, ":");
                     while(ST1s.hasMoreTokens()){
                      String st1s =  ST1s.nextToken();
                      if(st1s !=null){
                        if(isIpAddress(st1s)){
                          value=st1s;
                          break;
                        }
                      }
                    }
                }
                proc_Lines.add(value);
             }
             else
             {
                // With names on, the host part is added unchecked.
                proc_Lines.add(preStr);
             }
          }
          else if(reportNames == false)
          {
             // Two parts or more than four: the text after the last dot is taken as the port and
             // the rest is kept only if it passes an address check; with names on such values are
             // dropped.
             preStr = (value.substring(0,value.lastIndexOf("."))).trim();
             ipFlag = isIpAddress(preStr);
             ipv6flag = IPV6Helper.validateIPV6(preStr);
             if( ipFlag == true || ipv6flag)
              {
                value="";
                value=preStr;
                proc_Lines.add(value);
              }
           }
          }
          else
          {
             value=(value.substring(0,value.lastIndexOf("."))).trim();
             proc_Lines.add(value);
          }
         }
      }
    }


	   Hashtable temp_TotalHashTable = new Hashtable();
	  for(int k=0;k<proc_Lines.size();k++)
	  {
	    String s1=(String)proc_Lines.get(k);
	    if(temp_TotalHashTable.containsKey(s1))
	    {
	      countval = ((Integer)temp_TotalHashTable.get(s1)).intValue();
	      temp_TotalHashTable.put(s1,new Integer(countval+1));
	    }
	    else
	    {
	      temp_TotalHashTable.put(s1,new Integer(1));
	    }
	  }
    ArrayList allLines = sorting(temp_TotalHashTable, ddLimit);
    return allLines;
     }


	public boolean isIpAddress(String from)
	{
	    StringTokenizer st_ip = new StringTokenizer(from, ".");
    	    int ip_ToCount = st_ip.countTokens();

    	    if( ip_ToCount != 4) return false;
    	    else{
    	    	ip_ToCount = st_ip.countTokens();
    	    	for(int s=0; s< ip_ToCount; s++){
    	    			try{
    	    			String out = st_ip.nextToken();
    	    			int num = Integer.parseInt(out);

    	    			if(num > 255 || num < 0){
    	    				return false;
    	    				}
				}
		  	catch(Exception e){
		  		return false;
		  		}
			}//for
    	    }//else

	    return true;
	}




  /**
   * Returns null for a null or empty table; otherwise copies non-empty keys and counts into
   * parallel arrays, sorts them by count and formats at most ddLimit rows.
   */
  public ArrayList sorting(Hashtable temp_Hash, int ddLimit){
    if(temp_Hash == null || temp_Hash.size() == 0) return null;
    int newSize = 0;

    ArrayList temp_ArrayList = new ArrayList();

  	int array_TotalSize = temp_Hash.size();
  	// Arrays are sized to the whole table; skipped empty keys leave unused slots at the end.
  	int Array_values[] = new int[array_TotalSize];
  	String Array_Entry_key[] = new String[array_TotalSize];

  	String key = "";
  	String temp_Str_2="";
  	int temp_Int_1;


  	Enumeration k = temp_Hash.keys();
  	int i=0;
  	while(k.hasMoreElements()){
  		key = (String)k.nextElement();
  		// An empty key is skipped; only the i slots filled are sorted and listed.
  		if(key == null || key.length() <= 0) continue;
  		int value = ((Integer)temp_Hash.get(key)).intValue();
  		Array_Entry_key[i] = key;
  		Array_values[i] = value;
  		i += 1;
  	}//while

	// sort by count, highest first
	newSize = i;
	// For each j, every earlier slot i holding a smaller count is swapped with slot j, which keeps
	// the prefix in descending order: counts 5, 3, 1 followed by 4 become 5, 4, 3, 1.
	for(int j=0;j< newSize;j++){
		for(i=0;i<j;i++){
			if(Array_values[j] > Array_values[i]){
				temp_Str_2 = Array_Entry_key[j];
      			Array_Entry_key[j] = Array_Entry_key[i];
      			Array_Entry_key[i] = temp_Str_2;

      			temp_Int_1 = Array_values[j];
      			Array_values[j] = Array_values[i];
      			Array_values[i] = temp_Int_1;

			}
		}
	}

   		int sz_detls = 0;
   		String str = "";
		for( int n=0; n< newSize; n++){
			 // A limit of 0 or less yields an empty list.
			 if(sz_detls >=ddLimit) break;
			 str = Array_Entry_key[n] + fieldSep + Array_values[n];
			 temp_ArrayList.add(str);
			 sz_detls += 1;
		}

       return temp_ArrayList;

  }

  }
