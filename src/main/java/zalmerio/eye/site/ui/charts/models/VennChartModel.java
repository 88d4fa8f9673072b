/*
 * Builds the data for a Venn chart from tabular search rows, where each row gives an element
 * (every column but the last two), its group (the second to last) and a numeric amount (the last).
 * init creates the chart and, when rows exist, runs updateDataSets: it fills the group map and the
 * element-to-groups map, then derives raw intersections from elements found in more than one
 * group. Groups are ranked by a comparator chosen from the data-priority setting. The top groups
 * are shown and the rest fold into one "others" group, while intersections are rebuilt for every
 * subset of shown groups, then sorted and capped. Labels and legend names follow the UI settings,
 * and every shown item goes into a single chart data set, so setTableResult and the UI setters
 * take effect only if called before init.
 */
package zalmerio.eye.site.ui.charts.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.venn.VennGroup;
import zalmerio.eye.site.ui.charts.view.data.venn.VennIntersection;
import zalmerio.eye.site.ui.charts.view.data.venn.VennOtherGroup;
import zalmerio.eye.site.ui.charts.view.types.VennChart;
import zalmerio.eye.util.StringUtil;

public class VennChartModel extends ZalmeRioChartModel {
	
	/**
	 * Values accepted by setGroupLabels; formatGroupLabel falls back to SHOW_GROUP_LABELS for
	 * anything else.
	 */
	private static class GroupLabels {
		
		final static String SHOW_GROUP_LABELS = "showGroupLabel";
		final static String HIDE_GROUP_LABELS = "hideGroupLabel";
		final static String SHOW_NUMBER_ID = "showNumberId";
	}
	
	/**
	 * Values accepted by setIntersectionLabels; an unknown value hides the label, as
	 * HIDE_INTERSECTION_LABEL does.
	 */
	private static class IntersectionLabels {
		
		final static String HIDE_INTERSECTION_LABEL = "hideIntersectionLabel";
		final static String GROUP_ID_NUMBERS = "groupIdNumbers";
		final static String NUMBER_OF_GROUPS = "numberOfGroups"; // each circle is represented by n vertical lines "|" instead of a letter
		final static String SHOW_INTERSECTION_NAME = "showIntersectionName";
	}
	
	/**
	 * Values accepted by setLegend; each one also fixes the legend type string sent to the UI, and
	 * an unknown value behaves like DONT_SHOW_LEGEND.
	 */
	private static class Legend {
		
		final static String DONT_SHOW_LEGEND = "doNotShowLegend";
		final static String SHOW_ONLY_GROUPS = "showOnlyGroups";
		final static String SHOW_ONLY_INTERSECTIONS = "showOnlyIntersections";
		final static String SHOW_GROUP_AND_INTERSECTIONS_ID_NUMBERS = "showGroupsAndIntersectionsIDNumbers";
		final static String SHOW_GROUP_AND_INTERSECTIONS_FULL_NAMES = "showGroupsAndIntersectionsFullNames";
	}
	
	/**
	 * Values accepted by setDataPriority, choosing the comparator that ranks groups; an unknown
	 * value ranks by number of intersections first.
	 */
	private static class DataPriority {
		
		// intersection area
		final static String SHOW_INTERSECTION_NUMBER_OF_PARTICIPANTS = "showIntersectionNumberOfParticipants";
		// intersection amount per set
		final static String SHOW_INTERSECTION_VOLUME_FIRST = "showIntersectionsVolumeFirst";
	}
	
	/**
	 * Source rows; when null, init builds an empty chart and records no error.
	 */
	protected UISearchTableDataResult tableResult;
	/**
	 * Receives every shown group, intersection and the others group, then is attached to the chart
	 * in one call.
	 */
	protected ZalmeRioChartDataSet dataSets = new ZalmeRioChartDataSet();
	protected Map<String, VennGroup> nameToGroup = new HashMap<>(); // name of group to the group data
	protected Map<String, VennIntersection> nameToIntersection = new HashMap<>(); // name of intersection to the intersection data
	/**
	 * Ordered chart items: shown groups in rank order, then kept intersections, then any others
	 * group; legend counting walks this order.
	 */
	protected List<VennGroup> setsAndIntersection = new ArrayList<>();  
	/**
	 * Each inner map keeps one amount per group, so a repeated element and group pair keeps the
	 * last amount read.
	 */
	protected Map<String, Map<String, Double>> tableResultElementToGroups = new HashMap<>(); // element name to groups' names + volumes
	/**
	 * Filled only when intersections exist, and read only to build intersection IDs.
	 */
	protected Map<String, String> setNameToGroupID = new HashMap<>(); // name of group to group number

