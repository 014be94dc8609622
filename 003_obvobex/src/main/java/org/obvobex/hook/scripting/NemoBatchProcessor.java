/*
 * Command-line entry point that reads a whole script file into one string, ending each line with a
 * newline, and runs it through ScriptRunner with an empty JSONArray bound as jsonResult, so
 * filters called by the script have an array to append their result entries to.
 */
package org.obvobex.hook.scripting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.obvobex.hook.ScriptRunner;

public class NemoBatchProcessor {

    public static void main(String[] args) {
        String script = "";
        // Exactly one argument, the script path, is required; otherwise usage is printed and the
        // JVM exits with status 0.
        if (args.length != 1){
            System.out.println("Usage: <prog> <scriptFile>");
            System.exit(0);
        }
        
        File scriptFile = new File(args[0]);
        if (scriptFile.exists()){
            try {
                BufferedReader brd = new BufferedReader(new FileReader(scriptFile));
                String line;
                while ((line = brd.readLine()) != null){
                    script += line+"\n";
                }
                brd.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(0);
            }
        }
        else{
            // A missing file is only reported; execution continues and runs the empty script.
            System.out.println("File "+args[0]+" does not exist");
        }        
      //instantiate scripting  
        ScriptRunner hs = new ScriptRunner();
        hs.bindValue("jsonResult", new JSONArray());
        hs.executeScript(script);
    }

}
