package org.obvobex.hook;

import org.json.JSONObject;

/** Runnable that evaluates a script with error reporting. */

public final class ScriptRunner implements Runnable {
  public ScriptContext getContext() {
    return null;
  }

  public void bindValue(String key, Object value) {
    Context context = getContext();
    JsBridge globalScope = context.getGlobalScope();
    JsValue jsObject = globalScope.toJsValue(null, null, value, null);
    globalScope.put(key, jsObject, 0);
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
      context.evaluate(null, script, null, 0, null);
    } catch (JsException e) {
      e.printStackTrace(System.out);
    }
    return toReturn;
  }

  @Override
  public void run() {
    executeScript(null);

  }
}