	// instance configurations
	protected String intersectionNameSeparator = 
			Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.venn.intersection.name.separator", "&");
	protected int maxNumberOfCharsInGroupName = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.venn.max.number.of.characters.for.group.label", -1);
	protected String emptyText = 
			Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.venn.empty.label.text", "EMPTY");
	protected String elementsNameDelimiter = 
			Configuration.getInstance().getPropertiesManager().getProperty("widget.charts.venn.elements.name.delimiter", "_");
	/**
	 * Negative means no cap; zero drops every intersection from the chart.
	 */
	protected int maxNumberOfIntersectionsToShowInChart = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.venn.max.number.of.intersections.to.show.in.chart", 50);
	/**
	 * Includes the others slot: with 15 and 20 ranked groups, 14 are shown and 6 fold into others;
	 * zero or negative shows every group.
	 */
	protected int maxNumberOfSets = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.venn.max.number.of.sets", 15);
	/**
	 * Largest subset size generated for shown intersections; negative means unlimited, while zero
	 * or one yields none.
	 */
	protected int maxNumberOfGroupsPerIntersection = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.venn.max.number.of.groups.per.intersection", 6);
	/**
	 * Values below one put no cap on intersection legend entries.
	 */
	protected int maxNumberOfIntersectionsToShowInLegend = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.venn.max.number.of.intersection.to.show.in.legend", 10);

	/**
	 * Instance initializers run in textual order, so this reads the configured separator; with the
	 * default "&" it is " & ".
	 */
	protected String intersectionSeparatorWithSpaces = " " + intersectionNameSeparator + " ";
	
	/**
	 * Set only when init finds an empty row list; isError reports whether it is set.
	 */
	protected String errorMsg = null;
	
	// default settings
	protected String groupLabels = GroupLabels.SHOW_GROUP_LABELS;
	protected String intersectionLabels = IntersectionLabels.HIDE_INTERSECTION_LABEL;
	protected String legend = Legend.DONT_SHOW_LEGEND;
	/**
	 * Stays null unless formatLegendLabel runs for at least one item.
	 */
	protected String legendTypeForUI;
	protected String dataPriority = DataPriority.SHOW_INTERSECTION_NUMBER_OF_PARTICIPANTS;

	public VennChartModel() {
		
		this.chartType = "venn";
	}
	
	public void setTableResult(UISearchTableDataResult tableResult) {
		this.tableResult = tableResult;
	}
	
	@Override
	public void init() {

		super.init();
		// The chart must exist before updateDataSets, which casts it and adds the data set to it.
		setChart(createChart(chartType));

		if (tableResult != null) {
			List<UISearchDataModelEventWrapper> tableEventWrappers = tableResult.getSearchResultEventWrappers();
			if (CollectionUtils.isNotEmpty(tableEventWrappers)) {
				updateDataSets(tableEventWrappers);
			}
			else {
				setErrorMsg("No data supplied for Venn chart");
			}
		}
	}
	
	private void setErrorMsg(String errMsg) {
		
		errorMsg = errMsg;
		log.debug(errMsg);
	}
	
	public String getErrorMsg() {
		
		return errorMsg;
	}
	
	public boolean isError() {
		
		return errorMsg != null ;
	}
	
