/*
 * Extends JFreeChart's XYPlot with clickable icon overlays and extra decoration. draw stores the
 * parent PlotState and lets the base plot render. It then adds previous/next icons in the bottom
 * corners and optional rules along the top and bottom of the data area. drawAxes, which the base
 * draw calls, can paint a fine translucent grid before the axes and afterwards places zoom-in
 * icons between domain ticks. Each icon is also added to the chart's entity collection as a
 * PlotEntity whose URL is a string from the ZoomInURLGenerator.
 */
package zalmerio.eye.site.ui.charts;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class CustomXYPlot extends XYPlot {

	private static final long serialVersionUID = -4176099958590062225L;
	/**
	 * Index of the axis that the no-argument getDomainAxis returns, and so the axis whose ticks
	 * drawAxes uses for zoom-in icons; 0 matches the base plot's default.
	 */
	protected int mainDomainAxis = 0;
	/**
	 * Index of the axis that the no-argument getRangeAxis returns.
	 */
	protected int mainRangeAxis = 0;
	/**
	 * While this is null, draw and drawAxes add no icons; once set, its flags decide which icons
	 * appear.
	 */
	protected ZoomInURLGenerator zoomInUrlGenerator = null;
	/**
	 * When true, draw adds horizontal rules at the top and bottom of the data area after the base
	 * plot has rendered.
	 */
	protected boolean drawAxisLines = true;

	protected boolean areaGridVisible = false;
	/**
	 * This paint and the stroke below are transient, so a deserialized plot has them null until
	 * they are set again; only the area grid reads them.
	 */
	protected transient Paint areaLinesBasePaint = Color.decode("#94A0AC");
	protected transient Stroke areaLinesBaseStroke = new BasicStroke(1.0f);
	/**
	 * Alpha for the grid's composite; AlphaComposite.getInstance rejects values outside 0 to 1
	 * with an IllegalArgumentException.
	 */
	protected float areaLinesBaseAlpha = 0.2f;

	public CustomXYPlot() {
		super();
	}

	public CustomXYPlot(XYDataset dataSet, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
		super(dataSet, domainAxis, rangeAxis, renderer);
	}

	public int getMainDomainAxis() {
		return mainDomainAxis;
	}

	public void setMainDomainAxis(int mainDomainAxis) {
		this.mainDomainAxis = mainDomainAxis;
	}

	public int getMainRangeAxis() {
		return mainRangeAxis;
	}

	public void setMainRangeAxis(int mainRangeAxis) {
		this.mainRangeAxis = mainRangeAxis;
	}

	/**
	 * Overridden so callers of the no-argument form, including drawAxes here, get the axis at
	 * mainDomainAxis instead of index 0.
	 */
	@Override
	public ValueAxis getDomainAxis() {
		return getDomainAxis(getMainDomainAxis());
	}

	@Override
	public ValueAxis getRangeAxis() {
		return getRangeAxis(getMainRangeAxis());
	}

	/**
	 * Resolves the path against the class loader's classpath root, not this package. It returns
	 * null when the resource is missing, and callers then skip the icon entirely.
	 */
	protected Image getCustomImage(String img) {
		URL imageURL = CustomXYPlot.class.getClassLoader().getResource(img);
		if (imageURL != null) {
			ImageIcon temp = new ImageIcon(imageURL);
			return temp.getImage();
		}
		return null;
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
			PlotState parentState, PlotRenderingInfo info) {
		
		// Saved before super.draw because the base draw calls drawAxes, which reads it to find
		// shared axis states.
		this.parentState = parentState;
		super.draw(g2, area, anchor, parentState, info);
		
		if (getZoomInUrlGenerator() != null) {
			
			// Entities are collected only when rendering info was supplied; without it the icons
			// are still drawn but not registered.
			EntityCollection entities = null;
			if (info != null) {
				entities = info.getOwner().getEntityCollection();
			}
			
			String url = getZoomInUrlGenerator().generatePrevURL();
			if (url != null) {
				// The icon sits in the bottom-left corner of the whole plot area, not the data
				// area, and is drawn 1 pixel below its computed top; its registered rectangle
				// begins at y - 1.
				Image img = getCustomImage("zalmerio/eye/reports/health/ui/images/previousGraphTime.gif");
				if (img != null) {
					double x = area.getMinX();
					double y = area.getMaxY() - img.getHeight(null);
					g2.drawImage(img, (int) x, (int) y + 1, null);
					Rectangle2D entityArea = new Rectangle2D.Double(x, y - 1, img.getWidth(null), img.getHeight(null));
					PlotEntity entity = new PlotEntity(entityArea, this, null, url);
					if (entities != null) {
						entities.add(entity);
					}
				}
			}
			// A null URL, which the generator returns when next/previous is hidden, skips this
			// icon.
			url = getZoomInUrlGenerator().generateNextURL();
			if (url != null) {
				Image img = getCustomImage("zalmerio/eye/reports/health/ui/images/nextGraphTime.gif");
				if (img != null) {
					// Mirrors the previous icon at the bottom-right corner, e.g. an area maxX of
					// 500 and a 16-pixel icon give x = 484.
					double x = area.getMaxX() - img.getWidth(null);
					double y = area.getMaxY() - img.getHeight(null);
					g2.drawImage(img, (int) x, (int) y + 1, null);
					Rectangle2D entityArea = new Rectangle2D.Double(x, y - 1, img.getWidth(null), img.getHeight(null));
					PlotEntity entity = new PlotEntity(entityArea, this, null, url);
					if (entities != null) {
						entities.add(entity);
					}
				}
			}
		}

		if (isDrawAxisLines()) {
			// Recomputes the data area the way the base plot does: reserve axis space, shrink the
			// area by it, then trim by the axis offset.
			AxisSpace space = calculateAxisSpace(g2, area);
			Rectangle2D dataArea = space.shrink(area, null);
			getAxisOffset().trim(dataArea);
			// The rules span the full plot width less 7 pixels on each side, so they can reach
			// past the data area horizontally.
			int insLeftRight = 7;
			Paint origPaint = g2.getPaint();
			Stroke origStroke = g2.getStroke();
			// Paint, stroke and composite are saved and later restored. The composite is forced
			// opaque so that an alpha left over from earlier painting does not fade the rules.
			Composite origComposite = g2.getComposite();

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			g2.setPaint(Color.decode("#94A0AC"));
			g2.setStroke(new BasicStroke(1.0f));

			g2.drawLine((int) area.getMinX() + insLeftRight, (int) dataArea.getMinY(), (int) area.getMaxX() - insLeftRight, (int) dataArea.getMinY());

			g2.setPaint(Color.decode("#6B6B6B"));
			g2.drawLine((int) area.getMinX() + insLeftRight, (int) dataArea.getMaxY(), (int) area.getMaxX() - insLeftRight, (int) dataArea.getMaxY());

			g2.setPaint(origPaint);
			g2.setStroke(origStroke);
			g2.setComposite(origComposite);
		}
	}

	/**
	 * Set by draw and read by drawAxes when the domain axis state is not in this plot's own map,
	 * as happens for an axis shared through the parent's PlotState.
	 */
	protected PlotState parentState = null;
	protected Map drawAxes(Graphics2D g2, Rectangle2D plotArea, Rectangle2D dataArea, PlotRenderingInfo plotState) {
		// The grid is painted before super.drawAxes, so the axes are drawn on top of it.
		if (isAreaGridVisible()) {
			Paint prevPaint = g2.getPaint();
			Composite prevComposite = g2.getComposite();
			Stroke prevStroke = g2.getStroke();

			g2.setPaint(getAreaLinesBasePaint());
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAreaLinesBaseAlpha()));
			g2.setStroke(getAreaLinesBaseStroke());

			// Lines are 3 pixels apart, start 3 pixels inside the bottom edge and stop before the
			// top, e.g. a data area from y 100 to 110 gets lines at 107, 104 and 101.
			int LINE_GAP = 3;
			double liney = dataArea.getMaxY();
			double minY = dataArea.getMinY();

			liney -= LINE_GAP;
			double lineX0 = dataArea.getMinX();
			double lineX1 = dataArea.getMaxX();
			while (liney > minY) {
				g2.draw(new Line2D.Double(lineX0, liney, lineX1, liney));
				liney -= LINE_GAP;
			}

			// Vertical lines start 3 pixels right of the left edge and stop before the right edge
			// in the same way.
			double lineX = dataArea.getMinX() + LINE_GAP;
			double lineY1 = dataArea.getMaxY();
			double maxLine = dataArea.getMaxX();
			double lineY0 = dataArea.getMinY();
			while (lineX < maxLine) {
				g2.draw(new Line2D.Double(lineX, lineY0, lineX, lineY1));
				lineX += LINE_GAP;
			}

			g2.setPaint(prevPaint);
			g2.setStroke(prevStroke);
			g2.setComposite(prevComposite);
		}

		Map axisStateMap = super.drawAxes(g2, plotArea, dataArea, plotState);

		// Zoom-in icons need both a generator and its showZoomIn flag; each icon spans the domain
		// range between two neighbouring boundaries.
		if (getZoomInUrlGenerator() != null && getZoomInUrlGenerator().isShowZoomIn()) {
			Image img = getCustomImage("zalmerio/eye/reports/health/ui/images/zoomIn.gif");
			if (img != null) {
				EntityCollection entities = null;
				if (plotState != null) {
					entities = plotState.getOwner().getEntityCollection();
				}

				ValueAxis axis = getDomainAxis();

				// Falls back to the parent's shared axis states when this plot did not draw the
				// domain axis itself.
				AxisState domainAxisState = (AxisState) axisStateMap.get(getDomainAxis());
				if (domainAxisState == null && parentState != null) {
					domainAxisState = (AxisState) parentState.getSharedAxisStates().get(getDomainAxis());
				}
				if (domainAxisState != null) {
					List ticks = domainAxisState.getTicks();
					Iterator iterator = ticks.iterator();
					ValueTick lastTick = iterator.hasNext() ? (ValueTick) iterator.next() : null;

					// The leading icon, covering the lower bound up to the first tick, needs at
					// least two ticks and a first tick above the lower bound, e.g. ticks at 10 and
					// 20 on an axis starting at 5 give a 5 to 10 icon.
					if (lastTick != null && iterator.hasNext()) {
						if (lastTick.getValue() > axis.getLowerBound()) {
							double x = axis.valueToJava2D(axis.getLowerBound(), dataArea, getDomainAxisEdge());
							double y = dataArea.getMinY();
							g2.drawImage(img, (int) x + 1, (int) y + 1, null);
							double x1 = axis.valueToJava2D(lastTick.getValue(), dataArea, getDomainAxisEdge());
							double y1 = dataArea.getMaxY();
							// Axis values are cast to long, which drops any fractional part; the
							// screen x of both ends and the data area's top and bottom are also
							// passed for the hover handler.
							String url = getZoomInUrlGenerator().generateURL((long) axis.getLowerBound(), (long) lastTick.getValue(), x, y, x1, y1);
							Rectangle2D entityArea = new Rectangle2D.Double(x + 1, y + 1, img.getWidth(null), img.getHeight(null));
							PlotEntity entity = new PlotEntity(entityArea, this, null, url);
							if (entities != null) {
								entities.add(entity);
							}
						}
					}

					// Each step places an icon at lastTick covering the range up to the next tick,
					// so n ticks give n - 1 of these icons.
					while (iterator.hasNext()) {
						ValueTick tick = (ValueTick) iterator.next();
						double x = axis.valueToJava2D(lastTick.getValue(), dataArea, getDomainAxisEdge());
						double y = dataArea.getMinY();
						g2.drawImage(img, (int) x + 1, (int) y + 1, null);
						double x1 = axis.valueToJava2D(tick.getValue(), dataArea, getDomainAxisEdge());
						double y1 = dataArea.getMaxY();
						String url = getZoomInUrlGenerator().generateURL((long) lastTick.getValue(), (long) tick.getValue(), x, y, x1, y1);
						Rectangle2D entityArea = new Rectangle2D.Double(x + 1, y + 1, img.getWidth(null), img.getHeight(null));
						PlotEntity entity = new PlotEntity(entityArea, this, null, url);
						if (entities != null) {
							entities.add(entity);
						}
						lastTick = tick;
					}

					// The trailing icon, which runs up to the axis upper bound, is drawn only if
					// it ends more than 10 pixels before the data area's right edge, e.g. a right
					// edge of 400 and a 16-pixel icon need x below 374.
					if (lastTick != null) {
						double x = axis.valueToJava2D(lastTick.getValue(), dataArea, getDomainAxisEdge());
						if (x + img.getWidth(null) < (dataArea.getMaxX() - 10)) {
							double y = dataArea.getMinY();
							g2.drawImage(img, (int) x + 1, (int) y + 1, null);
							double x1 = axis.valueToJava2D(axis.getUpperBound(), dataArea, getDomainAxisEdge());
							double y1 = dataArea.getMaxY();
							String url = getZoomInUrlGenerator().generateURL((long) lastTick.getValue(), (long) axis.getUpperBound(), x, y, x1, y1);
							Rectangle2D entityArea = new Rectangle2D.Double(x + 1, y + 1, img.getWidth(null), img.getHeight(null));
							PlotEntity entity = new PlotEntity(entityArea, this, null, url);
							if (entities != null) {
								entities.add(entity);
							}
						}
					}
				}
			}
		}
		return axisStateMap;
	}

	public ZoomInURLGenerator getZoomInUrlGenerator() {
		return zoomInUrlGenerator;
	}

	public void setZoomInUrlGenerator(ZoomInURLGenerator zoomInUrlGenerator) {
		this.zoomInUrlGenerator = zoomInUrlGenerator;
	}

	public boolean isDrawAxisLines() {
		return drawAxisLines;
	}

	public void setDrawAxisLines(boolean isDrawAxisLines) {
		this.drawAxisLines = isDrawAxisLines;
	}

	public boolean isAreaGridVisible() {
		return areaGridVisible;
	}

	public void setAreaGridVisible(boolean areaGridVisible) {
		this.areaGridVisible = areaGridVisible;
	}

	public Paint getAreaLinesBasePaint() {
		return areaLinesBasePaint;
	}

	public void setAreaLinesBasePaint(Paint areaLinesBasePaint) {
		this.areaLinesBasePaint = areaLinesBasePaint;
	}

	public Stroke getAreaLinesBaseStroke() {
		return areaLinesBaseStroke;
	}

	public void setAreaLinesBaseStroke(Stroke areaLinesBaseStroke) {
		this.areaLinesBaseStroke = areaLinesBaseStroke;
	}

	public float getAreaLinesBaseAlpha() {
		return areaLinesBaseAlpha;
	}

	public void setAreaLinesBaseAlpha(float areaLinesBaseAlpha) {
		this.areaLinesBaseAlpha = areaLinesBaseAlpha;
	}

}
