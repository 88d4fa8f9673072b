/*
 * Static helpers for choosing date and time token matchers while a pattern path is built.
 * updateDateTokenMatchers orders the candidates so that those in the node's group are tried first.
 * dateTokenMatcherUsable filters one candidate against the set of patterns already on the path and
 * the text before the token. The two group checks tell whether the collected patterns already form
 * a complete date or time.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DateDetectionHelper {

	/**
	 * Returns the same list when the node has no group; otherwise returns a new list with
	 * same-group matchers first, each part keeping its original order. Example: node group "date"
	 * and matchers [A time, B date, C no group] give [B, A, C].
	 */
	public static List<DateTokenMatcher> updateDateTokenMatchers(
			PatternTreeNode node, List<DateTokenMatcher> dateTokenMatchers) {
		// preference are given to DateTokenMatchers in same group as current node
		List<DateTokenMatcher> currentGroupMatchers = new ArrayList<DateTokenMatcher>();
		List<DateTokenMatcher> otherMatchers = new ArrayList<DateTokenMatcher>();

		String nodeGroup = node.getGroup();
		if (nodeGroup == null){
			return dateTokenMatchers; // no preferences
		} 
		for (int i = 0; i < dateTokenMatchers.size(); i++){
			DateTokenMatcher dateTokenMatcher = dateTokenMatchers.get(i);
			String group = dateTokenMatcher.getGroup();
			if (nodeGroup != null && group != null && nodeGroup
					.equals(group)) {
				currentGroupMatchers.add(dateTokenMatcher);
			} else {
				otherMatchers.add(dateTokenMatcher);
			}
		}
		if (currentGroupMatchers == null
				|| currentGroupMatchers.size() == 0) {
			return otherMatchers;
		} 
		if (otherMatchers == null || otherMatchers.size() == 0) {
			return currentGroupMatchers;
		}

		currentGroupMatchers.addAll(otherMatchers);
		
		return currentGroupMatchers;
	}
	
	/**
	 * patternsInPath must not be null. A matcher is rejected if its own value is already on the
	 * path, if any comma-separated exclude entry is on the path, or if some requires entry has
	 * none of its ';'-separated alternatives on the path. For example, requires entries "yy;yyyy"
	 * and "MM" need yy or yyyy plus MM.
	 */
	public static boolean dateTokenMatcherUsable(DateTokenMatcher dateTokenMatcher, HashSet<String> patternsInPath, String precedingText){
		String pattern = dateTokenMatcher.getValue();
		String exclude = dateTokenMatcher.getExclude();
		String[] requiresMatchers = dateTokenMatcher.getRequiresMatchers();
		
		if (patternsInPath.contains(pattern)) {
			return false; // same pattern is in path
		} 
		
		exclude = dateTokenMatcher.getExclude();
		
		if (exclude != null){
			String[] excludedMatchers = exclude.split(",");
			boolean excludedMatcherFound = false;
			for (int j = 0; j < excludedMatchers.length; j++) {
				if (patternsInPath.contains(excludedMatchers[j])) {
					excludedMatcherFound = true;
					break;
				}
			}			
			if (excludedMatcherFound){
				return false; // excluded pattern found
			}
		}
		
		if (requiresMatchers != null && requiresMatchers.length > 0){
			for (int i = 0; i < requiresMatchers.length; i++){
				String requiresMatcher = requiresMatchers[i];
				boolean requiredMatcherExists = false;
				
				String[] matchers = requiresMatcher.split(";");				
				for (int j = 0; j < matchers.length; j++) {
					if (patternsInPath.contains(matchers[j])) {
						requiredMatcherExists = true;
						break;
					}
				}
				if (!requiredMatcherExists){
					return false; // requires matcher is not in path
				}
			}
		}

		// every character of the preceding text must be an allowed delimiter
		if (precedingText != null && precedingText.length() > 0){
			// A missing or empty delimiter set accepts any preceding text. For example, the
			// allowed set {" ", "["} accepts " [" but rejects " :".
			HashSet<String> allowedPrecedingDelimiters = dateTokenMatcher.getAllowedPrecedingDelimiters();
			if (allowedPrecedingDelimiters != null && allowedPrecedingDelimiters.size() > 0){
				int len = precedingText.length();
				for (int i = 0; i < len; i++){
					if (!allowedPrecedingDelimiters.contains(String.valueOf(precedingText.charAt(i)))){
						return false;
					}
				}
			}			
		}
		
		return true;
	}
	
	/**
	 * A date is complete with a year (yy or yyyy), a numeric or named month, and dd;
	 * {"yyyy","MMM","dd"} is full but {"yyyy","MM"} is not.
	 */
	protected static boolean dateGroupFull(HashSet<String> availableDatePatterns) {
		boolean yearAvailable = availableDatePatterns.contains("yy")
				|| availableDatePatterns.contains("yyyy");
		boolean monthAvailable = availableDatePatterns.contains("MM");
		boolean monthNameAvailable = availableDatePatterns.contains("MMM")
				|| availableDatePatterns.contains("MMMMM");
		boolean dayAvailable = availableDatePatterns.contains("dd");

		return yearAvailable && (monthAvailable ||
				monthNameAvailable) && dayAvailable;
	}
	

	/**
	 * A time is complete only with an hour (hh together with a, or HH), mm, ss and milliseconds as
	 * S or SSS, so {"HH","mm","ss"} is not full.
	 */
	protected static boolean timeGroupFull(HashSet<String> availableTimePatterns) {
		boolean hourAvailable = (availableTimePatterns.contains("hh")
				&& availableTimePatterns.contains("a"))
				|| availableTimePatterns.contains("HH");
		boolean minuteAvailable = availableTimePatterns.contains("mm");
		boolean secondsAvailable = availableTimePatterns.contains("ss");
		boolean msAvailable = availableTimePatterns.contains("S")||
				availableTimePatterns.contains("SSS");
		
		return hourAvailable && minuteAvailable && secondsAvailable && msAvailable;
	}	
}
