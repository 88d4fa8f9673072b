package zalmerio.eye.site.ui.charts;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueTick;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

/**
 * Symbol axis that can draw each symbol's tick label in its own paint (symbolsPaint, by symbol
 * index) and can move the labels along the axis by shiftSymbol data units. With no paints given,
 * labels use the axis tick label paint.
 */
public class CustomSymbolTickUnit extends SymbolAxis {

	private static final long serialVersionUID = 4722516374216377261L;

	private Paint[] symbolsPaint;
	private double shiftSymbol = 0;

	public CustomSymbolTickUnit(String label, String[] symbols) {
		super(label, symbols);
	}

	public Paint[] getSymbolsPaint() {
		return symbolsPaint;
	}

	public void setSymbolsPaint(Paint[] symbolsPaint) {
		this.symbolsPaint = symbolsPaint;
	}

	public double getShiftSymbol() {
		return shiftSymbol;
	}

	public void setShiftSymbol(double shiftSymbol) {
		this.shiftSymbol = shiftSymbol;
	}

	/**
	 * The symbol ticks, each moved by shiftSymbol and keeping its symbol text.
	 */
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		List ticks = super.refreshTicks(g2, state, dataArea, edge);
		if (shiftSymbol == 0 || ticks == null) {
			return ticks;
		}
		List shifted = new ArrayList(ticks.size());
		for (Iterator it = ticks.iterator(); it.hasNext();) {
			ValueTick tick = (ValueTick) it.next();
			shifted.add(new NumberTick(Double.valueOf(tick.getValue() + shiftSymbol), tick.getText(),
					tick.getTextAnchor(), tick.getRotationAnchor(), tick.getAngle()));
		}
		return shifted;
	}

	/**
	 * The paint of the symbol a tick stands for: ticks sit on the symbol indexes, so the tick
	 * value less the shift is the index. Indexes outside symbolsPaint use the tick label paint.
	 */
	protected Paint getSymbolPaint(ValueTick tick) {
		if (symbolsPaint != null) {
			int index = (int) Math.round(tick.getValue() - shiftSymbol);
			if (index >= 0 && index < symbolsPaint.length && symbolsPaint[index] != null) {
				return symbolsPaint[index];
			}
		}
		return getTickLabelPaint();
	}

	protected AxisState drawTickMarksAndLabels(Graphics2D g2, double cursor, Rectangle2D plotArea,
			Rectangle2D dataArea, RectangleEdge edge) {
		if (symbolsPaint == null) {
			return super.drawTickMarksAndLabels(g2, cursor, plotArea, dataArea, edge);
		}

		AxisState state = new AxisState(cursor);
		if (isAxisLineVisible()) {
			drawAxisLine(g2, cursor, dataArea, edge);
		}
		List ticks = refreshTicks(g2, state, dataArea, edge);
		state.setTicks(ticks);
		g2.setFont(getTickLabelFont());
		Object saved = g2.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

		for (Iterator it = ticks.iterator(); it.hasNext();) {
			ValueTick tick = (ValueTick) it.next();
			if (isTickLabelsVisible()) {
				g2.setPaint(getSymbolPaint(tick));
				float[] anchorPoint = calculateAnchorPoint(tick, cursor, dataArea, edge);
				TextUtilities.drawRotatedString(tick.getText(), g2, anchorPoint[0], anchorPoint[1],
						tick.getTextAnchor(), tick.getAngle(), tick.getRotationAnchor());
			}
			if (isTickMarksVisible()) {
				float ol = getTickMarkOutsideLength();
				float il = getTickMarkInsideLength();
				double xx = valueToJava2D(tick.getValue(), dataArea, edge);
				Line2D mark = null;
				g2.setStroke(getTickMarkStroke());
				g2.setPaint(getTickMarkPaint());
				if (edge == RectangleEdge.LEFT) {
					mark = new Line2D.Double(cursor - ol, xx, cursor + il, xx);
				} else if (edge == RectangleEdge.RIGHT) {
					mark = new Line2D.Double(cursor + ol, xx, cursor - il, xx);
				} else if (edge == RectangleEdge.TOP) {
					mark = new Line2D.Double(xx, cursor - ol, xx, cursor + il);
				} else if (edge == RectangleEdge.BOTTOM) {
					mark = new Line2D.Double(xx, cursor + ol, xx, cursor - il);
				}
				if (mark != null) {
					g2.draw(mark);
				}
			}
		}
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, saved);

		// the space the tick labels take moves the cursor away from the data area
		double used = 0.0;
		if (isTickLabelsVisible()) {
			if (edge == RectangleEdge.LEFT) {
				used += findMaximumTickLabelWidth(ticks, g2, plotArea, isVerticalTickLabels());
				state.cursorLeft(used);
			} else if (edge == RectangleEdge.RIGHT) {
				used = findMaximumTickLabelWidth(ticks, g2, plotArea, isVerticalTickLabels());
				state.cursorRight(used);
			} else if (edge == RectangleEdge.TOP) {
				used = findMaximumTickLabelHeight(ticks, g2, plotArea, isVerticalTickLabels());
				state.cursorUp(used);
			} else if (edge == RectangleEdge.BOTTOM) {
				used = findMaximumTickLabelHeight(ticks, g2, plotArea, isVerticalTickLabels());
				state.cursorDown(used);
			}
		}
		return state;
	}
}
