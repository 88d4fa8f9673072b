package zalmerio.eye.site.ui.charts;

import java.awt.Paint;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Bar renderer for symbol axes: when the bars' range axis is a CustomSymbolTickUnit with symbol
 * paints, each bar takes the paint of the symbol its value stands on (so a bar at risk level 2 is
 * drawn in the color of symbol 2). Other bars use the series paint.
 */
public class CustomXYBarRenderer extends XYBarRenderer {

	private static final long serialVersionUID = -3640471539587331082L;

	public CustomXYBarRenderer() {
		super();
	}

	public Paint getItemPaint(int row, int column) {
		XYPlot plot = getPlot();
		if (plot != null) {
			int index = plot.getIndexOf(this);
			if (index >= 0) {
				ValueAxis axis = plot.getRangeAxisForDataset(index);
				XYDataset dataset = plot.getDataset(index);
				if (axis instanceof CustomSymbolTickUnit && dataset != null) {
					Paint[] symbolsPaint = ((CustomSymbolTickUnit) axis).getSymbolsPaint();
					double y = dataset.getYValue(row, column);
					if (symbolsPaint != null && !Double.isNaN(y)) {
						int symbol = (int) Math.round(y);
						if (symbol >= 0 && symbol < symbolsPaint.length && symbolsPaint[symbol] != null) {
							return symbolsPaint[symbol];
						}
					}
				}
			}
		}
		return super.getItemPaint(row, column);
	}
}
