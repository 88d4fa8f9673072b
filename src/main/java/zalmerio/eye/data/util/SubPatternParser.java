/*
 * Parses text entries against configurable MessageFormat patterns: a main pattern with ordered
 * fallbacks, a partial pattern and a partial-end pattern, each with its own fallbacks, plus a date
 * extractor. Configuration comes from an XML element. The ZalmerioFormat children are built first,
 * so every pattern created afterwards gets them bound to their argument indexes. getConfiguration
 * writes the same tags back. Each parse method tries the primary pattern and then the fallbacks in
 * array order, returning the first non-null result or null, while date parsing resolves its format
 * lazily from the main pattern text or the indexed date formats.
 */
package zalmerio.eye.data.util;

import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.util.formats.ZalmerioDateFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class SubPatternParser extends Configurator {

	public static final String SUB_PATTERN_TAG = "SubPatternParser";
	public static final String PATTERN_TAG = "Pattern";
	public static final String SECONDERY_PATTERN_TAG = "SeconderyPattern";
	public static final String SECONDERY_PARTIAL_PATTERN_TAG = "SeconderyPartialPattern";
	public static final String SECONDERY_PARTIAL_END_PATTERN_TAG = "SeconderyPartialEndPattern";
	public static final String PARTIAL_PATTERN_TAG = "PartialPattern";
	public static final String PARTIAL_END_PATTERN_TAG = "PartialEndPattern";
	public static final String PATTERN_IS_MULTI_ENTRIES_ATT = "isMultiEntries";
	public static final String PATTERN_IS_EMPTINESS_ATT = "isEmptiness";

	/**
	 * Main pattern; while it is null, parseForPattern still reaches the fallbacks because the
	 * failed parse on a null format is caught and turned into null.
	 */
	protected MessageFormat pattern;

	/**
	 * Source text of the main pattern; updateDateFormat searches it for a {n,date,...} element.
	 */
	protected String patternString;

	/**
	 * Fallbacks for the main pattern, tried in index order; both constructors start all three
	 * fallback arrays empty so the count getters work before configuration.
	 */
	protected MessageFormat[] seconderyPatterns;

	protected MessageFormat partialPattern;

	protected MessageFormat[] seconderyPartialPatterns;

	protected MessageFormat partialEndPattern;

	protected MessageFormat[] seconderyPartialEndPatterns;

	/**
	 * Both flags default here and change only through the setters or the XML attributes; this
	 * class stores them but does not read them while parsing.
	 */
	protected boolean isMultiEntries = true;

	protected boolean isEmptiness = false;

	/**
	 * Bound into every pattern by argument index; the empty initial array binds nothing.
	 */
	protected ZalmerioFormat[] zalmerioFormats = new ZalmerioFormat[0];

	/**
	 * Set after the first updateDateFormat call, so resolution is attempted only once even when no
	 * date format was found.
	 */
	protected boolean dateFormatSet = false;

	/**
	 * Built from the date pattern and used by parseDate to locate the date text inside an entry.
	 */
	protected Pattern dateRegExpPattern = null;

	/**
	 * Either a SimpleDateFormat built from the pattern text or one of the configured
	 * ZalmerioDateFormat instances.
	 */
	protected Format dateFormat = null;

	public SubPatternParser() {
		seconderyPatterns = new MessageFormat[0];
		seconderyPartialPatterns = new MessageFormat[0];
		seconderyPartialEndPatterns = new MessageFormat[0];
	}

	public SubPatternParser(String pattern) {
		seconderyPatterns = new MessageFormat[0];
		seconderyPartialPatterns = new MessageFormat[0];
		seconderyPartialEndPatterns = new MessageFormat[0];
		setPattern(pattern);
	}

	@Override
	public String getTagName() {
		return SUB_PATTERN_TAG;
	}

	@Override
	protected String getInstanceKey() {
		return "subPatternParser";
	}

	@Override
	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	/**
	 * Patterns and formats are read before the two flag attributes. A missing attribute reads as
	 * an empty string in DOM, so the current value is kept. Any non-empty value other than "true"
	 * sets the flag false.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);
		setPatternsConfiguration(elem, lbmRequest);
		String str = elem.getAttribute(PATTERN_IS_MULTI_ENTRIES_ATT);
		if (str != null && str.length() > 0) {
			setIsMultiEntries(str.equals("true"));
		}
		str = elem.getAttribute(PATTERN_IS_EMPTINESS_ATT);
		if (str != null && str.length() > 0) {
			setEmptiness(str.equals("true"));
		}
	}

	/**
	 * Formats must be stored before any pattern is created, because createPattern binds whichever
	 * formats are current at that moment.
	 */
	protected void setPatternsConfiguration(Element elem, LbmRequest lbmRequest) {

		List formatsList = XMLUtil.getChildsElementsByTagName(elem, "ZalmerioFormat");
		int count = formatsList.size();
		ArrayList formatsResultList = new ArrayList();
		Element formatElem = null;
		Format format = null;
		for (int i=0; i<count; i++) {
			formatElem = (Element) formatsList.get(i);
			// Elements for which createInstance yields null are skipped, so the format array can
			// be shorter than the element list.
			format = (ZalmerioFormat) Configurator.createInstance(formatElem);
			if (format != null) {
				((ZalmerioFormat) format).setConfiguration(formatElem, lbmRequest);
				formatsResultList.add(format);
			}
		}
		setZalmerioFormats((ZalmerioFormat[]) formatsResultList.toArray(
				new ZalmerioFormat[formatsResultList.size()]));

		// Only the first Pattern element is used, and an empty one leaves the current main pattern
		// unchanged.
		Element patternElem = XMLUtil.getFirstElementByTagName(elem, PATTERN_TAG);
		if (patternElem != null) {
			Node node = patternElem.getFirstChild();
			if (node != null) {
				String str = node.getNodeValue();
				if (str != null && str.length() > 0) {
					setPattern(str);
				}
			}
		}

		// The whole fallback array is replaced in document order, so earlier fallbacks are dropped
		// even when no such element is present.
		List seconderyPatternsList = XMLUtil.getChildsElementsByTagName(elem, SECONDERY_PATTERN_TAG);

		count = seconderyPatternsList.size();
		String[] seconderyPatterns = new String[count];

		Element seconderyPatternElem;
		for (int i=0; i<count; i++) {
			seconderyPatternElem = (Element) seconderyPatternsList.get(i);
			// The child node is read without a null check, so every fallback element is expected
			// to contain text.
			seconderyPatterns[i] = seconderyPatternElem.getFirstChild().getNodeValue();
		}
		setSeconderyPatterns(seconderyPatterns);

		// Partial and partial-end patterns are replaced only when present and non-empty, while
		// their fallback arrays are always replaced.
		Element partialPatternElem = XMLUtil.getFirstElementByTagName(elem, PARTIAL_PATTERN_TAG);
		if (partialPatternElem != null) {
			String str = partialPatternElem.getFirstChild().getNodeValue();
			if (str != null && str.length() > 0) {
				setPartialPattern(str);
			}
		}

		seconderyPatternsList = XMLUtil.getChildsElementsByTagName(elem, SECONDERY_PARTIAL_PATTERN_TAG);

		count = seconderyPatternsList.size();
		seconderyPatterns = new String[count];

		for (int i=0; i<count; i++) {
			seconderyPatternElem = (Element) seconderyPatternsList.get(i);
			seconderyPatterns[i] = seconderyPatternElem.getFirstChild().getNodeValue();
		}
		setSeconderyPartialPatterns(seconderyPatterns);

		Element partialEndPatternElem = XMLUtil.getFirstElementByTagName(elem, PARTIAL_END_PATTERN_TAG);
		if (partialEndPatternElem != null) {
			String str = partialEndPatternElem.getFirstChild().getNodeValue();
			if (str != null && str.length() > 0) {
				setPartialEndPattern(str);
			}
		}

		seconderyPatternsList = XMLUtil.getChildsElementsByTagName(elem, SECONDERY_PARTIAL_END_PATTERN_TAG);

		count = seconderyPatternsList.size();
		seconderyPatterns = new String[count];

		for (int i=0; i<count; i++) {
			seconderyPatternElem = (Element) seconderyPatternsList.get(i);
			seconderyPatterns[i] = seconderyPatternElem.getFirstChild().getNodeValue();
		}
		setSeconderyPartialEndPatterns(seconderyPatterns);

	}

	@Override
	public Element getConfiguration(Document doc) {
		// Attributes come first, then pattern tags in the fixed order main, fallbacks, partial,
		// its fallbacks, partial-end, its fallbacks, and finally the format elements.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(PATTERN_IS_MULTI_ENTRIES_ATT, String.valueOf(isMultiEntries()));
		elem.setAttribute(PATTERN_IS_EMPTINESS_ATT, String.valueOf(isEmptiness()));
		appendPatternsConfiguration(doc, elem);
		return elem;
	}

	protected void appendPatternsConfiguration(Document doc, Element parent) {
		Element elem = null;
		if (getPattern() != null) {
			elem = doc.createElement(PATTERN_TAG);
			// Text comes from MessageFormat.toPattern, which regenerates the pattern, so it may
			// differ character for character from the configured string.
			elem.appendChild(doc.createTextNode(getPatternStr()));
			parent.appendChild(elem);
		}

		for (int i=0; i<getSeconderyPatternsCount(); i++) {
			elem = doc.createElement(SECONDERY_PATTERN_TAG);
			elem.appendChild(doc.createTextNode(getSeconderyPatternStrAt(i)));
			parent.appendChild(elem);
		}

		if (getPartialPattern() != null) {
			elem = doc.createElement(PARTIAL_PATTERN_TAG);
			elem.appendChild(doc.createTextNode(getPartialPatternStr()));
			parent.appendChild(elem);
		}

		for (int i=0; i<getSeconderyPartialPatternsCount(); i++) {
			elem = doc.createElement(SECONDERY_PARTIAL_PATTERN_TAG);
			elem.appendChild(doc.createTextNode(getSeconderyPartialPatternStrAt(i)));
			parent.appendChild(elem);
		}

		if (getPartialEndPattern() != null) {
			elem = doc.createElement(PARTIAL_END_PATTERN_TAG);
			elem.appendChild(doc.createTextNode(getPartialEndPatternStr()));
			parent.appendChild(elem);
		}

		for (int i=0; i<getSeconderyPartialEndPatternsCount(); i++) {
			elem = doc.createElement(SECONDERY_PARTIAL_END_PATTERN_TAG);
			elem.appendChild(doc.createTextNode(getSeconderyPartialEndPatternStrAt(i)));
			parent.appendChild(elem);
		}

		// Formats whose getConfiguration returns null are left out of the output.
		if (zalmerioFormats != null) {
			for (int i=0; i<zalmerioFormats.length; i++) {
				elem = zalmerioFormats[i].getConfiguration(doc);
				if (elem != null) {
					parent.appendChild(elem);
				}
			}
		}

	}

	/**
	 * Each string goes through createPattern, so the formats current at this call are bound; the
	 * same holds for the other two fallback setters.
	 */
	public void setSeconderyPatterns(String[] patterns) {
		seconderyPatterns = new MessageFormat[patterns.length];
		for (int i=0; i<seconderyPatterns.length; i++) {
			seconderyPatterns[i] = createPattern(patterns[i]);
		}
	}

	/**
	 * Only the first updateDateFormat call reads the stored text, so later calls do not change
	 * date detection.
	 */
	public void setPattern(String pattern) {
		this.patternString = pattern;
		this.pattern = createPattern(pattern);
	}

	public MessageFormat getPattern() {
		return pattern;
	}

	public String getPatternStr() {
		// Throws NullPointerException when no main pattern has been set.
		return getPattern().toPattern();
	}

	/**
	 * Exceptions are switched off and the configured ZalmerioFormats are bound to their argument
	 * indexes before the pattern is used.
	 */
	protected MessageFormat createPattern(String pattern) {
		ZalmerioMessageFormat result = new ZalmerioMessageFormat(pattern);
		result.setThrowExceptions(false);
		updateZalmerioFormats(result);
		return result;
	}

	/**
	 * Binds each format whose message index is non-negative via setFormatByArgumentIndex, which
	 * applies it to every element using that index and ignores it when the pattern lacks the
	 * index. When two formats share an index, the later one in the array wins.
	 */
	protected void updateZalmerioFormats(MessageFormat result) {
		if (result == null) {
			return;
		}
		if (zalmerioFormats != null) {
			for (int i=0; i<zalmerioFormats.length; i++) {
				if (zalmerioFormats[i] != null && zalmerioFormats[i].getMessageIndex() >= 0) {
					result.setFormatByArgumentIndex(zalmerioFormats[i].getMessageIndex(), zalmerioFormats[i]);
				}
			}
		}
	}

	public int getSeconderyPatternsCount() {
		return seconderyPatterns.length;
	}

	public MessageFormat getSeconderyPatternAt(int index) {
		return seconderyPatterns[index];
	}

	public String getSeconderyPatternStrAt(int index) {
		return seconderyPatterns[index].toPattern();
	}

	/**
	 * Only the compiled form is kept and patternString is untouched, so date detection never looks
	 * at the partial pattern.
	 */
	public void setPartialPattern(String pattern) {
		partialPattern = createPattern(pattern);
	}

	public MessageFormat getPartialPattern() {
		return partialPattern;
	}

	public String getPartialPatternStr() {
		return partialPattern.toPattern();
	}

	/**
	 * When this is false, parseForPartialPattern returns null at once without trying any
	 * fallbacks.
	 */
	public boolean isUsedPartialPattern() {
		return getPartialPattern() != null;
	}

	/**
	 * Like the other setters, the configured ZalmerioFormats are bound here; a later
	 * setZalmerioFormats call rebinds them.
	 */
	public void setPartialEndPattern(String pattern) {
		ZalmerioMessageFormat result = new ZalmerioMessageFormat(pattern);
		result.setThrowExceptions(false);
		updateZalmerioFormats(result);
		partialEndPattern = result;
	}

	public MessageFormat getPartialEndPattern() {
		return partialEndPattern;
	}

	public String getPartialEndPatternStr() {
		return partialEndPattern.toPattern();
	}

	public boolean isUsedPartialEndPattern() {
		return getPartialEndPattern() != null;
	}

	public void setIsMultiEntries(boolean state) {
		isMultiEntries = state;
	}

	public boolean isMultiEntries() {
		return isMultiEntries;
	}

	public void setEmptiness(boolean state) {
		isEmptiness = state;
	}

	public boolean isEmptiness() {
		return isEmptiness;
	}

	/**
	 * Counts format elements in pattern order, whereas the next method counts argument slots. For
	 * the pattern {1} {1} {0} this gives 3 and the next gives 2.
	 */
	public int getCurrentPatternFieldsCount() {
		return getPattern().getFormats().length;
	}

	public int getCurrentPatternFieldsByIndexCount() {
		return getPattern().getFormatsByArgumentIndex().length;

	}

	/**
	 * Stops at the first non-null result; returns null when neither the main pattern nor any
	 * fallback parses.
	 */
	public Object[] parseForPattern(String entry) {
		Object[] result = parseForPattern(entry, getPattern());
		int i = 0;
		while (result == null && i < getSeconderyPatternsCount()) {
			result = parseForPattern(entry, getSeconderyPatternAt(i));
			i++;
		}
		return result;
	}

	/**
	 * Any exception, whether a ParseException or one from a null format, becomes null so the
	 * caller moves on to the next pattern.
	 */
	private Object[] parseForPattern(String entry, MessageFormat format) {
		try {
			return format.parse(entry);
		}
		catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Same fallback order as parseForPattern, but over the partial pattern and its fallbacks.
	 */
	public Object[] parseForPartialPattern(String entry) {
		try {
			if (!isUsedPartialPattern()) {
				return null;
			}
			Object[] result = parseForPattern(entry, getPartialPattern());
			int i = 0;
			while (result == null && i < getSeconderyPartialPatternsCount()) {
				result = parseForPattern(entry, getSeconderyPartialPatternAt(i));
				i++;
			}
			return result;
		}
		catch (Exception exc) {
			return null;
		}
	}

	/**
	 * Same scheme for the partial-end pattern and its fallbacks, again returning null at once when
	 * none is set.
	 */
	public Object[] parseForPartialEndPattern(String entry) {
		try {
			if (!isUsedPartialEndPattern()) {
				return null;
			}
			Object[] result = parseForPattern(entry, getPartialEndPattern());
			int i = 0;
			while (result == null && i < getSeconderyPartialEndPatternsCount()) {
				result = parseForPattern(entry, getSeconderyPartialEndPatternAt(i));
				i++;
			}
			return result;
		}
		catch (Exception exc) {
			return null;
		}
	}

	public ZalmerioFormat[] getZalmerioFormats() {
		return zalmerioFormats;
	}

	/**
	 * Rebinds the new formats into every existing pattern. Indexes not covered by the new array
	 * keep the formats bound earlier.
	 */
	public void setZalmerioFormats(ZalmerioFormat[] zalmerioFormats) {
		this.zalmerioFormats = zalmerioFormats;
		updateZalmerioFormats(pattern);
		updateZalmerioFormats(partialPattern);
		updateZalmerioFormats(partialEndPattern);
		if (seconderyPatterns != null) {
			for (int i=0; i<seconderyPatterns.length; i++) {
				updateZalmerioFormats(seconderyPatterns[i]);
			}
		}
		if (seconderyPartialPatterns != null) {
			for (int i=0; i<seconderyPartialPatterns.length; i++) {
				updateZalmerioFormats(seconderyPartialPatterns[i]);
			}
		}
		if (seconderyPartialEndPatterns != null) {
			for (int i=0; i<seconderyPartialEndPatterns.length; i++) {
				updateZalmerioFormats(seconderyPartialEndPatterns[i]);
			}
		}
	}

	public void setSeconderyPartialEndPatterns(String[] patterns) {
		seconderyPartialEndPatterns = new MessageFormat[patterns.length];
		for (int i=0; i<seconderyPartialEndPatterns.length; i++) {
			seconderyPartialEndPatterns[i] = createPattern(patterns[i]);
		}
	}

	public void setSeconderyPartialPatterns(String[] patterns) {
		seconderyPartialPatterns = new MessageFormat[patterns.length];
		for (int i=0; i<seconderyPartialPatterns.length; i++) {
			seconderyPartialPatterns[i] = createPattern(patterns[i]);
		}
	}

	/**
	 * Resolves the date format once, either from a {n,date,...} element of the
	 * main pattern or from the first indexed ZalmerioDateFormat.
	 */
	public void updateDateFormat() {
		// Once resolved, later calls return here, so a pattern set afterwards does not change the
		// date format.
		if (dateFormatSet || dateFormat != null) {
			return;
		}
		// Requires an explicit style: in "{0,date,yyyyMMdd} {1}" group 1 is "yyyyMMdd", while
		// "{0,date}" has no second comma and does not match.
		Pattern p = Pattern.compile("\\{\\d+,date,([^}]*)\\}");
		Matcher m = p.matcher(patternString != null ? patternString : "");
		String datePattern = null;
		if (m.find()) {
			datePattern = m.group(1);
			if (datePattern != null && datePattern.length() > 0) {
				dateFormat = new SimpleDateFormat(datePattern);
			}
		}
		else if (zalmerioFormats != null) {
			ZalmerioFormat f;
			for (int i=0; i<zalmerioFormats.length; i++) {
				f = zalmerioFormats[i];
				if (f != null && f.getMessageIndex() >= 0
						&& f instanceof ZalmerioDateFormat) {
					dateFormat = (ZalmerioDateFormat) f;
					datePattern = ((ZalmerioDateFormat) dateFormat).getPattern();
					break;
				}
			}
		}
		if (datePattern != null && datePattern.length() > 0) {
			// If DateUtil yields no regex, parseDate returns null even though dateFormat may be
			// set.
			String dateRegExp = DateUtil.convertDatePatternToRegExp(datePattern);
			if (dateRegExp != null) {
				dateRegExpPattern = Pattern.compile(dateRegExp);
			}
		}
		dateFormatSet = true;
	}

	public Object[] parseDate(String entry) {
		return parseDate(entry, -1);
	}

	/**
	 * A maxChars of 0 returns null, a negative value searches the whole entry, and a positive one
	 * searches only that many leading characters. Match offsets still fit the full entry because
	 * the searched text is its prefix, and the text after the match is taken from the full entry.
	 */
	public Object[] parseDate(String entry, int maxChars) {

		if (maxChars == 0) {
			return null;
		}

		Object[] result = null;
		updateDateFormat();
		if (dateFormat != null && dateRegExpPattern != null) {
			Matcher m = dateRegExpPattern.matcher((maxChars > 0 && entry.length() > maxChars)
					? entry.substring(0, maxChars)
					: entry
					);
			if (m.find()) {
				String firstPart = null;
				String lastPart = null;
				String dateStr = m.group();
				try {
					ParsePosition pos = new ParsePosition(0);
					// Only the matched text is parsed. A parse position still at 0 means nothing
					// was consumed, which counts as failure.
					Object date = dateFormat.parseObject(dateStr, pos);
					if (date != null && pos.getIndex() > 0) {
						if (m.start() > 0) {
							firstPart = entry.substring(0, m.start());
						}
						if (m.end() < entry.length()) {
							lastPart = entry.substring(m.end());
						}
						// Holds one to three items. For an entry made of "ab", the date text and
						// "cd", the array is {"ab", date, "cd"}; with nothing around the match
						// only the date remains.
						List list = new LinkedList();
						if (firstPart != null) {
							list.add(firstPart);
						}
						list.add(date);
						if (lastPart != null) {
							list.add(lastPart);
						}
						result = list.toArray(new Object[list.size()]);
					}
				}
				catch (Exception exc) {
				}
			}
		}

		return result;
	}

	public int getSeconderyPartialPatternsCount() {
		return seconderyPartialPatterns.length;
	}

	public MessageFormat getSeconderyPartialPatternAt(int index) {
		return seconderyPartialPatterns[index];
	}

	public String getSeconderyPartialPatternStrAt(int index) {
		return seconderyPartialPatterns[index].toPattern();
	}

	public int getSeconderyPartialEndPatternsCount() {
		return seconderyPartialEndPatterns.length;
	}

	public MessageFormat getSeconderyPartialEndPatternAt(int index) {
		return seconderyPartialEndPatterns[index];
	}

	public String getSeconderyPartialEndPatternStrAt(int index) {
		return seconderyPartialEndPatterns[index].toPattern();
	}

	public String getPatternString() {
		return patternString;
	}

	/**
	 * Changes only the text used for date detection; the compiled main pattern is not rebuilt.
	 */
	public void setPatternString(String patternString) {
		this.patternString = patternString;
	}
}
