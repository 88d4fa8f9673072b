/*
 * Supplies colour-picker data for filter-band preferences and checks each filter-band JSON object.
 * getExtData reads a property holding two palettes separated by ';', each a comma-separated list
 * of colours. It returns them under "white" and "black", with every colour wrapped in its own
 * one-element array. getReformattedJsonObj copies filter, color, colorIndex and an optional label
 * into a new object, and rejects entries that lack a filter or a color.
 */
package zalmerio.eye.site.widgets.gadgets.ui;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.gadgets.GadgetUIPref;
import zalmerio.eye.util.StringUtil;

public class FilterBandUIPref extends GadgetUIPref {

    @Override
    protected Object getExtData() {
        Configuration conf = Configuration.getInstance();
        String colorPickerStr = conf.getPropertiesManager().getProperty("widget.charts.sankey.colorpicker", "#F5041B,#F3911B,#FDEB25,#78B82A,#29C9D6,#C034E2,#2D8AE8;#C4041B,#F3911B,#FDEB25,#78B82A,#29C9D6,#C034E2,#2D8AE8");
        String[] whiteAndBlackColors = colorPickerStr.split(";");
        // The property needs at least one ';', because index 1 is read next; with a single palette
        // that access throws ArrayIndexOutOfBoundsException.
        List<JSONArray> whiteColorsList = convertToColorArr(whiteAndBlackColors[0]);
        JSONArray whiteColorsArr = new JSONArray();
        whiteColorsArr.addAll(whiteColorsList);
        List<JSONArray> darkColorsList = convertToColorArr(whiteAndBlackColors[1]);
        JSONArray darkColorsArr = new JSONArray();
        darkColorsArr.addAll(darkColorsList);
        JSONObject colorsListObj = new JSONObject();
        colorsListObj.put("white", whiteColorsArr);
        colorsListObj.put("black", darkColorsArr);
        JSONObject colorLists = new JSONObject();
        // Result shape: {"colorsList":{"white":[["#F5041B"],...],"black":[["#C4041B"],...]}}.
        colorLists.put("colorsList", colorsListObj);
        return colorLists;
    }

    @Override
    public void setConfiguration(Element ele) {
        super.setConfiguration(ele);
    }

    @Override
    protected Object getReformattedJsonObj(Object jsonObj) throws Exception {
        // Input that is not a JSON object yields null rather than an exception.
        if (!(jsonObj instanceof JSONObject)) {
            return null;
        }

        JSONObject result = new JSONObject();
        JSONObject filterBandJsonObj = ((JSONObject) jsonObj);
        // The casts expect string values; a numeric filter, color or colorIndex throws
        // ClassCastException.
        String filterQuery = (String) filterBandJsonObj.get("filter");
        if (StringUtil.isEmpty(filterQuery)) {
            throw new Exception("Filter band filter query is missing");
        }

        String color = (String) filterBandJsonObj.get("color");
        if (StringUtil.isEmpty(color)) {
            throw new Exception("Filter band color is missing");
        }
        String colorIndex = (String) filterBandJsonObj.get("colorIndex");
        // A missing colorIndex defaults to the string "0".
        if (StringUtil.isEmpty(colorIndex)) {
            colorIndex = "0";
        }
        JSONObject label = (JSONObject) filterBandJsonObj.get("label");
        result.put("filter", filterQuery);
        result.put("color", color);
        result.put("colorIndex", colorIndex);
        if (label != null) {
            result.put("label", label);
        }

        return result;
    }

    /**
     * Turns "#A,#B" into [["#A"],["#B"]]; the spaces around commas are kept.
     */
    private List<JSONArray> convertToColorArr(String colorsStr) {
        return Arrays.stream(colorsStr.split(",")).map(oneColor -> {
            JSONArray oneColorArr = new JSONArray();
            oneColorArr.add(oneColor);
            return oneColorArr;
        }).collect(Collectors.toList());
    }
}
