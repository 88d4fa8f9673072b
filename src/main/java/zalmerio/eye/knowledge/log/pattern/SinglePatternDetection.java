/*
 * Turns one log line into a tree of PatternNode objects that describes its structure as literals,
 * strings, blocks, IP addresses, timestamps and dates. The public detectPattern keeps only the
 * first line, trims trailing spaces and passes a seeded node to the recursive detectPattern. That
 * method tries converters in a fixed order: full-text regexes, bracket blocks, IP addresses, dates
 * (when the query enables them), tabs, then whitespace splitting. Each later converter runs only
 * while the node still has no option list, and every node in the resulting options is detected in
 * turn. Date detection grows a PatternTreeNode tree through the recursive findDate0, and the text
 * after a date goes back through ordinary detection with dates switched off. The finished tree is
 * then flattened and, in simple mode, shortened after the date; the inventory must be set before
 * any call, and the date matchers and constraints load from it on first use.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.knowledge.log.pattern.types.PatternDateValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternStringValue;
import zalmerio.eye.util.trees.Tree;
import zalmerio.eye.util.trees.TreeNode;

/**
 * Instances carry per-detector configuration plus lazily cached date matchers; inv is dereferenced
 * by every converter that consults the inventory, so setInv must be called before detection, while
 * blockPairs and blockNamePattern start as empty arrays, which makes block detection find nothing
 * until they are set.
 */
public class SinglePatternDetection {
	/**
	 * Matches either a run of ASCII letters or a run of digits, so "Jan05" yields "Jan" and then
	 * "05"; findDate0 steps through candidate date tokens with it one token at a time.
	 */
	protected final static Pattern sepPattern = Pattern.compile("([a-zA-Z]+)|(\\d+)");
	/**
	 * Word characters including digits and underscore, with no capturing group, so the group loop
	 * in findDate never moves the token bounds.
	 */
	protected final static Pattern sepPattern0 = Pattern.compile("\\w+");
	protected final static Pattern wordPat = Pattern.compile("\\p{Alpha}+");
	protected final static Pattern numberPat = Pattern.compile("\\d+");
	/**
	 * Whole-string match that needs a four-digit run starting with 19, 20 or 21 anywhere in the
	 * text; used to drop patterns containing yyyy when the text holds no such year.
	 */
	protected final static Pattern yearPat = Pattern.compile(".*(19|20|21)\\d\\d.*");
	/**
	 * Used with find(), so it needs at least three digits anywhere, not three separate numbers:
	 * "12:30" passes, while "v1.2" fails and makes convertDateTokens return before tokenizing.
	 */
	protected final static Pattern possibleDatePat = Pattern.compile(".*\\d+.*\\d+.*\\d+");
	/**
	 * Four dot-separated digit runs of any length; convertIpTokens cuts these out as whole nodes,
	 * and findDate0 compares the token path against it to drop a date tree that has only read an
	 * address.
	 */
	protected final static Pattern ipPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
	protected final static Pattern noSpacePattern = Pattern.compile("\\S+");
	/**
	 * Each character listed here ends a date search in findDate0 when it is the first character of
	 * the remaining text, just as the end of the text does.
	 */
	protected final static String nonDateTokensStr = "()[]{}\"";
	protected final static HashSet<String> nonDateTokens = new HashSet<String>();
	static {
		// Splits the string into one-character entries so the lookup in findDate0 can test the
		// first character of the remaining text as a one-character substring.
		for (int i = 0; i < nonDateTokensStr.length(); i++) {
			nonDateTokens.add(nonDateTokensStr.substring(i, i + 1));
		}
	}
	
	/**
	 * The window isYearValid accepts, counted in 365-day years: 15 years back and 3 years ahead.
	 * Both bounds are computed once at class load, not per call.
	 */
	protected final static long lastYears = System.currentTimeMillis() - 15l * 365 * 24 * 3600 * 1000;
	protected final static long forwardYears = System.currentTimeMillis() + 3l * 365 * 24 * 3600 * 1000;
	
	protected PatternInventory inv = null;
	/**
	 * Each pair gives an opening and a closing string (first, second) that convertBlockTokens
	 * matches character by character.
	 */
	protected PatternPair[] blockPairs = new PatternPair[0];
	/**
	 * Tested with matches() against the text before a block; group(1) must be the tail to strip
	 * from that text and group(2) the block name, so each pattern needs at least two groups.
	 */
	protected Pattern[] blockNamePattern = new Pattern[0];
	/**
	 * Null until the first findDate0 call runs initDateTokenMatchers; the keys read here are
	 * "number", "string" and "combined".
	 */
	protected HashMap<String, List<DateTokenMatcher>> dateTokenMatchers;
	/**
	 * Taken from the first constraint of the "dd" matcher and the "MM" matcher;
	 * getCombinedDateTokensMatchers calls both, so they must be loaded before any eight-digit
	 * number is checked.
	 */
	protected NumberTokenConstraint dayConstraint;
	protected NumberTokenConstraint monthConstraint;
	/**
	 * Pattern set given to every MultiDateTokenMatcher built for an eight-digit number; findDate0
	 * adds it to the patterns already used on a path.
	 */
	protected HashSet<String> combinedDateValues;
	
	public Pattern[] getBlockNamePattern() {
		return blockNamePattern;
	}
	public void setBlockNamePattern(Pattern[] blockNamePattern) {
		this.blockNamePattern = blockNamePattern;
	}
	public PatternPair[] getBlockPairs() {
		return blockPairs;
	}
	public void setBlockPairs(PatternPair[] blockPairs) {
		this.blockPairs = blockPairs;
	}
	public PatternInventory getInv() {
		return inv;
	}
	public void setInv(PatternInventory inv) {
		this.inv = inv;
	}
	/**
	 * Entry point: returns a fresh root node whose segment token holds the prepared text; the
	 * query decides whether dates are sought and whether the simple rewrite runs.
	 */
	public PatternNode detectPattern(PatternDetectionQuery query, String line) {
		PatternNode node = new PatternNode();
		// Only the first line is analysed. split drops trailing empty strings, so a value made
		// only of line breaks such as "\n" gives an empty array and the raw value is kept.
		String[] lines = line.split("\r?\n");
		String l;
		if (lines.length == 0) {
			l = line;
		} else {
			l = lines[0];
		}
		// Walks back over trailing ' ' characters only: "abc  " stops at index 2 and becomes
		// "abc". If the text is all spaces, index reaches -1 and the text is left as it was; with
		// no trailing space, index + 1 equals the length and nothing is cut.
		int index = l.length();
		while (--index >= 0 && l.charAt(index) == ' ');
		if (index >= 0 && index + 1 < l.length()) {
			l = l.substring(0, index + 1);
		}
		
		// The text analysed is the trimmed line with the literal suffix "_string" appended, and
		// every converter below sees that suffix as part of the text.
		node.setSegmentToken(l + "_string");
		detectPattern(query, node);
		// Flattening runs after the whole tree is built, and the simple rewrite after flattening,
		// so updateSimplePattern sees the already merged option lists.
		flatNonBlockNode(node);		
		if (query.isSimpleDetect()) {
			updateSimplePattern(node);
		}
		return node;
	}	
	
	/**
	 * Rewrites only the root's own option lists, not deeper levels. Nodes are copied until one
	 * flagged after-date appears, and at that point every string node copied so far becomes a text
	 * node with the same name. After that, the first non-literal node that is not the last in the
	 * list is replaced by one empty string node and the rest is dropped. Example: [date, literal "
	 * ", number "5", literal " ", string "x"] becomes [date, literal " ", string ""].
	 */
	protected void updateSimplePattern(PatternNode node) {
		for (int i = 0; i < node.getOptionsCount(); i++) {
			ArrayList<PatternNode> newList = new ArrayList<PatternNode>();
			List<PatternNode> list = node.getOptionAt(i);
			boolean foundAfterDate = false;
			for (int j = 0; j < list.size(); j++) {
				PatternNode n = list.get(j);
				if (n.isAfterDate()) {
					foundAfterDate = true;					
					// Runs again at each later after-date node as well; after the first pass no
					// string nodes remain before it, so the repeats change nothing.
					for (int k = 0; k < newList.size(); k++) {
						PatternNode newListNode = newList.get(k);
						if (newListNode.getPatternType() == "string") {
							PatternNode tmpNode = createPatternNode(newListNode.getPatternValue().getName(), "text");
							newList.set(k, tmpNode);
						}
					}
				}
				// The j < size - 1 test keeps a single trailing non-literal token as it is instead
				// of collapsing it.
				if (foundAfterDate && n.getPatternType() != "literal" && j < list.size() - 1) {
					newList.add(createPatternNode("", "string"));
					break;
				}
				newList.add(n);
			}
			// The list is refilled in place, so the node keeps the same list object for this
			// option.
			list.clear();
			list.addAll(newList);
		}
		node.setSimple(true);
	}
	
	/**
	 * Returns true only when this node and each of its direct option children are not blocks;
	 * grandchildren affect only whether their own parent is inlined. A child that returns true and
	 * has exactly one option is replaced by that option's nodes.
	 */
	protected boolean flatNonBlockNode(PatternNode node) {
		boolean result = node.getPatternType() == null || !node.getPatternType().equals("block");
		for (int i = 0; i < node.getOptionsCount(); i++) {
			ArrayList newList = new ArrayList();
			List list = node.getOptionAt(i);
			for (int j = 0; j < list.size(); j++) {
				// The recursion happens before the child is inspected, so the tree is flattened
				// bottom-up and a child's options are already merged when it is inlined here.
				PatternNode n = (PatternNode) list.get(j);
				boolean childResult = flatNonBlockNode(n);
				if (childResult && n.getOptionsCount() == 1) {
					newList.addAll(n.getOptionAt(0));
				} else {
					newList.add(n);
				}
				result = result && (n.getPatternType() == null || !n.getPatternType().equals("block"));
			}
			// Looks at the nodes before the first date, stopping at an after-date node. If the
			// node just before the date is text, string or number, the list is rebuilt as [empty
			// string, date], which drops both the prefix and anything after the date; [number
			// "12", literal " ", date] is left alone because a literal stands before the date.
			PatternNode prevN = null;
			for (int j = 0; j < newList.size();) {
				PatternNode n = (PatternNode) newList.get(j);
				if (n.isAfterDate()) {
					break;
				}				
				if (n.getPatternType() != "date") {
					prevN = n;
					j++;
					continue;
				}
				if (prevN != null) {
					String type = prevN.getPatternType();
					if (type == "text" ||
							type == "string" ||
							type == "number") {
						newList = new ArrayList();
						newList.add(createPatternNode("", "string"));
						newList.add(n);
					}
				}
				// Only the first date node is examined; the loop always ends here once a date is
				// reached.
				break;
			}
			// Block nodes keep their lists untouched, and a list is overwritten only when the size
			// changed, so a rewrite that keeps the count, such as [string "x", date] becoming
			// [string "", date], is not applied.
			if ((node.getPatternType() == null || !node.getPatternType().equals("block")) && list.size() != newList.size()) {
				list.clear();
				list.addAll(newList);
			}
		}
		return result;
	}
	
