/*
 * Checks gauge colour stops and rewrites their positions as 0 to 1 fractions of the y-axis range.
 * Each stop is a two-element array of position and colour. getReformattedJsonObj turns the
 * position into a string and requires a colour. updateValue reads yAxis.min, yAxis.max and the
 * preference's stops, then converts percentages and in-range absolute positions. It returns the
 * new stops as a JSON string, or null when nothing converts. The position and color fields are
 * plain accessors that neither method reads.
 */
package zalmerio.eye.site.widgets.gadgets.ui;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.site.widgets.gadgets.GadgetUIPref;

public class GaugeStopUIPref extends GadgetUIPref {

    public static final String POSITION_ATT = "position";
    public static final String COLOR_ATT = "color";
    public static final String Y_AXIS_MIN_ATT = "yAxis.min";
    public static final String Y_AXIS_MAX_ATT = "yAxis.max";


    protected float position = Float.NaN;
    protected String color = null;

    @Override
    protected Object getReformattedJsonObj(Object jsonObj) throws Exception {
        if (!(jsonObj instanceof JSONArray)) {
            return null;
        }

        JSONArray gaugeStopJsonArr = (JSONArray) jsonObj;
        // Needs at least two elements, or get throws IndexOutOfBoundsException. A numeric position
        // such as 0.5 becomes "0.5"; any other type leaves pos null, and that null is still
        // written out.
        Object position = gaugeStopJsonArr.get(0);
        String pos = null;

        if (position instanceof String) {
            pos = (String) position;
        } else if (position instanceof Number) {
            pos = String.valueOf(position);
        }

        String color = (String) gaugeStopJsonArr.get(1);
        if (color == null || color.length() == 0) {
            throw new Exception("Plot band color (" + pos + ") is missing");
        }

        JSONArray result = new JSONArray();
        result.add(pos);
        result.add(color);
        return result;
    }

    /**
     * The stops are read from uiPrefsJsonObj under prefOptionUiKey. prefOptionUiValue appears only
     * in the failure log, and extraData is not read.
     */
    @Override
    public String updateValue(JSONObject uiPrefsJsonObj, String prefOptionUiKey, String prefOptionUiValue, HashMap extraData) {

        try {
            String minYStr = (String) uiPrefsJsonObj.get(Y_AXIS_MIN_ATT);
            String maxYStr = (String) uiPrefsJsonObj.get(Y_AXIS_MAX_ATT);
            // Only the maximum is checked here; a missing minimum makes parseDouble throw, which
            // the outer catch turns into null.
            if (maxYStr == null) {
                return null;
            }

            double minY = Double.parseDouble(minYStr);
            double maxY = Double.parseDouble(maxYStr);
            double diff = maxY - minY;
            // A zero range would make the division below meaningless, so the value is left
            // unchanged.
            if (diff == 0 ) {
                // nothing I can do.. no changes..
                return null;
            }

            String prefValue = (String) uiPrefsJsonObj.get(prefOptionUiKey);

            JSONParser jsonParser = new JSONParser();
            Object parsed = null;
            try {
                parsed = jsonParser.parse(prefValue);
            } catch (ParseException e) {
                // After a parse failure, parsed stays null, and the instanceof check below returns
                // null.
                log.error("Failed to parse json string " + prefValue, e);
            }
            if (!(parsed instanceof JSONArray)) {
                return null;
            }
            JSONArray stopsArr = (JSONArray) parsed;
            JSONArray newStopsArr = null;

            for (int i=0; i<stopsArr.size(); i++) {
                Object stopObj = stopsArr.get(i);
                if (!(stopObj instanceof JSONArray)) {
                    continue;
                }

                JSONArray stopArr = (JSONArray) stopObj;
                // Only [position, color] pairs are kept, and the position must be a string;
                // numeric positions are skipped.
                if (stopArr.size() != 2) {
                    continue;
                }

                Object posObj = stopArr.get(0);
                if (!(posObj instanceof String)) {
                    continue;
                }
                double pos = -1;
                String posStr = (String) posObj;
                // "25%" becomes 0.25. With min 0 and max 200, "50" becomes (50-0)/200 = 0.25. An
                // absolute value outside [min,max], such as "250", is kept unchanged at 250.
                if (posStr.endsWith("%")) {
                    posStr = posStr.substring(0, posStr.length()-1);
                    pos = Double.parseDouble(posStr) / 100.0;
                } else {
                    pos = Double.parseDouble(posStr);
                    if (pos >= minY && pos <= maxY) {
                        double shifted = (pos - minY);
                        pos = shifted / diff;
                    }
                }

                // -1 remains only when the text itself yields -1, as with "-100%" or an
                // out-of-range "-1"; such stops are dropped.
                if (pos == -1) {
                    continue;
                }

                // The array is created lazily, so input with no usable stops returns null rather
                // than "[]".
                if (newStopsArr == null) {
                    newStopsArr = new JSONArray();
                }

                JSONArray newStopArr = new JSONArray();
                // The converted position is stored as a number, unlike the string positions that
                // getReformattedJsonObj produces.
                newStopArr.add(pos);
                newStopArr.add(stopArr.get(1));
                newStopsArr.add(newStopArr);
            }

            if (newStopsArr == null) {
                return null;
            }

            return newStopsArr.toJSONString();
        } catch (Throwable t) {
            log.error("Failed to update value " + prefOptionUiValue, t);
        }
        return null;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