	/**
	 * Runs once per init and never clears its maps or lists, so a second run adds onto the results
	 * of the first.
	 */
	protected void updateDataSets(List<UISearchDataModelEventWrapper> tableEventWrappers) {

		// ## Construct sets using and their volumes and tooltips as well as a map of all intersections (sets of sets) and their tooltips
		
		// each event contains one element of one set in the Venn diagram
		for (UISearchDataModelEventWrapper event : tableEventWrappers) {

			// Each event must wrap a table row; any other type fails this cast.
			SearchResultTableDataRow tableEvent = (SearchResultTableDataRow) event.getEvent();
			Object[] data = tableEvent.getRealData();
			if (data != null) {
				// Rows with the same element name are the same element, which is how membership in
				// several groups is detected.
				String otherColumnsMergedAndTrimmed = mergeColumnsValues(data); // tooltip element for sorting
				
				// Each row needs at least two columns and a non-null group value here.
				String mainColValue = data[data.length - 2].toString(); // second to last column is the group column
				mainColValue = getGroupName(mainColValue); // empty values are replaced and the name is truncated

				// A null amount skips the row with only a log entry, so it joins no group and no
				// intersection.
				Number rawAmount = getNumberValue(data[data.length - 1]);
				if (rawAmount != null) {
					double amount = rawAmount.doubleValue(); // last column is the value column (numeric)
	
					// if the event for the same group already exists, just add the tooltip, else create a new event for the group and add it to the map
					VennGroup group = nameToGroup.get(mainColValue);
					if (group != null) {
						group.addTooltipElement(otherColumnsMergedAndTrimmed, amount);
					}
					else {
						group = new VennGroup();
						group.setName(mainColValue);
						group.addTooltipElement(otherColumnsMergedAndTrimmed, amount);
						nameToGroup.put(mainColValue, group);
					}

					// save the volume per element to the correspond sets
					Map<String, Double> groupToAmount = tableResultElementToGroups.get(otherColumnsMergedAndTrimmed);
					if (groupToAmount == null) {
						groupToAmount = new HashMap<>();
					}
					// Overwrites on repeat: element X read in group A with 3 and then 5 keeps 5
					// here.
					groupToAmount.put(mainColValue, amount);
					tableResultElementToGroups.put(otherColumnsMergedAndTrimmed, groupToAmount);
				}
				else {
					log.error("Problem parsing Venn group by value amount");
				}
			}
		}
		// Must follow the loop, since it reads the finished element-to-groups map.
		constructIntersectionData();
		

		// ## Create and sort data for Chart data set:
		
		/* 1- enrich Group data with intersection overlap among groups, 
		 *    each group data holds the intersections of this group and other groups.
		 * 2- enrich group data with number of group that it overlap with (this will helps us to sort the data before displaying) 
		 * 3- sort sets according to a. the size of the group and b. the number of intersections each group participates in. 
		 * 4- add all set data to be displayed in the chart
		 */
		addIntersectionsOfASetForSorting();
		// Needs the per-group intersection lists filled by the previous call.
		addIntersectionAmountPerSetForSorting();
		// Copied so sorting never touches the map's values view.
		List<VennGroup> sets = new ArrayList<>(getAllGroups());
		sets.sort(getComparatorByDataPriorityConf());

		// ## Get all the relevant sets (groups) to display in the chart and build a 'Others' group
		boolean hasIntersections = MapUtils.isNotEmpty(nameToIntersection);
		List<VennGroup> setsToDisplay;
		List<VennGroup> otherSets;
		// With the limit at 15: 14 groups are all shown, while 15 groups give 14 shown and one in
		// others; a limit of 1 shows none and puts every group in others.
		if ((maxNumberOfSets >= 1) && (maxNumberOfSets - 1 < sets.size())) {
			// Both lists are views over sets, which is not changed afterwards.
			setsToDisplay = sets.subList(0, maxNumberOfSets - 1); // also handles cases [ maxNumberOfSets == 1 ]
			otherSets = sets.subList(maxNumberOfSets -1, sets.size());
		}
		else {
			setsToDisplay = new ArrayList<>(sets);
			otherSets = new ArrayList<>();
		}
		// IDs follow rank order, starting with "1" for the top group; intersection IDs are built
		// from them afterwards.
		addGroupIDsForSetsAndConstructMap(setsToDisplay, hasIntersections);

		List<VennGroup> generalIntersections = new ArrayList<>();
		if (hasIntersections) {
			generalIntersections = getIntersectionsForDisplaySets(setsToDisplay); // get all the intersections that include only set that will be display
			// Fewer groups first, then larger sum; the capping step relies on this tiering.
			generalIntersections.sort(new IntersectionVolumeComperator());
			List<VennGroup> filteredIntersections = eliminateIntersectionsThatExceedsMaxNumberByNumberOfSetsPerIntersection(generalIntersections);
			setSortedGroupIDsForIntersections(filteredIntersections);
			
			// Shown groups come before intersections so legend capping counts only intersections
			// after every group is handled.
			setsAndIntersection.addAll(setsToDisplay);
			setsAndIntersection.addAll(filteredIntersections);
		}
		else {
			setsAndIntersection.addAll(setsToDisplay);
		}
		if (CollectionUtils.isNotEmpty(otherSets)) {
			List<VennGroup> intersectionsForOtherGroup = getIntersectionsForOthersGroup(otherSets, generalIntersections);
			VennOtherGroup otherGroup = calculateOtherGroupData(otherSets, intersectionsForOtherGroup, setsToDisplay);
			setsAndIntersection.add(otherGroup);
		}
		// Runs last, over the full ordered list, including any others group.
		setGroupNameByConfValueAndLegendName();
		setsAndIntersection.forEach(group -> dataSets.addChartData(group));
		
		((VennChart) chart).setLegend(legendTypeForUI);
		chart.addDataSet(dataSets);
	}

	/**
	 * Keeps the first maxNumberOfIntersectionsToShowInChart items of the tier-sorted list without
	 * splitting a group-count tier. Example with a limit of 3 and set sizes [2,2,3,3,4]: the kept
	 * items are [2,2,3], the next item also has size 3, so the size-3 tier is dropped and [2,2] is
	 * returned. The result may be a view over the input.
	 */
	private List<VennGroup> eliminateIntersectionsThatExceedsMaxNumberByNumberOfSetsPerIntersection(List<VennGroup> intersections) {
		
		if (maxNumberOfIntersectionsToShowInChart >= 0 && maxNumberOfIntersectionsToShowInChart < intersections.size()) {
			List<VennGroup> eliminatedIntersections = intersections.subList(0, maxNumberOfIntersectionsToShowInChart);
			if (maxNumberOfIntersectionsToShowInChart == 0) {
				return eliminatedIntersections;
			}
			// The first dropped item has more groups than the last kept one, so the cut already
			// falls between tiers.
			if (intersections.get(maxNumberOfIntersectionsToShowInChart).getSetsSize() > intersections.get(maxNumberOfIntersectionsToShowInChart - 1).getSetsSize()) {
				return eliminatedIntersections;
			}
			// Walks back to the last item of a smaller tier and cuts after it; if every kept item
			// shares one size, nothing matches and all of them stay.
			int currentSetsAmountPerIntersection = eliminatedIntersections.get(eliminatedIntersections.size() -1).getSetsSize();
			for(int i = eliminatedIntersections.size() -1; i >= 0; --i) {
				if (eliminatedIntersections.get(i).getSetsSize() < currentSetsAmountPerIntersection) {
					eliminatedIntersections = eliminatedIntersections.subList(0, i + 1);
					break;
				}
			}
			
			return eliminatedIntersections;
		}
		return intersections;
	}

