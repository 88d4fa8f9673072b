/*
 * Picks the node, edge and color-picker palettes for a Sankey chart from configuration properties,
 * choosing the multi- or single-color property and the light or dark half of its value. The
 * constructor stores both flags first and then fills the three arrays through getColors, which
 * reads them. Node and edge colors are chosen by column index and wrap around their palette;
 * picker colors are looked up by a numeric string with no wrap.
 */
package zalmerio.eye.site.ui.charts.view.data.sankey;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

public class SankeyColorScheme
{
    private String[] nodeColors ;
    private String[] edgeColors ;
    private String[] pickerColors ;

    private boolean useMultiColor ;
    private boolean isDarkTheme ;


    /**
     * Both flags must be assigned before the three getDefault calls, because they pick the
     * property name and the theme half; in the other order every palette would use the false-flag
     * defaults.
     */
    public SankeyColorScheme(boolean useMultiColor, boolean isDarkTheme) {
        this.useMultiColor = useMultiColor;
        this.isDarkTheme = isDarkTheme;

        this.nodeColors = getDefaultNodeColors();
        this.edgeColors = getDefaultEdgeColors();
        this.pickerColors = getDefaultPickerColors();
    }


    private String[] getDefaultNodeColors() {
        if (useMultiColor) {
            String propDefaultVal = "#5987B3,#5BB359,#AD73AD,#D0A954,#6EBAAF;#5987B3,#46660E,#873C99,#776E15,#1E7262" ;
            String defaultColor = "black";
            return getColors("widget.charts.sankey.nodeColors.multi", propDefaultVal, defaultColor)  ;
        }
        else {
            String propDefaultVal = "#5987B3;#5987B3";
            String defaultColor = "black";
            return getColors("widget.charts.sankey.nodeColors.mono", propDefaultVal, defaultColor)  ;
        }
    }

    private String[] getDefaultEdgeColors() {
        if (useMultiColor) {
            String propDefaultVal = "#5987B3,#5BB359,#AD73AD,#D0A954,#6EBAAF;#5987B3,#46660E,#873C99,#776E15,#1E7262" ;
            String defaultColor = "grey";
            return getColors("widget.charts.sankey.edgeColors.multi", propDefaultVal, defaultColor)  ;
        }
        else {
            String propDefaultVal = "#5987B3;#5987B3";
            String defaultColor = "grey";
            return getColors("widget.charts.sankey.edgeColors.mono", propDefaultVal, defaultColor)  ;
        }
    }


    private String[] getDefaultPickerColors() {
        String propDefaultVal = "#F5041B,#F3911B,#FDEB25,#78B82A,#29C9D6,#C034E2,#2D8AE8;#C4041B,#F3911B,#FDEB25,#78B82A,#29C9D6,#C034E2,#2D8AE8";
        String defaultColor = "grey";
        return getColors("widget.charts.sankey.colorpicker", propDefaultVal, defaultColor)  ;
    }


    // property value holds light theme colors and dark theme colors separated by ';'
    private String[] getColors (String propName, String propDefaultVal, String defaultColor) {

        // Returned unchanged when the property is empty or does not split into exactly two halves,
        // which leaves a one-color palette.
        String[] colors = new String[] {defaultColor};

        String colorsStr = Configuration.getInstance().getPropertiesManager().getProperty(propName, propDefaultVal);

        if (StringUtil.isNotEmpty(colorsStr)) {

            // split drops trailing empty strings, so a value ending in ";" with nothing after it
            // gives one part and falls back to the default color.
            String[] whiteAndDarkThemeColors = colorsStr.split(";");

            if (whiteAndDarkThemeColors.length == 2) {
                // With the mono default and a dark theme, index 1 is taken and the palette becomes
                // the single color after the semicolon.
                colors = whiteAndDarkThemeColors[isDarkTheme ? 1 : 0].split(",");
            }
        }

        return colors;
    }


    public String[] getNodeColors() {
        return nodeColors;
    }

    public void setNodeColors(String[] nodeColors) {
        this.nodeColors = nodeColors;
    }

    public String[] getEdgeColors() {
        return edgeColors;
    }

    public void setEdgeColors(String[] edgeColors) {
        this.edgeColors = edgeColors;
    }

    public String[] getPickerColors() {
        return pickerColors;
    }

    public void setPickerColors(String[] pickerColors) {
        this.pickerColors = pickerColors;
    }

    /**
     * The modulo wraps the column index over the palette: with five colors, column 7 gets color 2.
     * A negative index, or an empty array set through setNodeColors, throws instead.
     */
    public String getNodeColor(int targetColumnIndex) {
        return nodeColors[targetColumnIndex % nodeColors.length];
    }

    public String getEdgeColor(int targetColumnIndex){
        return edgeColors[targetColumnIndex % edgeColors.length];
    }

    /**
     * Parses the string as an array index with no wrap, so a non-numeric value throws
     * NumberFormatException and one at or past the palette length throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getPickerColor(String pickerColumnIndex) {
        return pickerColors[Integer.parseInt(pickerColumnIndex)];
    }
}
