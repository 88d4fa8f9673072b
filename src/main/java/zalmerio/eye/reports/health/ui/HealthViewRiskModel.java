/*
 * Turns numeric risk scores into tier names, colors, images and style suffixes for the health
 * view, using parallel arrays loaded from configuration properties with built-in defaults. init
 * fills every array, so a model is usable once constructed, and getInstance hands out one shared
 * instance. Each lookup first maps a score to a tier index through getRiskType, then reads that
 * index from the matching array, returning null when the index falls outside it. The arrays are
 * aligned only by position, so the properties must list tiers in the same order.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.Color;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Risk model singleton class to hold risk level information read from the config properties file and methods to display
 * based on the risk level
 */

public class HealthViewRiskModel {
    protected Logger log = Logger.getLogger(getClass());

    private static HealthViewRiskModel current = null;

    protected String[] riskGraphNames = null;
    protected String[] riskColors = null;
    protected String[] riskColorsAnalyticsLayer = null;
    protected Color[] riskPaints = null;
    protected String[] riskDisplayNames = null;
    protected int[] riskValues = null;
    protected String[] riskImages = null;

    public HealthViewRiskModel() {
        init();
    }

    public static HealthViewRiskModel getInstance() {

        // Checks twice so that the lock is taken only while no instance exists, and a second
        // thread that waited on the lock reuses the one just built.
        if (current == null) {
            synchronized (HealthViewRiskModel.class) {
                if (current == null) {
                    current = new HealthViewRiskModel();
                }
            }
        }

        return current;
    }

    public void init() {

        // Each list is comma separated; a '-' entry marks a tier with no value, becoming an empty
        // string for names and null for colors and images.
        String riskNamesStr = Configuration.getInstance().getPropertiesManager().getProperty("dashboard.UI.riskGraphNames", "-,LOW,MEDIUM,HIGH,CRITICAL");
        riskGraphNames = riskNamesStr.split(",");
        for (int i = 0; i < riskGraphNames.length; i++) {
            String str = riskGraphNames[i];
            if (str != null && str.equals("-"))
                riskGraphNames[i] = "";
        }
        String riskColorsStr = Configuration.getInstance().getPropertiesManager().getProperty("dashboard.UI.riskColors", "-,#aa9e4c,#a07008,#ec7575,#ff0606");
        riskColors = riskColorsStr.split(",");
        for (int i = 0; i < riskColors.length; i++) {
            String str = riskColors[i];
            if (str != null && str.equals("-"))
                riskColors[i] = null;
        }

        // Rebuilds riskPaints from the cleaned strings; the field was already assigned above, but
        // without this call getRiskPaints would stay null.
        setRiskColors(riskColors);

        String riskColorsAnalyticsLayerStr = Configuration.getInstance().getPropertiesManager().getProperty("dashboard.UI.riskColorsAnalyticsLayer", "-,#69b973,#c8b131,#d77b32,#fd0a2c");
        riskColorsAnalyticsLayer = riskColorsAnalyticsLayerStr.split(",");
        for (int i = 0; i < riskColorsAnalyticsLayer.length; i++) {
            String str = riskColorsAnalyticsLayer[i];
            if (str != null && str.equals("-"))
                riskColorsAnalyticsLayer[i] = null;
        }

        setRiskColorsAnalyticsLayer (riskColorsAnalyticsLayer);

        String riskDisplayNamesStr = Configuration.getInstance().getPropertiesManager().getProperty("dashboard.UI.riskDisplayNames", "-,Low,Medium,High,Critical");
        riskDisplayNames = riskDisplayNamesStr.split(",");
        for (int i = 0; i < riskDisplayNames.length; i++) {
            String str = riskDisplayNames[i];
            if (str != null && str.equals("-"))
                riskDisplayNames[i] = "";
        }
        String riskValuesStr = Configuration.getInstance().getPropertiesManager().getProperty("dashboard.UI.riskValues", "-1,0,4,6,8");
        String[] riskValuesArr = riskValuesStr.split(",");

        riskValues = new int[riskValuesArr.length];
        // A value that fails to parse is logged and left at 0 in its slot, so the remaining tiers
        // still load.
        for (int i = 0; i < riskValuesArr.length; i++) {
            try {
                riskValues[i] = Integer.parseInt(riskValuesArr[i]);
            } catch (Exception e) {
                log.error("Failed to load risk value " + riskValuesArr[i], e);
            }
        }

        String riskImagesStr = Configuration.getInstance().getPropertiesManager().getProperty("dashboard.UI.riskImages",
                "-," +
                        "zalmerio/eye/reports/health/ui/images/lowimg.gif," +
                        "zalmerio/eye/reports/health/ui/images/mediumimg.gif," +
                        "zalmerio/eye/reports/health/ui/images/highimg.gif," +
                        "zalmerio/eye/reports/health/ui/images/criticalimg.gif");
        riskImages = riskImagesStr.split(",");
        for (int i = 0; i < riskImages.length; i++) {
            String str = riskImages[i];
            if (str != null && str.equals("-"))
                riskImages[i] = null;
        }

    }