	/**
	 * Nodes that are already complete or already typed as date or literal are not detected again.
	 * This stops the recursion at leaves made complete by a regex, an IP or a block, and at
	 * literal separators.
	 */
	protected void detectPattern(PatternDetectionQuery query, PatternNode node) {		
		if (node.getPatternValue() != null && (node.isComplete() ||
				node.getPatternValue().getType() == "date" ||
				node.getPatternValue().getType() == "literal")) {
			return;
		}
		
		//convert full text
		convertFullText(query, node);
		
		//try to detect block pattern
		if (node.getOptionsCount() == 0) {
			// Runs only when full-text matching added no option list; a single full-text match
			// sets only the pattern value, so the converters below still run.
			convertBlockTokens(query, node);
		}
		
		if (node.getOptionsCount() == 0) {
			convertIpTokens(query, node);
		}
		
		//try to detect all possible options for date elements
		if (node.getOptionsCount() == 0 && query.isDetectDate()) {
			// Date search is skipped when the query disables it; findDate0 uses this flag, on a
			// cloned query, for the text after a date so that the same text is not searched for
			// dates again.
			convertDateTokens(query, node);
		}
		// A value of date, literal or tab found so far ends detection for this node, so no tab or
		// space splitting is tried on it.
		if (node.getPatternValue() != null && (node.getPatternValue().getType() == "date" ||
				node.getPatternValue().getType() == "literal" ||
				node.getPatternValue().getType() == "tab")) {
			return;
		}		
		
		if (node.getOptionsCount() == 0) {
			convertTabTokens(query, node);		
		}			
		
		//convert other segments
		if (node.getOptionsCount() == 0) {
			// Whitespace splitting is the last resort, reached only when no earlier converter
			// produced an option list.
			convertSpaceTokens(query, node);
		}
		
		// Every child is detected in turn, and each child first takes the after-date flag of this
		// node. Once a child uses the date or timestamp type, the later siblings are flagged too.
		// The flag is read again for each option, so one option's date does not mark nodes in
		// another option.
		for (int i = 0; i < node.getOptionsCount(); i++) {
			List list = node.getOptionAt(i);
			if (list != null) {				
				boolean isAfterDate = node.isAfterDate();
				for (int j = 0; j < list.size(); j++) {
					PatternNode n = (PatternNode) list.get(j);
					n.setAfterDate(isAfterDate);
					detectPattern(query, n);
					if (n.isUsingType("date") || n.isUsingType("timestamp")) {
						isAfterDate = true;
					}
				}
			}
		}
		// A leaf that got neither options nor a value becomes a plain string value, so every node
		// reaching the end of this method has a value or options.
		if (node.getOptionsCount() == 0 && node.getPatternValue() == null) {
			node.setPatternValue(new PatternStringValue());
		}
	}
	
