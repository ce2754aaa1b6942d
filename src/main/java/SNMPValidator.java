/*
 * Validates one SNMP monitoring target as soon as it is constructed. The constructor turns
 * "-name:value" arguments into connection settings, reads a reachability switch from eg_tests.ini,
 * and passes control to validateBIGIPDevices, validateFortigateDevices or validate, chosen by
 * component type. Each routine may first call isIPReachable, then walks the configured OID through
 * isValidOID. On failure it probes a MIB-II OID and, for some types, type-specific OIDs, to
 * explain the failure. Results build up as "label$#$result" strings in validationMsgs, which the
 * getters return. isValidOID and checkNetFlowSupport share fields such as snmpVersion, errorMsg
 * and validationErrorMsg, so the last call made decides what they hold.
 */
import com.eg.IniFile;
import com.eg.snmpgetsubtree;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * All work happens inside the constructor, so a caller only builds the object and then reads
 * getValidationMsgs. The fields are public and are set once by argument parsing, then read by
 * every walk.
 */
public class SNMPValidator extends EgServerValidator
{

    /**
     * Community string sent after "-c" in v1 and v2 walks. It defaults to "public", and the
     * constructor turns an explicitly empty value into "none".
     */
    public String community;
    public String snmpWalkCmd;
    /**
     * Filled by each successful isValidOID call. Each element is the part of a returned OID that
     * follows the requested OID, with the separating dot removed. rhs holds the matching values at
     * the same index.
     */
    public String lhs[];
    /**
     * Values parallel to lhs. Quoted values are joined across walk output lines and stripped of
     * their quotes. Both arrays are reset to null at the start of every isValidOID call and stay
     * null when the walk returns nothing.
     */
    public String rhs[];
    /**
     * When true, isValidOID and checkNetFlowSupport overwrite snmpVersion with "v2" before
     * building their arguments, so any -snmpversion value is ignored for every walk.
     */
    public boolean isSnmpV2;
    private EgUtilities egutil;
    /**
     * Timeout handed to every snmpgetsubtree instance and to egutil. It keeps its default of 1
     * unless the timeout string parses as an integer.
     */
    private int timeOut;
    /**
     * Kept as a string because it is copied straight into the walk arguments after "-p". The
     * constructor resets it to "161" when it does not parse as an integer.
     */
    public String snmpPortNo;
    public String test;
    public String compType;
    public String host;
    /**
     * Set only by -snmpPort. Unlike snmpPortNo it is never reset, so the status key uses the raw
     * argument text.
     */
    public String port;
    public String timeout;
    public String oid;
    /**
     * Last element of every argument array. It becomes "udp" or "tcp" only when -data_over_tcp is
     * given, and otherwise stays empty.
     */
    public String transportLayer;
    /**
     * Probe OID that the messages call MIB-II. If it answers while the configured OID does not,
     * the messages blame the specific OID rather than the credentials or the host.
     */
    public String defaultOID;
    /**
     * Passed to checkNetFlowSupport only when isNetFlowSupportToBeValidated was set while parsing
     * -test.
     */
    public String netFlowOID;
    /**
     * Passed to checkNetFlowSupport only when isNBarSupportToBeValidated was set while parsing
     * -test.
     */
    public String nBarOID;
    public String reportingName;
    public String isAgentLess;
    public String alMode;
    public String alUser;
    public String alPassword;
    public boolean meAgentLess;
    /**
     * Output of the whole validation. Most entries have the form "label$#$result", but the
     * ping-disabled note in the failure paths has no "$#$" separator. The constructor creates the
     * list twice before dispatch, so only entries added by the chosen routine remain.
     */
    public ArrayList validationMsgs;
    /**
     * Subject and key are passed to logMsgToStatusFile only when the host is found unreachable.
     */
    public String subject;
    public String key;
    public String errorMsg;
    /**
     * Error text for the most recent failed walk. Every ":" in it is replaced by "|colon|" before
     * it is stored, and the routines copy it into the "OID and other parameters" message.
     */
    public String validationMsg;
    public String validationErrorMsg;
    public boolean isWindowsOS;
    public boolean isFromManager;
    /**
     * Cleared when host is not a dotted four-part number as judged by isIpAddress. A host name or
     * an empty host both clear it.
     */
    public boolean isTargetIp;
    public boolean isNetFlowSupportToBeValidated;
    public boolean isNBarSupportToBeValidated;
    /**
     * Taken from the AGENT_SETTINGS key in eg_tests.ini. It is true only when that value is "yes",
     * and it decides whether each routine calls isIPReachable before walking.
     */
    public boolean isIPReachabilityEnabled;
    /**
     * Opened on the agent's eg_tests.ini under the install directory when the object is built. The
     * constructor reads it once, before dispatch.
     */
    IniFile file;
    public String username;
    public String authPass;
    public String authType;
    public String context;
    /**
     * "v1" or "v2", compared case-insensitively, selects the community layout. Any other text
     * selects the SNMPv3 layout, and isEncryptionEnabled then decides between the short and the
     * long argument form.
     */
    public String snmpVersion;
    public String encryptType;
    public String encryptPass;
    /**
     * Set by -encryptflag only when its value is "true". It adds "-x" and "-X" with encryptType
     * and encryptPass to the v3 arguments.
     */
    public boolean isEncryptionEnabled;
    /**
     * Set to the walked OID, after any trailing ".0" is removed, by each isValidOID call that gets
     * as far as parsing.
     */
    public String mibName;
    /**
     * Raw -context text shown in error messages. The context field holds the same text, except
     * that empty or "none" becomes an empty string.
     */
    public String contextValue;
    public boolean isPortRelevantTest;
    /**
     * "yes" or "no" from -engineid, and empty when the flag is absent. Only the v3 layouts of
     * isValidOID pass it, and checkNetFlowSupport leaves it out.
     */
    public String engineIDVal;
    /**
     * Display name of the configured component type, used in the messages of the type-specific
     * routines. It stays empty for types that go to validate.
     */
    private String compUIName;

