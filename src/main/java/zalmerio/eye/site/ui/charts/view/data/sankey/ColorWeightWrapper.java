/*
 * Holds four strings, a color, a color index, a weight and an opacity, which are set together in
 * the constructor and can be read or replaced one at a time. All four are kept as text, so any
 * numeric use of weight or opacity has to parse them first.
 */
package zalmerio.eye.site.ui.charts.view.data.sankey;

public class ColorWeightWrapper {

    private String color ;
    private String colorIndex ;
    private String weight ;
    private String opacity ;

    public ColorWeightWrapper(String color, String colorIndex, String weight, String opacity) {
        this.color = color;
        this.colorIndex = colorIndex;
        this.weight = weight;
        this.opacity = opacity;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(String colorIndex) {
        this.colorIndex = colorIndex;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getOpacity() {
        return opacity;
    }

    public void setOpacity(String opacity) {
        this.opacity = opacity;
    }
}
