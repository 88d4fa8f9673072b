package zalmerio.eye.site.ui.charts;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.ShapeUtilities;

/**
 * Line renderer of the image charts. Besides lines and shapes it can:
 * - draw an image at each point, chosen by subclasses from the point's type (getImagePath); the
 *   type of a point is read from a second collection of the same layout (setPlotItemsTypesCol);
 * - space points that fall on the same screen X so their images do not overlap
 *   (setSpaceCalculation, computed once per drawing in calculateSpaceArea);
 * - fill the area under each series line (setAreaVisible), with its own paint and alpha;
 * - shift the lines along the domain axis (setLineOffset) and draw them with an alpha.
 */
public class CustomXYItemRenderer extends StandardXYItemRenderer {

	private static final long serialVersionUID = -7311745024378930231L;

	private static Logger log = Logger.getLogger(CustomXYItemRenderer.class);

	// images by path ("small:" prefix for the half size ones), shared by all renderers
	private static final Map<String, Image> imagesCache = Collections.synchronizedMap(new HashMap<String, Image>());

	protected XYSeriesCollection plotItemsTypesCol = null;

	protected boolean isSpaceCalculation = false;
	// CustomItemRendererInfo by "series_item", the spaced screen position of each point
	protected HashMap spaceCalculationMap = null;
	protected Rectangle2D currentCalcDataArea = null;
	protected double spaceYGap = 5;

	protected boolean smallImages = false;

	protected boolean areaVisible = false;
	protected boolean areaLinesVisible = false;
	protected float areaBaseAlpha = 1f;
	protected transient Map<Integer, Paint> seriesAreaPaint = new HashMap<Integer, Paint>();

	protected double lineOffset = 0;
	protected float lineBaseAlpha = 1f;

	public CustomXYItemRenderer() {
		super();
	}

	public CustomXYItemRenderer(int type) {
		super(type);
	}

