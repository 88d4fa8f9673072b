/*
 * Holds the state of one health view: display settings, a navigation path of HealthViewNode
 * objects that starts at a root node, and a time window kept by the inner HealthViewTimeContext.
 * Settings are read from and written to an XML element, and getters fall back to default constants
 * when a field is null. Adding, trimming or resetting the path moves the current index to the last
 * node and rescans the path for its server, application and log nodes. Time operations are
 * forwarded to the inner context, which rebuilds its DateFilter and derives start, end and steps
 * from it. The inner context reads the outer time zone id, so it is a non-static inner class.
 */
package zalmerio.eye.reports.health.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class HealthViewContext implements XmlCofingFile {
	protected static final Logger log = Logger
			.getLogger(HealthViewContext.class);

	public static final String HEALTH_VIEW_CONTEXT_TAG = "HealthViewContext";

	public static final String VIEW_BY_ATT = "viewBy";

	public static final String VIEW_TYPE_ATT = "viewType";

	public static final String VIEW_GROUP_TYPE_ATT = "viewGroupType";

	public static final String SHOW_METRICS_ATT = "showMetrics";

	public static final String VIEW_HIERARCHY_TYPE_ATT = "viewHierarchyType";

	public static final String TIME_INTERVAL_ATT = "timeInterval";

	public static final String VIEW_BY_FOLDERS = "folders";

	public static final String VIEW_BY_APPLICATIONS = "applications";

	public static final String VIEW_BY_SERVERS = "servers";

	public static final String VIEW_TYPE_TOTAL = "total";

	public static final String VIEW_TYPE_RISK = "risk";

	public static final String VIEW_GROUP_TYPE_SUMMARY = "summary";

	public static final String VIEW_GROUP_TYPE_SPLIT = "split";

	public static final String VIEW_HIERARCHY_TYPE_HIERARCHIC = "hierarchic";

	public static final String VIEW_HIERARCHY_TYPE_FLAT = "flat";

	public static final String SORT_BY_TOTAL_Events = "totalEvents";

	public static final String SORT_BY_TOTAL_PROBLEMS = "totalProblems";

	public static final String SORT_BY_MAX_WEIGHT = "maxWeight";

	public static final String ROOT_NODE_ID = "rootNode";

	public static final String ROOT_NODE_NAME = "Root Node";

	public static final String ROOT_NODE_TYPE = "ROOT";

	public static final String ROOT_HOST_ID = "rootHost";

	public static final String ROOT_HOST_NAME = "Root Host";

	public static final String ROOT_HOST_TYPE = "ROOT";

	protected String viewBy;

	protected String viewType;

	protected String viewGroupType;

	protected boolean showMetrics = false;

	protected String viewHierarchyType;

	protected String sortBy;

	/**
	 * Created before the constructor body runs, so the outer reset() then calls reset() on an
	 * already built time context, which keeps its interval but drops its filter.
	 */
	protected HealthViewTimeContext timeContext = new HealthViewTimeContext();

	/**
	 * Path from the root node down to the node being viewed; the last entry is the current node.
	 */
	protected List nodesList;

	protected int currentNodeIndex = 0;

	/**
	 * These three fields are derived from nodesList by updateCurrentNodes and are not kept in step
	 * by setters on their own.
	 */
	protected HealthViewNode serverNode;

	protected List applicationNodes = new ArrayList();

	protected HealthViewNode logNode;

	protected HealthViewContextFilter contextFilter = new HealthViewContextFilter();

	protected String timeZoneId = null;

	protected String searchTerm;

	protected boolean online = false;

	protected boolean addMetricsProblems = false;

	public HealthViewContext() {
		reset();
	}

	/**
	 * Leaves timeZoneId, online and addMetricsProblems unchanged, and sets showMetrics to true
	 * even though the field starts as false. The path goes back to just the root node.
	 */
	public void reset() {
		viewBy = null;
		viewType = null;
		viewGroupType = null;
		showMetrics = true;
		viewHierarchyType = null;
		sortBy = null;
		timeContext.reset();
		resetNodesList();
		contextFilter.reset();
		searchTerm = null;
	}

	@Override
	public void setConfiguration(Element elem) {
		// A null element applies every default, including the "last7Days" interval. Otherwise a
		// missing attribute stores null, which the getters then map to the same defaults.
		if (elem == null) {
			setViewBy(VIEW_BY_FOLDERS);
			setViewType(VIEW_TYPE_TOTAL);
			setViewGroupType(VIEW_GROUP_TYPE_SUMMARY);
			setShowMetrics(true);
			setViewHierarchyType(VIEW_HIERARCHY_TYPE_HIERARCHIC);
			setFixedInterval("last7Days", true);

		} else {
			setViewBy(XMLUtil.getAttribute(elem, VIEW_BY_ATT, null));
			setViewType(XMLUtil.getAttribute(elem, VIEW_TYPE_ATT, null));
			setViewGroupType(XMLUtil
					.getAttribute(elem, VIEW_GROUP_TYPE_ATT, null));
			setShowMetrics(XMLUtil.getAttribute(elem, SHOW_METRICS_ATT, true));
			setViewHierarchyType(XMLUtil.getAttribute(elem,
					VIEW_HIERARCHY_TYPE_ATT, null));
			// Passing true recomputes the time filter from the current clock, unless the interval
			// read is "custom".
			setFixedInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT,
					"last7Days"), true);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(HEALTH_VIEW_CONTEXT_TAG);
		// Uses the getters rather than the fields, so a null field is written as its default value
		// instead of being left out.
		elem.setAttribute(VIEW_BY_ATT, getViewBy());
		elem.setAttribute(VIEW_TYPE_ATT, getViewType());
		elem.setAttribute(VIEW_GROUP_TYPE_ATT, getViewGroupType());
		elem.setAttribute(SHOW_METRICS_ATT, String.valueOf(isShowMetrics()));
		elem.setAttribute(VIEW_HIERARCHY_TYPE_ATT, getViewHierarchyType());
		elem.setAttribute(TIME_INTERVAL_ATT, getFixedInterval());
		return elem;
	}

	public String getViewBy() {
		return viewBy == null ? VIEW_BY_FOLDERS : viewBy;
	}

	public void setViewBy(String viewBy) {
		this.viewBy = viewBy;
	}

	public String getViewType() {
		return viewType == null ? VIEW_TYPE_TOTAL : viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewGroupType() {
		return viewGroupType == null ? VIEW_GROUP_TYPE_SUMMARY : viewGroupType;
	}

	public void setViewGroupType(String viewGroupType) {
		this.viewGroupType = viewGroupType;
	}

	public boolean isShowMetrics() {
		return showMetrics;
	}

	public void setShowMetrics(boolean showMetrics) {
		this.showMetrics = showMetrics;
	}

	public String getViewHierarchyType() {
		return viewHierarchyType == null ? VIEW_HIERARCHY_TYPE_HIERARCHIC
				: viewHierarchyType;
	}

	public void setViewHierarchyType(String viewHierarchyType) {
		this.viewHierarchyType = viewHierarchyType;
	}

	/**
	 * Returns an empty string when the view type or group type matches none of the known
	 * constants; for example, viewType "risk" with viewGroupType "split" gives "Risk Split".
	 */
	public String getCurentViewString() {
		String currentViewString = "";
		if (this.getViewType().equals(VIEW_TYPE_TOTAL)) {
			if (this.getViewGroupType().equals(VIEW_GROUP_TYPE_SUMMARY))
				currentViewString = "Total Summary";
			else if (this.getViewGroupType().equals(VIEW_GROUP_TYPE_SPLIT))
				currentViewString = "Total Split";
		} else if (this.getViewType().equals(VIEW_TYPE_RISK)) {
			if (this.getViewGroupType().equals(VIEW_GROUP_TYPE_SUMMARY))
				currentViewString = "Risk Summary";
			else if (this.getViewGroupType().equals(VIEW_GROUP_TYPE_SPLIT))
				currentViewString = "Risk Split";

		}
		return currentViewString;
	}

	public String getSortBy() {
		return sortBy == null ? SORT_BY_MAX_WEIGHT : sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public List getNodesList() {
		return nodesList;
	}

	/**
	 * Builds a new list holding node.clone() for each entry instead of keeping the caller's list.
	 * It does not move currentNodeIndex or refresh the server, application and log nodes. A null
	 * argument throws NullPointerException.
	 */
	public void setNodesList(List nodesList) {
		List newNodesList = new ArrayList();
		HealthViewNode node = null;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode) nodesList.get(i);
			newNodesList.add(node.clone());
		}
		this.nodesList = newNodesList;
	}

	public HealthViewNode getCurrentNode() {
		// Returns null for an empty path or an index outside 0..size-1; after removeLastNode
		// empties the path, the index is -1.
		if (nodesList == null || nodesList.size() == 0
				|| currentNodeIndex < 0
				|| currentNodeIndex > nodesList.size() - 1)
			return null;

		return (HealthViewNode) nodesList.get(currentNodeIndex);
	}

	public boolean isRootNode() {
		// Needs a current node; on an empty path getCurrentNode returns null and this call throws
		// NullPointerException.
		return getCurrentNode().getId().equals(ROOT_NODE_ID);
	}

	public String getCurrentNodeName() {
		String currentNodeName = getCurrentNode().getName();
		boolean isRootNode = isRootNode();
		// The stored root name is replaced by a label chosen from the current viewBy value.
		if (isRootNode)
			currentNodeName = HealthViewModelHelper.getCurrentRootNodeName(this
					.getViewBy());
		return currentNodeName;
	}

	/**
	 * Collects the ids of every path node whose type is "MetaData"; a HashSet folds repeated ids
	 * into one entry.
	 */
	public Set getAppIds() {
		Set appIds = new HashSet();
		HealthViewNode node = null;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode) nodesList.get(i);
			if (node.getType() != null
					&& node.getType().equals("MetaData"))
				appIds.add(node.getId());
		}
		return appIds;
	}

	public void addNode(HealthViewNode node) {
		nodesList.add(node);
		updateCurrentNodeIndex();
	}

	/**
	 * Cuts the path back to the first node with the given id. For example, with path [root, A, B,
	 * C], setCurrentNode("A") leaves [root, A] and the current index becomes 1. A null, empty or
	 * unknown id leaves the path unchanged.
	 */
	public void setCurrentNode(String nodeId) {
		if (nodeId == null || nodeId.length() == 0)
			return;

		HealthViewNode node = null;
		int index = -1;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode) nodesList.get(i);
			if (node.getId().equals(nodeId)) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			List newNodesList = new ArrayList();
			for (int i = 0; i <= index; i++) {
				newNodesList.add(nodesList.get(i));
			}
			this.nodesList = newNodesList;
			updateCurrentNodeIndex();
		}
	}

	public HealthViewNode removeLastNode() {
		if (nodesList == null || nodesList.size() == 0)
			return null;

		// Can remove the root as well; once the path is empty, the next call returns null.
		HealthViewNode lastNode = (HealthViewNode) nodesList.remove(nodesList
				.size() - 1);
		updateCurrentNodeIndex();
		return lastNode;
	}

	public void resetNodesList() {
		nodesList = new ArrayList();
		HealthViewNode rootNode = createRootNode();
		nodesList.add(rootNode);
		updateCurrentNodeIndex();
	}

	protected void updateCurrentNodeIndex() {
		// The current node is always the tip: a path of 3 nodes gives index 2, and an empty path
		// gives -1.
		currentNodeIndex = nodesList.size() - 1;
		updateCurrentNodes();
	}

	/**
	 * Walks the path from root to tip, so a later "Host" or "Log" node overwrites an earlier one
	 * and the deepest one wins. Every "MetaData" node is added in path order. A node whose type is
	 * null throws here, because its type is compared with equals.
	 */
	protected void updateCurrentNodes() {
		resetApplicationNodes();
		boolean foundServerNode = false;
		boolean foundLogNode = false;
		HealthViewNode node = null;
		String type = null;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode) nodesList.get(i);
			type = node.getType();
			if (type.equals("Host")) {
				setServerNode(node);
				foundServerNode = true;
			} else if (type.equals("MetaData")) {
				addApplicationNode(node);
			} else if (type.equals("Log")) {
				setLogNode(node);
				foundLogNode = true;
			}
		}
		if (!foundServerNode) {
			// Cleared explicitly so that a server node left behind by a longer path does not
			// outlive a trim.
			setServerNode(null);
		}
		if (!foundLogNode) {
			setLogNode(null);
		}
	}

	/**
	 * Its type "ROOT" matches none of the types checked in updateCurrentNodes.
	 */
	protected HealthViewNode createRootNode() {
		return new HealthViewNode(ROOT_NODE_ID,
				ROOT_NODE_NAME, ROOT_NODE_TYPE);
	}

	protected HealthViewNode getCurrentModuleNode() {
		HealthViewNode currentModuleNode = null;
		HealthViewNode node = null;
		// Scans backwards, so the deepest "Module" node is returned; returns null if the path has
		// none.
		for (int i = nodesList.size() - 1; i >= 0; i--) {
			node = (HealthViewNode) nodesList.get(i);
			if (node.getType().equals("Module")) {
				currentModuleNode = node;
				break;
			}
		}
		return currentModuleNode;
	}

	protected HealthViewNode getServerNode() {
		return serverNode;
	}

	protected void setServerNode(HealthViewNode serverNode) {
		this.serverNode = serverNode;
	}

	protected List getApplicationNodes() {
		return applicationNodes;
	}

	protected HealthViewNode getCurrentApplicationNode() {
		if (applicationNodes.size() == 0)
			return null;
		// Last "MetaData" node in path order, which is the deepest one in the path.
		return (HealthViewNode) applicationNodes.get(applicationNodes.size() - 1);
	}

	protected void setApplicationNodes(List applicationNodes) {
		this.applicationNodes = applicationNodes;
	}

	protected void addApplicationNode(HealthViewNode applicationNode) {
		applicationNodes.add(applicationNode);
	}

	protected void resetApplicationNodes() {
		applicationNodes = new ArrayList();
	}

	protected HealthViewNode getLogNode() {
		return logNode;
	}

	protected void setLogNode(HealthViewNode logNode) {
		this.logNode = logNode;
	}

	protected HealthViewContextFilter getContextFilter() {
		return contextFilter;
	}

	protected void setContextFilter(HealthViewContextFilter contextFilter) {
		this.contextFilter = contextFilter;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isAddMetricsProblems() {
		return addMetricsProblems;
	}

	public void setAddMetricsProblems(boolean addMetricsProblems) {
		this.addMetricsProblems = addMetricsProblems;
	}

	public long getMsToRound() {
		// 300000 ms, that is five minutes.
		return HealthViewTimeContext.MS_TO_ROUND;
	}

	public HealthViewTimeContext getTimeContext() {
		return timeContext;
	}

	public void setTimeContext(HealthViewTimeContext timeContext) {
		// Copies the other context's values into the existing time context instead of replacing
		// the reference.
		this.timeContext.updateFromHealthViewTimeContext(timeContext);
	}

	public String[] getFixedIntervals() {
		return DateUtil.FIXED_INTERVALS;
	}

	public String[] getFixedIntervalsNames() {
		return DateUtil.FIXED_INTERVALS_NAMES;
	}

	/**
	 * Returns null for any index outside the fixed-interval array.
	 */
	public String getFixedIntervalByIndex(int index) {
		if (index >= 0 && index < DateUtil.FIXED_INTERVALS.length) {
			return DateUtil.FIXED_INTERVALS[index];
		} else {
			return null;
		}
	}

	public String getFixedIntervalName() {
		return timeContext.getFixedIntervalName();
	}

	public String getFixedInterval() {
		return timeContext.getFixedInterval();
	}

	public void setFixedInterval(String fixedInterval,
			boolean roundMinTimeToZero) {
		timeContext.setFixedInterval(fixedInterval, roundMinTimeToZero);
	}

	public boolean allowZoomInCalendar() {
		return timeContext.allowZoomInCalendar();
	}

	public void zoomInCalendar() {
		timeContext.zoomInCalendar();
	}

	public boolean allowZoomOutCalendar() {
		return timeContext.allowZoomOutCalendar();
	}

	public void zoomOutCalendar() {
		timeContext.zoomOutCalendar();
	}

	public DateFilter getTimeFilter() {
		return timeContext.getTimeFilter();
	}

	public void setTimeFilter(DateFilter timeFilter) {
		timeContext.setTimeFilter(timeFilter);
	}

	public void updateTimeFilter(String dateFormat, String minDateStr,
			String maxDateStr) {
		timeContext.updateTimeFilter(dateFormat, minDateStr, maxDateStr);
	}

	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
	}

	/**
	 * The filter is set before the interval is marked "custom". Setting "custom" never recomputes
	 * the filter, so the given dates stay in place. With evenIfNull false and no existing filter,
	 * only the interval marker changes.
	 */
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate,
			boolean evenIfNull) {
		timeContext.updateTimeFilter(minDate, maxDate, evenIfNull);
		timeContext.setFixedInterval("custom", true);
	}

	public void zoomInGraph(String startTimeStr, String endTimeStr) {
		// A clone is pushed because the inner update changes the live filter in place; pushing the
		// live filter would let the zoom overwrite the saved state. Throws if no time filter
		// exists yet.
		DateFilter df = (DateFilter) getTimeFilter().clone();
		timeContext.addZoomInDateFilter(df);
		timeContext.zoomInGraph(startTimeStr, endTimeStr);
	}

	public void zoomOutGraph() {
		// Restores the most recently saved filter, LIFO, and recomputes start, end and steps from
		// it. The fixed interval is not changed back.
		DateFilter df = timeContext.removeLastZoomInDateFilter();
		if (df != null) {
			setTimeFilter(df);
		}
	}

	public void previousGraphTime() {
		timeContext.previousGraphTime();
	}

	public void nextGraphTime() {
		timeContext.nextGraphTime();
	}

	public long getStartTime() {
		return timeContext.getStartTime();
	}

	public void setStartTime(long startTime) {
		timeContext.setStartTime(startTime);
	}

	public long getEndTime() {
		return timeContext.getEndTime();
	}

	public void setEndTime(long endTime) {
		timeContext.setEndTime(endTime);
	}

	public long getSteps() {
		return timeContext.getSteps();
	}

	public void setSteps(long steps) {
		timeContext.setSteps(steps);
	}

	public List getZoomInDateFilters() {
		return timeContext.getZoomInDateFilters();
	}

	public DateFilter getLastZoomInDateFilter() {
		return timeContext.getLastZoomInDateFilter();
	}

	public void clearZoomInDateFilters() {
		timeContext.clearZoomInDateFilters();
	}

	/**
	 * Keeps the time window of the view. The DateFilter is the source of startTime, endTime and
	 * steps, and fixedInterval records how the window was chosen, either a named interval or
	 * "custom". It also keeps a stack of earlier filters for zooming out of the graph.
	 */
	public class HealthViewTimeContext {
		/**
		 * Five minutes in milliseconds; used for rounding and as the smallest step that still
		 * allows zooming in.
		 */
		public static final long MS_TO_ROUND = 300000L;

		protected String fixedInterval;

		/**
		 * Runs before any constructor body while fixedInterval is still null, so it always starts
		 * at the last fixed-interval index.
		 */
		protected int fixedIntervalIndex = getFixedIntervalIndex();

		protected DateFilter timeFilter;

		protected long startTime = 0;

		protected long endTime = 0;

		protected long steps = 0;

		protected List zoomInDateFilters = new LinkedList();

		/**
		 * Uses the last fixed interval without rounding the minimum to zero, and builds a filter
		 * from the current time unless that interval is "custom".
		 */
		public HealthViewTimeContext() {
			setFixedInterval(DateUtil.FIXED_INTERVALS[fixedIntervalIndex],
					false);
		}

		public HealthViewTimeContext(HealthViewTimeContext other) {
			updateFromHealthViewTimeContext(other);
		}

		protected void updateFromHealthViewTimeContext(
				HealthViewTimeContext other) {
			// Builds a new DateFilter from the other filter's min, max and rounding, with
			// floorMaxDate turned off, so the two contexts share no filter object.
			DateFilter dateFilter = null;
			DateFilter otherFilter = other.getTimeFilter();
			if (otherFilter != null) {
				dateFilter = new DateFilter();
				dateFilter.setMinDate(otherFilter.getMinDate());
				dateFilter.setMaxDate(otherFilter.getMaxDate());
				dateFilter.setRoundMilliseconds(otherFilter
						.getRoundMilliseconds());
				dateFilter.setFloorMaxDate(false);
				dateFilter.updateMinTime();
			}
			setTimeFilter(dateFilter);
			// These overwrite the start, end and steps that setTimeFilter just derived, so the
			// copy matches the other context exactly.
			setStartTime(other.getStartTime());
			setEndTime(other.getEndTime());
			setSteps(other.getSteps());
			// Passing false keeps the copied filter from being rebuilt from the clock. A null
			// interval in the other context throws NullPointerException inside setFixedInterval.
			setFixedInterval(other.getFixedInterval(), false, false);
			List zoomInDateFilters = other.getZoomInDateFilters();
			if (zoomInDateFilters != null) {
				// Each saved zoom filter is cloned into a new ArrayList, so popping from one
				// context does not affect the other.
				List tmp = new ArrayList();
				for (int i = 0; i < zoomInDateFilters.size(); i++) {
					dateFilter = (DateFilter) zoomInDateFilters.get(i);
					tmp.add(dateFilter.clone());
				}
				zoomInDateFilters = tmp;
			}
			setZoomInDateFilters(zoomInDateFilters);
		}

		/**
		 * Keeps the current interval if it is a known one and otherwise falls back to the last
		 * one. The filter is left null until something sets the interval or the filter again.
		 */
		protected void reset() {
			fixedIntervalIndex = getFixedIntervalIndex();
			fixedInterval = DateUtil.FIXED_INTERVALS[fixedIntervalIndex];
			timeFilter = null;
			startTime = 0;
			endTime = 0;
			steps = 0;
			zoomInDateFilters = new LinkedList();
		}

		/**
		 * Linear search by name; returns the last index for a null or unknown name.
		 */
		protected int getFixedIntervalIndex() {
			if (fixedInterval != null) {
				for (int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++) {
					if (fixedInterval.equals(DateUtil.FIXED_INTERVALS[i])) {
						return i;
					}
				}
			}
			return DateUtil.FIXED_INTERVALS.length - 1;
		}

		protected String getFixedIntervalName() {
			return DateUtil.FIXED_INTERVALS_NAMES[fixedIntervalIndex];
		}

		protected String getFixedInterval() {
			return fixedInterval;
		}

		protected void setFixedInterval(String fixedInterval,
				boolean roundMinTimeToZero) {
			setFixedInterval(fixedInterval, roundMinTimeToZero, true);
		}

		/**
		 * An unknown name is stored in fixedInterval but leaves fixedIntervalIndex at its previous
		 * value, so getFixedIntervalName can describe the earlier interval. A null name throws
		 * NullPointerException.
		 */
		protected void setFixedInterval(String fixedInterval,
				boolean roundMinTimeToZero, boolean updateTimeFilter) {
			this.fixedInterval = fixedInterval;
			for (int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++) {
				if (fixedInterval.equals(DateUtil.FIXED_INTERVALS[i])) {
					fixedIntervalIndex = i;
					break;
				}
			}
			if (updateTimeFilter && !fixedInterval.equals("custom")) {
				updateTimeFilterByFixedInterval(roundMinTimeToZero);
			}
		}

		/**
		 * Builds a window that ends now and starts at the offset stored for the selected interval,
		 * then shifts both ends for the configured time zone.
		 */
		private void updateTimeFilterByFixedInterval(boolean roundMinTimeToZero) {
			Calendar calendar = Calendar.getInstance();
			Date newMaxDate = calendar.getTime();
			// Only the Date copy is passed for rounding; the calendar still holds the unrounded
			// current time, and the interval offset is applied to that.
			DateUtil.roundDate(newMaxDate, MS_TO_ROUND, false);
			calendar
					.add(DateUtil.FIXED_INTERVALS_CALENDAR_FIELDS[fixedIntervalIndex],
							DateUtil.FIXED_INTERVALS_AMOUNTS[fixedIntervalIndex]);
			Date newMinDate = calendar.getTime();
			String timeZoneId = HealthViewContext.this.getTimeZoneId();
			if (timeZoneId != null) {
				TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
				if (timeZone != null) {
					long minTime = newMinDate.getTime();
					long maxTime = newMaxDate.getTime();
					// Both ends are shifted by the zone difference at their own instant, so a
					// daylight-saving change inside the window is handled per end.
					minTime -= DateUtil.getTimeDiff(timeZone, minTime);
					maxTime -= DateUtil.getTimeDiff(timeZone, maxTime);
					newMinDate = new Date(minTime);
					newMaxDate = new Date(maxTime);
				}
			}
			// Only the interval at index 0, with rounding not requested, keeps a minimum rounded
			// by MS_TO_ROUND. Every other case aligns the minimum with getZeroDate, using the step
			// size for the whole window.
			if (roundMinTimeToZero || fixedIntervalIndex >= 1) {
				long steps = ReportHelper.getSteps(newMinDate.getTime(),
						newMaxDate.getTime());
				newMinDate = DateUtil.getZeroDate(newMinDate, steps);
			} else {
				DateUtil.roundDate(newMinDate, MS_TO_ROUND);
			}
			// evenIfNull is true, so a missing filter is created here; this is how the first
			// filter comes into being.
			updateTimeFilter(newMinDate, newMaxDate, true);
		}

		protected boolean allowZoomInCalendar() {
			// With steps of five minutes or less, zooming in is not offered.
			return steps > MS_TO_ROUND;
		}

		protected void zoomInCalendar() {
			long startTime = getStartTime();
			long endTime = getEndTime();
			// Keeps the middle half of the window. For example, start 0 and end 14,400,000 ms (4
			// h) give a delta of 3,600,000, so the window becomes 1 h to 3 h.
			long delta = (endTime - startTime) / 4;
			long startTimeDelta = delta;
			long endTimeDelta = delta * -1l;
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}

		protected boolean allowZoomOutCalendar() {
			return true;
		}

		protected void zoomOutCalendar() {
			long startTime = getStartTime();
			long endTime = getEndTime();
			// Doubles the window around its centre. For example, 0 to 4 h gives a delta of 2 h, so
			// the window becomes -2 h to 6 h.
			long delta = (endTime - startTime) / 2;
			long startTimeDelta = delta * -1l;
			long endTimeDelta = delta;
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}

		protected DateFilter getTimeFilter() {
			return timeFilter;
		}

		/**
		 * Stores the given filter object itself. A non-null filter immediately sets start, end and
		 * steps; a null filter leaves them as they were.
		 */
		protected void setTimeFilter(DateFilter timeFilter) {
			this.timeFilter = timeFilter;
			if (timeFilter != null) {
				updateByTimeFilter();
			}
		}

		protected void updateTimeFilter(String dateFormat, String minDateStr,
				String maxDateStr) {
			try {
				// Parses in the JVM default zone and then shifts by the configured zone's offset.
				// A bad format or bad text is only logged and changes no state.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				Date newMinDate = sdf.parse(minDateStr);
				Date newMaxDate = sdf.parse(maxDateStr);
				long startTime = newMinDate.getTime();
				long endTime = newMaxDate.getTime();
				String timeZoneId = HealthViewContext.this.getTimeZoneId();
				if (timeZoneId != null && timeZoneId.length() > 0) {
					TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
					if (timeZone != null) {
						startTime -= DateUtil.getTimeDiff(timeZone, startTime);
						endTime -= DateUtil.getTimeDiff(timeZone, endTime);
					}
				}
				long startTimeDelta = 0;
				long endTimeDelta = 0;
				updateTimeFilter(startTime, startTimeDelta, endTime,
						endTimeDelta);
			} catch (Exception e) {
				log.error("Failed to update dashboard time filter, dateFormat="
						+ dateFormat + ", minDateStr=" + minDateStr
						+ ", maxDateStr=" + maxDateStr, e);
			}
		}

		protected void zoomInGraph(String startTimeStr, String endTimeStr) {
			try {
				// Both strings are epoch milliseconds. A value that is not a number is logged and
				// the window stays as it was.
				long startTime = Long.parseLong(startTimeStr);
				long endTime = Long.parseLong(endTimeStr);
				long startTimeDelta = 0;
				long endTimeDelta = 0;
				updateTimeFilter(startTime, startTimeDelta, endTime,
						endTimeDelta);
			} catch (Exception e) {
				log.error(
						"Failed to zoom in dashboard graph, startTimeStr="
								+ startTimeStr + ", endTimeStr=" + endTimeStr,
						e);
			}
		}

		public void previousGraphTime() {
			long startTime = getStartTime();
			long endTime = getEndTime();
			// Shifts both ends back by one step of the current window, so the length of the window
			// stays the same.
			long steps = ReportHelper.getSteps(startTime, endTime);
			long startTimeDelta = steps * -1l;
			long endTimeDelta = steps * -1l;
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}

		public void nextGraphTime() {
			long startTime = getStartTime();
			long endTime = getEndTime();
			// Shifts both ends forward by one step, the mirror of previousGraphTime.
			long steps = ReportHelper.getSteps(startTime, endTime);
			long startTimeDelta = steps;
			long endTimeDelta = steps;
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}

		private void updateTimeFilter(long startTime, long startTimeDelta,
				long endTime, long endTimeDelta) {
			try {
				// Deltas are added to the raw ends, and then the interval is marked "custom". With
				// no filter present the dates are dropped, but the marker still changes.
				Date newMinDate = new Date(startTime + startTimeDelta);
				Date newMaxDate = new Date(endTime + endTimeDelta);
				updateTimeFilter(newMinDate, newMaxDate);
				setFixedInterval("custom", false);
			} catch (Exception e) {
				log.error("Failed to update time filter", e);
			}
		}

		private void updateTimeFilter(Date newMinDate, Date newMaxDate) {
			updateTimeFilter(newMinDate, newMaxDate, false);
		}

		private void updateTimeFilter(Date newMinDate, Date newMaxDate,
				boolean evenIfNull) {
			// Without evenIfNull, a missing filter stays missing and nothing is updated.
			if (timeFilter == null && evenIfNull) {
				timeFilter = new DateFilter();
			}
			if (timeFilter != null) {
				// Changes the existing filter in place, so any holder of this same filter object
				// sees the new dates.
				timeFilter.setMinDate(newMinDate);
				timeFilter.setMaxDate(newMaxDate);
				timeFilter.updateMinTime();
				updateByTimeFilter();
			}
		}

		private void updateByTimeFilter() {
			// A missing min or max date counts as 0 when start, end and steps are derived.
			long startTime = timeFilter.getMinDate() == null ? 0 : timeFilter
					.getMinDate().getTime();
			setStartTime(startTime);
			long endTime = timeFilter.getMaxDate() == null ? 0 : timeFilter
					.getMaxDate().getTime();
			setEndTime(endTime);
			long steps = ReportHelper.getSteps(startTime, endTime);
			setSteps(steps);
		}

		protected long getStartTime() {
			return startTime;
		}

		protected void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		protected long getEndTime() {
			return endTime;
		}

		protected void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		protected long getSteps() {
			return steps;
		}

		protected void setSteps(long steps) {
			this.steps = steps;
		}

		protected List getZoomInDateFilters() {
			return zoomInDateFilters;
		}

		protected void setZoomInDateFilters(List zoomInDateFilters) {
			this.zoomInDateFilters = zoomInDateFilters;
		}

		/**
		 * The zoom filters form a stack: zoomInGraph pushes to the end and zoomOutGraph pops from
		 * the end.
		 */
		protected void addZoomInDateFilter(DateFilter df) {
			zoomInDateFilters.add(df);
		}

		protected DateFilter removeLastZoomInDateFilter() {
			// Returns null when the stack is empty, which zoomOutGraph treats as having nothing to
			// restore.
			if (zoomInDateFilters.size() > 0) {
				return (DateFilter) zoomInDateFilters.remove(zoomInDateFilters
						.size() - 1);
			} else {
				return null;
			}
		}

		protected DateFilter getLastZoomInDateFilter() {
			if (zoomInDateFilters.size() > 0) {
				return (DateFilter) zoomInDateFilters.get(zoomInDateFilters
						.size() - 1);
			} else {
				return null;
			}
		}

		protected void clearZoomInDateFilters() {
			zoomInDateFilters.clear();
		}

		@Override
		public String toString() {
			// Prints the start and end instants as Date strings in the JVM default zone, separated
			// by " - ".
			StringBuffer buffer = new StringBuffer();
			buffer.append(new Date(startTime));
			buffer.append(" - ");
			buffer.append(new Date(endTime));
			return buffer.toString();
		}

	}

}
