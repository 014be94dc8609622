package org.obvobex.hook.nemo.filters;

import app.workpool.TaskSlot;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines SpectraData.
 */
public class DefineSpectraDataFilter extends SpectraFilter {

  /**
   * x data
   */
  private double[] xData;

  /**
   * y data
   */
  private double[] yData;

  /**
   * Create new filter defining the data.
   * 
   * @param xx x values
   * @param yy y values
   */
  public DefineSpectraDataFilter(final double[] xx, final double[] yy) {

    super();
    xData = xx;
    yData = yy;
  }

  /**
   * 
   * @param xx encoded x values
   * @param yy encoded y values
   */
  public DefineSpectraDataFilter(final String xx, final String yy) {
    // Decodes the strings getScriptingCommand produces with TaskSlot.encodeDoubles, so a script
    // line rebuilds the same data.
    xData = TaskSlot.decodeDoubles(xx);
    yData = TaskSlot.decodeDoubles(yy);
  }

  /**
   * sets the x and y values of the first sub-spectrum
   * 
   * @param sd
   */
  @Override
  public void apply(final SpectraData sd) {
    if (sd.getNbSubSpectra() == 0) {
      // Makes sure sub-spectrum 0 exists before it is written.
      sd.createNewSubSpectraData();
    }
    sd.setSubSpectraDataX(0, xData);
    sd.setSubSpectraDataY(0, yData);
    sd.setDataClass(2);

    // The point count comes from xData; yData is expected to have the same length.
    sd.setNbPoints(xData.length);

    sd.resetMinMax();
    sd.resetFirstLast();

    if (jsonResult != null) {

      final JSONObject jo = new JSONObject();
      try {
        jo.put("filter", getScriptingCommand());
        jo.put("status", "OK");
        jo.put("value", 0);
        jsonResult.put(jsonResult.length(), jo);
      } catch (final JSONException e) {
        e.printStackTrace();
      }

    }
  }

  @Override
  public FilterType getFilterType() {
    return FilterType.UNKNOWN;
  }

  @Override
  public String getScriptingCommand() {
    String command = "";
    // Both arrays are encoded so the command can be replayed through the string constructor.
    command = getCommandName() + "(spectraData,'" + TaskSlot.encodeDoubles(xData) + "','" + TaskSlot.encodeDoubles(yData) + "');\r\n";

    return command;
  }

  /**
   * Always applicable.
   */
  @Override
  public boolean isApplicable(final SpectraData sd) {
    return true;
  }
}
