package org.obvobex.hook.scripting.apis;

import org.obvobex.hook.bA;
import org.obvobex.hook.bI;
import org.obvobex.hook.bJ;
import org.obvobex.hook.cY;
import org.obvobex.hook.cZ;
import org.obvobex.hook.framework.i;
import org.obvobex.hook.nemo.PeakDetectionActionButton;
import org.obvobex.hook.nemo.SmartPeakLabel;
import org.obvobex.hook.nemo.Spectra;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.SpectraDisplay;
import org.obvobex.hook.nemo.nmr.NmrHelpers;

public class ExtensionAPI {

	public static String peakDetection(SpectraData sd){
        //get some memory for a frame
        i frame = new i();
        frame.setSize(800, 600);
        //get some memory for a spectra display
		SpectraDisplay spectraDisplay = new SpectraDisplay();

		//put the spectra display on our frame
		frame.d(spectraDisplay);
		
		//initialize the spectra display
	    spectraDisplay.init();
        
	    //add the listeners
	    frame.a(spectraDisplay);
        
	    //don't allow loosing information
	    spectraDisplay.setErasable(false);
        
        //now put spectra on the spectra display
	    spectraDisplay.setLocation(0.0,0.0);

	    //make the display peak pickable
		spectraDisplay.getInteractiveSurface().a = true;

	    Spectra spectra = new Spectra(sd);		
	    spectraDisplay.addSpectra(spectra);

        PeakDetectionActionButton actionButton = new PeakDetectionActionButton(null,"",frame);        
        actionButton.performInstantAction();

        // Only data types 1 and 10 give a table. Any other type returns a message string, not an
        // error.
        switch(spectraDisplay.getFirstSpectra().getSpectraData().getDataType()){
        	case 1: // 1D NMR
    			return NmrHelpers.getNmrTable(spectraDisplay.getFirstSpectra(), true, true);
    		case 10: // 2D NMR
    			return NmrHelpers.getNmrTable2D(spectraDisplay);
    		default:
    			return "This is not an NMR Spectrum";
        }
	}		
		
	public static double getNoise(SpectraData sd){
		Spectra s = new Spectra(sd);
		return s.getRobustNoiseLevel();
	}
	
	public static double getDetectionThreshold(SpectraData sd){
		Spectra s = new Spectra(sd);
		return s.getRobustNoiseLevel()*bA.b(sd.getNucleus());
	}

	public static cZ assignment2H(SpectraData sd, String ass, double ppm, double tol, double maxIntensity, double minIntensity, String solvent, int solventCount){
		bJ assignator = new bJ(ass, ppm, tol, maxIntensity, minIntensity, solvent, solventCount);
		return assignator.a(sd);
	}

	public static cZ simplePeakDetection(SpectraData sd){
		new bI();
		return bI.a(sd);
	}
	
	public static void paintSmartPeaks(String spectraName, cZ json, SpectraDisplay display){
		Spectra s = display.getSpectra(spectraName);
		SmartPeakLabel[] smartPeaks = null; 
		try{
			// If reading "peaks" fails, nothing is painted. An unknown spectraName gives a
			// null s, and the loop throws NullPointerException.
			smartPeaks = (SmartPeakLabel[]) json.a("peaks");
		}
		catch(cY ex){
			ex.printStackTrace();
			return;
		}
		for (int i = 0; i < smartPeaks.length; i++){
			s.addEntity(smartPeaks[i]);
			smartPeaks[i].setInteractiveSurface(display.getInteractiveSurface());
		}
	}

}
