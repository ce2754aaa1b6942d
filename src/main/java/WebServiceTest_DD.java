/*
 * Turns the fault operations a WebServiceTest holds for one service into data lines, one per
 * non-empty entry, and then sends them with uploadResults together with the measurement's host,
 * port, index and threshold fields.
 */
import java.util.ArrayList;
import java.util.StringTokenizer;

public class WebServiceTest_DD extends EgTest_DD {
    
    private  boolean  uploadStatus = false;

    public WebServiceTest_DD(String method) {
       super(method);
    }
    
    public void Service_availability_dd (
                      String host,
                      String portNo,
                      String scaleFactor,
                      String index,
                      String method,
                      String measurementVal,
                      String operation,
                      String thresholds,
                      String minimumTestTime,
                      String node,
                      EgTest w ){
      
      WebServiceTest ws = (WebServiceTest) w;
      
      ArrayList ar = null;
      // A leading "+" is dropped and the text before the first ":" names the service, e.g.
      // "+Orders:submit" gives "Orders"; with no ":" the service is empty.
      String  method1 = new String(operation);
      if(operation.startsWith("+")) {
         method1 = operation.substring(1, operation.length());
      }
      String service = "";
      if(method1.indexOf(":") > -1) {
         service = method1.substring(0, method1.indexOf(":"));
      }
      
      ar = ws.getFaultOperations(service);
      // Nothing is uploaded when the test has no fault operations for the service.
      if(ar == null) return;
      if(ar.size() == 0) return;
      int size = ar.size();
      method1 = "";
      for(int i = 0; i < size; i++) {
         String temp = "";
         String obj = ((String) ar.get(i)).toString();
         // Each entry's "~"-separated parts are rejoined with fieldSep, so "a~b~c" becomes a, b
         // and c separated by fieldSep; an empty entry adds no line.
         StringTokenizer st = new StringTokenizer(obj, "~");
         if(st.hasMoreTokens())
            temp = temp + st.nextToken();
         while(st.hasMoreTokens())
            temp = temp + fieldSep + st.nextToken();
         if(temp.length() > 0)
            addLine(temp);
      }
      try {
         uploadStatus = uploadResults(host,
                                      portNo,
                                      index,
                                      method,
                                      measurementVal,
                                      operation,
                                      thresholds,
                                      minimumTestTime,
                                      node);
      }
      catch(Exception e) {
           // An exception is printed and leaves uploadStatus as it was.
           e.printStackTrace();
      }
      
   }

}
