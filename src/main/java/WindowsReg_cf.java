/*
 * Marks itself as a configuration test with three measures. Unless meAgentless is set, it adds one
 * row keyed "##NA##" that holds "##NA##" three times.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class WindowsReg_cf extends GenericTest
{
	private int measureCount =3;

	public WindowsReg_cf(String args[]) 
	{
		super(args);
		setMeasureCount(measureCount);
		setConfigInfoTestFlag(true);
	}

	public void computeMeasures(Hashtable paramHashtable) 
	{
		if (meAgentless)
		{
			return;
		}
		ArrayList vct = new ArrayList();
		// A placeholder value for each of the three measures.
		vct.add("##NA##");
		vct.add("##NA##");
		vct.add("##NA##");
		addNewMeasure("##NA##", vct);	
	}
}
