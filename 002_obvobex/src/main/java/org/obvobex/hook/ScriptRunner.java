package org.obvobex.hook;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeConsole;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.obvobex.scripting.spectradata.SD;

/** Runnable that evaluates a script with error reporting. */

public final class ScriptRunner implements Runnable {
  private Context context;
  private ScriptableObject globalScope;

  /** The Context and top-level scope of this run, made on first use; console output goes to stderr. */
  public Context getContext() {
    if (context == null) {
      context = Context.enter();
      globalScope = new ImporterTopLevel(context);
      NativeConsole.init(globalScope, false,
          (cx, scope, level, args, stack) -> System.err.println(NativeConsole.format(cx, scope, args)));
    }
    return context;
  }

  public void bindValue(String key, Object value) {
    Context context = getContext();
    Object jsObject = context.getWrapFactory().wrap(context, globalScope, value, null);
    globalScope.defineProperty(key, jsObject, ScriptableObject.EMPTY);
  }

  /** A line of the run's log, from a script object's appendInfo/appendWarning/appendError; to stderr, like console. */
  public void appendLog(String level, String function, String message) {
    System.err.println(level + ": " + function + ": " + message);
  }

  public JSONObject executeScript(String script) {
    JSONObject toReturn = new JSONObject();
    // Wrapping the script in try/catch makes script errors print through console.error, with a
    // line number taken from the second-to-last stack line, rather than escaping evaluate.
    script = "try{" + script + "}catch(e){if(e.stack){"
        + "var lines = e.stack.split('\\n');var line = lines[lines.length-2].match(/\\d+/)[0];"
        + "console.error(e.name+' : '+e.message+' at line number '+line);} else{"
        + "console.error(e);}"
        + "}";

    try (Context context = getContext();) {
      // Bound before evaluation so the script can fill the same object this method returns.
      bindValue("toReturn", toReturn);
      SD sd = new SD();
      sd.setScriptingInstance(this);
      bindValue("SD", sd);
      // The folder SD.load may read (setting obvobex.dataDir, else the working folder) and its hash.
      String dataDir = System.getProperty("obvobex.dataDir", ".");
      bindValue("dataDir", dataDir);
      bindValue("dataDirHash", SafePaths.saltedPathHash(dataDir));
      context.evaluateString(globalScope, script, "script", 1, null);
    } catch (RhinoException e) {
      e.printStackTrace(System.err);
    } finally {
      this.context = null;
    }
    return toReturn;
  }

  @Override
  public void run() {
    executeScript(null);

  }
}