	/**
	 * Rebuilds intersections from raw ones limited to the shown groups: an element in A, B and C,
	 * all shown, counts in A & B, A & C, B & C and A & B & C. Each entry records the element's
	 * smallest amount among that subset's groups, and equal subsets from different raw
	 * intersections merge under one key.
	 */
	private List<VennGroup> getIntersectionsForDisplaySets(List<VennGroup> setsGiven) {
		
		/* This method calculates the intersections only of the group that will be displayed 
		 * 	   -> RULE: each given set can participate in an intersection
		 * For each element:
		 * 1. get the given sets of this element (intersection i.e. {BUG, improvement})
		 * 2. find all the permutation given element
		 * 3. for each permutation intersection update the data
		 */
		
		Map<String, VennGroup> intersectionMap = new HashMap<>();
		Set<String> setsGivenNames = setsGiven.stream().map(VennGroup::getName).collect(Collectors.toSet());

		for (VennGroup intersection : getAllIntersections()) {
			Set<String> partialIntersectionOfSetsGiven = new HashSet<>(intersection.getSets());
			partialIntersectionOfSetsGiven.retainAll(setsGivenNames);
			// Empty when fewer than two shown groups take part, so such raw intersections
			// contribute nothing.
			Map<String, Collection<String>> permutations = extractAllPermutationsOfOneIntersectionTillMaxSize(partialIntersectionOfSetsGiven);
			if (MapUtils.isNotEmpty(permutations)) {
				for (String elementName : intersection.getTooltipElements().keySet()) {
					Map<String, Double> groupToAmountInIntersection = tableResultElementToGroups.get(elementName);
					permutations.forEach( (permutationName, permutation) -> {
						Double permutationAmount = findMinValueBetweenSetsInPermutation(permutation, groupToAmountInIntersection);
						VennGroup existingVennIntersection = intersectionMap.get(permutationName);
						if (existingVennIntersection != null) {
							existingVennIntersection.addTooltipElement(elementName, permutationAmount);
						}
						else {
							VennGroup newVennIntersection = new VennIntersection();
							newVennIntersection.addTooltipElement(elementName, permutationAmount);
							newVennIntersection.setName(permutationName);
							newVennIntersection.setSets(new HashSet<>(permutation));
							intersectionMap.put(permutationName, newVennIntersection);
						}
					});
						
				}
			}
		}
		return new ArrayList<>(intersectionMap.values());
	}

	/**
	 * Groups each multi-group element under an intersection named after all of its groups, with
	 * its smallest amount: X in A with 4 and in B with 2 joins the intersection of A and B with 2.
	 * The name follows the map's key iteration order.
	 */
	private void constructIntersectionData() {
		
		/* Iterate through all elements and, for each element found in more than one group, 
		 * add it to the intersection of all of its groups with the min volume among these groups:
		 * 1. if the intersection doesn't exist in the map yet, create it with the current element
		 * 2. if the intersection already exists, add the current element to its tooltip elements
		 */
		for (Map.Entry<String,Map<String,Double>> entry : tableResultElementToGroups.entrySet()) {
			String elementName = entry.getKey();

			Map<String, Double> groupToAmount = entry.getValue();
			Set<String> groupNames;				

			// Single-group elements belong to no intersection.
			if (groupToAmount.size() == 1) {
				continue; // element that exist only in single set - ignore
			}
			groupNames = groupToAmount.keySet();
			String intersectionName = String.join(intersectionSeparatorWithSpaces, groupNames);
			Double intersectionAmount = groupToAmount.values().stream().mapToDouble(d -> d).min().orElse(0);
			VennIntersection existingVennIntersection = nameToIntersection.get(intersectionName);
			if (existingVennIntersection == null) {
				VennIntersection newVennIntersection = new VennIntersection();
				newVennIntersection.addTooltipElement(elementName, intersectionAmount);
				newVennIntersection.setName(intersectionName);
				newVennIntersection.setSets(groupNames);
				nameToIntersection.put(intersectionName, newVennIntersection);
			}
			else {
				existingVennIntersection.addTooltipElement(elementName, intersectionAmount);
			}
		}
	}
	
