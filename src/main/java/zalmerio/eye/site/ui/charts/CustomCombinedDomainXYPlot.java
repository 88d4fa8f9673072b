package zalmerio.eye.site.ui.charts;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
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
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;

/**
 * Combined domain plot that adds clickable previous/next time arrows and zoom-in icons through a
 * ZoomInURLGenerator. It can also draw horizontal lines at the top and bottom of the data area.
 * With no generator set, only the axis lines are added.
 */
public class CustomCombinedDomainXYPlot extends CombinedDomainXYPlot {

	private static final long serialVersionUID = 7550205651419968589L;

	/**
	 * Index passed to getDomainAxis(int) by the no-argument getDomainAxis(), so it picks which
	 * axis the zoom icons use.
	 */
	protected int mainDomainAxis = 0;

	protected int mainRangeAxis = 0;

	protected ZoomInURLGenerator zoomInUrlGenerator = null;

	protected boolean drawAxisLines = true;
	
	/**
	 * Default constructor.
	 */
	public CustomCombinedDomainXYPlot() {
		super();
	}

	/**
	 * Constructs a new plot.
	 * 
	 * @param domainAxis
	 *            the domain axis (<code>null</code> permitted).
	 */
	public CustomCombinedDomainXYPlot(ValueAxis domainAxis) {
		super(domainAxis);
	}

	/**
	 * @return Returns the mainDomainAxis.
	 */
	public int getMainDomainAxis() {
		return mainDomainAxis;
	}

	/**
	 * @param mainDomainAxis
	 *            The mainDomainAxis to set.
	 */
	public void setMainDomainAxis(int mainDomainAxis) {
		this.mainDomainAxis = mainDomainAxis;
	}

	/**
	 * @return Returns the mainRangeAxis.
	 */
	public int getMainRangeAxis() {
		return mainRangeAxis;
	}

	/**
	 * @param mainRangeAxis
	 *            The mainRangeAxis to set.
	 */
	public void setMainRangeAxis(int mainRangeAxis) {
		this.mainRangeAxis = mainRangeAxis;
	}

	/**
	 * Returns the domain axis at this main index.
	 * 
	 * @return The domain axis.
	 */
	public ValueAxis getDomainAxis() {
		// Overrides the base lookup so that code asking for "the" domain axis gets the one at
		// mainDomainAxis instead of index 0.
		return getDomainAxis(getMainDomainAxis());
	}

	/**
	 * Returns the range axis at this main index.
	 * 
	 * @return The range axis.
	 */
	public ValueAxis getRangeAxis() {
		return getRangeAxis(getMainRangeAxis());
	}

	/**
	 * Returns null when the resource is not on the class path, and callers then skip the icon. The
	 * lookup goes through CustomXYPlot's class loader.
	 */
	protected Image getCustomImage(String img) {
		URL imageURL = CustomXYPlot.class.getClassLoader().getResource(img);
		if (imageURL != null) {
			ImageIcon temp = new ImageIcon(imageURL);
			return temp.getImage();
		}
		return null;
	}
	
