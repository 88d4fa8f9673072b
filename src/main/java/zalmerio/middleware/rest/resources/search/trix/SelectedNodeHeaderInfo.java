/*
 * Holds five strings describing a selected node's header; the constructor sets them and public
 * getters read them, though the protected fields stay writable by subclasses.
 */
package zalmerio.middleware.rest.resources.search.trix;

public class SelectedNodeHeaderInfo {

    protected String type;

    protected String value;

    protected String icon;

    protected String color;

    protected String iconBackground;

    /**
     * Stores each argument as given, with no null or empty checks, so any getter may return null.
     */
    public SelectedNodeHeaderInfo(String type, String value, String icon, String color, String iconBackground) {
        this.type = type;
        this.value = value;
        this.icon = icon;
        this.color = color;
        this.iconBackground = iconBackground;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getIconBackground() {
        return iconBackground;
    }
}