	/**
	 * Returns every subset of the given names with two to maxNumberOfGroupsPerIntersection
	 * members, keyed by the sorted names joined with the spaced separator. For three names the
	 * masks 3, 5, 6 and 7 give three pairs and the full triple.
	 */
	private Map<String, Collection<String>> extractAllPermutationsOfOneIntersectionTillMaxSize(Set<String> setsElements) {
		
		if (maxNumberOfGroupsPerIntersection == 0 || maxNumberOfGroupsPerIntersection == 1 || 
				CollectionUtils.isEmpty(setsElements) || setsElements.size() < 2) { // intersections with one participant is actually a set itself
			return new HashMap<>();
		}
		
		boolean shouldNotLimitNumberOfGroupsPerIntersection = maxNumberOfGroupsPerIntersection < 0;
		List<String> setAsList = new ArrayList<>(setsElements);
		Map<String, Collection<String>> permutations = new HashMap<>();
		// Each counter value below 2^n is a bit mask over setAsList, with bit j selecting name j.
		long pow_set_size = (long) Math.pow(2, setAsList.size());

		/* Run through the counter values up to 111..1 
		 * If counter is 0 (number of bits in counter is 0) - nothing in intersection, 
		 * if counter is 1 (number of bits in counter  is 1) - only one set in intersection (min intersection are two sets)
		 */
		for(long counter = 3; counter < pow_set_size; ++counter) { 
			// Masks 0, 1 and 2 hold at most one bit, so counting starts at 3; the bit check below
			// still skips later single-bit masks such as 4.
			int numberOfBitsInCounter = Long.bitCount(counter);

			if (numberOfBitsInCounter > 1) { // only when counter value has more than one '1' bits
				if (shouldNotLimitNumberOfGroupsPerIntersection) {
					List<String> onePermutation = new ArrayList<>();
					for(int j = 0; j < setAsList.size(); j++) { 
						if((counter & (1 << j)) > 0) { 
							onePermutation.add(setAsList.get(j));
						} 
					}				
					// Sorting makes the key independent of the set's iteration order, so equal
					// subsets share one map entry.
					Collections.sort(onePermutation);
					permutations.put(String.join(intersectionSeparatorWithSpaces, onePermutation), onePermutation);
				}
				else if (numberOfBitsInCounter <= maxNumberOfGroupsPerIntersection){// if the number of bits in counter is not above the defined max number
					List<String> onePermutation = new ArrayList<>();
					for(int j = 0; j < setAsList.size(); j++) { 
						if((counter & (1 << j)) > 0) { 
							onePermutation.add(setAsList.get(j));
						} 
					}				
					Collections.sort(onePermutation);
					permutations.put(String.join(intersectionSeparatorWithSpaces, onePermutation), onePermutation);
				}
			}
		}
		return permutations;
	}

	/**
	 * Joins every column except the last two with the configured delimiter, applying the same
	 * empty-value replacement and truncation used for group names; a column of "-" becomes
	 * emptyText in the joined name.
	 */
	private String mergeColumnsValues(Object[ ] arr) {
		
		StringJoiner stringJoiner = new StringJoiner(elementsNameDelimiter);
		for (int i = 0; i < arr.length - 2; i++) {
			String groupName = getGroupName(String.valueOf(arr[i]));
			stringJoiner.add(groupName);
		}
		
		return stringJoiner.toString();
	}

	/**
	 * Every name must have an entry in the map, since an absent one unboxes null and throws a
	 * NullPointerException; an empty collection returns Double.MAX_VALUE.
	 */
	private Double findMinValueBetweenSetsInPermutation(Collection<String> set, Map<String, Double> setToAmount) {
		Double minValue = Double.MAX_VALUE;
		for (String setName : set) {
			Double value = setToAmount.get(setName);
			if (value < minValue) {
				minValue = value;
			}
		}
		return minValue;
	}
	
	/*
	 * Configuration from UI
	 */

	public void setIntersectionLabels(String intersectionLabels) {
		
		this.intersectionLabels = intersectionLabels;
	}
	
	public void setLegend(String legend) {
		
		this.legend = legend;
	}
	
	public void setDataPriority(String dataPriority) {
		
		this.dataPriority = dataPriority;
	}
	
	public void setGroupLabels(String groupLabels) {
		
		this.groupLabels = groupLabels;
	}
	
	/**
	 * Hidden labels still get the name as label text; the number-ID option shows only the rank ID.
	 */
	private void formatGroupLabel(VennGroup group) {
		switch (groupLabels) {
		case GroupLabels.HIDE_GROUP_LABELS:
			group.setHideLabel(true);
			group.setLabelName(group.getName());
			break;
		case GroupLabels.SHOW_NUMBER_ID:
			group.setLabelName(group.getGroupID());
			break;
		case GroupLabels.SHOW_GROUP_LABELS:
		default:
			// When intersections or the legend show ID numbers, group labels read "ID|name" so
			// those numbers can be matched to groups, while the tooltip keeps the plain name.
			if (IntersectionLabels.GROUP_ID_NUMBERS.equals(intersectionLabels) || Legend.SHOW_GROUP_AND_INTERSECTIONS_ID_NUMBERS.equals(legend)) {
				group.setLabelName(group.getGroupID() + "|" + group.getName());
				group.setTooltipNameDifferentFromLabelName(true);
				group.setTooltipName(group.getName());
			}
			else { // default
				group.setLabelName(group.getName());
			}
			break;
		}
	}
	
