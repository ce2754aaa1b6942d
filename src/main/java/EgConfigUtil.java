/**
 * Formats a double rounded half away from zero to pl decimal places, building the integer and
 * fraction digits by hand; a non-blank result from EgDbInfo.formatValue replaces the plain string.
 */
public class EgConfigUtil {

  public EgConfigUtil() {
  }

  public static String round(double val, int pl) {
    // With no decimal places, 2.5 gives 3 and -2.5 gives -3.
    if (pl <= 0)
      return ((int) (val + (val > 0 ? +0.5 : -0.5))) + "";
    String strval = "";
    // handle negative values
    if (val < 0) {
      strval += "-";
      val = -val;
    }
    val += 0.5 * Math.pow(10, -pl);
    long dp = 0;
    if (val >= 1) { // non leading zeroes
      dp = (long) val;
      strval += "" + dp;
      val -= dp;
    } else
      strval += "0";
    // dp is printed - now print decimal part
    if (val >= 0.0) {
      // Adding 1 keeps the leading zeros in the fraction. Example: 1.05 with pl 2 becomes 1.055,
      // dp is 1, and 1.055 times 100 truncates to 105, so "05" is appended, giving 1.05.
      strval = strval + "." + ((long) ((val + 1) * Math.pow(10, pl)) + "")
          .substring(1);
    }
    String formattedValStr = EgDbInfo.formatValue(strval);
    if(formattedValStr != null && formattedValStr.trim().length() != 0) {
       return formattedValStr;
    }
    return strval;
  }


  public static void main(String[] args)
  {
             System.out.println("Hello World!");
  }
}
