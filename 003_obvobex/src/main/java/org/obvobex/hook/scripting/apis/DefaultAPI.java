/*
 * Static helpers exposed to scripts. They cover output files, primitive Java arrays, a timed wait,
 * reading a URL as text, and loading x and y arrays into a SpectraData. One more collects blocks
 * of a tab-separated peak report picked through a file dialog. The class has no fields, so no
 * state is kept between calls.
 */
package org.obvobex.hook.scripting.apis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JFileChooser;

import org.obvobex.hook.bG;
import org.obvobex.hook.bL;
import org.obvobex.hook.cX;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.DefineSpectraDataFilter;

public class DefaultAPI
{
    public static String about() { return "Hook Scripting API\n"; }

    public static PrintWriter openOutputFile(String filename){

        // Returns null when the file cannot be created or opened, so callers must check the result
        // before writing or passing it to closeOutputFile, which calls close on it directly.
        PrintWriter out = null;
        try {
            out = new PrintWriter(filename);
        }
        catch (final FileNotFoundException e) {
            e.printStackTrace();
        }
        return out;
    }

    public static void closeOutputFile(PrintWriter out){
        out.close();
    }

    /**
     * Gives scripts a primitive array of the given length, zero-filled by Java; the three methods
     * below do the same for float, int and long.
     */
    public static double[] getJavaArray_double(int length){
        return new double[length];
    }

    public static float[] getJavaArray_float(int length){
        return new float[length];
    }
    
    public static int[] getJavaArray_int(int length){
        return new int[length];
    }

    public static long[] getJavaArray_long(int length){
        return new long[length];
    }

    public static void sleep(long miliseconds){
    	// Busy-waits instead of sleeping, keeping the calling thread running; it returns only once
    	// more than miliseconds have passed, since the loop goes on while the difference is at
    	// most miliseconds.
    	long ini = System.currentTimeMillis();
    	while (System.currentTimeMillis() - ini <= miliseconds);
    		
    }

    public static String getUrlContent(String _url, cX jsonResult){
        try {
            final URL url = new URL(_url);
            final StringBuffer buf = new StringBuffer();
            String line = null;

            // Reads through a buffer of 1024*256 chars, and every line is re-ended with CR LF,
            // whatever line endings the source used.
            final BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()),1024*256);
            try {
                while ((line = in.readLine()) != null) {
                    buf.append(line+"\r\n");
                }
            }
            finally {
                in.close();
            }
            return buf.toString();
        }
        catch (final Exception exception) {
            // Any failure, including a malformed URL or a read error, returns the exception's text
            // in place of the content, so the caller gets a string either way.
            return exception.toString();
        }
    }

    public static void defineSpectraData(SpectraData sd, double[] x, double[] y, cX jsonResult){
        DefineSpectraDataFilter filter = new DefineSpectraDataFilter(x,y);
        filter.setJsonResult(jsonResult);
        // The first sub-spectrum is made active before the filter runs, and the result is printed.
        sd.setActiveElement(0);
        sd.applyFilter(filter);
        System.out.println(sd.toString());
    }

    public static String[] getMfs(String exactMw) {
        
        bG mfs=new bG(exactMw);
        return mfs.b();
    }
 

    public static String[] getCodProduct(String br) {
        
        bG codproduct=new bG(br);
        return codproduct.a();
    }
  
    public static String[] makeFileJCamp(){
        
        bL cara = new bL();
        
    	/****** open the JCAMP file *******/
    	
        String master = "";
        JFileChooser jfc = new JFileChooser();
        
        File file = null;
        BufferedReader flujo = null;

        // A save dialog picks the file that is then read. If it is cancelled, file stays null, the
        // reader cannot be opened, the catch below only prints the trace, and the method returns
        // cara.a() with no blocks passed in.
        int r = jfc.showSaveDialog(jfc);
        try     
        {   if (r == JFileChooser.APPROVE_OPTION)     
            {   file = jfc.getSelectedFile();     
            }

            flujo = new BufferedReader(new FileReader(file));    
        	StringBuffer buffer = new StringBuffer();
        	String readed = null;
        	String linemaster = "";
        	String bpi = "";
        	int npeak = 0;
        	int nsep = 0;
        	// Lines starting with Sample and a tab are counted into npeak, the last Peak ID header
        	// line is kept in linemaster, and a ;Mass\t% BPI line opens a block that a line
        	// starting with } closes.
        	while ( (readed = flujo.readLine()) != null) { 
        	    if(readed.indexOf("Sample\t")==0)npeak++;
        	    if(readed.indexOf("Peak ID\t")==0)linemaster=readed;
        	    if(readed.indexOf(";Mass\t% BPI")==0)bpi="OK";
        	    if(readed.indexOf("}")==0)bpi="";

        	    // The opening line is excluded, and since the } line clears bpi first, it is not
        	    // buffered either; nsep counts the buffered lines.
        	    if(bpi=="OK"&& readed.indexOf(";Mass\t% BPI")!=0){
        	    	buffer.append(readed+"\r\n");
        	    	nsep++;
        	    }
        	    if(readed.indexOf("}")==0&&!buffer.toString().isEmpty()){
        	    	// Each closed, non-empty block is passed on with the running peak count, its
        	    	// lines, its line count and the header, and then the buffer, count and flag
        	    	// are reset for the next block.
        	    	cara.a(
    	    	    				npeak,
    	    	    				buffer.toString(),
    	    	    				nsep,
    	    	    				linemaster);
		            nsep=0;
	        	    buffer.delete(0, buffer.length());
		            bpi="";
       	        }
        	    
        	}
        	
        }
        catch(Exception e) {e.printStackTrace();}
        finally {
            if (flujo != null) {
                try { flujo.close(); } catch (final IOException e) { e.printStackTrace(); }
            }
        }
        master = cara.a();
      	// The combined text is returned split at single spaces.
      	return master.split(" ");
    }
}
