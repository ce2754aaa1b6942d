/*
 * Gathers raw Siebel measure data by calling setData and then getData, takes the entries for the
 * XMLP reports subsystem, and passes each label with its measure list to addNewMeasure.
 * computeMeasures takes this path with debug off, while main runs it with debug on, so measures
 * are printed but not added.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class SiebelInfraXMLP_cf 
  extends SiebelConfigBase {

  public SiebelInfraXMLP_cf(String[] args) {
    super(args);

  }

  @Override
  public void computeMeasures(Hashtable measureHash) {
    // With debug false, every label found for the subsystem is handed to addNewMeasure.
    debugComputeMeasures(measureHash, false);

  }

  public void debugComputeMeasures(Hashtable measureHash, boolean debug) {
    String msg = methodNameTemplate("debugComputeMeasures");
    Hashtable measureData = null;

    // get all raw data - the result hash is filled in setData()
    setData();
    // getData is read only after setData, because setData fills the hash that getData returns.
    measureData = getData();
    if (measureData == null ||
        measureData.isEmpty() == true || measureData.size() == 0) {
      // The empty case is logged but does not stop the method; only an empty subsystem result
      // returns early.
      printOut(msg + "Siebel measure data hash is empty or null " +
               measureData);
      putInfoMessageToLogfile(msg + "Siebel measure data hash is empty or null " +
                              measureData);
    }
    printOut(msg + "Siebel MeasureHash " + measureData);

    //  get data for specific subsystem from given raw measure hash
    Hashtable subsystemResults =
      getMeasureData(measureData, this.Infrastructure_XMLP_Reports_Subsystem);
    if (subsystemResults == null ||
        subsystemResults.isEmpty() == true || subsystemResults.size() == 0) {
      printOut(msg + "Siebel result data hash is empty or null " +
               subsystemResults);

      putInfoMessageToLogfile(msg + "Siebel result data hash is empty or null " +
                              subsystemResults);
      // Returning means nothing is added for this subsystem on this run.
      return;
    }

    // enumeration - get each measure label from hash
    Enumeration measureNames = subsystemResults.keys();
    // now add all captured measures

    while (measureNames.hasMoreElements()) {
      String label = (String)measureNames.nextElement();

      ArrayList measureInfo = (ArrayList)subsystemResults.get(label);
      // put all information to standard update process
      printOut(msg + "Adding measure info " + label + " measureList " +
               measureInfo);
      // In debug mode each label and list is printed above but never stored.
      if (debug == false) {
        addNewMeasure(label, measureInfo);
      }
    }
  }

  public static void main(String[] args) {
    (new SiebelInfraXMLP_cf(args)).debugComputeMeasures(null, true);
  }
}