	/**
	 * Returns true if any node in the list has type "block"; nodes without a type count as
	 * non-blocks.
	 */
	protected boolean isListIncludeBlock(List list) {
		for (int i = 0; i < list.size(); i++) {
			PatternNode node = (PatternNode) list.get(i);
			if (node.getPatternType() != null && node.getPatternType().equals("block")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a date tree for the segment. Text with fewer than three digits is rejected at once.
	 * Otherwise it looks for a locale, runs findDate0 from a new root, and attaches the tree and a
	 * date value only when the root got children and hasValidPath confirms one.
	 */
	protected void convertDateTokens(PatternDetectionQuery query, PatternNode node) {
		String text = node.getSegmentToken();
		ArrayList findList = new ArrayList();
		
		PatternTreeNode root = new PatternTreeNode("root", "root");
		root.setReferenceTime(query.getReferenceTime());
		Locale locale = null;
		if (!possibleDatePat.matcher(text).find()) {
			return;
		}
		// Splits on runs of whitespace, comma, slash and hyphen. Digit tokens are looked up too,
		// but the scan stops on reaching the fourth token that starts with a letter, so no more
		// than three such tokens are looked up.
		String tokens[] = text.split("[\\s,/-]+");		
		int wordsCount = 0;
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() > 0 && Character.isLetter(tokens[i].charAt(0))) {
				wordsCount++;
				if (wordsCount > 3) {
					break;
				}
			}
			// The maps are checked in this fixed order (am/pm, months, short months, weekdays,
			// short weekdays), and the first token found in any of them fixes the locale; if none
			// is found, locale stays null and the parsers use their defaults.
			if (inv.getAmpmLocalesMap().containsKey(tokens[i])) {
				locale = (Locale) inv.getAmpmLocalesMap().get(tokens[i]);
			} else if (inv.getMonthsLocalesMap().containsKey(tokens[i])) {
				locale = (Locale) inv.getMonthsLocalesMap().get(tokens[i]);
			} else if (inv.getShortMonthsLocalesMap().containsKey(tokens[i])) {
				locale = (Locale) inv.getShortMonthsLocalesMap().get(tokens[i]);
			} else if (inv.getWeeksLocalesMap().containsKey(tokens[i])) {
				locale = (Locale) inv.getWeeksLocalesMap().get(tokens[i]);
			} else if (inv.getShortWeeksLocalesMap().containsKey(tokens[i])) {
				locale = (Locale) inv.getShortWeeksLocalesMap().get(tokens[i]);
			}
			if (locale != null) {
				break;
			}
		}
		// root carries the query's reference time; findDate0 hangs every candidate path under it,
		// and its start and end positions are widened while tokens match.
		findDate0(query, text, root, node, locale);		
		if (root.getChildren() != null && root.getChildren().size() > 0 && root.hasValidPath()) {
			Tree tree = new Tree();
			tree.setRoot(root);
			node.setOptionsTree(tree);
			node.setPatternValue(new PatternDateValue());
		}
		if (findList.size() > 1) {
			node.addOption(findList);
		} else if (findList.size() == 1) {
			PatternNode n = (PatternNode) findList.get(0);
			node.setPatternValue(n.getPatternValue());
		}
	}
	
	/**
	 * Each search gets new caches. matchedGroups keys the first token found at each offset, so
	 * branches that reach the same offset by different paths reuse one regex match.
	 */
	protected void findDate0(PatternDetectionQuery query, String text, PatternTreeNode root, PatternNode patternNode, Locale locale) {
		HashMap<Integer, MatcherGroupWrapper> matchedGroups = new HashMap<Integer, MatcherGroupWrapper>();
		HashMap<String, PatternTreeNode> lowerLevelRootChildren = new HashMap<String, PatternTreeNode>();
		findDate0(query, text, 0, root, root, patternNode, locale, null, 0, matchedGroups, 0, lowerLevelRootChildren, false);
	}	
	
	/**
	 * Depth-first search over token readings. Each matched token adds a tree node under parentNode
	 * and recurses on the text after it. It returns false when this branch ended, which makes the
	 * caller stop trying other matchers for its token, and true otherwise. Text that cannot
	 * continue a date is detected as an ordinary string and hung on the last tree node as its next
	 * node.
	 */
	protected boolean findDate0(PatternDetectionQuery query, String text, int offset, PatternTreeNode root, PatternTreeNode parentNode, PatternNode patternNode, Locale locale, String nonPatternText, int successiveNonPatternToken, HashMap<Integer, MatcherGroupWrapper> matchedGroups, int level, HashMap<String, PatternTreeNode> lowerLevelRootChildren, boolean lowerLevelRootChild) {
		//a timestamp option was already found, stop searching
		if (patternNode.getOptionsCount() > 0) {			
			return true;
		}
		String currentText = text;
		// offset is absolute in text; currentText is the suffix from offset, or null once offset
		// reaches the end.
		if (currentText != null && offset > 0) {
			if (offset >= currentText.length()) {
				currentText = null;
			} else {
				currentText = currentText.substring(offset);
			}
		}
		boolean nonDateTokenFound = false;
		if (currentText != null && currentText.length() > 0) {
			String c = currentText.substring(0, 1);
			nonDateTokenFound = nonDateTokens.contains(c);
		}
		// End of a branch. Below the root, the pending non-date text plus whatever remains is
		// detected on a cloned query with dates off, so the caller's query keeps its flag, and is
		// linked as the next node after the date. At the root nothing is attached.
		if (currentText == null || currentText.length() == 0 || nonDateTokenFound) {
			if (nonPatternText != null && !parentNode.getId().equals("root")) {				
				if (currentText != null && currentText.length() > 0) {
					nonPatternText += currentText;
				} 
				PatternNode lastNode = createPatternNode(nonPatternText, "string");
				PatternDetectionQuery q = query;				
				q = (PatternDetectionQuery) query.clone();
				q.setDetectDate(false);
				detectPattern(q, lastNode);				
				lastNode.setAfterDate(true);
				parentNode.setNextNode(lastNode);
			}
			return false;
		}
		// Two or more non-date tokens in a row below the root end the date; the rest of the text
		// from offset is appended to the pending text and handed to ordinary detection.
		if (!parentNode.getId().equals("root") && successiveNonPatternToken >= 2) {
			//verify as regular pattern node
			if (offset < text.length()) {
				nonPatternText += text.substring(offset);
			}
			if (nonPatternText != null) {
				PatternNode lastNode = createPatternNode(nonPatternText, "string");
				PatternDetectionQuery q = query;
				q = (PatternDetectionQuery) query.clone();
				q.setDetectDate(false);
				detectPattern(q, lastNode);		
				lastNode.setAfterDate(true);
				parentNode.setNextNode(lastNode);
			}
			return false;
		}
		
		// Needs inv to be set; this is the only place the matchers get loaded.
		if (dateTokenMatchers == null) {
			initDateTokenMatchers();
		}
		// Walks from the root to parentNode, collecting every pattern already used on the path
		// (all patterns of multi-pattern nodes) for dateTokenMatcherUsable. It also joins the
		// single token values into currentDateString, skipping the root's own "root" value.
		List<TreeNode> pathToRoot = TreeNode.getPathToRoot(parentNode);
		HashSet<String> patternsInPath = new HashSet<String>();
		String currentDateString = null;
		if (pathToRoot != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pathToRoot.size(); i++) {
				TreeNode node = pathToRoot.get(i);
				if (node instanceof PatternTreeNode) {
					PatternTreeNode datePatternTreeNode = (PatternTreeNode) node;
					if (datePatternTreeNode instanceof MultiPatternTreeNode) {
						MultiPatternTreeNode multiPatternTreeNode = (MultiPatternTreeNode) datePatternTreeNode;
						patternsInPath.addAll(multiPatternTreeNode.getPatterns());
					}
					String p = datePatternTreeNode.getPattern();
					if (p != null && p.length() > 0) {
						patternsInPath.add(p);						
					}
					HashSet<String> tokenValues = datePatternTreeNode.getTokenValues(); 
					if (tokenValues != null && tokenValues.size() == 1) {
						String dateToken = tokenValues.iterator().next();
						if (!dateToken.equals("root")) {
							sb.append(dateToken);
						}
					}
				}
			}
			if (sb.length() > 0) {
				currentDateString = sb.toString();
			}
		}
		if (currentDateString != null) {
			Matcher ipMatcher = ipPattern.matcher(currentDateString);
			if (ipMatcher.matches()) {
				nonPatternText = text.substring(0, offset);
				root.clearChildren();
				parentNode = root;
				findDate0(query, text, offset, root, parentNode, patternNode, locale, nonPatternText, successiveNonPatternToken, matchedGroups, level, lowerLevelRootChildren, lowerLevelRootChild);		
				return false;	
			}
		}
		
		// Only the first letter or digit run after offset is a candidate; groupStart and groupEnd
		// are relative to currentText, so absolute positions add offset.
		MatcherGroupWrapper groupWrapper = matchedGroups.get(offset);
		int lastEnd = -1;
		StringBuffer buffer = new StringBuffer();
		int groupStart = -1;
		int groupEnd = -1;
		String word = null;
		if (groupWrapper == null) {
			Matcher matcher = sepPattern.matcher(currentText);
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				groupStart = start;
				groupEnd = end;
				word = currentText.substring(groupStart, groupEnd);	
				groupWrapper = new MatcherGroupWrapper(groupStart, groupEnd, word);
				matchedGroups.put(offset, groupWrapper);
			}
		} else {
			groupStart = groupWrapper.groupStart;
			groupEnd = groupWrapper.groupEnd;
			word = groupWrapper.group;			
		}
		if (groupWrapper != null) {
			// lastEnd is always 0 here, so buffer receives whatever separates offset from the
			// token, for example ", " before "2021".
			if (lastEnd == -1) {
				lastEnd = 0;
			}
			if (groupStart > lastEnd) {
				buffer.append(currentText.substring(lastEnd, groupStart));
			}
			int currentSuccessiveNonPatternToken = successiveNonPatternToken;
			// A non-empty separator counts as one non-date token. Below the root, a second one in
			// a row ends the date: the pending text and the text after this token go to ordinary
			// detection and the branch returns false.
			if (buffer.length() > 0) {
				if (nonPatternText == null) {
					nonPatternText = buffer.toString();
				} else {
					nonPatternText += buffer.toString();
				}
				currentSuccessiveNonPatternToken++;
				if (!parentNode.getId().equals("root") && currentSuccessiveNonPatternToken >= 2) {
					//verify as regular pattern node
					if (groupEnd < currentText.length()) {
						nonPatternText += currentText.substring(groupEnd);
					}
					PatternNode lastNode = createPatternNode(nonPatternText, "string");
					PatternDetectionQuery q = query;
					q = (PatternDetectionQuery) query.clone();
					q.setDetectDate(false);
					detectPattern(q, lastNode);		
					lastNode.setAfterDate(true);
					parentNode.setNextNode(lastNode);
					return false;
				}				
			}
			long number = Long.MAX_VALUE;
			
			DateTokenMatcher dateTokenMatcher = null;
			DateTokenConstraint dateTokenConstraint = null;
			String pattern = null;
			String group = null;
			List<DateTokenMatcher> tokenMatchersList = null;
			// Combined matchers are put in front of the type-specific list further on, so they are
			// always tried first.
			List<DateTokenMatcher> combinedTokenMatchersList = dateTokenMatchers.get("combined");
			if (word != null && word.length() > 0) {
				if (lowerLevelRootChild) {
					String key = level + "_" + word;
					if (lowerLevelRootChildren.containsKey(key)) {
						return true;
					}
				}
				boolean wordMatched = false;
				// Digit-only tokens of at most 13 characters count as numbers; that length keeps
				// parseLong within the long range.
				boolean isNumber = word.length() <= 13 && Character.isDigit(word.charAt(0)) && numberPat.matcher(word).matches();
				if (isNumber) {
					number = Long.parseLong(word);
									
					List<DateTokenMatcher> combinedDateTokenMatcher = null;
					// Numbers of 9-10 or 12-13 digits are tried as epoch timestamps when the path
					// weight from PatternTreeNode.getPathWeight is below 10. The method then
					// returns true whether or not a timestamp was accepted, so such a number is
					// never read as a date part on that path.
					if ((word.length() >= 9 && word.length() <= 10) || (word.length() >= 12 && word.length() <= 13)) {
						//huge number probable timestamp
						double weight = PatternTreeNode.getPathWeight(pathToRoot, null, -1L);
						if (weight < 10) {					
							try {							
								ArrayList list = new ArrayList();
								PatternNode timeStampNode = getTimestampNodeForWord(word, list);
								if (timeStampNode != null) {
									timeStampNode.setComplete(true);
									PatternNode firstNode = null;
									// The option list is built as: pending text detected as a
									// string, the timestamp, an optional single separator literal,
									// and the rest detected as a string, with both string parts
									// detected on a cloned query with dates off.
									if (nonPatternText != null && nonPatternText.length() > 0) {
										firstNode = createPatternNode(nonPatternText, "string");
										PatternDetectionQuery q = query;
										q = (PatternDetectionQuery) query.clone();
										q.setDetectDate(false);
										detectPattern(q, firstNode);
										list.add(0, firstNode);
									}
									PatternNode lastNode = null;
									
									// A dot followed by three digits right after the number is
									// skipped over, not put into the rest: for "1234567890.123 x",
									// groupEnd moves past ".123", " " becomes a literal and "x"
									// the rest.
									if (offset + groupEnd + 4 <= text.length() && text.charAt(offset + groupEnd) == '.') {
										String str = text.substring(offset + groupEnd + 1, offset + groupEnd + 4);
										try {
											Integer.parseInt(str);
											groupEnd += 4;
										} catch (Exception e) {
											
										}
									}
									if (offset + groupEnd < text.length() && !Character.isLetterOrDigit(text.charAt(offset + groupEnd))) {
										lastNode = createPatternNode(text.substring(offset + groupEnd, offset + groupEnd + 1), "literal");
										list.add(lastNode);
										groupEnd++;										
									}
									
									if (offset + groupEnd < text.length()) {
										String lastPart = text.substring(offset + groupEnd);										
										lastNode = createPatternNode(lastPart, "string");
										PatternDetectionQuery q = query;
										q = (PatternDetectionQuery) query.clone();
										q.setDetectDate(false);
										detectPattern(q, lastNode);
										list.add(lastNode);
									}									
									// Adding this option makes every other branch stop through the
									// check at the top of the method.
									patternNode.addOption(list);
								}		
								return true;
							} catch (Exception e) {
								log.error("Failed to parse long " + word, e);
							}
						}
					} else if (word.length() == 8) {
						combinedDateTokenMatcher = getCombinedDateTokensMatchers(word);
					}				
					
					tokenMatchersList = dateTokenMatchers.get("number");
					if (combinedDateTokenMatcher != null && combinedDateTokenMatcher.size() > 0) {
						tokenMatchersList = combinedDateTokenMatcher;
					}
					
				} else {
					// A token that is not a number, letters or a digit run too long, is matched
					// against the "string" matchers.
					tokenMatchersList = dateTokenMatchers.get("string");
				}
				PatternNode firstNode = null;
				if (tokenMatchersList != null) {
					if (combinedTokenMatchersList != null && combinedTokenMatchersList.size() > 0) {
						List<DateTokenMatcher> tmp = new ArrayList<DateTokenMatcher>(combinedTokenMatchersList);
						tmp.addAll(tokenMatchersList);
						tokenMatchersList = tmp;
					}
					// The merged list is passed through updateDateTokenMatchers with the current
					// parent before use, and the result may differ from the list given.
					tokenMatchersList = DateDetectionHelper.updateDateTokenMatchers(parentNode, tokenMatchersList);
					boolean more = true;
					// more becomes false only when the delimiter check below rejects the token,
					// and then no other matcher is tried for it.
					for (int i = 0; more && tokenMatchersList != null && i < tokenMatchersList.size(); i++) {
						dateTokenMatcher = tokenMatchersList.get(i);
						if (!DateDetectionHelper.dateTokenMatcherUsable(dateTokenMatcher, patternsInPath, nonPatternText)) {
							continue;
						}						
						boolean isCombinedMatcher = dateTokenMatcher.isCombined();
						String wordToUse = word;
						// A combined matcher reads the pending text and the token together, so a
						// separator such as ":" before "30" is checked as ":30".
						if (isCombinedMatcher && nonPatternText != null && nonPatternText.length() > 0) {
							wordToUse = nonPatternText + word;
						} else {
							wordToUse = word;
						}
						
						boolean fetchNextWord = true;
						boolean tokenAccepted = true;
						pattern = dateTokenMatcher.getValue();
						group = dateTokenMatcher.getGroup();
						List<DateTokenConstraint> constraints = dateTokenMatcher.getConstraints();
						// Every constraint must accept the token, and the first refusal rejects
						// this matcher. Numeric tokens for non-combined matchers also carry their
						// parsed value.
						if (constraints != null) {
							for (int j = 0; j < constraints.size(); j++) {
								dateTokenConstraint = constraints.get(j);
								DateTokenWrapper dateTokenWrapper = null;
								if (!isCombinedMatcher) {
									if (isNumber && number != Long.MAX_VALUE) {
										dateTokenWrapper = new DateTokenWrapper(wordToUse, number, locale);
									} else {
										dateTokenWrapper = new DateTokenWrapper(wordToUse, locale);
									}
								} else {
									dateTokenWrapper = new DateTokenWrapper(wordToUse, locale);
								}
								boolean accepted = dateTokenConstraint.tokenAccepted(dateTokenWrapper);					
								if (!accepted) {
									tokenAccepted = false;
									break;
								}				
							}
						}
						HashSet<String> delimiters = query.getDelimiters();
						if (tokenAccepted) {
							// Only at the root: if the separator after this token equals one of
							// the query's delimiters, the token cannot start a date. With
							// delimiters {"|"}, "12|rest" rejects "12" and it falls through to
							// pending text.
							if (parentNode == root && delimiters != null && delimiters.size() > 0 && fetchNextWord) {								
								String restText = text.substring(offset + groupEnd);
								Matcher matcher = sepPattern.matcher(restText);
								if (matcher.find()) {
									int start = matcher.start();
									if (start > 0) {
										String nextNonPatternText = restText.substring(0, start);
										if (delimiters.contains(nextNonPatternText)) {
											tokenAccepted = false;
											more = false;
											break;											
										}
									}
								}								
							}
							fetchNextWord = false;
							// For combined matchers only the leading whitespace of the pending
							// text stays pending, since the rest was read into wordToUse: " :"
							// keeps " ". Pending text with no leading whitespace is kept whole.
							if (isCombinedMatcher && nonPatternText != null) {								
								Matcher m = noSpacePattern.matcher(nonPatternText);
								if (m.find()) {
									int start = m.start();
									if (start > 0) {
										nonPatternText = nonPatternText.substring(0, start);
									}
								}
							}					
							// At the root, the pending text becomes a separate previous node
							// detected with dates off, created at most once for this token and
							// shared by every matcher accepted here. Below the root it becomes a
							// text tree node between the parent and this token.
							if (nonPatternText != null && nonPatternText.length() > 0) {							
								if (parentNode == root) {
									if (firstNode == null) {
										PatternDetectionQuery q = (PatternDetectionQuery) query.clone();
										q.setDetectDate(false);
										String delimiter = null;
										if (delimiters != null && !delimiters.isEmpty() && nonPatternText != null && nonPatternText.length() > 0) {
											String prevNonPatternChar = nonPatternText.substring(nonPatternText.length() - 1);
											if (delimiters.contains(prevNonPatternChar)) {
												delimiter = prevNonPatternChar;
											}
										}
										firstNode = createNonPatternNode(q, nonPatternText, delimiter);
									}
								} else {
									// The text node's span runs from offset minus the pending
									// length up to the character before the token.
									int nonPatternOffset = offset - nonPatternText.length();
									PatternTreeNode textNode = addNonPatternTextNode(parentNode, nonPatternText, nonPatternOffset, offset + groupStart - 1, level);
									parentNode = textNode;
								}
								// Clearing the pending text and replacing parentNode means any
								// later matcher accepted for the same token is added under the
								// same text node and sees no pending text.
								nonPatternText = null;
								currentSuccessiveNonPatternToken = 0;
							}					
							wordMatched = true;
							PatternTreeNode node = null;
							if (node == null) {
								// A multi matcher from an eight-digit number yields a node that
								// carries all of combinedDateValues, so later tokens on the path
								// cannot reuse MM, dd or yyyy.
								if (dateTokenMatcher instanceof MultiDateTokenMatcher) {
									MultiPatternTreeNode multiNode = new MultiPatternTreeNode(pattern, "date", wordToUse, offset + groupStart, offset + groupEnd - 1, level);
									multiNode.setPatterns(((MultiDateTokenMatcher)dateTokenMatcher).getValues());
									node = multiNode;
								} else {								
									// End positions are inclusive: offset + groupEnd - 1 is the
									// token's last character.
									node = new PatternTreeNode(pattern, "date", wordToUse, offset + groupStart, offset + groupEnd - 1, level);
								}
								node.setGroup(group);
								parentNode.addChild(node);
							} else {
								node.addTokenValue(wordToUse);
							}
							if (firstNode != null) {
								node.setPreviousNode(firstNode);
							}
							// root's start becomes the smallest token start seen so far; its end
							// is lowered whenever a node ends earlier than the recorded end.
							if (root.getStartPosition() == -1 || node.getStartPosition() < root.getStartPosition()) {
								root.setStartPosition(node.getStartPosition());
							}
							if (node.getEndPosition() < root.getEndPosition()) {
								root.setEndPosition(node.getEndPosition());
							}
							if (lowerLevelRootChild) {
								String key = level + "_" + wordToUse;
								lowerLevelRootChildren.put(key, node);
							}
							// Searches the text after this token one level deeper; a false result
							// ends the loop over the other matchers for this token.
							boolean keepSearching = findDate0(query, text, offset + groupEnd, root, node, patternNode, locale, nonPatternText, currentSuccessiveNonPatternToken, matchedGroups, level + 1, lowerLevelRootChildren, false);
							if (!keepSearching) {
								break;
							}														
						}
						
					}
					// No matcher accepted the token. groupEnd is relative to the suffix, so
					// equality with the full length can only hold at offset 0, where the token
					// runs to the end of the text. Otherwise the token joins the pending text and
					// the search goes on after it under the same parent.
					if (!wordMatched) {
						if (groupEnd == text.length()) {
							return false;
						}
						if (nonPatternText == null) {
							nonPatternText = word;
						} else {
							nonPatternText += word;
						}		
						currentSuccessiveNonPatternToken++;
						findDate0(query, text, offset + groupEnd, root, parentNode, patternNode, locale, nonPatternText, currentSuccessiveNonPatternToken, matchedGroups, level + 1, lowerLevelRootChildren, false);
					}
					return true;
				} 
			}
		}
		return true;
	}
	
	/**
	 * Loads the matcher map from the inventory and picks the first constraint of the "MM" and "dd"
	 * number matchers, casting it to NumberTokenConstraint. If several matchers carry one of these
	 * values, the last one read wins.
	 */
	protected void initDateTokenMatchers() {
		dateTokenMatchers = inv.getDateTokenMatchers();
		List<DateTokenMatcher> numberMatchersList = dateTokenMatchers.get("number");
		if (numberMatchersList != null) {
			for (int i = 0; i < numberMatchersList.size(); i++) {
				DateTokenMatcher dateTokenMatcher = numberMatchersList.get(i);
				if (dateTokenMatcher.getValue().equals("MM")) {				
					List<DateTokenConstraint> constraints = dateTokenMatcher.getConstraints();
					if (constraints != null && constraints.size() > 0) {
						monthConstraint = (NumberTokenConstraint) constraints.get(0);
					}				
				} else if (dateTokenMatcher.getValue().equals("dd")) {
					List<DateTokenConstraint> constraints = dateTokenMatcher.getConstraints();
					if (constraints != null && constraints.size() > 0) {
						dayConstraint = (NumberTokenConstraint) constraints.get(0);
					}				
				}
			}
		}
		// The set is rebuilt on each call; it serves only the eight-digit matchers.
		combinedDateValues = new HashSet<String>();
		combinedDateValues.add("MM");
		combinedDateValues.add("dd");
		combinedDateValues.add("yyyy");
	}
	
	/**
	 * Inserts a "text" tree node that inherits the parent's group, using TreeNode.insertNode with
	 * the parent, and returns it so the caller can hang the next token under it. Null or empty
	 * text gives null.
	 */
	protected PatternTreeNode addNonPatternTextNode(PatternTreeNode parentNode, String nonPatternText, int startPosition, int endPosition, int level) {
		PatternTreeNode textNode = null;
		if (nonPatternText != null && nonPatternText.length() > 0) {			
			textNode = null;
			if (textNode == null) {
				textNode = new PatternTreeNode(nonPatternText, "text", nonPatternText, startPosition, endPosition, level);
				textNode.setGroup(parentNode.getGroup());
				TreeNode.insertNode(parentNode, textNode);
				parentNode = textNode;
			} else {
				textNode.addTokenValue(nonPatternText);
			}
			textNode.setText(true);
		}
		return textNode;
	}
	
	/**
	 * Detects the text as a string node with the given query; callers pass a clone with date
	 * detection off.
	 */
	protected PatternNode createNonPatternNode(PatternDetectionQuery query, String text, String delimiter) {
		PatternNode n = createPatternNode(text, "string");
		detectPattern(query, n);
		return n;
	}
	
	/**
	 * Caches the first token found at an offset; start and end are relative to the suffix
	 * beginning at that offset.
	 */
	static class MatcherGroupWrapper {
		int groupStart = -1;
		int groupEnd = -1;
		String group;
		public MatcherGroupWrapper(int groupStart, int groupEnd, String group) {
			this.groupStart = groupStart;
			this.groupEnd = groupEnd;
			this.group = group;
		}
	}
	
	/**
	 * Splits eight digits into four pairs and looks for the year as a pair equal to 20 followed by
	 * a pair of at most 20, at position 0 or 2. "03152019" gives 3, 15, 20, 19, so the year is at
	 * position 2, with MMddyyyy if 3 passes the month constraint and 15 the day constraint. It
	 * returns null when no year is found, and "20210315" is refused because 21 is above 20.
	 */
	protected List<DateTokenMatcher> getCombinedDateTokensMatchers(String word) {
		if (word.length() == 8) {
			List<DateTokenMatcher> dateTokenMatchers = new ArrayList<DateTokenMatcher>();
			String pairs[] = new String[4];
			int start = 0;
			int end = 2;
			for (int i = 0; i < 4; i++) {
				pairs[i] = word.substring(start, end);
				start += 2;
				end += 2;
			}
			try {
				int values[] = new int[4];
				int yearPosition = -1;
				for (int i = 0; i < 4; i++) {
					values[i] = Integer.parseInt(pairs[i]); 
				}
				// The first pair wins, so "20202020" is read with the year first.
				if (values[0] == 20) {
					yearPosition = 0;
				} else if (values[2] == 20) {
					yearPosition = 2;
				} else {
					return null;
				}
				int year = values[yearPosition + 1];
				if (year > 20) {
					return null;
				}
				// Both orders may be added for the same number when both values pass both
				// constraints; the list may also come back empty, and then the caller keeps the
				// plain number matchers.
				if (yearPosition == 0) {
					if (monthConstraint.tokenAccepted(values[2]) && dayConstraint.tokenAccepted(values[3])) {
						dateTokenMatchers.add(new MultiDateTokenMatcher("number", "yyyyMMdd", "date", combinedDateValues));
					}
					if (dayConstraint.tokenAccepted(values[2]) && monthConstraint.tokenAccepted(values[3])) {
						dateTokenMatchers.add(new MultiDateTokenMatcher("number", "yyyyddMM", "date", combinedDateValues));
					}
				} else if (yearPosition == 2) {
					if (monthConstraint.tokenAccepted(values[0]) && dayConstraint.tokenAccepted(values[1])) {
						dateTokenMatchers.add(new MultiDateTokenMatcher("number", "MMddyyyy", "date", combinedDateValues));
					}
					if (dayConstraint.tokenAccepted(values[0]) && monthConstraint.tokenAccepted(values[1])) {
						dateTokenMatchers.add(new MultiDateTokenMatcher("number", "ddMMyyyy", "date", combinedDateValues));
					}
				} 
				return dateTokenMatchers;
			} catch (Throwable e) {
				log.error("Failed to get date pattern from string " + word, e);
			}			
		}
		return null;
	}
	
	
	/**
	 * Scans word tokens for the first place where a date format parses from that token to the end.
	 * Text before the match goes into a detected string node, then a date node follows, and any
	 * unparsed tail becomes a trailing string node, all added to findList. locale picks the month
	 * and weekday names.
	 */
	protected void findDate(PatternDetectionQuery query, String text, ArrayList findList, Locale locale) {
		Matcher matcher = sepPattern0.matcher(text);
		int lastEnd = -1;
		Object result[] = null;
		SimpleDateFormat dateFormats[] = inv.getDateFormatsByType("days");
		String pattern = null;
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			int start = matcher.start();
			
			// buffer collects the text before the date; the later cut into dateStr assumes its
			// length equals the length of the text before the match.
			if (lastEnd == -1) {
				lastEnd = 0;
			}
			if (start > lastEnd) {
				buffer.append(text.substring(lastEnd, start));
			}
			lastEnd = matcher.end();
			int groupStart = start;
			int groupEnd = lastEnd;
			for (int i = 1; i <= matcher.groupCount(); i++) {
				if (matcher.start(i) >= 0) {
					groupStart = matcher.start(i);
					groupEnd = matcher.end(i);
					break;
				}				
			}
			if (groupStart > start) {
				buffer.append(text.substring(start, groupStart));
			}
			
			String word = text.substring(groupStart, groupEnd);
			if (word.length() > 0) {
				boolean isNumber = numberPat.matcher(word).matches();
				if (isNumber) {
					try {
						long number = Long.parseLong(word);
						//numbers in a date are only days/months up to 31 or years 1901-2099
						if ( !(number >= 0 && 
								(number <= 31 || (number > 1900 && number < 2100))) ) {
							//not date number
							continue;
						}
					} catch (Exception e) {
						
					}				
				}
				// Alphabetic words are tried only when a locale is known and only with "days"
				// patterns starting with EEE or MMM; the loop stops at the first format whose
				// parse passes isYearValid.
				if (locale != null && wordPat.matcher(word).matches()) {
					String txt = text.substring(groupStart);
					for (int i = 0; result == null && i < dateFormats.length; i++) {
						pattern = dateFormats[i].toPattern();
						if (pattern.startsWith("EEE") || pattern.startsWith("MMM")) {
							MessageFormat formats[] = getMessageFormatsForDate(pattern, locale);
							for (int j = 0; j < formats.length; j++) {
								try {						
									result = formats[j].parse(txt);
									if (result != null && isYearValid(pattern, result)) {
										break;	
									}
									result = null;
								} catch (Exception e) {						
								}
							}
							// result[1] is the unparsed tail from the format with the trailing
							// {1}. If it starts with an hour part, the pattern is extended and the
							// text parsed again so the hour is inside the date.
							if (result != null && result.length > 1 && result[1] != null) {						
								DateResult dateResult = findDateToHour(query, result[1].toString(), true, locale); 
								if (dateResult != null) {
									pattern += dateResult.pattern;
									formats = getMessageFormatsForDate(pattern, locale);
									for (int j = 0; j < formats.length; j++) {
										try {								
											result = formats[j].parse(txt);
											if (result != null) {
												break;	
											}
										} catch (Exception e) {								
										}
									}
								}
							}
						}
					}
					
				} else if (isNumber) {
					String txt = text.substring(groupStart);	
					for (int i = 0; result == null && i < dateFormats.length; i++) {
						pattern = dateFormats[i].toPattern();
						if (pattern.startsWith("EEE") || pattern.startsWith("MMM")) {
							continue;
						}
						MessageFormat formats[] = getMessageFormatsForDate(pattern, locale);						
						for (int j = 0; j < formats.length; j++) {
							try {
								result = formats[j].parse(txt);								
								if (result != null && isYearValid(pattern, result)) {								
									break;	
								}
								result = null;
							} catch (Exception e) {
							}
						}
						if (result != null && result.length > 1 && result[1] != null) {						
							DateResult dateResult = findDateToHour(query, result[1].toString(), true, locale); 
							if (dateResult != null) {
								pattern += dateResult.pattern;
								formats = getMessageFormatsForDate(pattern, locale);
								for (int j = 0; j < formats.length; j++) {
									try {							
										result = formats[j].parse(txt);
										if (result != null) {
											break;	
										}
									} catch (Exception e) {								
									}
								}
							}
						}						
					}
					
					//try to detect & parse date as pure numbers
					if (result == null) {
						DateResult dateResult = findDateToHour(query, txt, false, locale);
						if (dateResult != null) {
							pattern = dateResult.pattern;
							MessageFormat formats[] = getMessageFormatsForDate(pattern, locale);
							for (int j = 0; j < formats.length; j++) {
								try {
									result = formats[j].parse(txt);
									if (result != null) {
										break;	
									}
								} catch (Exception e) {
								}
							}
						}						
					}					
				}				
			}
			if (result != null) {
				break;
			}
			buffer.append(word);
			if (lastEnd > groupEnd) {
				buffer.append(text.substring(groupEnd, lastEnd));
			}
		}
		if (result != null) {
			String startStr = buffer.toString();
			if (startStr == null) {
				startStr = "";
			}
			String endStr = result.length > 1 ? (String) result[1] : null;
			if (endStr == null) {
				endStr = "";
			}
			// The date text is whatever lies between the prefix and the unparsed tail.
			String dateStr = text.substring(startStr.length(), text.length() - endStr.length());
			
			String dPat = pattern;
			boolean valid = true;
			// A pattern with yyyy is accepted only if the matched text holds a year from 19xx,
			// 20xx or 21xx.
			if (dPat != null && dPat.indexOf("yyyy") >= 0) {
				Matcher mat = yearPat.matcher(dateStr);
				if (!mat.matches()) {
					valid = false;
				}
			}
			if (valid) {
				if (buffer.length() > 0) {				
					PatternNode n = createPatternNode(buffer.toString(), "string");
					detectPattern(query, n);
					PatternNode tmpNode = n;
					List l;
					// Follows the last node of each first option down to the deepest trailing
					// leaf; if that leaf's text splits on single whitespace characters, the pieces
					// replace its options so the space before the date becomes a literal.
					while (tmpNode != null && tmpNode.getOptionsCount() > 0) {
						l = tmpNode.getOptionAt(0);
						if (l.size() <= 0) {
							break;
						}
						tmpNode = (PatternNode) l.get(l.size() - 1);
					}
					if (tmpNode != null) {
						String type = tmpNode.getPatternType();
						if (type == null || !(type.equals("literal") || 
								type.equals("block") ||
								type.equals("date") ||
								type.equals("tab"))) {
							String token = tmpNode.getSegmentToken();
							ArrayList list = new ArrayList();
							Pattern pat = Pattern.compile("\\s");		
							splitNodesByRegExp(pat, token, list, tmpNode, "literal");
							if (list.size() > 1) {							
								tmpNode.clearOptions();
								tmpNode.addOption(list);
							} else if (findList.size() == 1) {
								PatternNode n1 = (PatternNode) findList.get(0);
								tmpNode.setPatternValue(n1.getPatternValue());
							}
						}
					}
					
					findList.add(n);
				}
				// The node is named "Date" when the pattern has any y, M or d, and "Time"
				// otherwise.
				String name = dPat != null && (dPat.indexOf("y") >= 0 || dPat.indexOf("M") >= 0 || dPat.indexOf("d") >= 0) ? "Date" : "Time"; 
				findList.add(createPatternDateNode(dateStr, dPat, locale, name));							
				if (endStr.length() > 0) {
					findList.add(createPatternNode(endStr, "string"));
				}
			}
		}
	}
	
	/**
	 * Patterns without "yy" always pass. Otherwise the first parsed value must be a Date strictly
	 * inside the window set at class load, 15 years back to 3 years ahead.
	 */
	protected boolean isYearValid(String pattern, Object[] result) {
		if (pattern.indexOf("yy") >= 0) {
			if (result.length > 0 && (result[0] instanceof Date)) {
				long time = ((Date)result[0]).getTime();				
				if (time > lastYears && time < forwardYears) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The pattern fragment that matched and the text left after it, which is empty when the parse
	 * took everything.
	 */
	static class DateResult {
		String pattern;
		String textEnd;
	}
	
	/**
	 * Optionally matches a day-to-hour separator when the flag is set, then requires an "hours"
	 * pattern, then optionally an "extra" one, and joins the matched pattern fragments. It returns
	 * null unless an hours pattern matched, even if the separator did, and a separator that takes
	 * all the text leaves nothing for the hours.
	 */
	protected DateResult findDateToHour(PatternDetectionQuery query, String text , boolean addDaysHoursSep, Locale locale) {
		DateResult dateResult = null;
		StringBuffer patternBuffer = new StringBuffer();
		String txt = text;
		DateResult tmpResult = addDaysHoursSep ? findDateByType(query, txt, "daysHoursSep", locale) : null;
		if (tmpResult != null) {
			patternBuffer.append(tmpResult.pattern);
			txt = tmpResult.textEnd;
		}
		if (txt != null && txt.length() > 0) {
			tmpResult = findDateByType(query, txt, "hours", locale);
			if (tmpResult != null) {
				patternBuffer.append(tmpResult.pattern);
				txt = tmpResult.textEnd;
				if (txt != null && txt.length() > 0) {
					tmpResult = findDateByType(query, txt, "extra", locale);
					if (tmpResult != null) {
						patternBuffer.append(tmpResult.pattern);
						txt = tmpResult.textEnd;
					}
				}
				dateResult = new DateResult();
				dateResult.pattern = patternBuffer.toString();
				dateResult.textEnd = txt;
			}			
		}		
		return dateResult;
	}
	
	/**
	 * Tries the inventory's formats of the given type in order, each with and without a trailing
	 * tail argument. The first non-null parse decides; since result stays set after the year
	 * check's continue, the outer loop also ends after that format.
	 */
	protected DateResult findDateByType(PatternDetectionQuery query, String text, String type, Locale locale) {
		SimpleDateFormat dateFormats[] = inv.getDateFormatsByType(type);		
		DateResult dateResult = null;
		Object result[] = null;
		for (int i = 0; result == null && i < dateFormats.length; i++) {
			String pattern = dateFormats[i].toPattern();
			MessageFormat formats[] = getMessageFormatsForDate(pattern, locale);
			for (int j = 0; j < formats.length; j++) {
				try {
					result = formats[j].parse(text);									
					if (result != null && result.length > 0) {
						if (pattern.indexOf("yyyy") >= 0) {
							Matcher mat = yearPat.matcher(text);
							if (!mat.matches()) {
								continue;
							}
						}
						dateResult = new DateResult();
						dateResult.pattern = pattern;
						// Without the tail argument the array has one element and the rest is
						// taken as empty.
						dateResult.textEnd = result.length > 1 ? result[1].toString() : "";		
						break;	
					}
				} catch (Exception e) {
				}
			}
		}
		return dateResult;
	}
	
	/**
	 * Builds two formats: the date followed by {1}, which captures the rest of the text, and the
	 * date alone. A whitespace-only pattern is quoted so it reads as literal text. With a locale,
	 * argument 0 gets a SimpleDateFormat for that locale; otherwise the subformat built from the
	 * pattern string is used.
	 */
	protected MessageFormat[] getMessageFormatsForDate(String pattern, Locale locale) {
		if (pattern.trim().length() == 0) {
			pattern = "'" + pattern + "'";
		}
		// Order matters: callers try the tail-capturing format first so a partial date match still
		// reports what is left.
		ZalmerioMessageFormat formats[] = new ZalmerioMessageFormat[]{
				new ZalmerioMessageFormat("{0,date," + pattern + "}{1}"),			
                new ZalmerioMessageFormat("{0,date," + pattern + "}")
		};  
		if (locale != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
			for (int i = 0; i < formats.length; i++) {			
				ZalmerioMessageFormat zalmerioMessageFormat = formats[i];
				zalmerioMessageFormat.setFormat(0, dateFormat);
				zalmerioMessageFormat.setThrowExceptions(false);
			};
		} else {			
			for (int i = 0; i < formats.length; i++) {			
				ZalmerioMessageFormat zalmerioMessageFormat = formats[i];				
				zalmerioMessageFormat.setThrowExceptions(false);
			};			
		}
		return formats;
	}
	
	/**
	 * Splits on whitespace, keeping the separators as tokens. Each non-blank token is tried as a
	 * timestamp, then a priority, then a word regex. Unmatched tokens are gathered with the spaces
	 * between them into one string node, flushed when a matched token arrives. If "ERROR" and "42"
	 * are recognised, "ERROR foo bar 42" gives [ERROR, " ", "foo bar", " ", 42].
	 */
	protected void convertSpaceTokens(PatternDetectionQuery query, PatternNode node) {
		String text = node.getSegmentToken(); 
		// An empty string node is left alone here, which stops detection on the empty nodes this
		// class creates.
		if (text.length() == 0 && node.getPatternType() != null && node.getPatternType() == "string") {
			return;
		}
		ArrayList findList = new ArrayList();
		Pattern pat = Pattern.compile("\\s+");
		String tokens[] = splitByRegExp(pat, text);
		
		if (tokens.length > 0) {
			StringBuffer buffer = new StringBuffer();
			String lastEmptyToken = null;
			for (int i = 0; i < tokens.length; i++) {
				ArrayList list = new ArrayList();
				if (tokens[i].trim().length() > 0) {
					getTimestampNodeForWord(tokens[i], list);			
					if (list.size() == 0) {
						getPrioritiesNodeForWord(tokens[i], list, false);				
					}
					if (list.size() == 0) {
						getRegExpNodesForWord(tokens[i], list, false);
					}
				} else if (buffer.length() == 0) {	
					//space with no pending text becomes a literal
					list.add(createPatternNode(tokens[i], "literal"));					
					lastEmptyToken = null;
				} else {
					lastEmptyToken = tokens[i];
				}
				if (list.size() == 0) {
					if (tokens[i].trim().length() > 0) {
						if (lastEmptyToken != null) {
							buffer.append(lastEmptyToken);
							lastEmptyToken = null;
						}
						buffer.append(tokens[i]);
					}
				} else {
					if (buffer.length() > 0) {
						findList.add(createPatternNode(buffer.toString(), "string"));
						buffer = new StringBuffer();
					}
					if (lastEmptyToken != null) {
						findList.add(createPatternNode(lastEmptyToken, "literal"));
						lastEmptyToken = null;
					}
					findList.addAll(list);
				}
			}
			// The trailing buffer, including any held whitespace, is flushed only when something
			// matched; if nothing matched, the whole text is tried once as a priority and then
			// against the regexes that may match the whole text.
			if (findList.size() > 0 && buffer.length() > 0) {
				if (lastEmptyToken != null) {
					buffer.append(lastEmptyToken);
					lastEmptyToken = null;
				}
				findList.add(createPatternNode(buffer.toString(), "string"));
			}
			if (findList.size() == 0 && tokens.length > 0) {
				//no token matched, try the whole text
				getPrioritiesNodeForWord(text, findList, true);		
				// The timestamp check is not repeated for the whole text, only the priority and
				// regex lookups.
				if (findList.size() == 0) {
					getRegExpNodesForWord(text, findList, true);
				}
			} else if (findList.size() > 1) {
				//try merge list
				findList = checkForMergeList(findList);
			}
		} else if (text.length() == 0) {
			// An empty segment becomes a single empty string node, whose value is then copied to
			// this node.
			findList.add(createPatternNode("", "string"));
		}	
		// Two or more nodes become an option list; a single node only lends its value to this
		// node, and a null value leaves the node unchanged.
		if (findList.size() > 1) {
			node.addOption(findList);
		} else if (findList.size() == 1) {	
			PatternNode n = (PatternNode) findList.get(0);
			if (n.getPatternValue() != null) {
				node.setPatternValue(n.getPatternValue());
			}			
		}
	}
	
	/**
	 * Merges a non-literal node with the literals that follow it when each growing run of those
	 * literals occurs inside its text, and a limit-value node breaks the run. Example: [string "a
	 * b", literal " ", number "5"] becomes ["a b ", 5], because " " occurs in "a b". The input
	 * list is returned unchanged if nothing merges.
	 */
	protected ArrayList checkForMergeList(ArrayList findList) {
		ArrayList result = findList;
		PatternNode tmp = null;		
		String lastLiteral = "";
		boolean foundLiteral = false;
		ArrayList tmpList = null;
		for (int i = 0; i < result.size(); i++) {
			PatternNode node = (PatternNode) result.get(i);
			// tmp is the latest non-literal node; the first node, whatever its type, only seeds
			// it.
			if (tmp != null) {
				if (node.getPatternType() != null && node.getPatternType() == "literal") {
					lastLiteral += (node.getSegmentToken() == null ? "" : node.getSegmentToken());
					if (tmp.getSegmentToken() != null && tmp.getSegmentToken().indexOf(lastLiteral) >= 0) {
						foundLiteral = true;
					} else {
						foundLiteral = false;
					}
					if (foundLiteral) {						
						if (tmpList == null) {
							tmpList = new ArrayList();
						}
						tmpList.add(node);
					} else if (tmpList != null) {						
						if (result != findList) {
							result.addAll(tmpList);
						}				
						tmpList = null;
					}
					
				} else {
					lastLiteral = "";
					if (node.getPatternValue().isLimitValue()) {
						foundLiteral = false;
						if (tmpList != null) {
							result.addAll(tmpList);
							tmpList = null;
						}
					}
					// On the first merge the result becomes a new list holding the nodes before
					// tmp; later merges remove tmp from the end of the result instead, since it
					// was appended when it was read.
					if (foundLiteral) {					
						if (result == findList) {
							result = new ArrayList();
							int index = findList.indexOf(tmp);
							if (index > 0) {
								result.addAll(findList.subList(0, index));
							}
						} else {
							result.remove(result.size() - 1);
						}
						// A string or text tmp is extended in place, so the original node's
						// segment token changes; other types are swapped for a new string node
						// with the same text.
						if (tmp.getPatternType() != "string" && 
								tmp.getPatternType() != "text") {
							tmp = createPatternNode(tmp.getSegmentToken(), "string");
						}
						for (int j = 0; tmpList != null && j < tmpList.size(); j++) {
							PatternNode n = (PatternNode) tmpList.get(j);
							tmp.setSegmentToken(tmp.getSegmentToken() + n.getSegmentToken());
						}
						result.add(tmp);
						tmpList = null;
						foundLiteral = false;
					} else if (tmpList != null) {
						result.addAll(tmpList);
						tmpList = null;
					}
					tmp = node;
				}
				// Once the result is a separate list, every node not held as a mergeable literal
				// is copied across in order.
				if (result != findList && !foundLiteral) {
					result.add(node);
				}
			} else {
				tmp = node;
			}
		}
		if (tmpList != null) {
			if (result != findList) {
				result.addAll(tmpList);
			}				
			tmpList = null;
		}		
		return result;
	}
	
	/**
	 * Matches the whole segment against the inventory's full-text regexes, including those
	 * restricted to whole text, and applies the usual rule: several nodes become an option, one
	 * node lends its value.
	 */
	protected void convertFullText(PatternDetectionQuery query, PatternNode node) {
		String text = node.getSegmentToken();
		// An empty string node is skipped, which stops detection on the empty nodes this class
		// creates.
		if (text.length() == 0 && node.getPatternType() != null && node.getPatternType() == "string") {
			return;
		}
		ArrayList findList = new ArrayList();
		//try to match full text
		getRegExpNodesForAllText(text, findList, true);		
		if (findList.size() > 1) {
			node.addOption(findList);
		} else if (findList.size() == 1) {	
			PatternNode n = (PatternNode) findList.get(0);
			if (n.getPatternValue() != null) {
				node.setPatternValue(n.getPatternValue());
			}			
		}
	}
	
	/**
	 * Null or empty text adds nothing; otherwise the full-text regex array is used with the same
	 * matching rules as single words.
	 */
	protected void getRegExpNodesForAllText(String txt, List list, boolean allText) {
		if (txt == null || txt.length() == 0) {
			return;
		}
		PatternRegExp[] wordsRegExp = inv.getFullTextRegExp();	
		getRegExpNodesForWord(txt, list, allText, wordsRegExp);	
	}
	
	/**
	 * Null or empty words add nothing; otherwise the word regexes from the inventory are used.
	 */
	protected void getRegExpNodesForWord(String word, List list, boolean allText) {
		if (word == null || word.length() == 0) {
			return;
		}
		PatternRegExp[] wordsRegExp = inv.getWordsPatternRegExp();		
		getRegExpNodesForWord(word, list, allText, wordsRegExp);
	}
	
	/**
	 * Tries the regexes in order, skipping whole-text ones unless allText is set, and stops at the
	 * first that matches the lowercased word; substrings are cut from the original word. With no
	 * groups configured, the first capturing group that took part becomes the typed node and the
	 * text around it becomes literals. For "[INFO]" and "\[(\w+)\]" that gives "[", "INFO", "]".
	 */
	protected void getRegExpNodesForWord(String word, List list, boolean allText, PatternRegExp[] wordsRegExp) {
		if (word == null || word.length() == 0) {
			return;
		}
		
		for (int i = 0; i < wordsRegExp.length; i++) {			
			if (!wordsRegExp[i].isAllText() || allText) {
				Pattern pat = wordsRegExp[i].getPattern();
				if (pat != null) {
					String w = word.toLowerCase();
					Matcher matcher = pat.matcher(w);
					if (matcher.matches()) {						
						PatternRegExpGroup groups[] = wordsRegExp[i].getGroups();
						if (groups == null || groups.length == 0) {
							int groupCount = matcher.groupCount();
							String type = wordsRegExp[i].getResultType();
							if (type == null) {
								type = "text";
							}
							// A regex without capturing groups types the whole word.
							if (groupCount == 0) {
								PatternNode node = createPatternNode(word, type, wordsRegExp[i].getResultName());
								list.add(node);
								return;
							}
							int start = 0;
							int lastEnd = matcher.end();
							int groupStart = start;
							int groupEnd = matcher.end();
							for (int j = 1; j <= matcher.groupCount(); j++) {
								if (matcher.start(j) >= 0) {
									groupStart = matcher.start(j);
									groupEnd = matcher.end(j);
									break;
								}
							}
							if (groupStart > start) {
								// The surrounding pieces get the opposite role: literal around a
								// typed value, or string around a literal value.
								list.add(createPatternNode(word.substring(start, groupStart), type == "literal" ? 
										"string" : "literal"));					
							}
							PatternNode n = createPatternNode(word.substring(groupStart, groupEnd), type, wordsRegExp[i].getResultName());
							n.setComplete(wordsRegExp[i].isComplete());
							list.add(n);					
							if (lastEnd > groupEnd) {
								list.add(createPatternNode(word.substring(groupEnd, lastEnd), type == "literal" ? 
										"string" : "literal"));					
							}
							return;
						} else {
							// With configured groups, each entry yields at most one node, taken
							// from the first of its listed group numbers that took part; if none
							// did, the bounds stay at the whole word. No literals are added
							// between these nodes.
							for (int j = 0; j < groups.length; j++) {
								int groupsNumbers[] = groups[j].getGroupNumbers();
								if (groupsNumbers == null || groupsNumbers.length == 0) {
									continue;
								}
								int groupsNamesNumbers[] = groups[j].getGroupNameNumbers();
								String type = groups[j].getResultType();
								if (type == null) {
									type = "text";
								}
								int start = 0;
								int groupStart = start;
								int groupEnd = matcher.end();
								int g = 0;
								for (g = 0; g < groupsNumbers.length; g++) {
									if (matcher.start(groupsNumbers[g]) >= 0) {
										groupStart = matcher.start(groupsNumbers[g]);
										groupEnd = matcher.end(groupsNumbers[g]);
										break;
									}
								}
								// ignoreEmpty drops entries whose group matched an empty span.
								if (!groups[j].isIgnoreEmpty() || groupStart != groupEnd) {
									String name = groups[j].getResultName();
									if (groupsNamesNumbers != null && groupsNamesNumbers.length > 0 && g < groupsNamesNumbers.length) {
										// A name read from a name group replaces the configured
										// name when it is not blank; it comes from the lowercased
										// copy, so it is lowercase.
										String tmpName = matcher.group(groupsNamesNumbers[g]);
										if (tmpName != null && tmpName.trim().length() > 0) {
											name = tmpName;
										}
									}
									PatternNode n = createPatternNode(word.substring(groupStart, groupEnd), type, name);
									n.setComplete(wordsRegExp[i].isComplete() || groups[j].isComplete());
									list.add(n);
								}
							}
							return;
						}
					}
				}
			}
		}
	}
	/**
	 * Uses only the first priority the inventory lists for the word, and adds nothing if there is
	 * none or the helper returns null.
	 */
	protected void getPrioritiesNodeForWord(String word, List list, boolean allWord) {
		String priorities[] = inv.getPrioritiesList(word);
		if (priorities != null && priorities.length > 0) {
			PatternNode n = createPatternPriorityNode(word, priorities[0]); 
			if (n != null) {
				list.add(n);
			}
		}
	}
	
	/**
	 * Accepts only digits with at most one dot; anything else, or an empty integer part such as
	 * ".5", returns null. The integer part is tested against a window from 3 years ago to 30 days
	 * ahead, in milliseconds and then in seconds. The node is both added to the list and returned.
	 */
	protected PatternNode getTimestampNodeForWord(String word, List list) {
		StringBuffer startBuffer = new StringBuffer();
		StringBuffer endBuffer = new StringBuffer();
		boolean findDot = false;
		PatternNode n = null;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (c == '.') {
				if (findDot) {
					return null;
				}
				findDot = true;
			} else if (!Character.isDigit(c)) {
				return null;
			} else if (findDot) {
				endBuffer.append(c);
			} else {
				startBuffer.append(c);
			}
		}
		
		long startTime = -1;
		long endTime = -1;
		try {
			startTime = Long.parseLong(startBuffer.toString());
		} catch (Exception e) {
			return null;
		}
		if (endBuffer.length() > 0) {
			try {
				endTime = Long.parseLong(endBuffer.toString());
			} catch (Exception e) {
				return null;
			}
		}
		if (startTime > 0) {
			long currTime = System.currentTimeMillis();
			long maxTimeMS = currTime + 30l * 24 * 3600 * 1000;
			long minTimeMS = currTime - 3l * 365 * 24 * 3600 * 1000;
			long maxTimeSec = maxTimeMS / 1000;
			long minTimeSec = minTimeMS / 1000;
			
			long product = -1;
			String format = "";
			// The millisecond and seconds windows are 1000 times apart and do not overlap, so each
			// value fits at most one reading.
			if (startTime >= minTimeMS && startTime <= maxTimeMS) {
				product = 1;
				format = "MM/dd/yyyy HH:mm:ss";
			} else if (startTime >= minTimeSec && startTime <= maxTimeSec) {
				// For a seconds value, a fraction between 0 and 999 gives product 1; no fraction,
				// which leaves endTime at -1, or a larger one gives product 1000.
				if (endTime >= 0 && endTime < 1000) {
					product = 1;
				} else {
					product = 1000;
				}
				format = "MM/dd/yyyy HH:mm:ss.SSS";
			}
			
			if (product > 0) {
				n = createPatternTimestampNode(word, format, null, "timestamp", product);
				if (n != null) {
					list.add(n);
				}
			}			
		}
		return n;
	}
	
	/**
	 * Splits on tab characters and types each tab as "tab"; a text with no tab gives an empty list
	 * and no option.
	 */
	protected void convertTabTokens(PatternDetectionQuery query, PatternNode node) {
		String text = node.getSegmentToken(); 
		ArrayList findList = new ArrayList();
		Pattern pat = Pattern.compile("\\\t");
		splitNodesByRegExp(pat, text, findList, node, "tab");		
		if (findList.size() > 1) {
			node.addOption(findList);
		}
	}
	
	/**
	 * Each dotted quad becomes a complete string node, so it is not split further. The text before
	 * each one is detected at once through addToList, and the text after the last becomes a plain
	 * string for the child pass. An address alone gives one node and no option.
	 */
	protected void convertIpTokens(PatternDetectionQuery query, PatternNode node) {
		String text = node.getSegmentToken(); 
		ArrayList findList = new ArrayList();
		Matcher matcher = ipPattern.matcher(text);
		int lastEnd = 0;
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			int start = matcher.start();			
			if (start > lastEnd) {
				buffer.append(text.substring(lastEnd, start));
			}
			lastEnd = matcher.end();
			if (buffer.length() > 0) {
				addToList(query, buffer.toString(), findList);
				buffer.setLength(0);
			}	
			PatternNode n = createPatternNode(text.substring(start, lastEnd), "string");
			n.setComplete(true);
			findList.add(n);
		}
		// Text after the last address is kept only when at least one address was found.
		if (lastEnd > 0 && lastEnd < text.length()) {			
			findList.add(createPatternNode(text.substring(lastEnd), "string"));
		}
		if (findList.size() > 1) {
			node.addOption(findList);
		}
	}
	
	/**
	 * Detects the text, then follows the last node of each first option down to the deepest
	 * trailing leaf. If that leaf is not a literal, block, date or tab, its text is split on
	 * single whitespace characters, and two or more pieces replace its options. Otherwise, when
	 * findList holds one node already, the leaf takes that node's value.
	 */
	protected void addToList(PatternDetectionQuery query, String text, ArrayList findList) {
		if (text.length() > 0) {			
			PatternNode n = createPatternNode(text, "string");
			detectPattern(query, n);
			PatternNode tmpNode = n;
			List l;
			while (tmpNode != null && tmpNode.getOptionsCount() > 0) {
				l = tmpNode.getOptionAt(0);
				if (l.size() <= 0) {
					break;
				}
				tmpNode = (PatternNode) l.get(l.size() - 1);
			}
			if (tmpNode != null) {
				String type = tmpNode.getPatternType();
				if (type == null || !(type.equals("literal") || 
						type.equals("block") ||
						type.equals("date") ||
						type.equals("tab"))) {
					String token = tmpNode.getSegmentToken();
					ArrayList list = new ArrayList();
					Pattern pat = Pattern.compile("\\s");		
					splitNodesByRegExp(pat, token, list, tmpNode, "literal");
					if (list.size() > 1) {							
						tmpNode.clearOptions();
						tmpNode.addOption(list);
					} else if (findList.size() == 1) {
						PatternNode n1 = (PatternNode) findList.get(0);
						tmpNode.setPatternValue(n1.getPatternValue());
					}
				}
			}
			
			findList.add(n);
		}
	}
	
	/**
	 * Finds balanced blocks for the configured pairs, counting nested openers of the same pair
	 * until the matching closer. Spaces just before the opener and after the closer become
	 * literals, and the text before the block may yield a block name. For "a [b] c" with pair "["
	 * "]", the result is ["a", " ", block "[b]", " ", "c"].
	 */
	protected void convertBlockTokens(PatternDetectionQuery query, PatternNode node) {
		String text = node.getSegmentToken(); 
		ArrayList findList = new ArrayList();
		int lastIndex = 0;
		int pairIndex = -1;
		int startIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (pairIndex == -1) {
				for (int j = 0; j < blockPairs.length; j++) {
					// The length check keeps the comparison from reading past the end when a
					// multi-character opener starts near the end.
					if (c == blockPairs[j].first.charAt(0) && blockPairs[j].first.length() <= text.length() - i) {
						boolean equals = true;
						for (int k = 1; k < blockPairs[j].first.length(); k++) {
							if (blockPairs[j].first.charAt(k) != text.charAt(i + k)) {
								equals = false;
								break;
							}							
						}
						if (!equals) {
							continue;
						}
						// Once an opener is found, pairIndex stays set until its closer is found;
						// if none is found, no later opener in the text is examined.
						pairIndex = j;
						startIndex = i;
						int count = 1;
						String first = blockPairs[j].first;
						String second = blockPairs[j].second;
						for (int k = i + first.length(); k < text.length(); k++) {
							char ch = text.charAt(k);
							if (ch == second.charAt(0) && second.length() <= text.length() - k) {							
								equals = true;
								for (int b = 1; b < second.length(); b++) {									
									if (second.charAt(b) != text.charAt(k + b)) {
										equals = false;
										break;
									}
									
								}
								if (equals && --count == 0) {
									String beforeText = null;
									String name = null;
									StringBuffer startBuffer = new StringBuffer();
									if (lastIndex < startIndex) {
										while (startIndex > lastIndex && text.charAt(startIndex - 1) == ' ') {
											startBuffer.append(' ');
											startIndex--;
										}
									}
									if (lastIndex < startIndex) {
										beforeText = text.substring(lastIndex, startIndex);		
										String groupMatch = null;
										if (beforeText != null) {
											// A name pattern that matches the whole text before
											// the block supplies the name in group 2, and group 1,
											// the matched tail, is cut from that text and emitted
											// as a literal.
											for (int index = 0; index < blockNamePattern.length; index++) {
												Matcher match = blockNamePattern[index].matcher(beforeText);
												if (match.matches()) {
													name = match.group(2);
													if (name != null) {
														groupMatch = match.group(1);
														if (beforeText.length() > groupMatch.length()) {
															beforeText = beforeText.substring(0, beforeText.length() - groupMatch.length());
														} else {
															beforeText = null;
														}
														break;
													}										
												}
											}
										}
										if (beforeText != null) {
											findList.add(createPatternNode(beforeText, "string"));
										}
										if (groupMatch != null) {
											findList.add(createPatternNode(groupMatch, "literal"));
										}										
									}
									
									if (startBuffer.length() > 0) {
										findList.add(createPatternNode(startBuffer.toString(), "literal"));
									}
									StringBuffer endBuffer = new StringBuffer();
									for (int index = k + second.length(); index < text.length(); index++) {
										char endCh = text.charAt(index);
										if (endCh == ' ') {
											endBuffer.append(endCh);
										} else {
											break;
										}
									}
									// Scanning resumes after the closer and its trailing spaces.
									lastIndex = k + second.length() + endBuffer.length();	
									i = lastIndex - 1;
									// A block that spans the whole text with no leading spaces,
									// such as "[b]", is emitted as opener literal, inner string
									// and closer literal, so the node does not turn into the same
									// block again. The inner string is complete when blank and
									// takes the block name or this node's name.
									if (startIndex != 0 || k + second.length() != text.length() || startBuffer.length() != 0) {
										String nodeText = text.substring(startIndex + startBuffer.length(), k + second.length());
										PatternNode blockNode = createPatternBlockNode(nodeText, blockPairs[j]);
										if (name != null && name.length() > 0 && blockNode.getPatternValue() != null) {
											blockNode.getPatternValue().setName(name);
										}
										findList.add(blockNode);
									} else {
										findList.add(createPatternNode(first, "literal"));
										if (k >= startIndex + first.length() + startBuffer.length()) {
											String blockText = "";
											if (k != startIndex + first.length() + startBuffer.length()) {
												blockText = text.substring(startIndex + first.length() + startBuffer.length(), k);											
											}
											PatternNode n = createPatternNode(blockText, "string");
											if (blockText.trim().length() == 0) {
												n.setComplete(true);
											}
											if (name != null) {
												n.getPatternValue().setName(name);
											} else {
												name = node.getPatternValue() == null ? null : node.getPatternValue().getName();
												if (name != null && name.length() > 0) {
													n.getPatternValue().setName(name);
												}
											}
											findList.add(n);
										}
										findList.add(createPatternNode(second, "literal"));
									}
									if (endBuffer.length() > 0) {
										findList.add(createPatternNode(endBuffer.toString(), "literal"));
									}
									pairIndex = -1;
									// Setting j to the array length also ends the loop over pairs,
									// so scanning moves on from the new position.
									j = blockPairs.length;
									break;
								}
							} else if (ch == first.charAt(0) && first.length() <= text.length() - k) {
								equals = true;
								for (int b = 1; b < first.length(); b++) {									
									if (first.charAt(b) != text.charAt(k + b)) {
										equals = false;
										break;
									}									
								}
								if (equals) {
									k += first.length();
									count++;
								}
							}
						}
					}
				}
			}
		}
		// Text after the last block becomes a string node only when at least one block was closed.
		if (lastIndex > 0 && lastIndex < text.length()) {			
			findList.add(createPatternNode(text.substring(lastIndex), "string"));
		}
		if (findList.size() > 1) {
			node.addOption(findList);
		}
	}
	
	/**
	 * Pieces between matches take the node's type, or "string" when it has none. Each match, or
	 * its first participating group, takes sepType, and the rest of the match becomes literals. A
	 * text with no match adds nothing, which callers detect through a list size of 1 or less.
	 */
	protected void splitNodesByRegExp(Pattern pattern, String text, List list, PatternNode node, String sepType) {
		Matcher matcher = pattern.matcher(text);
		int lastEnd = -1;
		if (sepType == null) {
			sepType = "string";
		}
		String defType = node.getPatternType();
		if (defType == null) {
			defType = "string";
		} else if (defType == "text") {
			defType = "text";
		}
		while (matcher.find()) {
			int start = matcher.start();
			if (lastEnd == -1) {
				lastEnd = 0;
			}
			if (start > lastEnd) {
				list.add(createPatternNode(text.substring(lastEnd, start), defType));
			}
			lastEnd = matcher.end();
			
			int groupStart = start;
			int groupEnd = lastEnd;
			for (int i = 1; i <= matcher.groupCount(); i++) {
				if (matcher.start(i) >= 0) {
					groupStart = matcher.start(i);
					groupEnd = matcher.end(i);
					break;
				}				
			}
			if (groupStart > start) {
				list.add(createPatternNode(text.substring(start, groupStart), "literal"));					
			}
			list.add(createPatternNode(text.substring(groupStart, groupEnd), sepType));						
			if (lastEnd > groupEnd) {
				list.add(createPatternNode(text.substring(groupEnd, lastEnd), "literal"));					
			}
		}
		if (lastEnd > 0 && lastEnd < text.length()) {			
			list.add(createPatternNode(text.substring(lastEnd), defType));
		}
	}
	
	/**
	 * The string form of the splitter: "a  b" on \s+ gives "a", "  ", "b". When nothing matches,
	 * the whole text comes back as the only element.
	 */
	protected String[] splitByRegExp(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		int lastEnd = -1;
		ArrayList list = new ArrayList();
		
		while (matcher.find()) {
			int start = matcher.start();
			if (lastEnd == -1) {
				lastEnd = 0;
			}
			if (start > lastEnd) {
				list.add(text.substring(lastEnd, start));
			}
			lastEnd = matcher.end();
			
			int groupStart = start;
			int groupEnd = lastEnd;
			for (int i = 1; i <= matcher.groupCount(); i++) {
				if (matcher.start(i) >= 0) {
					groupStart = matcher.start(i);
					groupEnd = matcher.end(i);
					break;
				}				
			}
			if (groupStart > start) {
				list.add(text.substring(start, groupStart));
			}
			list.add(text.substring(groupStart, groupEnd));						
			if (lastEnd > groupEnd) {
				list.add(text.substring(groupEnd, lastEnd));
			}
		}
		// The tail after the last match is added only when a match exists and ends before the end
		// of the text.
		if (lastEnd > 0 && lastEnd < text.length()) { 
			list.add(text.substring(lastEnd));
		}
		if (list.size() == 0) {
			list.add(text);
		}
		
		return (String[]) list.toArray(new String[list.size()]);
	}
	protected PatternNode createPatternNode(String text, String type) {
		return createPatternNode(text, type, null);
	}
	protected PatternNode createPatternNode(String text, String type, String name) {
		return PatternDetectionHelper.createPatternNode(text, type, name);
	}
	/**
	 * A locale equal to the JVM default is passed on as null, so date nodes only record a locale
	 * that differs from the default.
	 */
	protected PatternNode createPatternDateNode(String text, String pattern, Locale locale, String name) {
		if (locale != null && locale.equals(Locale.getDefault())) {
			locale = null;
		}
		return PatternDetectionHelper.createPatternDateNode(text, pattern, locale, name);
	}
	protected PatternNode createPatternTimestampNode(String text, String pattern, Locale locale, String name, long product) {
		return PatternDetectionHelper.createPatternTimestampNode(text, pattern, locale, name, product);
	}
	
	protected PatternNode createPatternPriorityNode(String text, String priorities) {
		return PatternDetectionHelper.createPatternPriorityNode(text, priorities);
	}
	/**
	 * Public and static, so block nodes can be built without a detector instance; like the other
	 * factories it delegates to PatternDetectionHelper.
	 */
	public static PatternNode createPatternBlockNode(String text, PatternPair pair) {
		return PatternDetectionHelper.createPatternBlockNode(text, pair);
	}	
	/**
	 * Receives the parse failures caught in the timestamp branch of findDate0 and in
	 * getCombinedDateTokensMatchers; those failures are logged and not rethrown.
	 */
	protected final static Logger log = Logger.getLogger(SinglePatternDetection.class);
}