	/**
	 * Number of groups draws one pipe per group, e.g. a three-group intersection is labelled
	 * "|||".
	 */
	private void formatIntersectionLabel(VennGroup group) {
		switch (intersectionLabels) {
		case IntersectionLabels.SHOW_INTERSECTION_NAME:
			group.setLabelName(group.getName());
			break;
		case IntersectionLabels.GROUP_ID_NUMBERS:
			group.setLabelName(group.getGroupID());
			break;
		case IntersectionLabels.NUMBER_OF_GROUPS:
			group.setLabelName(constructNumberOfGroupsWithPipes(group.getSetsSize()));
			break;
		case IntersectionLabels.HIDE_INTERSECTION_LABEL:
		default:
			group.setHideLabel(true);
			group.setLabelName(group.getName()); 
			break;
		}
	}
	
	/**
	 * Blank or "-" values become emptyText before truncation, so group names and element columns
	 * share that placeholder.
	 */
	private String getGroupName(String groupName) {
		
		if (StringUtil.isTrimmedEmpty(groupName) || "-".equals(groupName)) {
			groupName = emptyText;
		}
		return StringUtil.truncate(groupName, maxNumberOfCharsInGroupName);
	}

	/**
	 * Within one setting every branch sets legendTypeForUI to the same value, so the last call
	 * decides what the chart receives.
	 */
	private void formatLegendLabel(VennGroup group) {
		switch (legend) {
		case Legend.SHOW_ONLY_GROUPS:
			if (group instanceof VennIntersection) { 
				group.setLegendName("");
				group.setShowLegend(false);
			}
			else {
				group.setLegendName(group.getName());
				group.setShowLegend(true);
			}
			legendTypeForUI = "groups";
			break;	
		case Legend.SHOW_ONLY_INTERSECTIONS:
			if (group instanceof VennIntersection) {
				group.setLegendName(group.getName());
				group.setShowLegend(true);
			}
			else {
				group.setLegendName("");
				group.setShowLegend(false);
			}
			legendTypeForUI = "intersections";
			break;
		case Legend.SHOW_GROUP_AND_INTERSECTIONS_ID_NUMBERS:
			group.setLegendName(group.getGroupID());
			group.setShowLegend(true);
			legendTypeForUI = "fullIds";
			break;
		case Legend.SHOW_GROUP_AND_INTERSECTIONS_FULL_NAMES:
			group.setLegendName(group.getName());
			group.setShowLegend(true);
			legendTypeForUI = "full";
			break;		
		case Legend.DONT_SHOW_LEGEND:
		default:
			group.setLegendName("");
			group.setShowLegend(false);
			legendTypeForUI = "doNotShowLegend";
			break;
		}
	}
	
	private Comparator<VennGroup> getComparatorByDataPriorityConf() {
		
		switch (dataPriority) {
		case DataPriority.SHOW_INTERSECTION_VOLUME_FIRST:
			return new ComparatorByVolumeOfIntersectionFirst();
		case DataPriority.SHOW_INTERSECTION_NUMBER_OF_PARTICIPANTS:
		default:
			return new ComparatorByNumberOfGroupsPerIntersectionFirst();
		}
	}
	
	/**
	 * Zero or a negative count yields an empty string.
	 */
	private String constructNumberOfGroupsWithPipes(int numberOfGroups) {
		
		StringBuilder pipes = new StringBuilder();
		for (int i = 0; i < numberOfGroups; i++) {
			pipes.append("|");
		}
		return pipes.toString();
	}
	
	/**
	 * Each name in an intersection came from the group column in the row loop, so nameToGroup
	 * always has a group for it here.
	 */
	private void addIntersectionsOfASetForSorting() {
		
		for (VennIntersection intersection : getAllIntersections()) {
			for (String groupName : intersection.getSets()) {
				nameToGroup.get(groupName).addIntersectionToSet(intersection);
			}
		}
	}

	/**
	 * Signed sum of a group's intersection totals: two-group ones add and three-group ones
	 * subtract. Example: A in A & B with 5 and in A & B & C with 2 gives 5 - 2 = 3, stored as an
	 * absolute value.
	 */
	private void addIntersectionAmountPerSetForSorting() {
		// set rule
		for(VennGroup group : getAllGroups()) {
			List<VennIntersection> intersectionOfOneSet = group.getSetsIntersections();
			double intersectionSum = 0;
			for(VennIntersection vennIntersection : intersectionOfOneSet) {
				int numberOfIntersectingSets = vennIntersection.getSetsSize();
				if(numberOfIntersectingSets % 2 ==0) {
					intersectionSum += vennIntersection.getSum();
				}else {
					intersectionSum -= vennIntersection.getSum();
				}
			}
			group.setIntersectionAmountPerSet(Math.abs(intersectionSum));
		}
	}
	
