/*
 * Collects IP settings for each network interface whose name starts with "en" by running shell
 * commands and parsing their text output. computeMeasures groups the "ifconfig -a" lines under
 * each interface header and pulls out the IPv4 and IPv6 addresses and the mask. It gets the
 * hardware address from getPhyAddressOnAix through entstat, and gathers gateways from "netstat -rn
 * -f inet" rows whose interface column matches. A second pass adds the gateway list and the
 * resolv.conf nameservers from getDnsServerOnAix, then reports one ten-element row per interface
 * through addNewMeasure.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class IpSettings_cf extends GenericTest {
    /**
     * Command runner shared by computeMeasures and both helpers; it is assigned in the
     * constructor, so no command can run before construction completes.
     */
    EgUtilities egu = null;
    
    /**
     * Passes the arguments to the base class, declares eleven measures, marks the test as a
     * configuration-information test and obtains the command utility before any command runs.
     */
    public  IpSettings_cf(String[] args) {		
        super(args);
        this.setMeasureCount(11);
        this.setConfigInfoTestFlag(true);
        egu = egu.createInstance();
    }
    
    /**
     * Returns at once for agentless runs; otherwise any exception that escapes the parsing below
     * sets configError.
     */
    @Override
    public void computeMeasures(Hashtable measures) {
        
        if(meAgentless) {
            return;
        }
        
        try {
            // These placeholders fill the card type, status and speed columns, and nothing below
            // changes them, so those columns are always "-".
            String type = "-";
            String flags 	= "-";
            String speed 	= "-";
            
            // detailHashtable maps an interface name to its raw detail lines, finalHt maps it to
            // its ten-column row, and defGatewayHt maps it to its gateway list; all three use the
            // same trimmed name as key.
            Hashtable detailHashtable = new Hashtable();
            Hashtable finalHt = new Hashtable();
            Hashtable  defGatewayHt = new Hashtable();
            
            String ifconfig=new String("ifconfig -a");
            ArrayList ifconfigList = egu.getCommandOutputLines(ifconfig,true);
            if(debug) System.out.println("[IpSettings_cf] ifconfigList==>"+ifconfigList);
            // An empty or null listing ends the test with no rows and without flagging an error.
            if(ifconfigList == null || ifconfigList.size() == 0){
                return;
            }
            if(ifconfigList != null && ifconfigList.size() > 0){
                int findex=-1;
                String emt = "";
                int nooflines = ifconfigList.size();
                for (int kk = 0; kk<nooflines; kk++) {
                    String firstline = (String)ifconfigList.get(kk);
                    if(firstline==null||firstline.length()==0) continue;
                    String firstlinetmp = firstline.trim();
                    emt = "";
                    findex = kk;
                    // An interface block starts at a line such as "en0: flags=..."; the text
                    // before the first colon, "en0", becomes the key.
                    if(firstlinetmp.startsWith("en")){
                        StringTokenizer firststk = new StringTokenizer(firstlinetmp,":");
                        if(firststk.countTokens()>=1){
                            emt = firststk.nextToken();
                            if(emt==null||emt.length()==0) {emt = "";continue;}
                            else if(emt.startsWith("en")) emt = emt.trim();
                            else {
                                emt = "";
                                continue;
                            }
                            ArrayList newList = new ArrayList();
                            for(int ii=findex+1;ii<nooflines;ii++){
                                String st = (String)ifconfigList.get(ii);
                                if(st==null || st.length()==0) continue;
                                String newstr = "";
                                st = st.trim();
                                if(st.startsWith("lo")) continue;
                                else if(st.startsWith("en")) break;
                                else{
                                    newstr = st.trim();
                                    newList.add(newstr);
                                    
                                }
                            }
                            // A repeated header name replaces the earlier list, so only the last
                            // block for that name survives.
                            detailHashtable.put(emt,newList);
                        }
                    }
                }
                
                if(debug) System.out.println("[IpSettings_cf] detailHashtable==>"+detailHashtable);
                // Hashtable enumeration order is unspecified, so rows come out in no fixed
                // interface order.
                Enumeration keys = detailHashtable.keys();
                
                while(keys.hasMoreElements()){
                    String strCardType = "";
                    String strPhyAddress="-";
                    String strIpAddress = "";
                    String strSubnetMask = "";
                    String strDefGateway = "-";
                    String strDefgatewayMetric = "-";
                    String strDNS = "-";
                    String strSuffix= "-";
                    String ifcName= (String)keys.nextElement();
                    if(ifcName==null||ifcName.length()==0) continue;
                    ifcName=ifcName.trim();
                    ArrayList outData = (ArrayList)detailHashtable.get(ifcName);
                    if(debug) System.out.println("[IpSettings_cf] outData==>"+outData);
                    if(outData==null||outData.size()==0) continue;
                    int nofsize = outData.size();
                    String st="";
                    ArrayList arrIpList = new ArrayList();
                    String strTemp ="";
                    for(int i=0;i<nofsize;i++){
                        st = (String)outData.get(i);
                        if(st==null||st.length()==0) continue;
                        st=st.trim();
                        // inet6 must be tested before inet because "inet6" also starts with
                        // "inet". For "inet6 fe80::1/64" the second token is cut at "/" to give
                        // "fe80::1"; addresses with no "/" or starting with "::" are dropped.
                        if(st.startsWith("inet6")){
                            StringTokenizer stk = new StringTokenizer(st," ");
                            if(stk.countTokens()>=2){
                                st = stk.nextToken();
                                st = stk.nextToken();
                                if(st==null||st.length()==0) continue;
                                st = st.trim();
                                if(st.equals("0.0.0.0") || st.equals("127.0.0.1")) continue;
                                else {
                                    int id = st.indexOf("/");
                                    String ip1 = "";
                                    if(id >= 0) ip1 = st.substring(0,id);
                                    else continue;
                                    if (ip1 == null || ip1.length() == 0 || ip1.startsWith("::")) continue;
                                    arrIpList.add(ip1);
                                }
                            }
                        } else if(st.startsWith("inet")){
                            StringTokenizer stk = new StringTokenizer(st," ");
                            if(stk.countTokens()>=4){
                                st = stk.nextToken();
                                st = stk.nextToken();
                                if(st==null||st.length()==0) continue;
                                st = st.trim();
                                if(st.equals("0.0.0.0") || st.equals("127.0.0.1")) continue;
                                else strIpAddress = st;
                                
                                st = stk.nextToken();
                                st = stk.nextToken();
                                if(st.length()>0) strSubnetMask = st.trim();
                                arrIpList.add(strIpAddress);
                            }
                            if(debug) System.out.println("[IpSettings_cf] strSubnetMask==>"+strSubnetMask);
                        }
                    }
                    
                    
                    if(arrIpList!=null && arrIpList.size()> 0) {
                        strIpAddress = "";
                        st = "";
                        int nip = arrIpList.size();
                        for(int i1=0;i1<nip;i1++) {
                            st = (String)arrIpList.get(i1);
                            if(i1==0) strTemp = st;
                            else strTemp+=", "+st;
                        }
                        strIpAddress = strTemp;
                    }
                    if (debug) System.out.println("[IpSettings_cf] Final strIpAddress==>"+strIpAddress);
                    
                    
                    strCardType = type;
                    String strStatus = flags;
                    String strTransmitSpeed = speed;
                    
                    // Keeps "-" when the helper returns nothing usable.
                    st = getPhyAddressOnAix(ifcName);
                    if (st != null && st.length() > 0) strPhyAddress = st;
                   
                    // Column order matters: indexes 6 and 8 are overwritten in the second pass
                    // with the gateways and DNS servers, while metric and suffix stay "-".
                    ArrayList arrET = new ArrayList();
                    arrET.add(strCardType);
                    arrET.add(strPhyAddress);
                    arrET.add(strStatus);
                    arrET.add(strTransmitSpeed);
                    arrET.add(strIpAddress);
                    arrET.add(strSubnetMask);
                    arrET.add(strDefGateway);
                    arrET.add(strDefgatewayMetric);
                    arrET.add(strDNS);
                    arrET.add(strSuffix);
                    finalHt.put(ifcName,arrET);
                    if(debug) System.out.println("[IpSettings_cf] measures ifconfHt ==>"+finalHt);
                    
                    try{
                        // netstat runs again for each interface. When it returns no lines, the
                        // loop moves to the next interface without a defGatewayHt entry, so that
                        // row's gateway column becomes "-".
                        String netstatCmd = new String("netstat -rn -f inet");
                        ArrayList netstatList = egu.getCommandOutputLines(netstatCmd);
                        if(debug) System.out.println("[IpSettings_cf] DefaultGateway netstatList==>"+netstatList);
                        if(netstatList==null || netstatList.size()<=0){
                            continue;
                        }
                        
                        int nos = netstatList.size();
                        ArrayList defaultGWList = new ArrayList();
                        for(int i=0;i<nos;i++){
                            String st2 = (String)netstatList.get(i);
                            if(st2==null || st2.length()==0) continue;
                            st2 = st2.trim();
                            //Destination        Gateway           Flags    Refs     Use  If   Exp  Groups
                            if(st2.startsWith("--") || st2.startsWith("Rout")) continue;
                            if(st2.startsWith("Destination")) continue;
                            StringTokenizer stk2 = new StringTokenizer(st2, " ");
                            if(stk2.countTokens()>=8){
                                String gw_dest = stk2.nextToken();
                                String gw_addr = stk2.nextToken();
                                if (gw_addr == null || gw_addr.length() == 0) continue;
                                if (gw_addr.equalsIgnoreCase("0.0.0.0") || gw_addr.equalsIgnoreCase("127.0.0.1")) continue;
                                String gw_flags = stk2.nextToken();
                                String gw_refs = stk2.nextToken();
                                String gw_use = stk2.nextToken();
                                String gw_if = stk2.nextToken();
                                if (gw_if != null && gw_if.length() != 0) {
                                    if (gw_if.equalsIgnoreCase(ifcName)) {
                                        if (defaultGWList.contains(gw_addr)) continue;
                                        else if(arrIpList.contains(gw_addr)) continue;
                                        else defaultGWList.add(gw_addr);
                                    }
                                }
                            }
                        }
                        defGatewayHt.put(ifcName,defaultGWList);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                
                if(debug) System.out.println("[IpSettings_cf] defGatewayHt==>"+defGatewayHt);
                // Runs after every interface's gateways are known. arr is the list held in
                // finalHt, so the set calls update the row in place before it is reported.
                Enumeration enu2 = finalHt.keys();
                while (enu2.hasMoreElements()) {
                    String strKey = (String)enu2.nextElement();
                    ArrayList arr=(ArrayList)finalHt.get(strKey);
                    
                    ArrayList defGW = (ArrayList)defGatewayHt.get(strKey);
                    String strRetDefGateway = "-";
                    if(defGW!=null && defGW.size()>0){
                        int nofsize = defGW.size();
                        String j="";
                        String ret ="";
                        for(int ii=0;ii<nofsize;ii++) {
                            j = (String)defGW.get(ii);
                            if(ii==0) ret = j;
                            else ret += ", "+j;
                        }
                        strRetDefGateway = ret;
                    }
                    arr.set(6,strRetDefGateway);
                    
                    // resolv.conf is read again for each interface, and every row gets the same
                    // server list; an empty result is shown as "-".
                    String strDNSServer = getDnsServerOnAix();
                    if(debug) System.out.println("[IpSettings_cf] dnsServer==>"+strDNSServer);
                    if(strDNSServer == null || strDNSServer.trim().length() == 0) strDNSServer = "-";
                    arr.set(8,strDNSServer);
                    
                    if(debug) System.out.println("[IpSettings_cf] infoKey==>"+strKey+" "+arr);
                    addNewMeasure(strKey,arr);
                }
            }
        }catch(Exception exe){
            exe.printStackTrace();
            configError = true;
        }
    }
    
    private String getDnsServerOnAix(){
        String strDNSServer = "";
        try{
            String etcCmd = new String("cat /etc/resolv.conf");
            ArrayList etcCmdList = egu.getCommandOutputLines(etcCmd);
            if(debug) System.out.println("[IpSettings_cf] DnsServer etcCmdList==>"+etcCmdList);
                /*
                  nameserver 127.0.0.1
                  nameserver 192.168.2.100
                 */
            int nofsize = 0;
            String delim = "nameserver";
            String st3 = "";
            String st7 = "";
            
            if(etcCmdList!=null && etcCmdList.size()>0){
                nofsize = etcCmdList.size();
                for(int j=0;j<nofsize;j++){
                    st3 = (String)etcCmdList.get(j);
                    if(st3 == null || st3.length() == 0) continue;
                    st3 = st3.trim();
                    if(st3.indexOf("No nameservers found") >= 0){
                        //; No nameservers found;
                    }else{
                        // only a line that starts with it, not a comment
                        if(st3.startsWith(delim)){
                            //DNS server
                            StringTokenizer stk7 = new StringTokenizer(st3);
                            if(stk7.countTokens()>=2){
                                st7 = stk7.nextToken();
                                if(strDNSServer.length()==0) strDNSServer = stk7.nextToken();
                                else strDNSServer += ", "+stk7.nextToken();
                            }
                        }
                    }
                }
            }
            if(strDNSServer == null || strDNSServer.length() == 0) strDNSServer = "";
        }catch(Exception e){
            e.printStackTrace();
            strDNSServer = "";
        }
        return strDNSServer;
    }
    
    /**
     * Finds the adapter number from the interface name. The tokenizer treats 'e' and 'n' as
     * separate delimiter characters, so "en3" gives 3 and runs "entstat -d ent3 | grep 'Hardware
     * Address:'". The third token of the first output line, after "Hardware" and "Address:", is
     * returned. A name not starting with "en", a suffix that fails Integer.parseInt (the exception
     * is caught), or empty output all yield "-".
     */
    private String getPhyAddressOnAix(String dev) {
        String strPhyAddress = "-";
        
        try {
            if(dev.startsWith("en")){
                int sp = -1;
                String slotNo = "";
                StringTokenizer stkSlot = new StringTokenizer(dev, "en");
                if(stkSlot.countTokens()>=1){
                    slotNo = stkSlot.nextToken();
                    slotNo = slotNo.trim();
                    if(debug) System.out.println("[IpSettings_cf] slotNo==>"+slotNo);
                    if(slotNo!=null && slotNo.length()>0) sp = Integer.parseInt(slotNo);
                }
                if(sp>=0) {
                    String phyCmd = new String("entstat -d ent" + sp + " | grep 'Hardware Address:'");
                    ArrayList phyAddressList = egu.getCommandOutputLines(phyCmd);
                    if(debug) System.out.println("[IpSettings_cf] phyAddressList==>"+phyAddressList);
                    if (phyAddressList != null && phyAddressList.size()>0) {
                        String strHwOut = (String)phyAddressList.get(0);
                        if(strHwOut!=null && strHwOut.length()>0){
                            strHwOut = strHwOut.trim();
                            StringTokenizer stk = new StringTokenizer(strHwOut);
                            if (stk.countTokens()>=3) {
                                strHwOut = stk.nextToken();
                                strHwOut = stk.nextToken();
                                strHwOut = stk.nextToken();
                                if(strHwOut!=null && strHwOut.length()>0){
                                    strPhyAddress = strHwOut.trim();
                                }
                            }
                        }
                    }
                    if(debug) System.out.println("[IpSettings_cf] strPhyAddress==>"+strPhyAddress);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return strPhyAddress;
    }
    
    /**
     * Runs one collection using the command-line arguments and an empty measures table.
     */
    public static void main(String[] args) {
        
        IpSettings_cf ciTest = new IpSettings_cf(args);
        Hashtable measures = new Hashtable();
        ciTest.computeMeasures(measures);
        
    }
}
