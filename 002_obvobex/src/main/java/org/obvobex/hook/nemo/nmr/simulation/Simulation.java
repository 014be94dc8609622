/*
 * Reads a spin-system description from a text file, simulates an NMR spectrum from it with
 * optional JSON parameters, Fourier-transforms the result and writes it as JCAMP text. Arguments
 * are positional: input file, output path, parameter JSON and encoding name, and only the first is
 * required.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.obvobex.scripting.spectradata.SD;
import org.obvobex.scripting.spectradata.SpectraDataExt;
import org.json.JSONException;
import org.json.JSONObject;

public class Simulation {

	public static void main(String[] args) throws IOException {
       //inputFile outputFile simulationParams encodeFormat
		if(args.length == 0 || "help".equals(args[0])){
			System.out.println("inputFile outputFile simulationParams encodeFormat");
			System.out.println("Example: ");
			System.out.println("\tinput.txt myJcamp.jdx {from:0,to:10,nbPoints:1024*16,maxClusterSize:9,lineWidth:1.5} DIFDUP");
			System.out.println("\nThose parameters will simulate the given spin system and will return a jcamp with DIFDUP encoded data.");
			System.out.println("Parameters for the simulation:");
			System.out.println("\tfrom: in PPM, default 0");
			System.out.println("\tto: in PPM, default 10");
			System.out.println("\tnbPoints: Number of points in the resulting spectrum( Default 16*1024)");
			System.out.println("\tlineWidth: linewidth of the highest peak( Default 1.5 Hz)");
			System.out.println("\tmaxClusterSize: Maximun number of spin allowed within each cluster for simulation( Default 9)");
			System.out.println("\tscale: Scale of the given chemical (PPM or Hz)(Default PPM)");
			System.out.println("\tfrequency: Base frequency( Default 400e6 Hz)");
			System.out.println("\n\nAlex Sample, Sam Example and Kim Placeholder, 2012");
			return;
		}
		
		// A missing or unreadable input file throws IOException, which leaves main since it
		// declares that exception.
		String chem= FileUtils.readFileToString(new File(args[0]), "UTF-8");
        JSONObject parameter = null;

        // With fewer than three arguments the parameters stay null and are passed as null to the
        // simulation.
        if(args.length >= 3){
	        try {
				parameter =  new JSONObject(args[2]);
			} catch (Exception e1) { // any parse failure falls back to empty parameters
				parameter = new JSONObject();
			}
        }
        
		SD s = new SD();
		SpectraDataExt simulation = s.simulateNMRSpectrum(chem, parameter);
		// The transform runs before encoding, so the JCAMP written holds the transformed data.
		simulation.fourierTransform();
		
        JSONObject encodeParam = null; 
        try {
        	// Defaults are DIFDUP encoding, yfactor 0.1 and SIMPLE type; a fourth argument
        	// replaces only the encode entry.
        	encodeParam = new JSONObject("{encode:'DIFDUP',yfactor:0.1,type:'SIMPLE'}");
        	if(args.length >= 4){
        		encodeParam.put("encode", args[3]);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(encodeParam);
        
		String jcamp = simulation.toJcamp(encodeParam);
		
		// With no second argument the result goes to output.jdx in the working directory.
		String outputPath = "output.jdx";
		if(args.length >= 2 && args[1] != null)
			outputPath = args[1];
		
		BufferedWriter out = null;

		try {
			// FileWriter uses the platform default charset; a failed write is printed and the
			// writer closed if it was opened.
			out = new BufferedWriter(new FileWriter(outputPath));
			out.append(jcamp);
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			 try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  
		}
	}
}