	/**
	 * Draws the plot within the specified area on a graphics device.
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param area
	 *            the plot area (in Java2D space).
	 * @param anchor
	 *            an anchor point in Java2D space (<code>null</code> permitted).
	 * @param parentState
	 *            the state from the parent plot, if there is one.
	 * @param info
	 *            collects info about the drawing.
	 */
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
			PlotState parentState, PlotRenderingInfo info) {
		// The base plot is drawn first so the arrows and lines added below paint over it.
		super.draw(g2, area, anchor, parentState, info);
		if (getZoomInUrlGenerator() != null) {
			EntityCollection entities = null;
	        if (info != null) {
	            // Without rendering info no image-map entities are collected, but the arrows are
	            // still painted.
	            entities = info.getOwner().getEntityCollection();
	        }
			String url = getZoomInUrlGenerator().generatePrevURL();
			if (url != null) {
				Image img = getCustomImage(
						"zalmerio/eye/reports/health/ui/images/previousGraphTime.gif");
				if (img != null) {
					double x = area.getMinX();
					// Places the icon flush with the bottom of the whole plot area, not the data
					// area.
					double y = area.getMaxY() - img.getHeight(null);
					// draw the image on the bottom left corner of the plot area
					g2.drawImage(img, (int) x, (int) y + 1, null);
					Rectangle2D entityArea = new Rectangle2D.Double(
							x, y-1,
							img.getWidth(null), img.getHeight(null));
					PlotEntity entity = new PlotEntity(entityArea,
							this, null, url);
					if (entities != null) {
						entities.add(entity);
					}
				}
			}
			// Both arrows are independent, and a null URL hides only that arrow.
			url = getZoomInUrlGenerator().generateNextURL();
			if (url != null) {
				Image img = getCustomImage(
						"zalmerio/eye/reports/health/ui/images/nextGraphTime.gif");
				if (img != null) {
					double x = area.getMaxX() - img.getWidth(null);
					double y = area.getMaxY() - img.getHeight(null);
					// draw the image on the bottom right corner of the plot area
					g2.drawImage(img, (int) x, (int) y + 1, null);
					Rectangle2D entityArea = new Rectangle2D.Double(
							x, y-1,
							img.getWidth(null), img.getHeight(null));
					PlotEntity entity = new PlotEntity(entityArea,
							this, null, url);
					if (entities != null) {
						entities.add(entity);
					}
				}
			}
		}
		if (isDrawAxisLines()) {
			AxisSpace space = calculateAxisSpace(g2, area);
			// Recomputes the data area as the base draw does, because that rectangle is not kept
			// after super.draw returns.
			Rectangle2D dataArea = space.shrink(area, null);
			getAxisOffset().trim(dataArea);
			// Lines stop 7 px short of each side of the plot area, not the data area.
			int insLeftRight = 7;
			
			// Paint, stroke and composite are restored at the end so later drawing on g2 is not
			// affected.
			Paint origPaint = g2.getPaint();
			Stroke origStroke = g2.getStroke();
			Composite origComposite = g2.getComposite();
			
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			g2.setPaint(Color.decode("#94A0AC"));
			g2.setStroke(new BasicStroke(1.0f));
			
			// Top edge of the data area.
			g2.drawLine((int) area.getMinX() + insLeftRight, (int) dataArea.getMinY(),
						(int) area.getMaxX() - insLeftRight, (int) dataArea.getMinY());
			
			g2.setPaint(Color.decode("#6B6B6B"));

			// Bottom edge of the data area, in a darker colour.
			g2.drawLine((int) area.getMinX() + insLeftRight, (int) dataArea.getMaxY(),
						(int) area.getMaxX() - insLeftRight, (int) dataArea.getMaxY());
			
			g2.setPaint(origPaint);
			g2.setStroke(origStroke);
			g2.setComposite(origComposite);
		}
	}

	/**
	 * Draws all the axes for the plot.
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param plotArea
	 *            the plot area.
	 * @param dataArea
	 *            the data area.
	 * @param plotState
	 *            the plot state (if any).
	 * 
	 * @return A map containing the axis states.
	 */
	protected Map drawAxes(Graphics2D g2, Rectangle2D plotArea,
			Rectangle2D dataArea, PlotRenderingInfo plotState) {
		// Zoom icons are added after the axes, using the tick positions the base class has just
		// computed.
		Map axisStateMap = super.drawAxes(g2, plotArea, dataArea, plotState);
		if (getZoomInUrlGenerator() != null
				&& getZoomInUrlGenerator().isShowZoomIn()) {
			Image img = getCustomImage(
					"zalmerio/eye/reports/health/ui/images/zoomIn.gif");
			if (img != null) {
				EntityCollection entities = null;
				if (plotState != null) {
					entities = plotState.getOwner().getEntityCollection();
				}
				
				ValueAxis axis = getDomainAxis();
				
				// The state map is keyed by the axis object, so this must be the same instance the
				// base class drew.
				AxisState domainAxisState = (AxisState) axisStateMap
						.get(getDomainAxis());
				if (domainAxisState != null) {
					List ticks = domainAxisState.getTicks();
					Iterator iterator = ticks.iterator();
					ValueTick lastTick = null;
					if (iterator.hasNext()) {
						lastTick = (ValueTick)iterator.next();
					}
					// Leading interval from the lower bound to the first tick. It needs at least
					// two ticks and a first tick right of the lower bound.
					if (lastTick != null && iterator.hasNext() && lastTick.getValue() > axis.getLowerBound()) {
						double x = axis.valueToJava2D(axis.getLowerBound(),
								dataArea, getDomainAxisEdge());
						double y = dataArea.getMinY();
						g2.drawImage(img, (int) x + 1, (int) y + 1, null);
						double x1 = axis.valueToJava2D(lastTick.getValue(),
								dataArea, getDomainAxisEdge());
						double y1 = dataArea.getMaxY();
						String url = getZoomInUrlGenerator().generateURL(
								(long) axis.getLowerBound(),
								(long) lastTick.getValue(), x, y, x1, y1);
						Rectangle2D entityArea = new Rectangle2D.Double(
								x + 1, y + 1,
								img.getWidth(null), img.getHeight(null));
						PlotEntity entity = new PlotEntity(entityArea,
								this, null, url);
						if (entities != null) {
							entities.add(entity);
						}
					}
					
					// One icon per pair of consecutive ticks, placed at the left tick and linking
					// the span between them.
					while (iterator.hasNext()) {
						ValueTick tick = (ValueTick) iterator.next();
						double x = axis.valueToJava2D(lastTick.getValue(),
								dataArea, getDomainAxisEdge());
						double y = dataArea.getMinY();
						// draw the image at the start of each tick interval
						g2.drawImage(img, (int) x + 1, (int) y + 1, null);
						double x1 = axis.valueToJava2D(tick.getValue(),
								dataArea, getDomainAxisEdge());
						double y1 = dataArea.getMaxY();
						String url = getZoomInUrlGenerator().generateURL(
								(long) lastTick.getValue(),
								(long) tick.getValue(), x, y, x1, y1);
						Rectangle2D entityArea = new Rectangle2D.Double(
								x + 1, y + 1,
								img.getWidth(null), img.getHeight(null));
						PlotEntity entity = new PlotEntity(entityArea,
								this, null, url);
						if (entities != null) {
							entities.add(entity);
						}
						lastTick = tick;
					}
					// Trailing interval from the last tick to the upper bound.
					if (lastTick != null) {
						double x = axis.valueToJava2D(lastTick.getValue(),
								dataArea, getDomainAxisEdge());
						// Skipped when the icon would come within 10 px of the right edge. For
						// example, with x=500, width 16 and maxX 520, 516 < 510 fails.
						if (x + img.getWidth(null) < dataArea.getMaxX() - 10.0) {
							double y = dataArea.getMinY();
							g2.drawImage(img, (int) x + 1, (int) y + 1, null);
							double x1 = axis.valueToJava2D(axis
									.getUpperBound(), dataArea,
									getDomainAxisEdge());
							double y1 = dataArea.getMaxY();
							String url = getZoomInUrlGenerator().generateURL(
									(long) lastTick.getValue(),
									(long) axis.getUpperBound(), x, y, x1, y1);
							Rectangle2D entityArea = new Rectangle2D.Double(
									x + 1, y + 1, img
											.getWidth(null), img
											.getHeight(null));
							PlotEntity entity = new PlotEntity(entityArea,
									this, null, url);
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

	/**
	 * @return Returns the zoomInUrlGenerator.
	 */
	public ZoomInURLGenerator getZoomInUrlGenerator() {
		return zoomInUrlGenerator;
	}

	/**
	 * @param zoomInUrlGenerator
	 *            The zoomInUrlGenerator to set.
	 */
	public void setZoomInUrlGenerator(
			ZoomInURLGenerator zoomInUrlGenerator) {
		this.zoomInUrlGenerator = zoomInUrlGenerator;
	}

	/**
	 * @return Returns the drawAxisLines.
	 */
	public boolean isDrawAxisLines() {
		return drawAxisLines;
	}

	/**
	 * @param drawAxisLines The drawAxisLines to set.
	 */
	public void setDrawAxisLines(boolean drawAxisLines) {
		this.drawAxisLines = drawAxisLines;
	}
}
