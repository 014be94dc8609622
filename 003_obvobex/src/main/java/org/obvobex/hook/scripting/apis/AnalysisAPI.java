/*
 * Static entry points that let scripts run analysis steps on SpectraData, each building a helper
 * object from its arguments and returning that object's result.
 */
package org.obvobex.hook.scripting.apis;

import org.obvobex.hook.bF;
import org.obvobex.hook.bH;
import org.obvobex.hook.bM;
import org.obvobex.hook.cX;
import org.obvobex.hook.cZ;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.AddSpectraFilter;

public class AnalysisAPI {

	public static cZ massFitting(SpectraData sd, SpectraData[] sdSet){
		bH massFitting = new bH(sdSet);
		return massFitting.a(sd);
	}

    public static SpectraData addSpectra(SpectraData sd, SpectraData sdToAdd, double factor1, double factor2, boolean autoscale, cX jsonResult){
        // The filter writes its result entry into jsonResult; the same sd object it was applied to
        // is returned, which lets scripts chain calls.
        AddSpectraFilter addFilter = new AddSpectraFilter(sdToAdd,factor1,factor2, autoscale);
        addFilter.setJsonResult(jsonResult);
        sd.applyFilter(addFilter);
        return sd;            
    }

	public static double crossCorrelation(int []y, int[] dataY, int delay){
		bM cc = new bM(delay);
		return cc.a(y, dataY);
	}

	public static double obtainFormula(SpectraData sd){
		bF cp = new bF();
		return cp.a(sd);
	}
}