    public String[] getRiskGraphNames() {
        return riskGraphNames;
    }

    public void setRiskGraphNames(String[] riskGraphNames) {
        this.riskGraphNames = riskGraphNames;
    }

    public String[] getRiskColors() {
        return riskColors;
    }

    public String[] getRiskColorsAnalyticsLayer() {
        return riskColorsAnalyticsLayer;
    }


    public Color[] getRiskPaints() {
        return riskPaints;
    }

    public void setRiskColors(String[] riskColors) {
        this.riskColors = riskColors;
        if (riskColors == null) {
            this.riskPaints = null;
        } else {
            // Null entries stay null; any other entry is passed to Color.decode, which throws
            // NumberFormatException on text it cannot read as a number.
            this.riskPaints = new Color[riskColors.length];
            for (int i = 0; i < riskColors.length; i++) {
                riskPaints[i] = (riskColors[i] == null) ? null : Color.decode(riskColors[i]);
            }
        }
    }

    public void setRiskColorsAnalyticsLayer(String[] riskColorsAnalyticsLayer) {
        this.riskColorsAnalyticsLayer = riskColorsAnalyticsLayer;
    }

    public String[] getRiskDisplayNames() {
        return riskDisplayNames;
    }

    public void setRiskDisplayNames(String[] riskDisplayNames) {
        this.riskDisplayNames = riskDisplayNames;
    }

    public int[] getRiskValues() {
        return riskValues;
    }

    public void setRiskValues(int[] riskValues) {
        this.riskValues = riskValues;
    }

    public int getRiskTypesCount() {
        return riskValues != null ? riskValues.length : 0;
    }

    /**
     * Returns the last index whose threshold is at or below risk, scanning all entries without
     * stopping, so ascending thresholds give the highest tier reached. With the defaults
     * -1,0,4,6,8, risk 5 passes -1, 0 and 4, giving 2; risk 9 gives 4; and risk -3 passes none,
     * giving -1, the no-tier result.
     */
    public int getRiskType(double risk) {
        int index = -1;
        for (int i = 0; (riskValues != null) && (i < riskValues.length); i++) {
            if (risk >= riskValues[i]) {
                index = i;
            }
        }
        return index;
    }

    /**
     * With the default names, risk 5 maps to index 2 and returns "Medium", while index -1 returns
     * null.
     */
    public String getRiskName(double risk) {
        int index = getRiskType(risk);
        if (index >= 0 && index < this.riskDisplayNames.length) {
            return this.riskDisplayNames[index];
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive match on the display name; an unknown name falls back to the
     * first threshold, which is -1 with the defaults. Relies on riskValues having at least as many
     * entries as riskDisplayNames.
     */
    public double getRiskFromDisplayName(String displayName) {
        for (int i = 0; i < riskDisplayNames.length; i++) {
            if (riskDisplayNames[i].equals(displayName)) {
                return riskValues[i];
            }
        }
        return riskValues[0];
    }

    public String getRiskColor(double risk) {
        int index = getRiskType(risk);
        if (index >= 0 && index < this.riskColors.length) {
            return this.riskColors[index];
        }
        return null;
    }

    /**
     * A tier marked '-' in the analytics-layer list, or one beyond its end, falls back to
     * getRiskColor for the same risk, which can itself be null.
     */
    public String getRiskColorAnalyticsLayer(double risk) {
        String color = null;
        int index = getRiskType(risk);
        if (index >= 0 && index < this.riskColorsAnalyticsLayer.length) {
            color =  this.riskColorsAnalyticsLayer[index];
        }

        if (color == null) {
            return getRiskColor(risk) ;
        }

        return color ;
    }


    /**
     * Shifts the tier index down by one, so with the defaults risk 5 gives 1, the lowest threshold
     * gives -1 and a risk below it gives -2.
     */
    public int getRiskClassNameSuffix(double risk) {
        int index = getRiskType(risk);
        return index - 1;
    }

    public String getRiskNameAt(int index) {
        if (index >= 0 && index < this.riskDisplayNames.length) {
            return this.riskDisplayNames[index];
        }
        return null;
    }

    public String getRiskImage(double risk) {
        int index = getRiskType(risk);
        if (index >= 0 && index < this.riskImages.length) {
            return this.riskImages[index];
        }
        return null;
    }

    public String getRiskImageAt(int index) {
        if (index >= 0 && index < this.riskImages.length) {
            return this.riskImages[index];
        }
        return null;
    }

    public String[] getRiskImages() {
        return riskImages;
    }

    public void setRiskImages(String[] riskImages) {
        this.riskImages = riskImages;
    }
}
