/*
 * Checks plot-band preference objects and converts their bounds into absolute y-axis values.
 * getReformattedJsonObj keeps from, to, color and the optional label and match, and requires a
 * color. updateValue reads yAxis.min and yAxis.max, the band array under the preference key, and
 * an isGauge flag from extraData. It resolves percentage bounds against the axis range, fills in
 * empty bounds, keeps bands that only have match text, and widens zero-width bands. For gauges it
 * turns labels into stacked HTML spans, escaping the colour and text first. The from, to, color
 * and label fields are plain accessors that these methods do not use.
 */
package zalmerio.eye.site.widgets.gadgets.ui;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.site.widgets.gadgets.GadgetUIPref;

public class PlotBandUIPref extends GadgetUIPref {

    public static final String FROM_ATT = "from";
    public static final String TO_ATT = "to";
    public static final String COLOR_ATT = "color";
    public static final String LABEL_ATT = "label";
    public static final String TEXT_ATT = "text";
    public static final String MATCH_ATT = "match";
    public static final String USE_HTML_ATT = "useHTML";
    public static final String VERTICAL_ALIGN_ATT = "verticalAlign";
    public static final String Y_ATT = "y";
    public static final String Y_AXIS_MIN_ATT = "yAxis.min";
    public static final String Y_AXIS_MAX_ATT = "yAxis.max";





    protected double from = Double.NaN;
    protected double to = Double.NaN;
    protected String color = null;
    protected String label = null;

    @Override
    protected Object getReformattedJsonObj(Object jsonObj) throws Exception {
        if (!(jsonObj instanceof JSONObject)) {
            return null;
        }

        JSONObject plotBandJsonObj = ((JSONObject) jsonObj);
        // Bounds are read as strings, so numeric JSON values throw ClassCastException. Only keys
        // that are present are copied, and a missing color throws with the bounds in its message.
        String from = (String) plotBandJsonObj.get("from");
        String to = (String) plotBandJsonObj.get("to");
        // from and to are optional
        String match = (String) plotBandJsonObj.get(MATCH_ATT);
        String color = (String) plotBandJsonObj.get("color");
        if (color == null || color.length() == 0) {
            throw new Exception("Plot band color (" + from + " - " + to + ") is missing");
        }
        JSONObject label = (JSONObject) plotBandJsonObj.get(LABEL_ATT);

        JSONObject result = new JSONObject();
        if (from != null) {
            result.put("from", from);
        }
        if (to != null) {
            result.put("to", to);
        }
        result.put("color", color);
        if (label != null) {
            result.put("label", label);
        }
        if (match != null) {
            result.put("match", match);
        }
        return result;
    }