	private Collection<VennGroup> getAllGroups(){
		
		return nameToGroup.values();
	}
	
	/**
	 * Descending by number of intersections, then by signed intersection amount, then by the
	 * group's own sum.
	 */
	private static class ComparatorByNumberOfGroupsPerIntersectionFirst implements Comparator<VennGroup>{

		@Override
		public int compare(VennGroup a, VennGroup b) {

			int numberOfIntersectionsDifference = b.getSetsIntersections().size() - a.getSetsIntersections().size();
			if (numberOfIntersectionsDifference != 0){
				return numberOfIntersectionsDifference;
			} 
			double volumeIntersectionDifference = b.getIntersectionAmountPerSet() - a.getIntersectionAmountPerSet();
			if(volumeIntersectionDifference > 0) {
				return 1;
			}else if (volumeIntersectionDifference < 0) {
				return -1;
			}
			double setVolumeDifference = b.getSum() - a.getSum();
			if(setVolumeDifference > 0) {
				return 1;
			}
			else if (setVolumeDifference < 0) {
				return -1;
			}

			return 0;
		}

	}
	
	/**
	 * Descending by signed intersection amount first, then by number of intersections, then by the
	 * group's own sum.
	 */
	private static class ComparatorByVolumeOfIntersectionFirst implements Comparator<VennGroup>{


		@Override
		public int compare(VennGroup a, VennGroup b) {

			double volumeIntersectionDifference = b.getIntersectionAmountPerSet() - a.getIntersectionAmountPerSet();
			if(volumeIntersectionDifference > 0) {
				return 1;
			}else if (volumeIntersectionDifference < 0) {
				return -1;
			}
			
			int numberOfIntersectionsDifference = b.getSetsIntersections().size() - a.getSetsIntersections().size();
			if (numberOfIntersectionsDifference != 0){
				return numberOfIntersectionsDifference;
			} 
			double setVolumeDifference = b.getSum() - a.getSum();
			if(setVolumeDifference > 0) {
				return 1;
			}
			else if (setVolumeDifference < 0) {
				return -1;
			}
			return 0;
		}

	}
	
	/**
	 * Ascending by number of groups, then descending by sum, giving the tiers the capping step
	 * expects.
	 */
	private static class IntersectionVolumeComperator implements Comparator<VennGroup>{


