package org.obvobex.hook;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Undefined;

/**
 * Base class of the objects a script calls: turns script arguments into JSON and sends
 * info/warning/error lines to the log of the run (the scripting instance), or to stderr
 * when there is none, so that stdout keeps the JSON result.
 */
public class JsFunctionBase {
	private ScriptRunner scriptingInstance;

	public ScriptRunner getScriptingInstance() {
		return scriptingInstance;
	}

	public void setScriptingInstance(ScriptRunner scriptingInstance) {
		this.scriptingInstance = scriptingInstance;
	}

	public void appendInfo(String function, String message) {
		append("info", function, message);
	}

	public void appendWarning(String function, String message) {
		append("warning", function, message);
	}

	public void appendError(String function, String message) {
		append("error", function, message);
	}

	private void append(String level, String function, String message) {
		if (scriptingInstance != null) {
			scriptingInstance.appendLog(level, function, message);
		} else {
			System.err.println(level + ": " + function + ": " + message);
		}
	}

	/** null gives {}, a JSONObject is returned as is, a String is parsed, a script object or Map converted. */
	public JSONObject checkParameter(Object parameter) {
		if (parameter == null || parameter instanceof Undefined) {
			return new JSONObject();
		}
		if (parameter instanceof JSONObject) {
			return (JSONObject) parameter;
		}
		if (parameter instanceof CharSequence) {
			return new JSONObject(parameter.toString());
		}
		if (parameter instanceof Map) {
			return (JSONObject) toJava(parameter);
		}
		return new JSONObject(parameter);
	}

	/** null stays null, a String is parsed, a script array, List or Java array converted. */
	public JSONArray checkJSONArray(Object parameter) {
		if (parameter == null || parameter instanceof Undefined) {
			return null;
		}
		if (parameter instanceof JSONArray) {
			return (JSONArray) parameter;
		}
		if (parameter instanceof CharSequence) {
			return new JSONArray(parameter.toString());
		}
		return (JSONArray) toJava(parameter);
	}

	/** Script values (objects, arrays, strings) and Java arrays of objects with toJSON() as JSON values. */
	private static Object toJava(Object value) {
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Map) {
			JSONObject result = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				result.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
			}
			return result;
		}
		if (value instanceof Collection) {
			JSONArray result = new JSONArray();
			for (Object element : (Collection<?>) value) {
				result.put(toJava(element));
			}
			return result;
		}
		if (value instanceof Object[]) {
			JSONArray result = new JSONArray();
			for (Object element : (Object[]) value) {
				result.put(toJava(element));
			}
			return result;
		}
		if (value == null || value instanceof Undefined) {
			return JSONObject.NULL;
		}
		if (value.getClass().isArray() || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray) {
			return JSONObject.wrap(value);
		}
		try {
			Method toJSON = value.getClass().getMethod("toJSON");
			return toJSON.invoke(value);
		} catch (ReflectiveOperationException e) {
			return JSONObject.wrap(value);
		}
	}
}
