/*
 * Reads the script file named by the single argument into one string and runs it through
 * ScriptRunner. It then prints the returned JSON object on stdout.
 */
package org.obvobex.scripting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import org.obvobex.hook.ScriptRunner;
import org.json.JSONObject;

public class NemoBatchProcessor {
	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: <prog> <scriptFile>");
			// The usage error also ends with exit status 0.
			System.exit(0);
		}

		File file = new File(args[0]);
		String script = "";

		if (file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));

				String line;

				while ((line = br.readLine()) != null) {
					// Each line gets a trailing newline, so the script text matches the file line
					// for line.
					script += line + "\n";
				}

				br.close();
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(0);
			}
		} else {
			// When the file is missing, the script stays empty and is still passed to the runner
			// below.
			System.out.println("File " + args[0] + " does not exist");
		}

		ScriptRunner runner = new ScriptRunner();
		// What the library code prints while the script runs goes to stderr, so stdout holds only the JSON.
		PrintStream out = System.out;
		System.setOut(System.err);
		JSONObject o;
		try {
			o = runner.executeScript(script);
		} finally {
			// The finally block restores stdout even if executeScript throws.
			System.setOut(out);
		}
		System.out.println(o.toString());
	}
}
