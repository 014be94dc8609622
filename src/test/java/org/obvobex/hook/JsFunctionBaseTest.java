package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.converter.Converter;
import org.obvobex.hook.nemo.SpectraData;

public class JsFunctionBaseTest {

	@Test
	public void scriptArgumentsBecomeJson() {
		ScriptRunner runner = new ScriptRunner();
		runner.bindValue("f", new JsFunctionBase());
		JSONObject result = runner.executeScript(
				"toReturn.put('object', f.checkParameter({n: 1, s: 'a' + 'b', list: [1.5, 'x', {ok: true}]}));\n"
				+ "toReturn.put('none', f.checkParameter(null).length());\n"
				+ "toReturn.put('text', f.checkParameter('{\"k\": 2}'));\n"
				+ "toReturn.put('array', f.checkJSONArray([{x: 1}, 'y']));\n"
				+ "toReturn.put('noArray', f.checkJSONArray(null) == null);\n");
		JSONObject object = result.getJSONObject("object");
		assertEquals(1, object.getInt("n"));
		assertEquals("ab", object.getString("s"));
		assertEquals(1.5, object.getJSONArray("list").getDouble(0), 0);
		assertTrue(object.getJSONArray("list").getJSONObject(2).getBoolean("ok"));
		assertEquals(0, result.getInt("none"));
		assertEquals(2, result.getJSONObject("text").getInt("k"));
		assertEquals(1, result.getJSONArray("array").getJSONObject(0).getInt("x"));
		assertEquals("y", result.getJSONArray("array").getString(1));
		assertTrue(result.getBoolean("noArray"));
	}

	@Test
	public void javaArrayBecomesArrayOfItsElementsJson() {
		SpectraData sd = new SpectraData();
		Converter.getConverter("Jcamp").convert(getClass().getResource("/org/obvobex/hook/converter/nmr1d.jdx"), sd);
		JSONArray array = new JsFunctionBase().checkJSONArray(new SpectraData[] { sd });
		assertEquals("ethanol 1H test", array.getJSONObject(0).getString("title"));
	}

	@Test
	public void logLinesGoToStderrNotStdout() {
		final JsFunctionBase f = new JsFunctionBase();
		f.setScriptingInstance(new ScriptRunner());
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		String err;
		try {
			err = ScriptRunnerTest.stderrOf(() -> {
				f.appendInfo("SD.loadFile", "It is a URL");
				f.appendError("SD.loadFile", "not found");
			});
		} finally {
			System.setOut(oldOut);
		}
		assertEquals("", out.toString());
		assertTrue(err, err.contains("info: SD.loadFile: It is a URL") && err.contains("error: SD.loadFile: not found"));
	}
}
