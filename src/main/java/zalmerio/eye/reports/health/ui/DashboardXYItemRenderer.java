/*
 * Spreads out chart markers that fall on the same screen x so that stacked points stay visible,
 * and picks the risk image each point draws. calculateSpaceArea moves through all series together
 * with one cursor per series. On each pass it advances the cursors at the leftmost x, sorts them,
 * pushes points whose y values are close apart by a gap, limits each overlapping run to three
 * images, and pulls back points pushed past the bottom edge. The results go into
 * spaceCalculationMap under "series_item" keys, which getImagePath reads in place of the per-item
 * type, so adjusted values only appear after calculateSpaceArea has filled the map. When the URL
 * generator is a HealthViewURLGenerator, its map also gets a joined id for each stacked point.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

import zalmerio.eye.site.ui.charts.CustomItemRendererInfo;
import zalmerio.eye.site.ui.charts.CustomXYItemRenderer;

public class DashboardXYItemRenderer extends CustomXYItemRenderer {
	private static final long serialVersionUID = 529308734117132786L;
	
	/**
	 * Source of the risk images: getImagePath uses a plot type as an index into it, and its risk
	 * type count limits which types calculateSpaceArea reassigns.
	 */
	protected HealthViewRiskModel riskModel = null;

	/**
	 * Each constructor finishes with init(), so the risk model is fetched after the superclass
	 * constructor has run.
	 */
	public DashboardXYItemRenderer() {
		super();
		
		init();
	}

	public DashboardXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator) {
		super(type, toolTipGenerator, urlGenerator);
	
		init();
	}

	public DashboardXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator) {
		super(type, toolTipGenerator);
	
		init();
	}

	public DashboardXYItemRenderer(int type) {
		super(type);
	
		init();
	}
	
	/**
	 * Adds the shared HealthViewRiskModel instance to the superclass setup; if that instance is
	 * null, getImagePath returns null for every item.
	 */
	protected void init() {
		super.init();
		
		riskModel = HealthViewRiskModel.getInstance();
	}

	/**
	 * Starts from the type given by getPlotItemType and replaces it with the mask stored by space
	 * calculation when there is an entry; for example, series 2 item 5 is looked up under "2_5". A
	 * type of -1 means the point draws no image.
	 */
	protected String getImagePath(int series, int item) {
		CustomItemRendererInfo itemInfo = null;
		if (isSpaceCalculation()) {
			itemInfo = (CustomItemRendererInfo)spaceCalculationMap.get(series+"_"+item);
		}
		long type = getPlotItemType(series, item);
		if (itemInfo != null) {
			type = itemInfo.getPlotImageMask();	
		}
		if (type == -1L) {
			return null;
		} else {
			return riskModel == null ? null : riskModel.getRiskImageAt((int)type);
		}
	}	
	
	protected void calculateSpaceArea(Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset) {
		
		currentCalcDataArea = dataArea;
		// A new map on every call drops positions left from an earlier dataArea; with one series
		// or fewer the early return leaves the map empty, so each point keeps its own type.
		spaceCalculationMap = new HashMap();
		int serCount = dataset.getSeriesCount();
		if (serCount <=1) return;
		CustomItemRendererInfo[] seriesItems = new CustomItemRendererInfo[serCount];
		CustomItemRendererInfo[] sortItems = new CustomItemRendererInfo[serCount];
		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
	
		// This map is read with Integer series keys and written below with "series_item" string
		// keys, so it holds both kinds of key.
		HashMap map = null;
		if (getURLGenerator() != null && getURLGenerator() instanceof HealthViewURLGenerator) {
			HealthViewURLGenerator urlGen = (HealthViewURLGenerator)getURLGenerator();
			map = urlGen.getSeriesToIds();
		}
				
		// Each cursor starts before its series' first item, at -1; sortItems holds the same
		// objects and is reordered on every pass, while seriesItems stays in series order.
		for (int i = 0; i < serCount; i++) {
			
			seriesItems[i] = new CustomItemRendererInfo();
			seriesItems[i].setSeries(i);
			seriesItems[i].setItem(-1);
			sortItems[i] = seriesItems[i];
		}
			
		// lastIndex is the number of cursors at the front of sortItems that advance on the next
		// pass: all of them at first, then only the group that shared the leftmost x; count limits
		// the number of passes.
		int count = 0;
		int lastIndex = serCount;
		//first fill the transx and transy values
		for (;lastIndex>0 && count++ <=10000;) {
			for (int i=0; i<lastIndex; i++) {
				CustomItemRendererInfo itemInfo = sortItems[i];
				int itemCount = dataset.getItemCount(itemInfo.getSeries());
				if (itemCount > 0) {
					if (itemInfo.getItem() +1 < itemCount) {
						// Moves the cursor to its next item whose x and y are both numbers,
						// converts that item to Java2D coordinates, records its plot type and
						// stops.
						for (int j=itemInfo.getItem()+1; j<itemCount; j++) {
							 itemInfo.setItem(j);
							 //first fill all transx
							 double x1 = dataset.getXValue(itemInfo.getSeries(), j);
							 double y1 = dataset.getYValue(itemInfo.getSeries(), j);
							 if (Double.isNaN(x1) || Double.isNaN(y1)) continue;
							 double transX1 = domainAxis.valueToJava2D(x1, dataArea, xAxisLocation);
							 double transY1 = rangeAxis.valueToJava2D(y1, dataArea, yAxisLocation);
							 itemInfo.setTransX(transX1);
							 itemInfo.setTransY(transY1);
							 int type = getPlotItemType(itemInfo.getSeries(), j);
							 itemInfo.setPlotImageMask(type);
							 break;
						}	
					} else {
						// A series with no items left gets NaN coordinates, so the sort puts it
						// last and it joins no later group.
						itemInfo.setTransX(Double.NaN);
						itemInfo.setTransY(Double.NaN);
					}
				}
			}
			///now sort
			Arrays.sort(sortItems, new Comparator() {

				// Sorts by screen x ascending with NaN last, then by y ascending, then by the
				// larger plot image mask first, then by series, so equal points keep the same
				// order on every pass.
				public int compare(Object o1, Object o2) {
					if (o1 == o2) return 0;
					if (o1 == null) return 1;
					if (o2 == null) return -1;
					
					CustomItemRendererInfo itemInfo1 = (CustomItemRendererInfo)o1;
					CustomItemRendererInfo itemInfo2 = (CustomItemRendererInfo)o2;
					
					// sort by trans x
					double diff = 0;
					if (Double.isNaN(itemInfo1.getTransX()) && Double.isNaN(itemInfo2.getTransX())) {
						diff = 0;
					} else if (Double.isNaN(itemInfo1.getTransX())) {
						diff = 1;
					} else if (Double.isNaN(itemInfo2.getTransX())) {
						diff = -1;	
					} else {
						diff = itemInfo1.getTransX() - itemInfo2.getTransX();
						
						if (diff == 0) {
							diff = itemInfo1.getTransY()- itemInfo2.getTransY();
						}
					}
					// sort by plot image mask if needed
					if (diff == 0) {
						diff = itemInfo2.getPlotImageMask()- itemInfo1.getPlotImageMask();
					}
					if (diff == 0) {
						diff = itemInfo1.getSeries()- itemInfo2.getSeries();
					}
					return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
				}
			});
			
			// calculate space between points with value for transx
			//for points having same tranx value must space the transy value

			lastIndex = 0;
			// The leftmost cursor defines this pass's group; if its x is NaN, every series is used
			// up, lastIndex stays 0 and the outer loop ends.
			double x = sortItems[0].getTransX();
			double y = sortItems[0].getTransY();
			int riskTypeCount = riskModel != null ? riskModel.getRiskTypesCount() : 0;
			if (!Double.isNaN(x)) {
				lastIndex = 1;
				spaceCalculationMap.put(sortItems[0].getSeries()+"_"+sortItems[0].getItem(), sortItems[0].clone());
				long type = sortItems[0].getPlotImageMask();
				int equalsCount=1;
				HashMap typesSet = new HashMap();
				if (type >= 0) typesSet.put(new Long(type), new Integer(1));
				// A run of stacked points shows at most this many images; later members get mask
				// -1.
				int MAX_EQUALS_TYPES = 3;			
				double yGap = spaceYGap;
				for (int i=1; i<sortItems.length; i++) {
					CustomItemRendererInfo customItemRendererInfo = sortItems[i];
					// Only cursors with exactly the same screen x as the first one join the group,
					// and lastIndex records where the group ends.
					if (Double.isNaN(customItemRendererInfo.getTransX()) || x != customItemRendererInfo.getTransX()) {
						break;
					} else {
						lastIndex = i+1;
					}
					// A point no more than yGap below the last placed y joins the run and is moved
					// to exactly one gap below it, since Java2D y grows downward; for example,
					// with a gap of 4, points at 100, 101 and 102 end at 100, 104 and 108.
					if (customItemRendererInfo.getTransY() <= y+yGap) {
						equalsCount++;
						y += yGap;
						customItemRendererInfo.setTransY(y);
						type = sortItems[i].getPlotImageMask();
						if (type >= 0) {
							Integer total = (Integer)typesSet.get(new Long(type));
							typesSet.put(new Long(type), new Integer(total == null ? 1 : total.intValue()+1));
						}
						spaceCalculationMap.put(customItemRendererInfo.getSeries()+"_"+customItemRendererInfo.getItem(), customItemRendererInfo.clone());
						// The last item at this X closes its group here, since the else branch is never
						// reached for it.
						if ((i == sortItems.length-1 || Double.isNaN(sortItems[i+1].getTransX()) || x != sortItems[i+1].getTransX()) && equalsCount >1 && typesSet.size() >0) {
							/*if there are equals and there are risks, show maxim 3 equals
							 * */
							int size = typesSet.size();
							// maxTot is how many points of each risk type keep an image, and it
							// falls as more types share the run: one type allows 3, two types
							// allow 2, and three or more allow 1.
							int tot = 0;
							int maxTot = MAX_EQUALS_TYPES-size + 1;
							if (maxTot <=0) maxTot = 1;
							// Types are reassigned from the highest index down, filling the run
							// from its first member, and only types below riskTypeCount are
							// counted. Example: a run of 4 with one point of type 2 and three of
							// type 1 gives maxTot 2, so member 0 gets type 2, members 1 and 2 get
							// type 1, and the next loop hides member 3.
							for (int j=riskTypeCount; --j>=0;) {
								Integer typeTotalInteger = (Integer)typesSet.get(new Long(j));
								if (typeTotalInteger != null) {
									int typeTotal = typeTotalInteger.intValue();
									typeTotal = Math.min(maxTot, typeTotal);
									for (int k=0; k< typeTotal; k++) {
										// i-(equalsCount-1) is the index of the run's first
										// member, because item i is its last.
										sortItems[i-(equalsCount-1)+tot+k].setPlotImageMask(j);
										CustomItemRendererInfo tmpInfo = sortItems[i-(equalsCount-1)+tot+k];
										spaceCalculationMap.put(tmpInfo.getSeries()+"_"+tmpInfo.getItem(), tmpInfo.clone());
									}
									tot += typeTotal;
								}
							}
							// Members from the fourth onward get mask -1, so getImagePath returns
							// null for them.
							for (int j=MAX_EQUALS_TYPES; j<equalsCount; j++) {
								sortItems[i-(equalsCount-1-j)].setPlotImageMask(-1L);
								CustomItemRendererInfo tmpInfo = sortItems[i-(equalsCount-1-j)];
								spaceCalculationMap.put(tmpInfo.getSeries()+"_"+tmpInfo.getItem(), tmpInfo.clone());							
							}
							// Joins the ids of every series in the run with "|" and stores the
							// result under each member's "series_item" key, so each stacked point
							// carries the ids of all of them.
							if (map != null) {
								StringBuffer buffer = new StringBuffer();
								for (int j=0; j<equalsCount; j++) {
									int series = sortItems[i-(equalsCount-1)+j].getSeries();
									String id = (String)map.get(new Integer(series));
									if (id != null) {
										if (buffer.length() >0) buffer.append("|");
										buffer.append(id);
									}
								}
								String id = buffer.toString();
								if (id.length() >0) {
									for (int j=0; j<equalsCount; j++) {
										int series = sortItems[i-(equalsCount-1)+j].getSeries();
										int item = sortItems[i-(equalsCount-1)+j].getItem();
										map.put(series+"_"+item, id);
									}
								}
							}
						}
					} else {
						// The current item begins a new run, so the run that ended at i-1 is
						// closed here by the same rules; its first index is i-equalsCount.
						if (equalsCount >1 && typesSet.size() >0) {
							/*if there are equals and there are risks, show maxim 3 equals
							 * */
							int size = typesSet.size();
							int tot = 0;
							int maxTot = MAX_EQUALS_TYPES-size + 1;
							if (maxTot <=0) maxTot = 1;
							for (int j=riskTypeCount; --j>=0;) {
								Integer typeTotalInteger = (Integer)typesSet.get(new Long(j));
								if (typeTotalInteger != null) {
									int typeTotal = typeTotalInteger.intValue();
									typeTotal = Math.min(maxTot, typeTotal);
									for (int k=0; k< typeTotal; k++) {
										sortItems[i-equalsCount+tot+k].setPlotImageMask(j);
										CustomItemRendererInfo tmpInfo = sortItems[i-equalsCount+tot+k];
										spaceCalculationMap.put(tmpInfo.getSeries()+"_"+tmpInfo.getItem(), tmpInfo.clone());
									}
									tot += typeTotal;
								}
							}							
							for (int j=MAX_EQUALS_TYPES; j<equalsCount; j++) {
								sortItems[i-1-(equalsCount-1-j)].setPlotImageMask(-1L);
								CustomItemRendererInfo tmpInfo = sortItems[i-1-(equalsCount-1-j)];
								spaceCalculationMap.put(tmpInfo.getSeries()+"_"+tmpInfo.getItem(), tmpInfo.clone());							
							}
							if (map != null) {
								StringBuffer buffer = new StringBuffer();
								for (int j = 0; j<equalsCount; j++) {
									int series = sortItems[i-equalsCount+j].getSeries();
									String id = (String)map.get(new Integer(series));
									if (id != null) {
										if (buffer.length() >0) buffer.append("|");
										buffer.append(id);
									}
								}
								String id = buffer.toString();
								if (id.length() >0) {
									for (int j = 0; j<equalsCount; j++) {
										int series = sortItems[i-equalsCount+j].getSeries();
										int item = sortItems[i-equalsCount+j].getItem();
										map.put(series+"_"+item, id);
									}
								}								
							}
						}
	
						// Opens a new run at this point's own y, with its type as the only count.
						y = customItemRendererInfo.getTransY();
						type = customItemRendererInfo.getPlotImageMask();
						equalsCount = 1;
						typesSet.clear();
						if (type >= 0) typesSet.put(new Long(type), new Integer(1));
						spaceCalculationMap.put(customItemRendererInfo.getSeries()+"_"+customItemRendererInfo.getItem(), customItemRendererInfo.clone());
					}
				}
				// Pulls back points pushed below the plot. Walking back from the group's last
				// member, each point at or below two pixels above the bottom edge is pinned there,
				// and the limit then moves up by 4 for a shown image or 2 for a hidden one, until
				// a point lies above it. Example: with a bottom of 300, a last point at 305 moves
				// to 298 and the one before it at 299 moves to 294.
				if (sortItems.length >0) {
					y = dataArea.getMaxY()-2;
					for (int i=lastIndex; --i>=0;) {
						CustomItemRendererInfo customItemRendererInfo = sortItems[i];
						if (customItemRendererInfo.getTransY() >= y) {
							customItemRendererInfo.setTransY(y);
							spaceCalculationMap.put(customItemRendererInfo.getSeries()+"_"+customItemRendererInfo.getItem(), customItemRendererInfo.clone());
							y -= (customItemRendererInfo.getPlotImageMask() == -1L ? 2 : 4);
						} else {
							break;
						}
					}
				}
			}
		}
		
		// If the pass counter reached 1000 or more, a message is printed and the inherited space
		// calculation flag is cleared.
		if (count >= 1000) {
			System.out.println("error loop");
			this.isSpaceCalculation = false;
		} 
	}	

}