    @Override
    public String updateValue(JSONObject uiPrefsJsonObj, String prefOptionUiKey, String prefOptionUiValue, HashMap extraData) {

        try {
            String minYStr = (String) uiPrefsJsonObj.get(Y_AXIS_MIN_ATT);
            String maxYStr = (String) uiPrefsJsonObj.get(Y_AXIS_MAX_ATT);
            // A missing or empty axis bound becomes -1. diff stays 0 unless both bounds are given;
            // for example, min 0 and max 200 give diff 200.
            double minY = (minYStr != null && minYStr.length() > 0) ? Double.parseDouble(minYStr) : -1;
            double maxY = (maxYStr != null && maxYStr.length() > 0) ? Double.parseDouble(maxYStr) : -1;
            double diff = (minYStr != null && minYStr.length() > 0 && maxYStr != null && maxYStr.length() > 0) ? maxY - minY : 0;

            // extraData must not be null, or the outer catch returns null. Only the exact string
            // "true" switches on gauge labels.
            String isGaugeStr = (String) extraData.get("isGauge");
            boolean isGauge = (isGaugeStr != null && isGaugeStr.equals("true"));


            String prefValue = (String) uiPrefsJsonObj.get(prefOptionUiKey);

            JSONParser jsonParser = new JSONParser();
            Object parsed = null;
            try {
                parsed = jsonParser.parse(prefValue);
            } catch (ParseException e) {
                log.error("Failed to parse json string " + prefValue, e);
            }
            if (!(parsed instanceof JSONArray)) {
                return null;
            }
            JSONArray plotBandsArr = (JSONArray) parsed;
            JSONArray newPlotBandsArr = null;
            // Counts the gauge labels across all bands so that each label is placed lower than the
            // one before.
            int labelCount = 0;
            for (int i=0; i<plotBandsArr.size(); i++) {
                Object plotBandObj = plotBandsArr.get(i);
                if (!(plotBandObj instanceof JSONObject)) {
                    continue;
                }

                JSONObject plotBandJsonObj = (JSONObject) plotBandObj;
                String fromStr = (String) plotBandJsonObj.get(FROM_ATT);
                String toStr = (String) plotBandJsonObj.get(TO_ATT);

                String color = (String) plotBandJsonObj.get(COLOR_ATT);
                JSONObject label = (JSONObject) plotBandJsonObj.get(LABEL_ATT);

                String match = (String) plotBandJsonObj.get(MATCH_ATT);

                double from = -1.0;
                double to = -1.0;

                // Bands without a color are dropped entirely.
                if (color != null && color.length() > 0) {

                    // With min 0 and max 200, "25%" becomes 0 + 200 * 0.25 = 50. When diff is 0,
                    // "25%" falls through to parseDouble, which throws and aborts the whole
                    // conversion.
                    if (fromStr != null && fromStr.length() > 0 && fromStr.endsWith("%") && diff != 0) {
                        fromStr = fromStr.substring(0, fromStr.length()-1);
                        from = Double.parseDouble(fromStr);
                        from = minY + diff * (from / 100.0);
                    } else if (fromStr != null && fromStr.length() != 0) {
                        from = Double.parseDouble(fromStr);
                    } else {
                        // fromStr = '' (empty) means the starting of the range..
                        from = 0;
                    }


                    if (toStr != null && toStr.length() > 0 && toStr.endsWith("%") && diff != 0) {
                        toStr = toStr.substring(0, toStr.length()-1);
                        to = Double.parseDouble(toStr);
                        to = minY + diff * (to / 100.0);
                    } else if (toStr != null && toStr.length() != 0) {
                        to = Double.parseDouble(toStr);
                    } else {
                        // toStr = null also means infinity
                        if (maxY != -1) {
                            to = maxY;
                        }
                    }



                    // A band with an unresolved bound, or a bound that is literally -1, is kept
                    // only if it has match text. It is then emitted with match, color and label
                    // and without from or to; otherwise it is dropped.
                    if (from == -1 || to == -1) {
                        if (match != null) {
                            if (newPlotBandsArr == null) {
                                newPlotBandsArr = new JSONArray();
                            }

                            JSONObject newPlotBandJsonObj = new JSONObject();
                            newPlotBandJsonObj.put("match", match);
                            newPlotBandJsonObj.put("color", color);
                            if (label != null) {
                                newPlotBandJsonObj.put("label", label);
                            }
                            newPlotBandsArr.add(newPlotBandJsonObj);
                        }
                        continue;
                    }

                    // If from and to are both 50 with diff 200, to becomes 50 + ceil(2) = 52. With
                    // diff 0, to becomes 50 + ceil(0.5) = 51. If both are 0 with diff 0, the band
                    // stays zero-width.
                    if (from == to) {
                        // widen a zero-width band by about 1% of the range
                        if (diff > 0) {
                            double temp = diff / 100.0;
                            to = from + Math.ceil(temp);
                        } else {
                            double temp = to / 100.0;
                            to = from + Math.ceil(temp);
                        }
                    }

                    if (newPlotBandsArr == null) {
                        newPlotBandsArr = new JSONArray();
                    }

                    JSONObject newPlotBandJsonObj = new JSONObject();
                    // Bounds are written back as strings such as "50.0", which the String casts
                    // above can read again.
                    newPlotBandJsonObj.put("from", String.valueOf(from));
                    newPlotBandJsonObj.put("to", String.valueOf(to));
                    newPlotBandJsonObj.put("color", color);
                    if (label != null) {

                        // Edits the parsed label object in place. The first gauge label gets y =
                        // 80 + 1*20 = 100 and the second gets 120; labels without text are left
                        // unchanged.
                        String labelText = (String) label.get(TEXT_ATT);
                        if (isGauge && labelText != null) {
                            labelCount++;
                            // color is non-null and labelText was checked above, so escapeHtml
                            // always receives non-null text here.
                            String htmlLabel = "<span style='color:" + escapeHtml(color) + ";font-weight:bold'>" + escapeHtml(labelText) + "</span>";
                            int y = 80 + labelCount * 20;
                            label.put(TEXT_ATT, htmlLabel);
                            label.put(USE_HTML_ATT, true);
                            label.put(VERTICAL_ALIGN_ATT, "top");
                            label.put(Y_ATT, y);
                        }

                        newPlotBandJsonObj.put("label", label);
                    }

                    newPlotBandsArr.add(newPlotBandJsonObj);
                }
            }

            // Returns null when no band survives, rather than "[]".
            if (newPlotBandsArr == null) {
                return null;
            }

            return newPlotBandsArr.toJSONString();
        } catch (Throwable t) {
            log.error("Failed to update value " + prefOptionUiValue, t);
        }
        return null;
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities, so "a<b" becomes "a&lt;b"; a
     * null text would throw.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public double getFrom() {
        return from;
    }

    public void setFrom(double from) {
        this.from = from;
    }

    public double getTo() {
        return to;
    }

    public void setTo(double to) {
        this.to = to;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
