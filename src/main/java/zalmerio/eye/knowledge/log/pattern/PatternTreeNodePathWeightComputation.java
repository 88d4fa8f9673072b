/*
 * Scores a path of pattern tree nodes as a candidate date/time layout, giving a higher score to
 * more plausible layouts. getPathWeight adds up the node weights and builds a pattern string from
 * the node patterns. It also fills the caller's Calendar from the numeric token values and records
 * where each date/time token sits among the date/time tokens. It then multiplies the weight sum by
 * a factor built from ordering and consistency checks, plus a bonus for dates near the reference
 * time. Rejected layouts return 0. The Calendar is cleared and overwritten on every call, so one
 * instance can be reused across paths.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.Calendar;
import java.util.List;

import zalmerio.eye.util.trees.TreeNode;

public class PatternTreeNodePathWeightComputation {

	protected double fullDateWeightFactor = 1.1D;
	protected double fullTimeWeightFactor = 1.1D;
	protected double nonValidDateFactor = 0.0D;

	/**
	 * Plausibility window before the reference time: 5 × 365 days in milliseconds, about five
	 * years.
	 */
	protected long validTimeRangeMin = 1000L * 3600L * 24L * 365L * 5L;
	/**
	 * Plausibility window after the reference time: two days in milliseconds.
	 */
	protected long validTimeRangeMax = 1000L * 3600L * 24L * 2L;

	/**
	 * Used to reject text separators of two to four characters that contain word characters.
	 */
	protected java.util.regex.Pattern word = java.util.regex.Pattern.compile("\\w+");

	/**
	 * Every element of path must be a PatternTreeNode, because each one is cast. cal may be null,
	 * in which case only the structural checks run. The result is the sum of node weights times a
	 * factor of at least 1. It is 0 for a rejected layout, and a fixed 0.1 for a date that has an
	 * hour but no minute.
	 */
	public double getPathWeight(List<TreeNode> path, Calendar cal, long referenceTime) {
		double result = 0D;
		int year2Position = -1;
		int year4Position = -1;
		int monthPosition = -1;
		int dayPosition = -1;
		int hour12Position = -1;
		int hour24Position = -1;
		int minutePosition = -1;
		int secondPosition = -1;
		int msPosition = -1;
		int timeZonePosition = -1;
		int zPosition = -1;
		int lowerZPosition = -1;
		int amPmPosition = -1;

		int dateTokenPosition = 0;

		String hourMinSep = null;
		String minSecSep = null;
		String lastText = null;

		StringBuffer patternSb = new StringBuffer();

		// Clearing stops calendar fields left over from a previous path from mixing into this one.
		if (cal != null) {
			cal.clear();
		}
		PatternTreeNode patternTreeNode;
		String value;
		String pattern;
		for (int i = 0; i < path.size(); ++i) {
			patternTreeNode = (PatternTreeNode) path.get(i);
			result += patternTreeNode.getWeight();
			value = patternTreeNode.getTokenValue();
			pattern = patternTreeNode.getPattern();
			if (pattern != null) {
				// Non-date nodes whose pattern is only letters, ';' or '|' become quoted literals;
				// everything else is appended as is.
				if (!patternTreeNode.isDate() && java.util.regex.Pattern.matches("[a-zA-Z;\\|]+", pattern)) {
					// plain words are quoted as literals in the generated pattern
					patternSb.append("'" + pattern + "'");
				} else {
					if (patternTreeNode.isText()) {
						// Any run of whitespace in a text node is written as a single space in the
						// generated pattern.
						if (java.util.regex.Pattern.matches("\\s+", pattern)) {
							pattern = " ";
						}
					}
					patternSb.append(pattern);
				}
			}

			// v stays -1 for text nodes and for values that fail to parse, and -1 means the
			// matching calendar field is left unset; any parse failure is swallowed.
			int v = -1;
			if (!patternTreeNode.isText()) {
				try {
					v = Integer.parseInt(value);
				} catch (Throwable t) {
				}
			}

			// Each date/time token takes the next dateTokenPosition, and text nodes do not advance
			// it. So later checks such as minute == hour + 1 mean adjacent among date/time tokens,
			// with separators in between allowed.
			if (patternTreeNode.isYear2()) {
				year2Position = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					// Two-digit years 0 to 19 map to the 2000s and 20 to 99 to the 1900s, e.g. 07
					// becomes 2007 and 95 becomes 1995; field 1 is Calendar.YEAR.
					if (v < 20)
						v = 2000 + v;
					else
						v += 1900;
					cal.set(1, v);
				}
			} else if (patternTreeNode.isYear4()) {
				year4Position = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					cal.set(1, v);
				}
			} else if (patternTreeNode.isMonth()) {
				monthPosition = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					// Calendar.MONTH (field 2) is zero-based, so a token value of 12 is stored as
					// 11.
					cal.set(2, v - 1);
				}
			} else if (patternTreeNode.isDay()) {
				dayPosition = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					cal.set(5, v);
				}
			} else if (patternTreeNode.isHour12()) {
				hour12Position = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					// 12 is hour 0 of its half day, so 12 AM is midnight and 12 PM is noon.
					cal.set(10, v % 12);
				}
			} else if (patternTreeNode.isHour24()) {
				hour24Position = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					cal.set(11, v);
				}
			} else if (patternTreeNode.isMinute()) {
				minutePosition = dateTokenPosition++;
				// The separator seen between hour and minute is kept so it can be compared with
				// the minute/second separator later.
				if ((hour12Position == minutePosition - 1) || (hour24Position == minutePosition - 1)) {
					hourMinSep = lastText;
				}
				if ((cal != null) && (v != -1)) {
					cal.set(12, v);
				}
			} else if (patternTreeNode.isSecond()) {
				secondPosition = dateTokenPosition++;
				if (minutePosition == secondPosition - 1) {
					minSecSep = lastText;
				}
				if ((cal != null) && (v != -1)) {
					cal.set(13, v);
				}
			} else if (patternTreeNode.isMillisecond()) {
				msPosition = dateTokenPosition++;
				if ((cal != null) && (v != -1)) {
					cal.set(14, v);
				}
			} else if (patternTreeNode.isZ()) {
				zPosition = dateTokenPosition++;
			} else if (patternTreeNode.isLowerZ()) {
				lowerZPosition = dateTokenPosition++;
			} else if (patternTreeNode.isAmPm()) {
				amPmPosition = dateTokenPosition++;
				if ((cal != null) && (value != null)) {
					cal.set(Calendar.AM_PM, "PM".equalsIgnoreCase(value.trim()) ? Calendar.PM : Calendar.AM);
				}
			} else if (patternTreeNode.isText()) {
				// A text node longer than four characters, or one of two to four characters
				// containing a word character, ends the path with 0. For example ":" or ", "
				// passes, but " at " does not.
				if (pattern != null) {
					if (pattern.length() > 4) {
						return 0D;
					}
					if (pattern.length() > 1) {
						java.util.regex.Matcher m = this.word.matcher(pattern);
						if (m.find()) {
							return 0D;
						}
					}
				}
				lastText = pattern;
			}
		}
		String zalmerioPattern = patternSb.toString();

		// A date needs both month and day; the year is optional.
		boolean hasDate = (monthPosition != -1) && (dayPosition != -1);
		// A path that mixes 12-hour and 24-hour tokens is rejected.
		if ((hour12Position != -1) && (hour24Position != -1)) {
			return 0D;
		}
		boolean isHour12 = hour12Position != -1;
		int hourPosition = isHour12 ? hour12Position : hour24Position;
		boolean isYear2 = year2Position != -1;
		int yearPosition = isYear2 ? year2Position : year4Position;

		// without a year token, assume the year of the reference time
		if ((cal != null) && (yearPosition == -1)) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(referenceTime);
			cal.set(1, c.get(1));
		}

		// Bonuses add to a base of 1. For example month, day and four-digit year in positions 0, 1
		// and 2 give 1 + 0.1 (year) + 0.1 (month before day) + 0.2 (month next to day) = 1.4.
		double factor = 1D;
		if (hasDate) {
			if (yearPosition != -1) {
				factor += 0.1D;
			}
			// A two-digit year placed after the day earns an extra bonus.
			if ((year2Position != -1) && (year2Position > dayPosition)) {
				factor += 0.1D;
			}
			if (monthPosition < dayPosition) {
				factor += 0.1D;
			}
			if (Math.abs(monthPosition - dayPosition) == 1) {
				factor += 0.2D;
			}
		} else if ((monthPosition != -1) || (dayPosition != -1)) {
			return 0D;
		}

		boolean hasTime = (hourPosition != -1) && (minutePosition != -1);
		if (hasTime) {
			// Hour must come directly before minute among the date/time tokens.
			if (minutePosition - hourPosition != 1) {
				return 0D;
			}
			factor += 0.1D;
			// A 12-hour clock requires an AM/PM token and a 24-hour clock forbids one; either
			// consistent case adds 0.1.
			if (hour12Position != -1) {
				if (amPmPosition == -1) {
					return 0D;
				}
				factor += 0.1D;
			} else if (hour24Position != -1) {
				if (amPmPosition != -1) {
					return 0D;
				}
				factor += 0.1D;
			}
			// A generated pattern that contains a contiguous HH:mm:ss or hh:mm:ss gets 0.5,
			// instead of the 0.1 given for a second token that merely follows the minute.
			if ((zalmerioPattern.indexOf("HH:mm:ss") != -1) || (zalmerioPattern.indexOf("hh:mm:ss") != -1)) {
				factor += 0.5D;
				if (msPosition != -1) {
					factor += 0.1D;
				}
			} else if (secondPosition != -1) {
				if (secondPosition - minutePosition != 1) {
					return 0D;
				}
				factor += 0.1D;
				if (msPosition != -1) {
					factor += 0.1D;
				}
			}
			// Mixed separators, such as ':' between hour and minute but '.' between minute and
			// second, reject the path.
			if ((hourMinSep != null) && (minSecSep != null) && (!hourMinSep.equals(minSecSep))) {
				return 0D;
			}
			if (lowerZPosition != -1)
				factor += 0.2D;
			else if (zPosition != -1)
				factor += 0.1D;
		} else {
			// Without a full hour/minute pair: no date, or a date without an hour, gives 0, and a
			// date with an hour but no minute gives a fixed 0.1.
			if (!hasDate)
				return 0D;
			if (hourPosition == -1)
				return 0D;
			if (minutePosition == -1) {
				return 0.1D;
			}
		}

		if (timeZonePosition != -1) {
			result *= this.fullTimeWeightFactor;
		}

		// dates near the reference time get a higher weight
		if ((cal != null) && (referenceTime > 0L)) {
			long minTime = referenceTime - this.validTimeRangeMin;
			long maxTime = referenceTime + this.validTimeRangeMax;
			long calTime = cal.getTimeInMillis();
			if ((calTime >= minTime) && (calTime <= maxTime)) {
				double d0 = referenceTime - minTime;
				double d1 = calTime - minTime;
				double d = d0 < d1 ? d0 / d1 : d1 / d0;
				factor += d;
			}
		}

		// The final weight is the summed node weights scaled by the accumulated factor.
		result *= factor;
		return result;
	}
}
