/*
 * Abstract base for configurable HTML form items. Each item reads its attributes, constraints and
 * script and CSS lists from an XML element in setConfiguration, and writes them back in
 * getConfiguration, so the two methods must be kept in step attribute by attribute. At render
 * time, shouldDisplay decides visibility from the request's main selection and the item's
 * constraints, and update copies back the value submitted for the same id. Subclasses produce the
 * markup in representItem. The shared comparator sorts items by sequence id and then by display
 * text.
 */
package zalmerio.eye.util.ui.html;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.portal.UserPortalLbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * Implements Cloneable so that clone can use Object.clone. That copy is shallow: a clone shares
 * its scripts and css lists and its Constraints object with the source.
 */
public abstract class HtmlDisplayItem implements Cloneable{

	public static final String HTML_DISPLAY_ITEM_TAG = "HtmlDisplayItem";

	public static final String TYPE_ATT = "type";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DISPLAY_TEXT_ATT = "displayText";
	public static final String VALUE_ATT = "valueText";
	public static final String MANDATORY_ATT = "mandatory";
	public static final String MANDATORY_GROUP_ATT = "mandatoryGroup";
	public static final String SEQ_ID_ATT = "sequenceId";
	public static final String WIDTH_ATT = "width";
	public static final String HEIGHT_ATT = "height";
	public static final String STYLE_ATT = "style";
	public static final String HTML_CLASS_ATT = "htmlClass";
	public static final String ON_CHANGE_FUNCTION_ATT = "onChange";
	public static final String ZALMERIO_TYPE_ATT = "zalmerioType";
	public static final String ZALMERIO_SUB_TYPE_ATT = "zalmerioSubType";
	public static final String FILTER_ON_COLUMN_ATT = "filterOnColumn";
	public static final String DEPENDENCY_ATT = "dependency";
	public static final String MAIN_SELECTION_ATT = "mainSelection";
	public static final String AUTOMATIC_ATT = "automatic";
	
	/**
	 * Codes stored in mandatoryType and written as the numeric mandatory attribute. isMandatory
	 * and isGroupMandatory test against them.
	 */
	public static final int NON_MANDATORY = 0;
	public static final int MANDATORY = 1;
	public static final int GROUP_MANDATORY = 2;
	
	protected String type;
	protected String id;
	protected String name;
	protected String displayText;
	protected String value;
	protected int mandatoryType = NON_MANDATORY;
	protected String mandatoryGroup;
	/**
	 * Primary sort key for the comparator. setConfiguration sets it to -1 when the attribute is
	 * absent, so such items sort before any item with a non-negative id.
	 */
	protected int seqId;
	protected String width;
	protected String height;
	protected String style;
	protected String htmlClass;
	protected String onChangeFunction;
	protected String zalmerioType;
	protected String zalmerioSubType;
	/**
	 * Defaults to true. getConfiguration always writes it, whether true or false.
	 */
	protected boolean filterOnColumn = true;
	/**
	 * Main-selection value this item is tied to. When set, shouldDisplay shows the item only while
	 * the request's main selection equals it.
	 */
	protected String dependency;
	protected boolean mainSelection;
	protected boolean automatic;
	protected Constraints constraints;
	
	/**
	 * Start out empty so that addScript and addCss work before any configuration. The
	 * configuration readers replace these lists rather than append to them.
	 */
	protected List scripts = new LinkedList();
	protected List css = new LinkedList();
	
	public static final String TEXT_TYPE = "text";
	public static final String SELECT_TYPE = "select";
	public static final String OPTION_TYPE = "option";
	public static final String TIME_FRAME_TYPE = "timeFrame";

	protected final static Logger log = Logger.getLogger(HtmlDisplayItem.class);
	
	/**
	 * Stateless, so one shared instance can sort any number of item lists.
	 */
	public static final HtmlDisplayItemComparator htmlDisplayItemComp = new HtmlDisplayItemComparator();