		@Override
		public int compare(VennGroup a, VennGroup b) {

			int numberOfGroupsPerIntersection = a.getSetsSize() - b.getSetsSize();
			if (numberOfGroupsPerIntersection != 0) {
				return numberOfGroupsPerIntersection;
			}
			
			double intersectionVolumeDifference = b.getSum() - a.getSum();
			if(intersectionVolumeDifference > 0) {
				return 1;
			}else if (intersectionVolumeDifference < 0) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Limits each raw intersection not present in intersectionsToRemove to the groups folded into
	 * others, and merges results by that partial set. Unlike the shown-group case, an overlap with
	 * a single other group is kept, with the element's amount in that group.
	 */
	private List<VennGroup> getIntersectionsForOthersGroup(List<VennGroup> setsGiven, List<VennGroup> intersectionsToRemove) {
		
		/* This method calculates the intersections of the 'others' group
		 */
		Map<String, VennGroup> intersectionMap = new HashMap<>();
		Set<String> setsGivenNames = setsGiven.stream().map(VennGroup::getName).collect(Collectors.toSet());
		Set<VennGroup> allIntersections = new HashSet<>(getAllIntersections());
		// Drops intersections that are also in the given list; this relies on VennGroup
		// equality.
		allIntersections.removeAll(intersectionsToRemove);
		for (VennGroup intersection : allIntersections) {
			Set<String> partialIntersection = new HashSet<>(intersection.getSets());
			partialIntersection.retainAll(setsGivenNames); // now only participants of the given set that exist in the current intersection
			if (CollectionUtils.isNotEmpty(partialIntersection)) {
				// Joined in HashSet order, not sorted, so the key follows that set's iteration.
				String partialIntersectionName = String.join(intersectionSeparatorWithSpaces, partialIntersection);
				for (String elementName : intersection.getTooltipElements().keySet()) {
					Map<String, Double> groupToAmountInIntersection = tableResultElementToGroups.get(elementName);
					Double partialIntersectionAmount = findMinValueBetweenSetsInPermutation(partialIntersection, groupToAmountInIntersection);
					VennGroup existingVennIntersection = intersectionMap.get(partialIntersectionName);
					if (existingVennIntersection != null) {
						existingVennIntersection.addTooltipElement(elementName, partialIntersectionAmount);
					}
					else {
						VennGroup newVennIntersection = new VennIntersection();
						newVennIntersection.addTooltipElement(elementName, partialIntersectionAmount);
						newVennIntersection.setName(partialIntersectionName);
						newVennIntersection.setSets(new HashSet<>(partialIntersection));
						intersectionMap.put(partialIntersectionName, newVennIntersection);
					}
				}
			}
		}

		return new ArrayList<>(intersectionMap.values());
	}
	
	private Collection<VennIntersection> getAllIntersections(){
		
		return nameToIntersection.values();
	}
	
	/**
	 * The counter starts at 1, so the top-ranked group gets "1" and IDs stay in rank order.
	 */
	private void addGroupIDsForSetsAndConstructMap(List<VennGroup> sets, boolean hasIntersections) {
		
		int numberOfGroupsCounter = 0;
		for(VennGroup group : sets) {
			numberOfGroupsCounter++;
			String numberAsString = String.valueOf(numberOfGroupsCounter);
			group.setGroupID(numberAsString);
			if (hasIntersections) {
				setNameToGroupID.put(group.getName(), numberAsString);
			}
		}
	}
	
	/**
	 * Builds each ID from the sorted IDs of its groups, joined by the bare separator: groups 3 and
	 * 1 give "1&3". The sort is by string, so "10" comes before "2".
	 */
	private void setSortedGroupIDsForIntersections(Collection<VennGroup> intersections) {
		
		for(VennGroup intersection : intersections) {
			if (intersection instanceof VennIntersection) {
				List<String> groupIDToSort = new ArrayList<>();
				for(String setName : intersection.getSets()) {
					// Every group here is shown, because these intersections were built only from
					// shown groups.
					groupIDToSort.add(setNameToGroupID.get(setName));
				}
				Collections.sort(groupIDToSort);
				String name = String.join(intersectionNameSeparator, groupIDToSort);
				intersection.setGroupID(name);
			}
		}
	}
	
	/**
	 * Every group gets label and legend formatting, but only the first
	 * maxNumberOfIntersectionsToShowInLegend intersections in list order get legend formatting.
	 * With a limit of 2, the third intersection keeps its label but is skipped for the legend.
	 */
	private void setGroupNameByConfValueAndLegendName() {
		
		int currentNumberOfIntersections = maxNumberOfIntersectionsToShowInLegend;
		boolean shouldNotLimitLegend = maxNumberOfIntersectionsToShowInLegend < 1;
		for(VennGroup group : setsAndIntersection) {
			if (group instanceof VennIntersection) {
				formatIntersectionLabel(group);
				if(!shouldNotLimitLegend && currentNumberOfIntersections <= 0) {
					continue;
				}
				formatLegendLabel(group);
				currentNumberOfIntersections--;
			}else {
				formatGroupLabel(group);
				formatLegendLabel(group);
			}
		}
	}
	
	/**
	 * Sums the own totals of the folded groups, then adjusts for each overlap by its number of
	 * groups. Example: others A with 10 and B with 6 sharing an A & B overlap of 4 gives 16 - 4 =
	 * 12.
	 */
	private VennOtherGroup calculateOtherGroupData(List<VennGroup> othersSets, List<VennGroup> intersectionsForOtherGroup, List<VennGroup> setsBesideOthers) {
		
		VennOtherGroup othersGroup = new VennOtherGroup();
		// The ID follows the last shown group, e.g. 14 shown groups give "15".
		othersGroup.setGroupID(String.valueOf(setsBesideOthers.size() + 1));
		
		// Size counts individual groups plus their overlaps, not elements.
		int totalSize = othersSets.size() + intersectionsForOtherGroup.size();
		othersGroup.setNumberOfIndividualSets(othersSets.size());
		othersGroup.setNumberOfIntersections(intersectionsForOtherGroup.size());
		othersGroup.setSize(totalSize);
		othersGroup.setMaxSumBetweenAllSetsBesideOtherSet(findMaxValuePerSet(setsBesideOthers));
		
		double valueSum = othersSets.stream().mapToDouble(i -> i.getSum()).sum();
		if (CollectionUtils.isEmpty(intersectionsForOtherGroup)) { // all others groups sets are not intersecting with the other sets
			othersGroup.setValueSum(valueSum);
		}
		else {
			for (VennGroup intersection : intersectionsForOtherGroup) {
				// Overlaps with an even number of groups are subtracted and odd ones, including
				// single-group overlaps, are added.
				if (intersection.getSetsSize() % 2 == 0) {
					valueSum -= intersection.getSum();
				}
				else {
					valueSum += intersection.getSum();
				}
			}
		}
		
		othersGroup.setValueSum(valueSum);
		
		return othersGroup;
	}
	
	/**
	 * Returns zero when no group is shown.
	 */
	private double findMaxValuePerSet(List<VennGroup> setsBesideOthers) {
		
		return setsBesideOthers.stream().mapToDouble(VennGroup::getSum).max().orElse(0);
	}

}
