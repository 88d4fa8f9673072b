/*
 * Holds plot bands and looks up the first band whose numeric range covers a value or whose match
 * text equals a string. In both lookups the list order decides the winner, and -1 in from or to
 * marks that bound as open.
 */
package zalmerio.eye.site.widgets.gadgets.pojo;

import java.util.ArrayList;
import java.util.List;

public class PlotBands {
    protected List<PlotBand> plotBands = new ArrayList<>();

    public List<PlotBand> getPlotBands() {
        return plotBands;
    }

    public void setPlotBands(List<PlotBand> plotBands) {
        this.plotBands = plotBands;
    }

    public void addPlotBand(PlotBand band) {
        this.plotBands.add(band);
    }


    /**
     * Bands with both bounds at -1 are skipped, and set bounds are inclusive. With bands [-1..10]
     * and [5..-1], the value 7 returns the first band and 12 returns the second; null is returned
     * when no band covers the value.
     */
    public PlotBand getRangePlotBand(double value) {
        for (PlotBand plotBand: this.plotBands) {
            if (plotBand.getFrom() == -1 && plotBand.getTo() == -1) {
                continue;
            }
            if (plotBand.getFrom() != -1 && value < plotBand.getFrom()) {
                continue;
            }
            if (plotBand.getTo() != -1 && value > plotBand.getTo()) {
                continue;
            }
            return plotBand;
        }
        return null;
    }

    /**
     * Comparison is exact but ignores case, and bands with an empty match are ignored; a null or
     * empty value returns null without scanning.
     */
    public PlotBand getMatchPlotBand(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        for (PlotBand plotBand: this.plotBands) {
            if (plotBand.getMatch() != null && plotBand.getMatch().length() > 0) {
                if (plotBand.getMatch().equalsIgnoreCase(value)) {
                    return plotBand;
                }
            }
        }
        return null;
    }


}