    /**
     * Each element of args must contain a colon: without one, indexOf returns -1 and substring(0,
     * -1) throws before any validation runs. Parameters are handled in array order, and
     * unrecognised names are skipped.
     */
    public SNMPValidator(String args[], Boolean isSnmpV2)
    {
        // The superclass gets the raw arguments first. ipStacktrace, sid and the helper methods
        // used later come from there.
        super(args);
        community = "public";
        snmpWalkCmd = "snmpgetsubtree";
        this.isSnmpV2 = isSnmpV2.booleanValue();
        egutil = EgUtilities.createInstance();
        timeOut = 1;
        snmpPortNo = "161";
        test = "";
        compType = "";
        host = "";
        port = "";
        timeout = "";
        oid = "";
        transportLayer = "";
        defaultOID = ".1.3.6.1.2.1.1.1";
        netFlowOID = ".1.3.6.1.4.1.9.9.387.1.7.2";
        nBarOID = ".1.3.6.1.4.1.9.9.244.1.1.1.1.1.1";
        reportingName = "";
        isAgentLess = "";
        alMode = "";
        alUser = "";
        alPassword = "";
        meAgentLess = false;
        validationMsgs = null;
        subject = "WORKING_TESTS";
        key = "";
        errorMsg = "error";
        validationMsg = "";
        validationErrorMsg = "";
        isWindowsOS = false;
        isFromManager = false;
        isTargetIp = true;
        isNetFlowSupportToBeValidated = false;
        isNBarSupportToBeValidated = false;
        isIPReachabilityEnabled = true;
        file = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
        username = null;
        authPass = null;
        authType = null;
        context = null;
        snmpVersion = "v1";
        encryptType = null;
        encryptPass = null;
        isEncryptionEnabled = false;
        contextValue = "";
        isPortRelevantTest = false;
        engineIDVal = "";
        compUIName = "";
        // Replaces the null assigned a few steps earlier. The list is allocated again after
        // parsing, before any routine appends to it.
        validationMsgs = new ArrayList();
        if(args != null && args.length > 0)
        {
            for(int i = 0; i < args.length; i++)
            {
                String value = args[i];
                // The value is split at the first colon only, so later colons stay in the value.
                // For example "-host:fe80::1" gives parameter "-host" and value "fe80::1". The
                // value is not trimmed, while the parameter name is.
                String parameter = value.substring(0, value.indexOf(":"));
                String val = value.substring(value.indexOf(":") + 1);
                parameter = parameter.trim();
                if(parameter != null && parameter.equalsIgnoreCase("-host"))
                {
                    host = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-snmpPort"))
                {
                    // Both fields take the same text. snmpPortNo may later revert to "161" if it
                    // is not numeric, but port keeps what was given.
                    snmpPortNo = val;
                    port = snmpPortNo;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-timeout"))
                {
                    timeout = "1";
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-snmpversion"))
                {
                    snmpVersion = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-snmpCommunity"))
                {
                    community = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-context"))
                {
                    contextValue = val;
                    // Empty text or "none" means no v3 context, sent as an empty string after
                    // "-n". The raw text is still kept in contextValue for messages.
                    if(val == null || val.length() == 0 || val.equalsIgnoreCase("none"))
                        context = "";
                    else
                        context = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-username"))
                {
                    username = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-data_over_tcp"))
                {
                    String isDataOverTCP = val;
                    // Only "yes", compared case-insensitively, selects TCP. Any other value, such
                    // as "no" or "true", selects UDP.
                    if(isDataOverTCP == null || !isDataOverTCP.equalsIgnoreCase("yes"))
                        transportLayer = "udp";
                    else
                        transportLayer = "tcp";
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-authpass"))
                {
                    // The argument arrives encrypted and is decrypted here. Anything from the
                    // first "~EG~" on is dropped: a decrypted "pw~EG~tail" becomes "pw".
                    String authenPassword = EgCrypt.decrypt(val);
                    if(authenPassword.indexOf("~EG~") != -1)
                        authenPassword = authenPassword.substring(0, authenPassword.indexOf("~EG~"));
                    authPass = authenPassword;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-authtype"))
                {
                    authType = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-oidvalue"))
                {
                    // -oidvalue and -oid fill the same field, so when both are present the one
                    // later in args wins.
                    oid = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-oid"))
                {
                    oid = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-agentless"))
                {
                    isAgentLess = val;
                    // Only "y", compared case-insensitively, maps to "true". Every other value,
                    // including "yes", maps to "false".
                    if(isAgentLess != null && isAgentLess.equalsIgnoreCase("y"))
                    {
                        isAgentLess = "true";
                        continue;
                    } else
                    {
                        isAgentLess = "false";
                        continue;
                    }
                }
                if(parameter != null && parameter.equalsIgnoreCase("-encryptflag"))
                {
                    alMode = val;
                    // alMode keeps the raw flag text. Only the exact word "true", ignoring case,
                    // turns encryption on.
                    if(alMode.equalsIgnoreCase("true"))
                        isEncryptionEnabled = true;
                    else
                        isEncryptionEnabled = false;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-encrypttype"))
                {
                    encryptType = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-encryptpassword"))
                {
                    // Decrypted and cut at "~EG~" the same way as the authentication password.
                    String encryptPassword = EgCrypt.decrypt(val);
                    if(encryptPassword.indexOf("~EG~") != -1)
                        encryptPassword = encryptPassword.substring(0, encryptPassword.indexOf("~EG~"));
                    encryptPass = encryptPassword;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-test"))
                {
                    test = val;
                    // compType is read here as parsing has left it, so the support flags are set
                    // only when -componenttype comes earlier in args than -test. The test value
                    // must then contain "@", and the text before it is the test name, for example
                    // "NBarTest@x" gives "NBarTest".
                    if(compType != null && compType.toLowerCase().indexOf("cisco") > -1)
                    {
                        String testName = val.substring(0, val.indexOf("@"));
                        if(testName.equalsIgnoreCase("NetFlowTest") || testName.equalsIgnoreCase("TopSrcFlowTest") || testName.equalsIgnoreCase("TopDstFlowTest"))
                            isNetFlowSupportToBeValidated = true;
                        if(testName.equalsIgnoreCase("NBarTest"))
                            isNBarSupportToBeValidated = true;
                    }
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-componenttype"))
                {
                    compType = val;
                    continue;
                }
                if(parameter != null && parameter.equalsIgnoreCase("-engineid"))
                {
                    String engineIDFlag = val;
                    // The flag is trimmed and accepts "true" or "yes" in any case. Any other text
                    // gives "no".
                    if(engineIDFlag != null && (engineIDFlag.trim().equalsIgnoreCase("true") || engineIDFlag.trim().equalsIgnoreCase("yes")))
                        engineIDVal = "yes";
                    else
                        engineIDVal = "no";
                }
            }

        }
        if(System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
            isWindowsOS = true;
        // An empty -snmpCommunity value is sent as "none" instead of an empty argument.
        if(community == null || community.equals(""))
            community = "none";
        try
        {
            // The parsed number is not kept. The parse only checks the text, and a failure resets
            // the port to "161".
            int portnumber = Integer.parseInt(snmpPortNo);
        }
        catch(NumberFormatException e)
        {
            snmpPortNo = "161";
            e.printStackTrace();
        }
        // timeout stays empty unless -timeout was given. Parsing "" throws, the exception is
        // swallowed, and timeOut keeps its default of 1.
        if(timeout != null)
            try
            {
                timeOut = Integer.parseInt(timeout);
            }
            catch(Exception exception) { }
        else
        if(timeout == null)
        {
            String egSNMPTimeOutStr = System.getProperty("SNMPTIMEOUT");
            int egSNMPTimeOut = 0;
            if(egSNMPTimeOutStr != null)
                try
                {
                    egSNMPTimeOut = Integer.parseInt(egSNMPTimeOutStr);
                }
                catch(Exception exception1) { }
        }
        // The helper uses the same timeout as the walks.
        egutil.setTimeout(timeOut);
        if(!isIpAddress(host))
            isTargetIp = false;
        // The key joins test, reportingName, port and the inherited sid. For example test "T@a",
        // an empty reportingName and port "161" give "T@a#~#:161:" followed by sid.
        key = test + "#~#" + reportingName + ":" + port + ":" + sid;
        validationMsgs = new ArrayList();
        String isIPTargetVal = file.getValue("AGENT_SETTINGS", "IPReachabilityCheckForSNMPValidator");
        isIPTargetVal = isIPTargetVal.trim();
        // Any value other than "yes", compared case-insensitively, turns the reachability check
        // off. Every routine then skips isIPReachable and tags its messages as "ICMP ping request
        // disabled".
        if(isIPTargetVal != null && isIPTargetVal.equalsIgnoreCase("yes"))
            isIPReachabilityEnabled = true;
        else
            isIPReachabilityEnabled = false;
        // Dispatch by component type, compared case-insensitively. Four types go to
        // validateBIGIPDevices and two to validateFortigateDevices, each after setting compUIName.
        // Every other type, including an empty one, goes to validate, which has no type-specific
        // probes.
        if(compType != null && (compType.equalsIgnoreCase("F5TrafficManager") || compType.equalsIgnoreCase("F5_BigIp_server") || compType.equalsIgnoreCase("BigIP_APM") || compType.equalsIgnoreCase("BIGIP_GTM")))
        {
            if(compType.equalsIgnoreCase("F5TrafficManager"))
                compUIName = "F5 BIG-IP Traffic Manager";
            if(compType.equalsIgnoreCase("F5_BigIp_server"))
                compUIName = "F5 BIG-IP";
            if(compType.equalsIgnoreCase("BigIP_APM"))
                compUIName = "BIG-IP APM";
            if(compType.equalsIgnoreCase("BIGIP_GTM"))
                compUIName = "BIG-IP GTM";
            validateBIGIPDevices();
        } else
        if(compType != null && (compType.equalsIgnoreCase("FgFn_Firewall") || compType.equalsIgnoreCase("Fortigate_firewall")))
        {
            if(compType.equalsIgnoreCase("FgFn_Firewall"))
                compUIName = "Fortigate Firewall/Wireless Controller";
            if(compType.equalsIgnoreCase("Fortigate_firewall"))
                compUIName = "Fortigate Firewall 3x";
            validateFortigateDevices();
        } else
        {
            validate();
        }
    }

    /**
     * Generic routine. It records host and OID status and, when the -test flags asked for it, runs
     * the two support checks. Every exit path leaves its messages in validationMsgs, and any
     * exception is printed so that the messages gathered so far still stand.
     */
    public void validate()
    {
        try
        {
            if(isIPReachabilityEnabled)
            {
                // An unreachable host is also written to the status file under subject and key.
                // The two messages added here end the routine before any walk is tried.
                if(!isIPReachable())
                {
                    errorMsg = "Host IP/Name '" + host + "' is invalid or  Host IP/Name is unreachable" + "#" + "Stack Trace: " + ipStacktrace + "#" + getCurrentTime();
                    logMsgToStatusFile(subject, key, errorMsg);
                    validationMsgs.add("Host IP/Name$#$Host IP/Name  '" + host + "' is invalid or Host IP/Name is unreachable");
                    validationMsgs.add("OID and other Parameters$#$NA");
                    return;
                }
                if(!isValidOID(oid))
                {
                    validationMsgs.add("Host IP/Name$#$OK");
                    // Probing defaultOID separates a wrong OID from a device that does not answer
                    // SNMP at all. The result chooses between the two wordings of the final
                    // message.
                    boolean isNetflowOIDValid = isValidOID(defaultOID);
                    if(isNetFlowSupportToBeValidated)
                    {
                        // In this failure branch the support results are labelled "Support" with
                        // "failed" or "OK". The success path below labels them "Enabled".
                        boolean snmpWalkSuccess = checkNetFlowSupport(netFlowOID);
                        if(!snmpWalkSuccess)
                            validationMsgs.add("NetFlow Support$#$failed");
                        else
                            validationMsgs.add("NetFlow Support$#$OK");
                    }
                    if(isNBarSupportToBeValidated)
                    {
                        boolean snmpWalkSuccess = checkNetFlowSupport(nBarOID);
                        if(!snmpWalkSuccess)
                            validationMsgs.add("NBar Support$#$failed");
                        else
                            validationMsgs.add("NBar Support$#$OK");
                    }
                    // checkNetFlowSupport can also write validationErrorMsg. The text appended in
                    // the else branch therefore comes from whichever probe ran last, so reordering
                    // these calls changes the message.
                    if(isNetflowOIDValid)
                        validationMsgs.add("OID and other parameters$#$Snmp walk failed for OID '" + oid + "',but worked for MIB-II OIDs. Please check if SNMP is enabled for the OID '" + oid + "'");
                    else
                        validationMsgs.add("OID and other parameters$#$" + validationErrorMsg);
                    return;
                }
                // Success path with the reachability check on. Execution falls through to the
                // support checks below.
                validationMsgs.add("Host IP/Name$#$OK");
                validationMsgs.add("OID and other parameters$#$OK");
            } else
            {
                // Reachability check off: the walk alone decides the result, and the host message
                // becomes a ping-disabled note.
                if(!isValidOID(oid))
                {
                    validationMsgs.add("ICMP ping request disabled for this Host IP/Name ");
                    boolean isNetflowOIDValid = isValidOID(defaultOID);
                    if(isNetFlowSupportToBeValidated)
                    {
                        boolean snmpWalkSuccess = checkNetFlowSupport(netFlowOID);
                        if(!snmpWalkSuccess)
                            validationMsgs.add("NetFlow Support$#$failed");
                        else
                            validationMsgs.add("NetFlow Support$#$OK");
                    }
                    if(isNBarSupportToBeValidated)
                    {
                        boolean snmpWalkSuccess = checkNetFlowSupport(nBarOID);
                        if(!snmpWalkSuccess)
                            validationMsgs.add("NBar Support$#$failed");
                        else
                            validationMsgs.add("NBar Support$#$OK");
                    }
                    if(isNetflowOIDValid)
                        validationMsgs.add("OID and other parameters$#$Snmp walk failed for OID '" + oid + "',but worked for MIB-II OIDs. Please check if SNMP is enabled for the OID '" + oid + "'");
                    else
                        validationMsgs.add("OID and other parameters$#$" + validationErrorMsg);
                    return;
                }
                validationMsgs.add("OID and other parameters$#$OK");
                validationMsgs.add("ICMP ping request disabled for this $#$Host IP/Name  " + host);
            }
            // Reached only after the configured OID walked successfully, in either branch above.
            if(isNetFlowSupportToBeValidated)
            {
                boolean snmpWalkSuccess = checkNetFlowSupport(netFlowOID);
                if(!snmpWalkSuccess)
                    validationMsgs.add("NetFlow Enabled$#$NetFlow support not available");
                else
                    validationMsgs.add("NetFlow Enabled$#$OK");
            }
            if(isNBarSupportToBeValidated)
            {
                boolean snmpWalkSuccessNBAR = checkNetFlowSupport(nBarOID);
                if(!snmpWalkSuccessNBAR)
                    validationMsgs.add("NBar Enabled$#$NBar support not available");
                else
                    validationMsgs.add("Nbar Enabled$#$OK");
            }
        }
        catch(Exception e)
        {
            // Exceptions are only printed. The list keeps whatever was added before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Same skeleton as validate, without the support checks. When the configured OID fails, it
     * probes four type-specific OIDs in fixed order and skips the one for the configured type. The
     * first OID that answers produces four messages recommending that the component be added again
     * under the type it matched.
     */
    public void validateBIGIPDevices()
    {
        try
        {
            // Holds the defaultOID probe result. It chooses between "OK" and "failed" for the
            // MIB-II message, and the recommendation is given either way.
            boolean isNetflowOIDValid;
            if(isIPReachabilityEnabled)
            {
                if(!isIPReachable())
                {
                    errorMsg = "Host IP/Name '" + host + "' is invalid or  Host IP/Name is unreachable" + "#" + "Stack Trace: " + ipStacktrace + "#" + getCurrentTime();
                    logMsgToStatusFile(subject, key, errorMsg);
                    validationMsgs.add("Host IP/Name$#$Host IP/Name  '" + host + "' is invalid or Host IP/Name is unreachable");
                    validationMsgs.add("OID and other Parameters$#$NA");
                    return;
                }
                if(!isValidOID(oid))
                {
                    validationMsgs.add("Host IP/Name$#$OK");
                    // Order matters: the first probe that answers wins. For example with compType
                    // "BigIP_APM", if both the first and the second OID answer, the message
                    // recommends the type named in the first branch. The second OID is never
                    // probed for "BigIP_APM" because its branch excludes that type.
                    if(!compType.equalsIgnoreCase("F5_BigIp_server") && isValidOID(".1.3.6.1.4.1.3375.1.1.1.1.1"))
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("F5 BIG-IP$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " add it as a F5 BIG-IP component");
                        } else
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("F5 BIG-IP$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP component");
                        }
                    } else
                    if(!compType.equalsIgnoreCase("BigIP_APM") && isValidOID(".1.3.6.1.4.1.3375.2.6.1.1.2"))
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("BIG-IP APM$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP APM component");
                        } else
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("BIG-IP APM$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP APM component");
                        }
                    } else
                    if(!compType.equalsIgnoreCase("BIGIP_GTM") && isValidOID(".1.3.6.1.4.1.3375.2.3.1.2.1.2"))
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("BIG-IP GTM$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP GTM component");
                        } else
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("BIG-IP GTM$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP GTM component");
                        }
                    } else
                    if(!compType.equalsIgnoreCase("F5TrafficManager") && isValidOID(".1.3.6.1.4.1.3375.2.1.4.3"))
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("F5 BIG-IP Traffic Manager$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP Traffic Manager component");
                        } else
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("F5 BIG-IP Traffic Manager$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP Traffic Manager component");
                        }
                    } else
                    {
                        // No type-specific OID answered. The result falls back to the generic
                        // wording, and when MIB-II also fails it shows the text left in
                        // validationErrorMsg.
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add("OID and other parameters$#$Snmp walk failed for OID '" + oid + "'. " + "Please check if SNMP is enabled for the OID '" + oid + "'");
                        } else
                        {
                            validationMsgs.add("OID and other parameters$#$" + validationErrorMsg);
                        }
                    }
                    return;
                }
                // Success with the reachability check on. The routine returns here, so the
                // ping-disabled path below runs only when the check is off.
                validationMsgs.add("Host IP/Name$#$OK");
                validationMsgs.add("OID and other parameters$#$OK");
                return;
            }
            // Reachability check off: a successful walk is reported at once with the ping-disabled
            // note.
            if(isValidOID(oid))
            {
                validationMsgs.add("OID and other parameters$#$OK");
                validationMsgs.add("ICMP ping request disabled for this $#$Host IP/Name  " + host);
                return;
            }
            // Failure with the check off. The ping note is added without a "$#$" separator, then
            // the same probe sequence as above runs.
            validationMsgs.add("ICMP ping request disabled for this Host IP/Name ");
            if(!compType.equalsIgnoreCase("F5_BigIp_server") && isValidOID(".1.3.6.1.4.1.3375.1.1.1.1.1"))
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("F5 BIG-IP$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP component");
                } else
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("F5 BIG-IP$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP component");
                }
            } else
            if(!compType.equalsIgnoreCase("BigIP_APM") && isValidOID(".1.3.6.1.4.1.3375.2.6.1.1.2"))
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("BIG-IP APM$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP APM component");
                } else
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("BIG-IP APM$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP APM component");
                }
            } else
            if(!compType.equalsIgnoreCase("BIGIP_GTM") && isValidOID(".1.3.6.1.4.1.3375.2.3.1.2.1.2"))
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("BIG-IP GTM$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP GTM component");
                } else
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("BIG-IP GTM$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a BIG-IP GTM component");
                }
            } else
            if(!compType.equalsIgnoreCase("F5TrafficManager") && isValidOID(".1.3.6.1.4.1.3375.2.1.4.3"))
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("F5 BIG-IP Traffic Manager$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP Traffic Manager component");
                } else
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("F5 BIG-IP Traffic Manager$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a F5 BIG-IP Traffic Manager component");
                }
            } else
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add("OID and other parameters$#$Snmp walk failed for OID '" + oid + "'. " + "Please check if SNMP is enabled for the OID '" + oid + "'");
                } else
                {
                    validationMsgs.add("OID and other parameters$#$" + validationErrorMsg);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as validateBIGIPDevices, with two type-specific probe OIDs. Each probe is skipped
     * when it belongs to the configured type, and the first to answer produces the recommendation
     * messages.
     */
    public void validateFortigateDevices()
    {
        try
        {
            boolean isNetflowOIDValid;
            if(isIPReachabilityEnabled)
            {
                if(!isIPReachable())
                {
                    errorMsg = "Host IP/Name '" + host + "' is invalid or  Host IP/Name is unreachable" + "#" + "Stack Trace: " + ipStacktrace + "#" + getCurrentTime();
                    logMsgToStatusFile(subject, key, errorMsg);
                    validationMsgs.add("Host IP/Name$#$Host IP/Name  '" + host + "' is invalid or Host IP/Name is unreachable");
                    validationMsgs.add("OID and other Parameters$#$NA");
                    return;
                }
                if(!isValidOID(oid))
                {
                    validationMsgs.add("Host IP/Name$#$OK");
                    // With compType "FgFn_Firewall", this first OID is probed. If it answers, the
                    // messages recommend "Fortigate Firewall 3x". With "Fortigate_firewall" this
                    // branch is skipped and only the second OID is tried.
                    if(!compType.equalsIgnoreCase("Fortigate_firewall") && isValidOID(".1.3.6.1.4.1.12356.1.1.2"))
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("Fortigate Firewall 3x$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall 3x compomnent");
                        } else
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("Fortigate Firewall 3x$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall 3x component");
                        }
                    } else
                    if(!compType.equalsIgnoreCase("FgFn_Firewall") && isValidOID(".1.3.6.1.4.1.12356.100.1.1.1"))
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("Fortigate Firewall/Wireless Controller$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall/Wireless Controller component");
                        } else
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                            validationMsgs.add(compUIName + "$#$failed");
                            validationMsgs.add("Fortigate Firewall/Wireless Controller$#$OK");
                            validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall/Wireless Controller component");
                        }
                    } else
                    {
                        isNetflowOIDValid = isValidOID(defaultOID);
                        if(isNetflowOIDValid)
                        {
                            validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                            validationMsgs.add("OID and other parameters$#$Snmp walk failed for OID '" + oid + "'. " + "Please check if SNMP is enabled for the OID '" + oid + "'");
                        } else
                        {
                            validationMsgs.add("OID and other parameters$#$" + validationErrorMsg);
                        }
                    }
                    return;
                }
                validationMsgs.add("Host IP/Name$#$OK");
                validationMsgs.add("OID and other parameters$#$OK");
                return;
            }
            // Reachability check off: a successful walk reports OID OK plus the ping-disabled note
            // and stops.
            if(isValidOID(oid))
            {
                validationMsgs.add("OID and other parameters$#$OK");
                validationMsgs.add("ICMP ping request disabled for this $#$Host IP/Name  " + host);
                return;
            }
            // Failure path with the check off. It repeats the two probes and the MIB-II fallback
            // from the reachable branch.
            validationMsgs.add("ICMP ping request disabled for this Host IP/Name ");
            if(!compType.equalsIgnoreCase("Fortigate_firewall") && isValidOID(".1.3.6.1.4.1.12356.1.1.2"))
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("Fortigate Firewall 3x$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall 3x component");
                } else
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("Fortigate Firewall 3x$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall 3x component");
                }
            } else
            if(!compType.equalsIgnoreCase("FgFn_Firewall") && isValidOID(".1.3.6.1.4.1.12356.100.1.1.1"))
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("Fortigate Firewall/Wireless Controller$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall/Wireless Controller component");
                } else
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$failed");
                    validationMsgs.add(compUIName + "$#$failed");
                    validationMsgs.add("Fortigate Firewall/Wireless Controller$#$OK");
                    validationMsgs.add("Validation Result$#$Please remove this component of type " + compUIName + " and add it as a Fortigate Firewall/Wireless Controller component");
                }
            } else
            {
                isNetflowOIDValid = isValidOID(defaultOID);
                if(isNetflowOIDValid)
                {
                    validationMsgs.add("SNMP MIB-II OIDs$#$OK");
                    validationMsgs.add("OID and other parameters$#$Snmp walk failed for OID '" + oid + "'. " + "Please check if SNMP is enabled for the OID '" + oid + "'");
                } else
                {
                    validationMsgs.add("OID and other parameters$#$" + validationErrorMsg);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller show up in this object's
     * list.
     */
    public ArrayList getValidationMsgs()
    {
        return validationMsgs;
    }

    /**
     * Returns the same list as getValidationMsgs. Every routine writes to that one list.
     */
    public ArrayList getValidationMsgsForBIGIP()
    {
        return validationMsgs;
    }

    public ArrayList getValidationMsgsForFortigate()
    {
        return validationMsgs;
    }

    /**
     * Walks the given OID with snmpgetsubtree, using the stored connection settings. It returns
     * true when at least one returned entry lies under that OID and contains "=". Side effects: it
     * may set snmpVersion to "v2" and it sets lhs, rhs and mibName. On failure it sets errorMsg
     * and validationErrorMsg. A null OID returns false with no side effects.
     */
    public boolean isValidOID(String str)
    {
        if(str == null)
            return false;
        if(isSnmpV2)
            snmpVersion = "v2";
        String args[] = null;
        boolean g = true;
        // A trailing ".0" is removed so that the whole subtree is walked. For example
        // ".1.3.6.1.2.1.1.3.0" becomes ".1.3.6.1.2.1.1.3".
        if(str.endsWith(".0"))
            str = str.substring(0, str.lastIndexOf(".0"));
        // The three layouts place the OID at index 8 (v1/v2, 10 elements), 14 (v3 without
        // encryption, 19 elements) or 18 (v3 with encryption, 23 elements). The retry below writes
        // the parent OID at those indexes, so changing a layout means updating the retry too.
        if(snmpVersion.equalsIgnoreCase("v1") || snmpVersion.equalsIgnoreCase("v2"))
        {
            args = new String[10];
            args[0] = "-p";
            args[1] = "" + snmpPortNo;
            args[2] = "-c";
            args[3] = community;
            args[4] = "-o";
            args[5] = "-v";
            if(snmpVersion.equalsIgnoreCase("v1"))
                args[6] = "1";
            else
                args[6] = "2";
            args[7] = host;
            args[8] = str;
            args[9] = transportLayer;
        } else
        if(!isEncryptionEnabled)
        {
            args = new String[19];
            args[0] = "-o";
            args[1] = "-w";
            args[2] = "2";
            args[3] = "-v";
            args[4] = "3";
            args[5] = "-p";
            args[6] = "" + snmpPortNo;
            args[7] = "-u";
            args[8] = username;
            args[9] = "-a";
            args[10] = authType;
            args[11] = "-A";
            args[12] = authPass;
            args[13] = host;
            args[14] = str;
            args[15] = "-n";
            args[16] = context;
            args[17] = engineIDVal;
            args[18] = transportLayer;
        } else
        {
            args = new String[23];
            args[0] = "-o";
            args[1] = "-w";
            args[2] = "2";
            args[3] = "-v";
            args[4] = "3";
            args[5] = "-p";
            args[6] = "" + snmpPortNo;
            args[7] = "-u";
            args[8] = username;
            args[9] = "-a";
            args[10] = authType;
            args[11] = "-A";
            args[12] = authPass;
            args[13] = "-x";
            args[14] = encryptType;
            args[15] = "-X";
            args[16] = encryptPass;
            args[17] = host;
            args[18] = str;
            args[19] = "-n";
            args[20] = context;
            args[21] = engineIDVal;
            args[22] = transportLayer;
        }
        try
        {
            snmpgetsubtree snmpWalk = new snmpgetsubtree(args, timeOut);
            ArrayList snmpWalkVector = snmpWalk.getSubTree();
            // An empty walk gets a second attempt from the parent OID. Only lines that still start
            // with the requested OID and then "." or "=" are kept, so what the caller sees stays
            // inside the requested subtree.
            if(snmpWalkVector.size() == 0)
            {
                // Retry the walk one level up and keep only entries under the requested OID
                String tempStr = str;
                // Parent OID is everything before the last dot. For example ".1.3.6.1.2.1.1.3"
                // gives ".1.3.6.1.2.1.1". An OID with no dot makes substring throw, and the catch
                // block then returns false.
                String tempStr1 = tempStr.substring(0, tempStr.lastIndexOf("."));
                if(isSnmpV2)
                    snmpVersion = "v2";
                ArrayList tempVector;
                // The original OID slot is overwritten in place, so the failure text built later
                // shows the parent OID rather than the one requested.
                if(snmpVersion.equalsIgnoreCase("v1") || snmpVersion.equalsIgnoreCase("v2"))
                    args[8] = tempStr1;
                else
                if(!isEncryptionEnabled)
                    args[14] = tempStr1;
                else
                    args[18] = tempStr1;
                snmpWalk = new snmpgetsubtree(args, timeOut);
                tempVector = snmpWalk.getSubTree();
                if(tempVector != null && tempVector.size() > 0)
                {
                    int tempVectorSize = tempVector.size();
                    for(int i = 0; i < tempVectorSize; i++)
                    {
                        String tempMsg = (String)tempVector.get(i);
                        if(tempMsg.startsWith(str + ".") || tempMsg.startsWith(str + "="))
                            snmpWalkVector.add(tempMsg);
                    }

                }
            }
            lhs = null;
            rhs = null;
            ArrayList rhsVector = new ArrayList();
            ArrayList lhsVector = new ArrayList();
            mibName = str;
            if(snmpWalkVector != null && snmpWalkVector.size() > 0)
            {
                int vectorSize = snmpWalkVector.size();
                for(int i = 0; i < vectorSize; i++)
                {
                    String msg = (String)snmpWalkVector.get(i);
                    msg = msg.trim();
                    // Entries outside the requested OID are skipped. So are entries without "=",
                    // because the value lies after the first "=".
                    if(!msg.startsWith(str))
                        continue;
                    int equalsIndex = msg.indexOf('=');
                    if(equalsIndex < 0)
                        continue;
                    String lsubstr = msg.substring(0, equalsIndex);
                    String rsubstr = msg.substring((equalsIndex + 1));
                    // replace removes every occurrence of the requested OID from the left side,
                    // and the first remaining character, which should be the dot, is dropped. For
                    // example ".1.3.6.1.2.1.2.2.1.2.3" under ".1.3.6.1.2.1.2.2.1.2" gives ".3" and
                    // then "3". An exact match leaves "".
                    String value1 = replace(lsubstr, str, "");
                    if(value1.length() > 0)
                        value1 = new String(value1.substring(1));
                    // Only a value that starts with a quote directly after "=" is treated as
                    // quoted. Text such as "= \"x\"" is kept as it is, with the space and quotes.
                    if(rsubstr.startsWith("\""))
                    {
                        // A quoted value may continue over the following lines
                        int quoteIndex;
                        // A closing quote must be found at an index above 0, because index 0 is
                        // the opening quote. Each extra output line is appended with a space and i
                        // moves past it, so consumed lines are not parsed again as entries.
                        for(quoteIndex = rsubstr.lastIndexOf("\""); quoteIndex <= 0 && ++i < vectorSize; quoteIndex = rsubstr.lastIndexOf("\""))
                        {
                            String str3 = (String)snmpWalkVector.get(i);
                            if(str3 == null)
                                break;
                            rsubstr = rsubstr + " " + str3;
                        }

                        // For example "\"Line one" followed by "two\"" gives "Line one two". If
                        // the output ends first, the quote index stays 0, substring(1, 0) throws,
                        // and the method returns false.
                        rsubstr = new String(rsubstr.substring(1, quoteIndex));
                    }
                    rhsVector.add(rsubstr);
                    lhsVector.add(value1);
                }

                // The lists become String arrays so that lhs[i] and rhs[i] stay paired by index.
                Object rhsObj[] = rhsVector.toArray();
                rhs = new String[rhsObj.length];
                for(int i = 0; i < rhsObj.length; i++)
                    rhs[i] = rhsObj[i].toString();

                Object lhsObj[] = lhsVector.toArray();
                lhs = new String[lhsObj.length];
                for(int i = 0; i < lhsObj.length; i++)
                    lhs[i] = lhsObj[i].toString();

                // A walk whose entries were all skipped still fails. This path writes no new error
                // text.
                if(lhs.length > 0)
                    g = true;
                else
                    g = false;
            } else
            {
                StringBuffer sb = new StringBuffer();
                sb.append("java com/eg/snmpgetsubtree");
                for(int i = 0; i < args.length; i++)
                {
                    sb.append(" ");
                    sb.append(args[i]);
                }

                // The failure text lists the settings used: port and community for v1/v2, and
                // user, context and authentication type for v3. The passwords are passed through
                // EgCrypt.encrypt before they are added. "~@~" separates the items.
                if(!snmpVersion.equalsIgnoreCase("v1") && !snmpVersion.equalsIgnoreCase("v2"))
                {
                    if(!isEncryptionEnabled)
                    {
                        errorMsg = new String("The OID you have provided for the validation or one of the parameters below may be incorrect. Also, check if the system agent's IP address/name  has  access rights to query the SNMP MIB of the target device. ~@~ ");
                        errorMsg += "SNMP port :" + snmpPortNo + "~@~";
                        errorMsg += "User name :" + username + "~@~";
                        errorMsg += "Password :" + EgCrypt.encrypt(authPass) + "~@~";
                        errorMsg += "context :" + contextValue + "~@~";
                        errorMsg += "Authentication type :" + authType + "~@~";
                    } else
                    {
                        errorMsg = new String("The OID you have provided for the validation or one of the parameters below may be incorrect. Also, check if the system agent's IP address/name  has  access rights to query the SNMP MIB of the target device. ~@~ ");
                        errorMsg += "SNMP port :" + snmpPortNo + "~@~";
                        errorMsg += "User name :" + username + "~@~";
                        errorMsg += "Password :" + EgCrypt.encrypt(authPass) + "~@~";
                        errorMsg += "context :" + contextValue + "~@~";
                        errorMsg += "Authentication type :" + authType + "~@~";
                        errorMsg += "Encryption type :" + encryptType + "~@~";
                        errorMsg += "Encryption password :" + EgCrypt.encrypt(encryptPass) + "~@~";
                    }
                } else
                {
                    errorMsg = new String("The OID you have provided for the validation or one of the parameters below may be incorrect. Also, check if the system agent's IP address/name  has  access rights to query the SNMP MIB of the target device. ~@~ ");
                    errorMsg += "SNMP port :" + snmpPortNo + "~@~";
                    errorMsg += "SNMP commnunity:" + community + "~@~";
                }
                // Each ":" becomes "|colon|" and the text around it is trimmed. For example
                // "Reason: The OID" becomes "Reason|colon|The OID". StringTokenizer skips empty
                // tokens, so "a::b" becomes "a|colon|b".
                validationErrorMsg = "Validation Failed; Reason: " + errorMsg;
                if(validationErrorMsg != null && validationErrorMsg.indexOf(":") > 0)
                {
                    StringTokenizer st = new StringTokenizer(validationErrorMsg, ":");
                    StringBuffer sb1 = new StringBuffer();
                    while(st.hasMoreTokens()) 
                    {
                        sb1.append(st.nextToken().trim());
                        if(st.hasMoreTokens())
                            sb1.append("|colon|");
                    }
                    validationErrorMsg = sb1.toString();
                    validationErrorMsg = validationErrorMsg.trim();
                }
                g = false;
            }
        }
        catch(Exception e)
        {
            // Only the stack trace text before the first "at" is examined. Two known messages map
            // to fixed texts. Any other exception leaves validationErrorMsg as it was, but the
            // method still returns false.
            String stacktrace = getStackTraceAsString(e);
            String localErrorMsg = stacktrace.substring(0, stacktrace.indexOf("at"));
            if(localErrorMsg.indexOf("User name has to be provided") > 0)
                validationErrorMsg = "Validation Failed; Reason: User name has to be provided";
            if(localErrorMsg.indexOf("TimeoutException") > 0)
                validationErrorMsg = "Validation Failed; Reason: SNMP walk Timed out";
            g = false;
        }
        return g;
    }

    /**
     * Walks a support OID and looks for the entry whose left side is exactly the OID plus ".0". A
     * positive integer value gives true and zero gives false. If the walk returns entries but none
     * matches, the result stays at its initial true. On false, the joined output of the walk
     * becomes validationErrorMsg.
     */
    public boolean checkNetFlowSupport(String str)
    {
        if(str == null)
            return false;
        if(isSnmpV2)
            snmpVersion = "v2";
        String args[] = null;
        boolean g = true;
        if(str.endsWith(".0"))
            str = str.substring(0, str.lastIndexOf(".0"));
        // Same layouts as isValidOID, except that the v3 forms have no engineIDVal element: 18 and
        // 22 elements. The OID still sits at index 14 or 18 for the retry below.
        if(snmpVersion.equalsIgnoreCase("v1") || snmpVersion.equalsIgnoreCase("v2"))
        {
            args = new String[10];
            args[0] = "-p";
            args[1] = "" + snmpPortNo;
            args[2] = "-c";
            args[3] = community;
            args[4] = "-o";
            args[5] = "-v";
            if(snmpVersion.equalsIgnoreCase("v1"))
                args[6] = "1";
            else
                args[6] = "2";
            args[7] = host;
            args[8] = str;
            args[9] = transportLayer;
        } else
        if(!isEncryptionEnabled)
        {
            args = new String[18];
            args[0] = "-o";
            args[1] = "-w";
            args[2] = "2";
            args[3] = "-v";
            args[4] = "3";
            args[5] = "-p";
            args[6] = "" + snmpPortNo;
            args[7] = "-u";
            args[8] = username;
            args[9] = "-a";
            args[10] = authType;
            args[11] = "-A";
            args[12] = authPass;
            args[13] = host;
            args[14] = str;
            args[15] = "-n";
            args[16] = context;
            args[17] = transportLayer;
        } else
        {
            args = new String[22];
            args[0] = "-o";
            args[1] = "-w";
            args[2] = "2";
            args[3] = "-v";
            args[4] = "3";
            args[5] = "-p";
            args[6] = "" + snmpPortNo;
            args[7] = "-u";
            args[8] = username;
            args[9] = "-a";
            args[10] = authType;
            args[11] = "-A";
            args[12] = authPass;
            args[13] = "-x";
            args[14] = encryptType;
            args[15] = "-X";
            args[16] = encryptPass;
            args[17] = host;
            args[18] = str;
            args[19] = "-n";
            args[20] = context;
            args[21] = transportLayer;
        }
        try
        {
            snmpgetsubtree snmpWalk = new snmpgetsubtree(args, timeOut);
            ArrayList snmpWalkVector = snmpWalk.getSubTree();
            if(snmpWalkVector.size() == 0)
            {
                // Retry the walk one level up and keep only entries under the requested OID
                String tempStr = str;
                String tempStr1 = tempStr.substring(0, tempStr.lastIndexOf("."));
                if(isSnmpV2)
                    snmpVersion = "v2";
                ArrayList tempVector;
                // Same parent-OID retry as isValidOID, with the branches in reverse order. Each
                // index must match the layout chosen above.
                if(!(snmpVersion.equalsIgnoreCase("v1") || snmpVersion.equalsIgnoreCase("v2")))
                    if(!isEncryptionEnabled)
                        args[14] = tempStr1;
                    else
                        args[18] = tempStr1;
                else
                    args[8] = tempStr1;
                snmpWalk = new snmpgetsubtree(args, timeOut);
                tempVector = snmpWalk.getSubTree();
                if(tempVector != null && tempVector.size() > 0)
                {
                    int tempVectorSize = tempVector.size();
                    for(int i = 0; i < tempVectorSize; i++)
                    {
                        String tempMsg = (String)tempVector.get(i);
                        if(tempMsg.startsWith(str + ".") || tempMsg.startsWith(str + "="))
                            snmpWalkVector.add(tempMsg);
                    }

                }
            }
            if(snmpWalkVector != null && snmpWalkVector.size() > 0)
            {
                int vectorSize = snmpWalkVector.size();
                StringBuffer bNetFlow = new StringBuffer(128);
                for(int i = 0; i < vectorSize; i++)
                {
                    String msg = (String)snmpWalkVector.get(i);
                    msg = msg.trim();
                    // Every trimmed output entry is collected, even those skipped below, so a
                    // false result shows the complete walk output.
                    bNetFlow.append(msg + " ");
                    if(!msg.startsWith(str))
                        continue;
                    int equalsIndex = msg.indexOf('=');
                    if(equalsIndex < 0)
                        continue;
                    String lsubstr = msg.substring(0, equalsIndex);
                    String rsubstr = msg.substring((equalsIndex + 1));
                    // The match is exact, so a space before "=" or a deeper index prevents a
                    // match. For example "X.0=3" for OID "X" matches and returns true, while "X.0
                    // =3" does not match.
                    if(lsubstr == null || !lsubstr.equals(str + ".0"))
                        continue;
                    if(rsubstr != null && !rsubstr.equals("") && !rsubstr.equalsIgnoreCase("null"))
                    {
                        // The raw text after "=" is parsed. Surrounding spaces or non-numeric text
                        // throw NumberFormatException, and the catch block returns false. A
                        // negative value leaves the result as it was and the loop goes on.
                        int value1 = Integer.parseInt(rsubstr);
                        if(value1 > 0)
                        {
                            g = true;
                            break;
                        }
                        if(value1 == 0)
                        {
                            g = false;
                            break;
                        }
                    }
                }

                // Only a false value coming from a zero entry reaches this point. Exception
                // failures are handled in the catch block.
                if(!g)
                {
                    String errMsg = bNetFlow.toString();
                    if(errMsg != null && !errMsg.equals(""))
                        validationErrorMsg = errMsg;
                }
            } else
            {
                // Empty walk: the same parameter summary and colon replacement as in isValidOID.
                StringBuffer sb = new StringBuffer();
                sb.append("java com/eg/snmpgetsubtree");
                for(int i = 0; i < args.length; i++)
                {
                    sb.append(" ");
                    sb.append(args[i]);
                }

                if(!snmpVersion.equalsIgnoreCase("v1") && !snmpVersion.equalsIgnoreCase("v2"))
                {
                    if(!isEncryptionEnabled)
                    {
                        errorMsg = new String("The OID you have provided for the validation or one of the parameters below may be incorrect. Also, check if the system agent's IP address/name  has  access rights to query the SNMP MIB of the target device. ~@~ ");
                        errorMsg += "SNMP port :" + snmpPortNo + "~@~";
                        errorMsg += "User name :" + username + "~@~";
                        errorMsg += "Password :" + EgCrypt.encrypt(authPass) + "~@~";
                        errorMsg += "context :" + contextValue + "~@~";
                        errorMsg += "Authentication type :" + authType + "~@~";
                    } else
                    {
                        errorMsg = new String("The OID you have provided for the validation or one of the parameters below may be incorrect. Also, check if the system agent's IP address/name  has  access rights to query the SNMP MIB of the target device. ~@~ ");
                        errorMsg += "SNMP port :" + snmpPortNo + "~@~";
                        errorMsg += "User name :" + username + "~@~";
                        errorMsg += "Password :" + EgCrypt.encrypt(authPass) + "~@~";
                        errorMsg += "context :" + contextValue + "~@~";
                        errorMsg += "Authentication type :" + authType + "~@~";
                        errorMsg += "Encryption type :" + encryptType + "~@~";
                        errorMsg += "Encryption password :" + EgCrypt.encrypt(encryptPass) + "~@~";
                    }
                } else
                {
                    errorMsg = new String("The OID you have provided for the validation or one of the parameters below may be incorrect. Also, check if the system agent's IP address/name  has  access rights to query the SNMP MIB of the target device. ~@~ ");
                    errorMsg += "SNMP port :" + snmpPortNo + "~@~";
                    errorMsg += "SNMP commnunity:" + community + "~@~";
                }
                validationErrorMsg = "Validation Failed; Reason: " + errorMsg;
                if(validationErrorMsg != null && validationErrorMsg.indexOf(":") > 0)
                {
                    StringTokenizer st = new StringTokenizer(validationErrorMsg, ":");
                    StringBuffer sb1 = new StringBuffer();
                    while(st.hasMoreTokens()) 
                    {
                        sb1.append(st.nextToken().trim());
                        if(st.hasMoreTokens())
                            sb1.append("|colon|");
                    }
                    validationErrorMsg = sb1.toString();
                    validationErrorMsg = validationErrorMsg.trim();
                }
                g = false;
            }
        }
        catch(Exception e)
        {
            // Same stack-trace matching as isValidOID. Exceptions from parsing the value also end
            // up here.
            String stacktrace = getStackTraceAsString(e);
            String localErrorMsg = stacktrace.substring(0, stacktrace.indexOf("at"));
            if(localErrorMsg.indexOf("User name has to be provided") > 0)
                validationErrorMsg = "Validation Failed; Reason: User name has to be provided";
            if(localErrorMsg.indexOf("TimeoutException") > 0)
                validationErrorMsg = "Validation Failed; Reason: SNMP walk Timed out";
            g = false;
        }
        return g;
    }

    /**
     * Replaces every non-overlapping occurrence of pattern from left to right. For example
     * replace("a.b.a", "a", "xy") gives "xy.b.xy". A null argument, an empty pattern or no match
     * returns str unchanged. The initial capacity leaves room for sixteen replacements' worth of
     * growth.
     */
    public String replace(String str, String pattern, String replace)
    {
        if(str == null || pattern == null || pattern.length() == 0 || replace == null)
            return str;
        int s = 0;
        int e = str.indexOf(pattern, s);
        if(e < 0)
            return str;
        int patternLength = pattern.length();
        int inc = replace.length() - patternLength;
        inc = inc < 0 ? 0 : inc;
        StringBuilder result = new StringBuilder(str.length() + inc * 16);
        for(; e >= 0; e = str.indexOf(pattern, s))
        {
            result.append(str, s, e).append(replace);
            s = e + patternLength;
        }

        result.append(str, s, str.length());
        return result.toString();
    }

    /**
     * True only for exactly four dot-separated tokens, each an integer from 0 to 255.
     * StringTokenizer skips empty tokens, so "1..2.3.4" gives four tokens and passes. The empty
     * default host gives zero tokens and fails.
     */
    public boolean isIpAddress(String ipAddress)
    {
        StringTokenizer st = new StringTokenizer(ipAddress, ".");
        if(st.countTokens() != 4)
            return false;
        // The count is taken once and decremented, so each of the four tokens is parsed once. The
        // first token that fails returns false.
        for(int n = st.countTokens(); n-- > 0;)
            try
            {
                int i = Integer.parseInt(st.nextToken());
                if(i > 255 || i < 0)
                    return false;
            }
            catch(Exception ex)
            {
                return false;
            }

        return true;
    }

    /**
     * Runs a validation from the command line, or from the sample arguments when none are given.
     * The Boolean true forces v2 walks despite "-snmpversion:v1". "snmpPort:161" has no leading
     * dash, so it matches no branch and the port stays at its default "161".
     */
    public static void main(String args[])
    {
        String testArgs[] = {
            "-host:192.168.10.10", "-test:DeviceUptimeTest", "snmpPort:161", "-timeout:10", "-snmpversion:v1", "-snmpCommunity:public", "-username:none", "-authpass:none", "-authtype:md5", "-oid:.1.3.6.1.2.1.1.3", 
            "-agentless:n", "-encryptflag:false", "-encrypttype:des", "-encryptpassword:none"
        };
        SNMPValidator obj = new SNMPValidator(args.length > 0 ? args : testArgs, new Boolean(true));
        // The constructor has already run the validation. This only prints the collected
        // "label$#$result" entries.
        ArrayList errorMsgs = obj.getValidationMsgs();
        System.out.println(errorMsgs);
    }

}