	public CustomXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator) {
		super(type, toolTipGenerator);
	}

	public CustomXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator) {
		super(type, toolTipGenerator, urlGenerator);
	}

	/**
	 * Clears the spacing computed for an earlier drawing; subclasses set up their own state here.
	 */
	protected void init() {
		spaceCalculationMap = new HashMap();
		currentCalcDataArea = null;
	}

	/**
	 * The type of a point, read from the types collection at the same series and item; -1 when the
	 * point has none.
	 */
	public int getPlotItemType(int series, int item) {
		XYSeriesCollection types = plotItemsTypesCol;
		if (types == null || series < 0 || series >= types.getSeriesCount()) {
			return -1;
		}
		if (item < 0 || item >= types.getItemCount(series)) {
			return -1;
		}
		double value = types.getYValue(series, item);
		if (Double.isNaN(value)) {
			return -1;
		}
		return (int) value;
	}

	/**
	 * The class path (or file path) of the image drawn at a point, null for none. A plain renderer
	 * has no images of its own; subclasses pick one by the point's type.
	 */
	protected String getImagePath(int series, int item) {
		return null;
	}

	@Override
	protected Image getImage(Plot plot, int series, int item, double x, double y) {
		String path = getImagePath(series, item);
		if (path == null || path.length() == 0) {
			return null;
		}
		String key = (smallImages ? "small:" : "") + path;
		Image image = imagesCache.get(key);
		if (image == null) {
			image = loadImage(path, smallImages);
			if (image != null) {
				imagesCache.put(key, image);
			}
		}
		return image;
	}

	protected Image loadImage(String path, boolean small) {
		try {
			BufferedImage image = null;
			URL url = CustomXYItemRenderer.class.getClassLoader().getResource(path);
			if (url != null) {
				image = ImageIO.read(url);
			} else {
				File file = new File(path);
				if (file.isFile()) {
					image = ImageIO.read(file);
				}
			}
			if (image == null) {
				log.error("Chart image not found: " + path);
				return null;
			}
			if (small) {
				int width = Math.max(1, image.getWidth() / 2);
				int height = Math.max(1, image.getHeight() / 2);
				BufferedImage smallImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = smallImage.createGraphics();
				try {
					g.drawImage(image, 0, 0, width, height, null);
				} finally {
					g.dispose();
				}
				return smallImage;
			}
			return image;
		} catch (Exception e) {
			log.error("Failed to load chart image " + path, e);
			return null;
		}
	}

	@Override
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset data, PlotRenderingInfo info) {
		XYItemRendererState state = super.initialise(g2, dataArea, plot, data, info);
		if (isSpaceCalculation && data != null) {
			int index = plot.getIndexOf(this);
			ValueAxis domainAxis = plot.getDomainAxisForDataset(index < 0 ? 0 : index);
			ValueAxis rangeAxis = plot.getRangeAxisForDataset(index < 0 ? 0 : index);
			if (domainAxis != null && rangeAxis != null) {
				calculateSpaceArea(dataArea, info, plot, domainAxis, rangeAxis, data);
			}
		}
		return state;
	}

	/**
	 * Points on the same screen X whose Y lies within spaceYGap of the point above them are pushed
	 * down by spaceYGap, so that their images stack instead of overlapping. The results go into
	 * spaceCalculationMap keyed "series_item".
	 */
	protected void calculateSpaceArea(Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset) {
		currentCalcDataArea = dataArea;
		spaceCalculationMap = new HashMap();
		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
		List<CustomItemRendererInfo> items = new ArrayList<CustomItemRendererInfo>();
		int serCount = dataset.getSeriesCount();
		for (int series = 0; series < serCount; series++) {
			int itemCount = dataset.getItemCount(series);
			for (int item = 0; item < itemCount; item++) {
				double x = dataset.getXValue(series, item);
				double y = dataset.getYValue(series, item);
				if (Double.isNaN(x) || Double.isNaN(y)) {
					continue;
				}
				CustomItemRendererInfo itemInfo = new CustomItemRendererInfo();
				itemInfo.setSeries(series);
				itemInfo.setItem(item);
				itemInfo.setTransX(domainAxis.valueToJava2D(x, dataArea, xAxisLocation));
				itemInfo.setTransY(rangeAxis.valueToJava2D(y, dataArea, yAxisLocation));
				itemInfo.setPlotImageMask(getPlotItemType(series, item));
				items.add(itemInfo);
			}
		}
		Collections.sort(items, new Comparator<CustomItemRendererInfo>() {
			public int compare(CustomItemRendererInfo o1, CustomItemRendererInfo o2) {
				int diff = Double.compare(o1.getTransX(), o2.getTransX());
				if (diff == 0) {
					diff = Double.compare(o1.getTransY(), o2.getTransY());
				}
				if (diff == 0) {
					diff = o1.getSeries() - o2.getSeries();
				}
				return diff;
			}
		});
		double lastX = Double.NaN;
		double lastY = Double.NaN;
		for (CustomItemRendererInfo itemInfo : items) {
			if (itemInfo.getTransX() == lastX && itemInfo.getTransY() <= lastY + spaceYGap) {
				itemInfo.setTransY(lastY + spaceYGap);
			}
			lastX = itemInfo.getTransX();
			lastY = itemInfo.getTransY();
			spaceCalculationMap.put(itemInfo.getSeries() + "_" + itemInfo.getItem(), itemInfo);
		}
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		if (!getItemVisible(series, item)) {
			return;
		}
		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge yAxisLocation = plot.getRangeAxisEdge();

		double x1 = dataset.getXValue(series, item) + lineOffset;
		double y1 = dataset.getYValue(series, item);
		if (Double.isNaN(x1) || Double.isNaN(y1)) {
			return;
		}
		double transX1 = domainAxis.valueToJava2D(x1, dataArea, xAxisLocation);
		double transY1 = rangeAxis.valueToJava2D(y1, dataArea, yAxisLocation);

		if (item > 0) {
			double x0 = dataset.getXValue(series, item - 1) + lineOffset;
			double y0 = dataset.getYValue(series, item - 1);
			if (!Double.isNaN(x0) && !Double.isNaN(y0)) {
				double transX0 = domainAxis.valueToJava2D(x0, dataArea, xAxisLocation);
				double transY0 = rangeAxis.valueToJava2D(y0, dataArea, yAxisLocation);
				Composite originalComposite = g2.getComposite();
				if (areaVisible) {
					// the area goes down to zero, or to the axis when zero is not shown
					double baseValue = Math.max(0, rangeAxis.getLowerBound());
					double transBase = rangeAxis.valueToJava2D(baseValue, dataArea, yAxisLocation);
					GeneralPath area = new GeneralPath();
					if (orientation == PlotOrientation.VERTICAL) {
						area.moveTo((float) transX0, (float) transBase);
						area.lineTo((float) transX0, (float) transY0);
						area.lineTo((float) transX1, (float) transY1);
						area.lineTo((float) transX1, (float) transBase);
					} else {
						area.moveTo((float) transBase, (float) transX0);
						area.lineTo((float) transY0, (float) transX0);
						area.lineTo((float) transY1, (float) transX1);
						area.lineTo((float) transBase, (float) transX1);
					}
					area.closePath();
					Paint areaPaint = getSeriesAreaPaint(series);
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, areaBaseAlpha));
					g2.setPaint(areaPaint != null ? areaPaint : getItemPaint(series, item));
					g2.fill(area);
					g2.setComposite(originalComposite);
				}
				if (getPlotLines() && (!areaVisible || areaLinesVisible)) {
					Line2D line = (orientation == PlotOrientation.VERTICAL)
							? new Line2D.Double(transX0, transY0, transX1, transY1)
							: new Line2D.Double(transY0, transX0, transY1, transX1);
					if (line.intersects(dataArea)) {
						if (lineBaseAlpha < 1f) {
							g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineBaseAlpha));
						}
						g2.setPaint(getItemPaint(series, item));
						g2.setStroke(getItemStroke(series, item));
						g2.draw(line);
						g2.setComposite(originalComposite);
					}
				}
			}
		}

		Shape entityArea = null;
		if (getPlotImages()) {
			Image image = getImage(plot, series, item, transX1, transY1);
			if (image != null) {
				double imageX = transX1;
				double imageY = transY1;
				if (isSpaceCalculation && spaceCalculationMap != null) {
					CustomItemRendererInfo itemInfo = (CustomItemRendererInfo) spaceCalculationMap.get(series + "_" + item);
					if (itemInfo != null && !Double.isNaN(itemInfo.getTransX()) && !Double.isNaN(itemInfo.getTransY())) {
						imageX = itemInfo.getTransX() + (transX1 - domainAxis.valueToJava2D(x1 - lineOffset, dataArea, xAxisLocation));
						imageY = itemInfo.getTransY();
					}
				}
				if (orientation == PlotOrientation.HORIZONTAL) {
					double tmp = imageX;
					imageX = imageY;
					imageY = tmp;
				}
				int width = image.getWidth(null);
				int height = image.getHeight(null);
				int left = (int) (imageX - width / 2.0);
				int top = (int) (imageY - height / 2.0);
				g2.drawImage(image, left, top, null);
				entityArea = new Rectangle2D.Double(left, top, width, height);
			}
		} else if (getItemShapeVisible(series, item)) {
			Shape shape = getItemShape(series, item);
			shape = (orientation == PlotOrientation.VERTICAL)
					? ShapeUtilities.createTranslatedShape(shape, transX1, transY1)
					: ShapeUtilities.createTranslatedShape(shape, transY1, transX1);
			if (shape.intersects(dataArea)) {
				g2.setPaint(getItemPaint(series, item));
				if (getItemShapeFilled(series, item)) {
					g2.fill(shape);
				} else {
					g2.setStroke(getItemStroke(series, item));
					g2.draw(shape);
				}
			}
			entityArea = shape;
		}

		int domainAxisIndex = plot.getDomainAxisIndex(domainAxis);
		int rangeAxisIndex = plot.getRangeAxisIndex(rangeAxis);
		updateCrosshairValues(crosshairState, x1, y1, domainAxisIndex, rangeAxisIndex, transX1, transY1, orientation);

		if (info != null && info.getOwner() != null) {
			EntityCollection entities = info.getOwner().getEntityCollection();
			if (entities != null) {
				double entityX = orientation == PlotOrientation.VERTICAL ? transX1 : transY1;
				double entityY = orientation == PlotOrientation.VERTICAL ? transY1 : transX1;
				addEntity(entities, entityArea, dataset, series, item, entityX, entityY);
			}
		}
	}

	/**
	 * Shapes follow the base flag only, as the renderer's type sets it.
	 */
	protected boolean getItemShapeVisible(int series, int item) {
		return getBaseShapesVisible();
	}

	public XYSeriesCollection getPlotItemsTypesCol() {
		return plotItemsTypesCol;
	}

	public void setPlotItemsTypesCol(XYSeriesCollection plotItemsTypesCol) {
		this.plotItemsTypesCol = plotItemsTypesCol;
	}

	public boolean isSpaceCalculation() {
		return isSpaceCalculation;
	}

	public void setSpaceCalculation(boolean isSpaceCalculation) {
		this.isSpaceCalculation = isSpaceCalculation;
	}

	public double getSpaceYGap() {
		return spaceYGap;
	}

	public void setSpaceYGap(double spaceYGap) {
		this.spaceYGap = spaceYGap;
	}

	public boolean isSmallImages() {
		return smallImages;
	}

	public void setSmallImages(boolean smallImages) {
		this.smallImages = smallImages;
	}

	public boolean isAreaVisible() {
		return areaVisible;
	}

	public void setAreaVisible(boolean areaVisible) {
		this.areaVisible = areaVisible;
	}

	public boolean isAreaLinesVisible() {
		return areaLinesVisible;
	}

	public void setAreaLinesVisible(boolean areaLinesVisible) {
		this.areaLinesVisible = areaLinesVisible;
	}

	public float getAreaBaseAlpha() {
		return areaBaseAlpha;
	}

	public void setAreaBaseAlpha(float areaBaseAlpha) {
		this.areaBaseAlpha = areaBaseAlpha;
	}

	/**
	 * The paint of the area under the series line; null when the series paint is used.
	 */
	public Paint getSeriesAreaPaint(int series) {
		return seriesAreaPaint == null ? null : seriesAreaPaint.get(Integer.valueOf(series));
	}

	public void setSeriesAreaPaint(int series, Paint paint) {
		if (seriesAreaPaint == null) {
			seriesAreaPaint = new HashMap<Integer, Paint>();
		}
		seriesAreaPaint.put(Integer.valueOf(series), paint);
	}

	public double getLineOffset() {
		return lineOffset;
	}

	public void setLineOffset(double lineOffset) {
		this.lineOffset = lineOffset;
	}

	public float getLineBaseAlpha() {
		return lineBaseAlpha;
	}

	public void setLineBaseAlpha(float lineBaseAlpha) {
		this.lineBaseAlpha = lineBaseAlpha;
	}
}
