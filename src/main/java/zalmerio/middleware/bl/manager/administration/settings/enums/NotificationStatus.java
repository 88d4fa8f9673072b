/*
 * Holds the display text, color and icon class for each connection status of a notification
 * setting. Text and color come from configuration properties, falling back to the defaults shown.
 * Enum constants are built once when the class loads, so property changes made after that are not
 * picked up by these values.
 */
package zalmerio.middleware.bl.manager.administration.settings.enums;

import zalmerio.config.Configuration;

public enum NotificationStatus {
    CONNECTED(Configuration.getInstance().getPropertiesManager().getProperty("middleware.settings.general.connected.display.text", "connected"),
            Configuration.getInstance().getPropertiesManager().getProperty("middleware.settings.general.connected.color", "#8cc642"),
            "gi-connected"),

    NOT_CONNECTED(Configuration.getInstance().getPropertiesManager().getProperty("middleware.settings.general.not.connected.display.text", "check connection"),
            Configuration.getInstance().getPropertiesManager().getProperty("middleware.settings.general.not.connected.color", "#F7931E"),
            "gi-check-alert"),

    NOT_CONFIGURED(Configuration.getInstance().getPropertiesManager().getProperty("middleware.settings.general.not.configured.display.text", "not connected"),
            Configuration.getInstance().getPropertiesManager().getProperty("middleware.settings.general.not.configured.color", "#e6e6e6"),
            ""),

    /**
     * Has empty text and no color or icon, so getColor and getIcon return null for it.
     */
    NOT_VERIFIABLE("", null, null);

    private final String value;
    private final String color;
    private final String icon;

    NotificationStatus(String value, String color, String icon) {
        this.value = value;
        this.color = color;
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