	public HtmlDisplayItem() {
		super();
	}


	/**
	 * Subclasses build the item's markup here. HtmlOption's version also accepts a null request.
	 */
	public abstract HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request);
	
	/**
	 * The dependency test is skipped when the request is null, when its main selection is null or
	 * empty, or when this item has no dependency. Constraints are consulted only if the item is
	 * still visible after that test. Example: dependency "A" with main selection "B" returns false
	 * before any constraint is checked; an empty selection leaves the result to the constraints
	 * alone.
	 */
	public boolean shouldDisplay(HtmlDisplayItemRepresentationRequest request) {
		boolean result = true;
		
		String dependency = request != null ? request.getMainSelection() : null;
		if (dependency != null && dependency.length() > 0 && getDependency() != null) {
			result = dependency.equals(getDependency());
		}
		
		if (result) {
			Constraints itemConstraints = getConstraints();
			if (itemConstraints != null) {
				result = itemConstraints.checkConstraints(request);
			}
		}
		
		return result;
	}


	/**
	 * Default refresh for a single item. Containers override it to refresh their children instead.
	 */
	public void update(
			HtmlDisplayItemRepresentationRequest request) {
		updateValue(request);
	}
	
	
	/**
	 * Takes the value of the first item in the last submitted request whose id equals this item's
	 * id. With no last request, no items or no match, the current value is kept. The request
	 * itself must be non-null, and each item scanned before the match must have a non-null id,
	 * because equals is called on that id.
	 */
	public void updateValue(HtmlDisplayItemRepresentationRequest request) {
		
		UserPortalLbmRequest lastUserPortalLbmRequest = request.getLastUserPortalLbmRequest();
		if (lastUserPortalLbmRequest != null) {
			HtmlDisplayItem[] items = lastUserPortalLbmRequest.getHtmlDisplayItemsArr();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					if (items[i].getId().equals(getId())) {
						setValue(items[i].getValue());
						// Stops at the first match, so a later item with the same id is never
						// used.
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Each attribute is read with a default: null for strings, NON_MANDATORY for mandatory, -1 for
	 * sequenceId, true for filterOnColumn and false for the other two flags. Constraints are set
	 * only when a Constraints child exists, so a Constraints object set earlier stays in place
	 * otherwise.
	 */
	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDisplayText(XMLUtil.getAttribute(elem, DISPLAY_TEXT_ATT, null));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, null));
		// Expects the numeric code (0, 1 or 2), which is the form getConfiguration writes.
		setMandatoryType(XMLUtil.getAttribute(elem, MANDATORY_ATT, NON_MANDATORY));
		setMandatoryGroup(XMLUtil.getAttribute(elem, MANDATORY_GROUP_ATT, null));
		setSeqId(XMLUtil.getAttribute(elem, SEQ_ID_ATT, -1));
		setWidth(XMLUtil.getAttribute(elem, WIDTH_ATT, null));
		setHeight(XMLUtil.getAttribute(elem, HEIGHT_ATT, null));
		setStyle(XMLUtil.getAttribute(elem, STYLE_ATT, null));
		setHtmlClass(XMLUtil.getAttribute(elem, HTML_CLASS_ATT, null));
		setOnChangeFunction(XMLUtil.getAttribute(elem, ON_CHANGE_FUNCTION_ATT, null));
		setZalmerioType(XMLUtil.getAttribute(elem, ZALMERIO_TYPE_ATT, null));
		setZalmerioSubType(XMLUtil.getAttribute(elem, ZALMERIO_SUB_TYPE_ATT, null));
		setFilterOnColumn(XMLUtil.getAttribute(elem, FILTER_ON_COLUMN_ATT, true));
		setDependency(XMLUtil.getAttribute(elem, DEPENDENCY_ATT, null));
		setMainSelection(XMLUtil.getAttribute(elem, MAIN_SELECTION_ATT, false));
		setAutomatic(XMLUtil.getAttribute(elem, AUTOMATIC_ATT, false));
		
		Element constraintsElem = XMLUtil.getFirstElementByTagName(elem, "Constraints");
		if (constraintsElem != null) {
			Constraints constraints = new Constraints();
			constraints.setConfiguration(constraintsElem);
			setConstraints(constraints);
		}
		
		setScriptsConfiguration(elem);
		setCssConfiguration(elem);
	}

	
	/**
	 * Builds one ScriptItem per ScriptItem child of the ScriptItems element, in document order. If
	 * there is no ScriptItems element, or no child list comes back, the existing list is left as
	 * it is.
	 */
	protected void setScriptsConfiguration(Element elem) {
		Element scriptsElem = XMLUtil.getElementByTagName(elem, "ScriptItems");
		if (scriptsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(scriptsElem, "ScriptItem");
			if (list != null) {
				// A fresh list here drops any scripts added earlier through addScript.
				scripts = new LinkedList();
				
				for (int i=0; i<list.size(); i++) {
					Element e = (Element)list.get(i);
					ScriptItem script = new ScriptItem();
					script.setConfiguration(e);
					scripts.add(script);
				}
			}
		}
	}

	
	/**
	 * Mirrors the script reader for CssItems and CssItem children, with the same replace-or-keep
	 * rule.
	 */
	protected void setCssConfiguration(Element elem) {
		Element cssElem = XMLUtil.getElementByTagName(elem, "CssItems");
		if (cssElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(cssElem, "CssItem");
			if (list != null) {
				css = new LinkedList();
				
				for (int i=0; i<list.size(); i++) {
					Element e = (Element)list.get(i);
					CssItem cssItem = new CssItem();
					cssItem.setConfiguration(e);
					css.add(cssItem);
				}
			}
		}
	}

	
	/**
	 * Writes an element of the shape setConfiguration reads, plus a classKey attribute holding the
	 * concrete class name. Null strings, the NON_MANDATORY code and false flags are left out,
	 * which match setConfiguration's defaults. sequenceId and filterOnColumn are always written,
	 * so a missing sequenceId that was loaded as -1 comes back out as -1.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(HTML_DISPLAY_ITEM_TAG);
		elem.setAttribute("classKey", getClass().getName());
		
		String s;
		// The assignment inside each condition lets each getter be called only once.
		if ((s = getType()) != null) {
			elem.setAttribute(TYPE_ATT, s);
		}
		if ((s = getId()) != null) {
			elem.setAttribute(ID_ATT, s);
		}
		if ((s = getName()) != null) {
			elem.setAttribute(NAME_ATT, s);
		}
		if ((s = getDisplayText()) != null) {
			elem.setAttribute(DISPLAY_TEXT_ATT, s);
		}
		if ((s = getValue()) != null) {
			elem.setAttribute(VALUE_ATT, s);
		}
		if (getMandatoryType() != NON_MANDATORY) {
			elem.setAttribute(MANDATORY_ATT, String.valueOf(getMandatoryType()));
		}
		if ((s = getMandatoryGroup()) != null) {
			elem.setAttribute(MANDATORY_GROUP_ATT, s);
		}
		elem.setAttribute(SEQ_ID_ATT, String.valueOf(getSeqId()));
		if ((s = getWidth()) != null) {
			elem.setAttribute(WIDTH_ATT, s);
		}
		if ((s = getHeight()) != null) {
			elem.setAttribute(HEIGHT_ATT, s);
		}
		if ((s = getStyle()) != null) {
			elem.setAttribute(STYLE_ATT, s);
		}
		if ((s = getHtmlClass()) != null) {
			elem.setAttribute(HTML_CLASS_ATT, s);
		}
		if ((s = getOnChangeFunction()) != null) {
			elem.setAttribute(ON_CHANGE_FUNCTION_ATT, s);
		}
		if ((s = getZalmerioType()) != null) {
			elem.setAttribute(ZALMERIO_TYPE_ATT, s);
		}
		if ((s = getZalmerioSubType()) != null) {
			elem.setAttribute(ZALMERIO_SUB_TYPE_ATT, s);
		}
		elem.setAttribute(FILTER_ON_COLUMN_ATT, String.valueOf(isFilterOnColumn()));
		if ((s = getDependency()) != null) {
			elem.setAttribute(DEPENDENCY_ATT, s);
		}
		if (isMainSelection()) {
			elem.setAttribute(MAIN_SELECTION_ATT, "true");
		}
		if (isAutomatic()) {
			elem.setAttribute(AUTOMATIC_ATT, "true");
		}
		
		// Scripts and css items are appended when present.
		Element scriptsElem = getScriptsConfiguration(doc);
		if (scriptsElem != null) {
			elem.appendChild(scriptsElem);
		}
		Element cssElem = getCssConfiguration(doc);
		if (cssElem != null) {
			elem.appendChild(cssElem);
		}
		
		return elem;
	}


	/**
	 * Returns null instead of an empty element when there are no scripts, so getConfiguration adds
	 * no ScriptItems child. Children whose own configuration is null are skipped.
	 */
	protected Element getScriptsConfiguration(Document doc) {
		Element scriptsElem = null;
		
		if (scripts != null && scripts.size() > 0) {
			scriptsElem = doc.createElement("ScriptItems");
			for (int i=0; i<scripts.size(); i++) {
				// The list must hold only ScriptItem objects; any other entry makes this cast
				// throw ClassCastException.
				ScriptItem script = (ScriptItem)scripts.get(i);
				Element e = script.getConfiguration(doc);
				if (e != null) {
					scriptsElem.appendChild(e);
				}
			}
		}
		
		return scriptsElem;
	}


	/**
	 * Same rule as the script writer: null when empty, and every entry must be a CssItem.
	 */
	protected Element getCssConfiguration(Document doc) {
		Element cssElem = null;
		
		if (css != null && css.size() > 0) {
			cssElem = doc.createElement("CssItems");
			for (int i=0; i<css.size(); i++) {
				CssItem cssItem = (CssItem)css.get(i);
				Element e = cssItem.getConfiguration(doc);
				if (e != null) {
					cssElem.appendChild(e);
				}
			}
		}
		
		return cssElem;
	}

	
	/**
	 * Appends after any configured scripts, and getConfiguration writes it out together with them.
	 */
	public void addScript(ScriptItem script) {
		scripts.add(script);
	}
	
	
	/**
	 * Base items add no inline script and return null to say so; the base directory is not used
	 * here.
	 */
	public String getInlineScript(String baseDirectory) {
		return null;
	}
	
	
	public void addCss(CssItem cssItem) {
		css.add(cssItem);
	}

	
	/**
	 * Returns null after logging if Object.clone throws. Every subclass inherits Cloneable, so
	 * that branch is not reached.
	 */
	public Object clone() {
		HtmlDisplayItem displayItem = null;
		try {
			displayItem = (HtmlDisplayItem)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone HtmlDisplayItem", e);
		}
		
		return displayItem;
	}
	
	
	/**
	 * Adds only this item's name, which may be null. Containers add their children's names after
	 * their own.
	 */
	public void addToList(List list) {
		list.add(getName());
	}
	
	
	/**
	 * Only code 1 counts here; group-mandatory items return false.
	 */
	public boolean isMandatory() {
		return getMandatoryType() == MANDATORY;
	}
	
	
	public boolean isGroupMandatory() {
		return getMandatoryType() == GROUP_MANDATORY;
	}
	

	public String getType() {
		return type;
	}

	
	public void setType(String type) {
		this.type = type;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDisplayText() {
		return displayText;
	}


	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}


	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}


	public int getMandatoryType() {
		return mandatoryType;
	}


	public void setMandatoryType(int mandatoryType) {
		this.mandatoryType = mandatoryType;
	}


	public String getMandatoryGroup() {
		return mandatoryGroup;
	}


	public void setMandatoryGroup(String mandatoryGroup) {
		this.mandatoryGroup = mandatoryGroup;
	}


	public int getSeqId() {
		return seqId;
	}


	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}


	public String getWidth() {
		return width;
	}


	public void setWidth(String width) {
		this.width = width;
	}


	public String getHeight() {
		return height;
	}


	public void setHeight(String height) {
		this.height = height;
	}


	public String getStyle() {
		return style;
	}


	public void setStyle(String style) {
		this.style = style;
	}


	public String getHtmlClass() {
		return htmlClass;
	}


	public void setHtmlClass(String htmlClass) {
		this.htmlClass = htmlClass;
	}


	public String getOnChangeFunction() {
		return onChangeFunction;
	}


	public void setOnChangeFunction(String onChangeFunction) {
		this.onChangeFunction = onChangeFunction;
	}


	public String getZalmerioType() {
		return zalmerioType;
	}


	public void setZalmerioType(String zalmerioType) {
		this.zalmerioType = zalmerioType;
	}


	public String getZalmerioSubType() {
		return zalmerioSubType;
	}


	public void setZalmerioSubType(String zalmerioSubType) {
		this.zalmerioSubType = zalmerioSubType;
	}


	public boolean isFilterOnColumn() {
		return filterOnColumn;
	}


	public void setFilterOnColumn(boolean filterOnColumn) {
		this.filterOnColumn = filterOnColumn;
	}


	public String getDependency() {
		return dependency;
	}


	public void setDependency(String dependency) {
		this.dependency = dependency;
	}


	public boolean isMainSelection() {
		return mainSelection;
	}


	public void setMainSelection(boolean mainSelection) {
		this.mainSelection = mainSelection;
	}


	public boolean isAutomatic() {
		return automatic;
	}


	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}


	public List getScripts() {
		return scripts;
	}


	public void setScripts(List scripts) {
		this.scripts = scripts;
	}


	public List getCss() {
		return css;
	}


	public void setCss(List css) {
		this.css = css;
	}
	
	
	/**
	 * Sorts nulls first, then by ascending seqId, then by display text with null text first and
	 * otherwise String.compareTo. Example: seqIds 2 and 5 give -1 whatever the texts are, while
	 * equal seqIds with texts "Beta" and "Alpha" give a positive result.
	 */
	static class HtmlDisplayItemComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 4782579351665417549L;

		public int compare(Object first, Object second) {
			// Checking identity first also makes compare(null, null) return 0.
			if (first == second) return 0;
			if (first == null) return -1;
			if (second == null) return 1;
			
			HtmlDisplayItem di0 = (HtmlDisplayItem)first;
			HtmlDisplayItem di1 = (HtmlDisplayItem)second;
			
			int seq0 = di0.getSeqId();
			int seq1 = di1.getSeqId();
			
			// Comparing explicitly avoids the overflow of subtracting the two ids. For example,
			// Integer.MIN_VALUE minus 1 would wrap around to a positive number.
			if (seq0 < seq1) return -1;
			if (seq0 > seq1) return 1;
			
			String dt0 = di0.getDisplayText();
			String dt1 = di1.getDisplayText();
			
			if (dt0 == null && dt1 == null) {
				return 0;
			}
			if (dt0 == null) {
				return -1;
			}
			if (dt1 == null) {
				return 1;
			}
			
			// Case-sensitive, so "Zeta" sorts before "alpha".
			return dt0.compareTo(dt1);
		}
	}


	public Constraints getConstraints() {
		return constraints;
	}


	public void setConstraints(Constraints constraints) {
		this.constraints = constraints;
	}

}
