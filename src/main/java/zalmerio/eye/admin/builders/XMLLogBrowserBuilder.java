/*
 * Turns a sample XML log element, or an existing ElementPatternsParser, into an editable list of
 * PatternElementInfo entries (one per element and one per attribute), then rebuilds a parser and a
 * log browser from the entries left selected. addSubElementsPatternInfo walks the sample
 * depth-first, and updateLogicPatternElementInfo derives attribute conditions and carries
 * selections, patterns and column names over from the previous list. updateBuilder must run after
 * the entries are final: it rebuilds the parser, chains every sub-pattern's converters into one
 * list, and feeds that head to the record mask, column names and data builder. The elementsInfo
 * array is the state these steps share.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.xml.ElementPatternsParser;
import zalmerio.eye.data.xml.SubElementPatternParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class XMLLogBrowserBuilder extends SimpleLogBrowserBuilder{
	public final static String XML_LOG_TYPE = "xmlLog";
	
	protected String tagName;
	protected ElementPatternsParser parser;
	/**
	 * Current entries in document order; each build replaces the whole array rather than editing
	 * it, and it is never null after construction.
	 */
	protected PatternElementInfo[] elementsInfo;
	protected ArrayList sourceLocationList = new ArrayList();
	
	/**
	 * When true, default column names for attribute entries get the tag and a hyphen in front,
	 * e.g. tag "event" and key "id" give "event-id" instead of "id".
	 */
	protected boolean appendTagNameToAttribute = false;
	
	
	public XMLLogBrowserBuilder(){
		elementsInfo = new PatternElementInfo[0];
		setType(XML_LOG_TYPE);
	}
		
	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getElementsPatternInfoCount(){
		return elementsInfo.length;
	}
	
	public PatternElementInfo getElementPatternInfoAt(int index){
		return elementsInfo[index];
	}
		
	
	public ElementPatternsParser getElementPatternsParser() {
		return parser;
	}

	public void setElementPatternsParser(ElementPatternsParser parser) {
		this.parser = parser;
	}	
	
	/**
	 * Compares the selected entries, position by position, with entries rebuilt from each
	 * sub-pattern of otherParser; it needs both parsers non-null and equal counts, and the parser
	 * field itself is only checked for null.
	 */
	public boolean isEqualsSelectedPatterns(ElementPatternsParser otherParser){
		boolean result = false;
		if (parser != null && otherParser != null){
			PatternElementInfo[] elements = getSelectedPatternElementInfo();
			if (elements.length == otherParser.getSubPatternsCount()){
				for (int i = 0; i < elements.length; i++){
					if (!elements[i].equals(buildPatternElementInfo(otherParser.getSubPatternAt(i)))){
						return false;
					}
				}
				return true;
			}
			
		}
		return result;
	}
	
	/**
	 * Rebuilds the entries from the current parser, one per sub-pattern, discarding previous
	 * entries and selections; a null parser gives an empty list. Column names come from the log
	 * browser's record mask when it has one, so logBrowser must already be set.
	 */
	public void buildElementsPatternInfoFromParser(){
		elementsInfo = new PatternElementInfo[parser == null ? 0 : parser.getSubPatternsCount()];
		for (int i = 0; i < elementsInfo.length; i++){
			elementsInfo[i] = buildPatternElementInfo(parser.getSubPatternAt(i));
		}
		RecordMask mask = logBrowser.getRecordMask();
		if (mask != null){
			setColumnsNames(elementsInfo, mask);
		}
	}
		
	/**
	 * Each condition property becomes an AttributeInfo in Properties enumeration order, so
	 * attribute order is not stable; a null key property yields an element-type entry.
	 */
	private  PatternElementInfo buildPatternElementInfo(SubElementPatternParser subParser){
		Properties prop = subParser.getConditionProperties();
		AttributeInfo[] attributes = new AttributeInfo[prop == null ? 0 : prop.size()];
		int count = 0;
		if (prop != null){
			Enumeration e = prop.keys();
			while (e.hasMoreElements()){
				String key = e.nextElement().toString();
				attributes[count++] = new AttributeInfo(key, prop.getProperty(key));
			}
		}
		PatternElementInfo info = createPatternElementInfo(subParser.getElementTagName(), attributes,
					subParser.getKeyProperty(), prop, subParser.getZalmerioPattern());
		info.setIncludeInnerElements(subParser.isIncludeInnerElements());
		return info;
	}
	
	/**
	 * Hands mask columns to entries in consecutive ranges: with sub-patterns of 2 and 3 fields,
	 * entry 0 gets columns 0-1 and entry 1 gets columns 2-4. elements must line up one-to-one with
	 * the parser's sub-patterns.
	 */
	protected void setColumnsNames(PatternElementInfo[] elements, RecordMask mask){
		int totalCount = 0;
		int count = 0;
		SubElementPatternParser subParser;
		for (int i = 0; i < parser.getSubPatternsCount(); i++){
			subParser = parser.getSubPatternAt(i);
			count = subParser.getCurrentPatternFieldsCount();
			String []names = new String[count];
			for (int j = 0; j < names.length; j++){
				names[j] = mask.getMaskColumn(totalCount + j).getName();
			}
			elements[i].setColumnsName(names);
			totalCount += count;
		}
	}
		
	
	/**
	 * Unlike the two-argument form, this rejects text that XMLUtil cannot parse with
	 * IllegalArgumentException.
	 */
	public void buildElementsPatternInfo(String elemStr){
		Element e = XMLUtil.parseString(elemStr);
		if (e == null){
			throw new IllegalArgumentException("Xml not valid");
		}
		else {
			buildElementsPatternInfo(e);
		}
		
	}
	
	public void buildElementsPatternInfo(String elemStr, boolean useFieldsForPattern){
		buildElementsPatternInfo(XMLUtil.parseString(elemStr), useFieldsForPattern);
	}

	public void buildElementsPatternInfo(Element elem){
		buildElementsPatternInfo(elem, false);
	}
	/**
	 * Merges state from the previous entries before swapping the array in, so a reloaded sample
	 * that matches keeps its selections, patterns and column names.
	 */
	public void buildElementsPatternInfo(Element elem, boolean useFieldsForPattern){
		ArrayList list = new ArrayList();
		addSubElementsPatternInfo(elem, list, useFieldsForPattern);
		PatternElementInfo[] newElementsInfo = (PatternElementInfo[])list.toArray(new PatternElementInfo[list.size()]);
		updateLogicPatternElementInfo(elementsInfo, newElementsInfo);
		elementsInfo = newElementsInfo;
	}
	
	/**
	 * Adds the element entry, then one entry per attribute, then recurses into child elements, so
	 * the list is in document pre-order. Entries default to the {string} pattern; with
	 * useFieldsForPattern the element text and attribute values become the patterns instead.
	 */
	protected void addSubElementsPatternInfo(Element elem, List list, boolean useFieldsForPattern){
		PatternElementInfo info = createPatternElementInfo(elem, null, "{string}");
		if (elem.hasChildNodes()){
			String val = XMLUtil.getElementData(elem);
			// Blank text, like having no children at all, leaves the element entry unselected
			// because there is no value to match.
			if (val == null || val.trim().length() == 0){
				info.setSelected(false);
			}
			else if (useFieldsForPattern) {
				// The marker sets includeInnerElements and is stripped; if nothing else remains,
				// the {string} default stays. E.g. "{int}[includeInnerElements]" yields pattern
				// "{int}".
				int index = val.indexOf("[includeInnerElements]");
				if (index >= 0){
					info.includeInnerElements = true;
					val = ZalmerioUtil.replaceAll(val, "[includeInnerElements]", "");
					if (val.trim().length() > 0){
						info.setZalmerioPattern(val);
					}
				}
				else {
					info.setZalmerioPattern(val);
				}
			}
			info.setValue(val);
			
		}
		else {
			info.setSelected(false);
		}
		list.add(info);
		if (elem.hasAttributes()){
			// Each attribute entry is keyed by one attribute name, holds the element's other
			// attributes, and starts without condition properties.
			String [] params = info.getParameters();
			for (int i = 0; i < params.length; i++){
				String pattern = "{string}";
				String val = elem.getAttribute(params[i]);
				if (useFieldsForPattern && val != null && val.length() > 0){
					pattern = val;
				}
				info = createPatternElementInfo(elem, params[i], null, pattern);
				info.setValue(val);
				list.add(info);
			}
		}
		
		// Only element children recurse; text, comment and other node types are skipped.
		NodeList nodesList = elem.getChildNodes();
		int len = nodesList.getLength();
		for (int i = 0; i < len; i++){
			Node n = nodesList.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE){
				Element e = (Element)n;
				addSubElementsPatternInfo(e, list, useFieldsForPattern);
			}
			
		}
				
	}
	
	/**
	 * For each new entry, an element entry without conditions that shares its tag with another
	 * element entry takes a commonly held attribute as its condition; each shared key replaces the
	 * last, so the last one found wins. E.g. two <event id type> elements each get condition type
	 * with their own value, and their "type" attribute entries are unselected because that key is
	 * already a condition of a same-tag element. Then an entry equal to an old one inherits its
	 * pattern, selection and column names.
	 */
	protected void updateLogicPatternElementInfo(PatternElementInfo[] oldElements, PatternElementInfo[] newElements){
		if (oldElements == null || newElements == null){
			return;
		}
		for (int i = 0; i < newElements.length; i++){
			for (int j = 0; j < newElements.length; j++){
				if (j != i && newElements[i].getTagName().equals(newElements[j].getTagName())){
					if (newElements[i].isElementType() && newElements[j].isElementType() && 
						!newElements[i].hasConditionParameters()){
						AttributeInfo[] attrs = newElements[i].getAttributes();
						AttributeInfo[] otherAttrs = newElements[j].getAttributes();
						if (attrs != null && otherAttrs != null){
							for (int keyIndex = 0; keyIndex < attrs.length; keyIndex++){
								for (int otherKeyIndex = 0; otherKeyIndex < otherAttrs.length; otherKeyIndex++){
									if (attrs[keyIndex].key.equals(otherAttrs[otherKeyIndex].key)){
										newElements[i].setConditionProperty(attrs[keyIndex].key);
									}
								}
							}
						}
					}
					else if (!newElements[i].isElementType() && newElements[j].isElementType() && newElements[j].hasConditionParameters() && 
						newElements[j].getConditionParameters().containsKey(newElements[i].getPropertyKey())){
						newElements[i].setSelected(false);
					}
				}
			}
			
			// Matching uses PatternElementInfo.equals(PatternElementInfo), and the first old match
			// wins.
			for (int j = 0; j < oldElements.length; j++){
				if (newElements[i].equals(oldElements[j])){
					newElements[i].setZalmerioPattern(oldElements[j].getZalmerioPattern());
					newElements[i].setSelected(oldElements[j].isSelected());
					newElements[i].setColumnsName(oldElements[j].getColumnsName());
					String name = (newElements[i].getColumnsName() == null || newElements[i].getColumnsName().length == 0) ? 
									"no name" : newElements[i].getColumnsName()[0];
					break;
				}
			}
		}
	}
		
	public int getSelectedPatternElementInfoCount(){
		return (getSelectedPatternElementInfo()).length;
	}
	
	/**
	 * Keeps list order, because sub-patterns and mask columns are later matched to entries by
	 * position.
	 */
	public PatternElementInfo[] getSelectedPatternElementInfo(){
		ArrayList list = new ArrayList();
		for (int i = 0; i < elementsInfo.length; i++){
			if (elementsInfo[i].isSelected()){
				list.add(elementsInfo[i]);
			}
		}
		return (PatternElementInfo[])list.toArray(new PatternElementInfo[list.size()]);
	}
	
	
	/**
	 * Replaces the parser field with a new parser holding one sub-pattern per given entry, in the
	 * same order.
	 */
	public void updateElementPatternsParser(PatternElementInfo[] elements){
		parser = new ElementPatternsParser();
		SubElementPatternParser[] subElements = new SubElementPatternParser[elements.length];
		for (int i = 0; i < elements.length; i++){
			SubElementPatternParser subElement = new SubElementPatternParser();
			subElement.setElementTagName(elements[i].getTagName());
			subElement.setConditionParameters(elements[i].getConditionParameters());
			subElement.setKeyProperty(elements[i].getPropertyKey());
			subElement.setZalmerioPattern(elements[i].getZalmerioPattern());
			subElement.setIncludeInnerElements(elements[i].isIncludeInnerElements());
			subElements[i] = subElement;
		}
		parser.setSubElementPatterns(subElements);
	}
	
	/**
	 * The parser is rebuilt from the selected entries first, since the record mask, column names
	 * and data builder all read it or the converter chain derived from it.
	 */
	public void updateBuilder() throws ZalmerioBuilderException {
		try{
			PatternElementInfo[] elements = getSelectedPatternElementInfo();
			updateElementPatternsParser(elements);
			ZalmerioConverter firstHead = null;
			ZalmerioConverter head = null;
			ZalmerioConverter tail = null;
			for (int i = 0; i < parser.getSubPatternsCount(); i++){
				SubElementPatternParser subParser = parser.getSubPatternAt(i);
				// This local shadows the parser field only inside the loop; the call after the
				// loop uses the ElementPatternsParser field again.
				DefaultZalmerioParser parser = new DefaultZalmerioParser(subParser.getZalmerioPattern());
				parser.parse();
				head = parser.getHead();
				// Each sub-pattern's converter chain is linked after the previous tail, so
				// firstHead starts one chain that spans every sub-pattern.
				if (firstHead == null) {
					firstHead = head;
				} else {
					tail.setNext(head);
				}
				tail = parser.getTail();
				// Throws if no sub-pattern is selected; the exception is then wrapped as
				// ZalmerioBuilderException.
				subParser.setPattern(head.getPatternToEnd());
			}
			parser.updateTotalFieldsCount();
			
			// An ID is generated only when none is set, so rebuilding an existing browser keeps
			// its ID.
			if (logBrowserID == null){
				setID(generateID());
			}
			initLogBrowserManager();
			BuildersColumnsInfo columnsInfo = buildColumnsInfo(new ZalmerioConverter[]{firstHead});
			initRecordMask(columnsInfo.getRecordMask());
			initCustomizationManager(columnsInfo.getRecordMask().getCulomnsNumber());
			initFilterManager();
			initLinearDataBuilder(firstHead);
			initColumnsNames(elements, columnsInfo.getRecordMask());
			if (authenticationAccount != null){
				XMLLogAdminHelper.setAuthenticationAccount(logBrowser, authenticationAccount);
			}
			updateDataFilterQuery();	
		}catch (Exception e){
			e.printStackTrace();
			throw new ZalmerioBuilderException(e.getMessage(), e);			
		}
	}	
	
	
	/**
	 * Works the opposite way to setColumnsNames, writing the entries' stored names into the mask.
	 * A name array whose length differs from the sub-pattern's field count is replaced by the
	 * default name repeated, e.g. three fields of attribute key id give {"id","id","id"}.
	 */
	protected void initColumnsNames(PatternElementInfo[] elements, RecordMask mask){
		int totalCount = 0;
		int count = 0;
		SubElementPatternParser subParser;
		for (int i = 0; i < parser.getSubPatternsCount(); i++){
			subParser = parser.getSubPatternAt(i);
			count = subParser.getCurrentPatternFieldsCount();
			String []names = elements[i].getColumnsName();
			if (names == null || names.length != count){
				names = new String[count]; 
				Arrays.fill(names, elements[i].createColumnName(isAppendTagNameToAttribute()));
				elements[i].setColumnsName(names);
			}
			for (int j = 0; j < names.length; j++){
				mask.setColumnName(totalCount + j, names[j]);
			}
			totalCount += count;
		}
	}
		
	/**
	 * The XML record builder feeds a linear records builder, which feeds the data builder
	 * installed on the log browser.
	 */
	protected void initLinearDataBuilder(ZalmerioConverter head) throws Exception {
		XMLRecordBuilder recordBuilder = createXMLLogRecordBuilder(head);
		LinearRecordsBuilder recordsBuilder = createLinearRecordsBuilder(recordBuilder);
		LinearDataBuilder builder = createLinearDataBuilder(recordsBuilder);
		logBrowser.setLinearDataBuilder(builder);
	}

	
	protected XMLRecordBuilder createXMLLogRecordBuilder(ZalmerioConverter head) throws Exception{
		XMLRecordBuilder builder = new XMLRecordBuilder();
		builder.setDataSource(createXMLElementLogDataSource());
		builder.setElementPatternsParser(getPrepareElementPatternsParser(head));
		updateGlobalTrasformers(builder);
		return builder;
	}	
	
	protected void updateGlobalTrasformers(XMLRecordBuilder builder){
		DataPatternTransformer transformer = getGlobalTransformer();
		if (transformer != null){
			builder.setTransformer(transformer);
		}
	}
	
	/**
	 * Returns the parser field itself, after attaching any transformer derived from the converter
	 * head; a null parser is returned as null.
	 */
	protected ElementPatternsParser getPrepareElementPatternsParser(ZalmerioConverter head) throws Exception{
		ElementPatternsParser parser = getElementPatternsParser();
		if (parser != null){
			updateTrasformers(parser, head);
		}
		return parser;
	}

	protected void updateTrasformers(ElementPatternsParser parser, ZalmerioConverter head) throws Exception {
		DataPatternTransformer transformer = getTransformer(head);
		if (transformer != null){
			parser.setTransformer(transformer);
		}
	}	
	
	protected XMLElementDataSource createXMLElementLogDataSource() throws Exception {
		XMLElementDataSource ds = new XMLElementDataSource();
		ds.setDataViewMode(1);
		ds.setDataSource(createLogDataSource());
		ds.setElementTagName(getTagName());
		return ds;
	}

	
	public boolean isAppendTagNameToAttribute(){
		return appendTagNameToAttribute;
	}
	
	public void setAppendTagNameToAttribute(boolean appendTagNameToAttribute){
		this.appendTagNameToAttribute = appendTagNameToAttribute;
	}
	
	protected PatternElementInfo createPatternElementInfo(Element elem, Properties condParams, String zalmerioPattern){
		return new PatternElementInfo(elem, condParams, zalmerioPattern);
	}
	
	protected PatternElementInfo createPatternElementInfo(String tagName, AttributeInfo[] attributes, 
			String propertyKey, Properties condParams, String zalmerioPattern){
		return new PatternElementInfo(tagName, attributes, propertyKey, condParams, zalmerioPattern);
	}
	
	
	protected PatternElementInfo createPatternElementInfo(Element elem, String propertyKey, Properties condParams, String zalmerioPattern){
		return new PatternElementInfo(elem, propertyKey, condParams, zalmerioPattern);
	}
	
	
	//public inner class////////////////////////////////////////////

	public class PatternElementInfo implements Cloneable{
		String tagName;
		String value;
		AttributeInfo [] attributes;
		/**
		 * True when the entry stands for an element's text, false when it stands for the one
		 * attribute named by propertyKey; set from whether propertyKey is null.
		 */
		boolean isElementType;
		String propertyKey;
		/**
		 * Attribute key/value pairs that pick out which of several same-tag elements this entry
		 * matches.
		 */
		Properties condParams;
		String zalmerioPattern;
		boolean isSelected;
		boolean includeInnerElements;		
		/**
		 * One name per field of this entry's pattern, in mask order.
		 */
		String[] columnsName;
		

		public PatternElementInfo(Element elem, Properties condParams, String zalmerioPattern){
			this(elem, null, condParams, zalmerioPattern);
		}
		
		public PatternElementInfo(String tagName, AttributeInfo[] attributes, String propertyKey, Properties condParams, String zalmerioPattern){
			this.tagName = tagName;
			this.isElementType = propertyKey == null;
			this.propertyKey = propertyKey;
			this.condParams = condParams;
			this.zalmerioPattern = zalmerioPattern;
			this.isSelected = true;
			this.includeInnerElements = false;
			this.attributes = attributes;
		}		
		
		/**
		 * For attribute entries, the attribute named propertyKey is left out of attributes.
		 */
		public PatternElementInfo(Element elem, String propertyKey, Properties condParams, String zalmerioPattern){
			this.tagName = elem.getTagName();
			this.isElementType = propertyKey == null;
			this.propertyKey = propertyKey;
			this.condParams = condParams;
			this.zalmerioPattern = zalmerioPattern;
			this.isSelected = true;
			this.includeInnerElements = false;
			this.attributes = getAttributes(elem);
		}
		
	
		/**
		 * Condition properties, column names and the attribute array are copied, but the
		 * AttributeInfo objects inside are shared, so setAttributeValue on a clone also changes
		 * the original's values.
		 */
		public Object clone() throws CloneNotSupportedException {
			PatternElementInfo info  = (PatternElementInfo)super.clone();
			if (condParams != null){
				info.condParams = (Properties)condParams.clone();
			}
			if (columnsName != null){
				info.columnsName = new String[columnsName.length];
				System.arraycopy(columnsName, 0, info.columnsName, 0, columnsName.length);
			}
			if (attributes != null){
				info.attributes = new AttributeInfo[attributes.length];
				System.arraycopy(attributes, 0, info.attributes, 0, attributes.length);
			}
			return info;
		}		
		
		public void setColumnsName(String[] names){
			columnsName = names;
		}
		
		public String[] getColumnsName(){
			return columnsName;
		}
		
		public void setValue(String value){
			this.value = value;
		}
		
		public String getValue(){
			return this.value == null ? "" : value;
		}
		
		/**
		 * Element entries use the tag; attribute entries use the key, optionally with the tag and
		 * a hyphen in front.
		 */
		public String createColumnName(boolean appendTagName){
			String name = null;
			if (isElementType) {
				name = getTagName();
			} else {
				if (appendTagName){
					name = getTagName() + "-";
				} else {
					name = "";
				}
				name += getPropertyKey();
			}
			return name;
		}
		
		public String getTagName(){
			return tagName;
		}

		public boolean isElementType() {
			return isElementType;
		}

		public String getPropertyKey() {
			return propertyKey;
		}

		public Properties getConditionParameters() {
			return condParams;
		}
		
		public boolean hasConditionParameters(){
			return (condParams != null && condParams.size() > 0);
		}

		public void setConditionParameters(Properties prop) {
			condParams = prop;
		}
		
		public void setConditionProperty(String key, String value) {
			Properties prop = new Properties();
			prop.setProperty(key, value);
			setConditionParameters(prop);
		}
		
		/**
		 * Uses this entry's own value for key as the single condition; a key not among the
		 * attributes leaves the conditions unchanged.
		 */
		public void setConditionProperty(String key){
			for (int i = 0; i < attributes.length; i++){
				if (attributes[i].key.equals(key)){
					setConditionProperty(key, attributes[i].value);
				}
			}
		}

		public String getZalmerioPattern() {
			return zalmerioPattern;
		}

		public void setZalmerioPattern(String pattern) {
			zalmerioPattern = pattern;
		}

		public void setSelected(boolean selected) {
			isSelected = selected;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public boolean isIncludeInnerElements() {
			return includeInnerElements;
		}

		public void setIncludeInnerElements(boolean includeInnerElements) {
			this.includeInnerElements = includeInnerElements;
		}
			
		private AttributeInfo[] getAttributes(Element elem){
			NamedNodeMap map = elem.getAttributes();
			int len = map.getLength();
			// Attribute entries drop their own key, so the array is one slot shorter; this expects
			// propertyKey to be one of the element's attributes.
			AttributeInfo[] attrs = new AttributeInfo[isElementType ? len : len - 1];
			int counter = 0;
			for (int i = 0; i <len; i++){
				String key = map.item(i).getNodeName();
				String val = map.item(i).getNodeValue();
				if (isElementType || !key.equals(propertyKey)){
					attrs[counter++] = new AttributeInfo(key, val);
				}
			}
						
			return attrs;
		}
		
		public AttributeInfo[] getAttributes(){
			return attributes;
		}
		
		/**
		 * Null or blank values are ignored, so the existing value is kept.
		 */
		public void setAttributeValue(String key, String value){
			if (value == null || value.trim().length() == 0){
				return;
			}
			for (int i = 0; i < attributes.length; i++){
				if (attributes[i].key.equals(key)){
					attributes[i].value = value;
				}
			}
		}
		
		public String[] getParameters(){
			String[] params = new String[attributes.length];
			int counter = 0;
			for (int i = 0; i < attributes.length; i++ ){
				params[i] = attributes[i].key;
			}
			return params;
		}		
		
		/**
		 * Overloads rather than overrides Object.equals, so collections and Object-typed calls
		 * don't use it. Entries match on tag, type and pattern, plus key for attribute entries and
		 * equal condition sets; value, selection and column names are ignored.
		 */
		public boolean equals(PatternElementInfo info){
			boolean result = getTagName().equals(info.getTagName());
			result = result && isElementType() == info.isElementType();
			if (result){
				result = result && getZalmerioPattern().equals(info.getZalmerioPattern());
			}
			if (result && !isElementType()){
				result = getPropertyKey().equals(info.getPropertyKey());
			}
			if (result){
				if (hasConditionParameters()){
					if (info.hasConditionParameters()){
						result = getConditionParameters().equals(info.getConditionParameters());
					}
					else {
						result = false;
					}
				}
				else {
					result = !info.hasConditionParameters();
				}
			}
			return result;
		}
	}
	
	/**
	 * Mutable key/value pair for one XML attribute or condition property.
	 */
	public static class AttributeInfo{
		public String key;
		public String value;
		
		public AttributeInfo(String key, String value){
			this.key = key;
			this.value = value;
		}
	}


	public ArrayList getSourceLocationList() {
		return sourceLocationList;
	}

	public void setSourceLocationList(ArrayList sourceLocationList) {
		this.sourceLocationList = sourceLocationList;
	}


	/**
	 * With no previous entries, the next build has nothing to carry over.
	 */
	public void clearElementsInfo(){
		elementsInfo = new PatternElementInfo[0];
	}
}
