/*
 * Holds the settings for one function expression (display name, function key, visibility, group
 * type, over-time flag and an output format), with XML read and write. setConfiguration takes the
 * format either by name from the ZalmeRioFunctionManager singleton or by building it from a nested
 * FunctionFormat element, and records which route it used in useFormatType. getConfiguration reads
 * that flag to write the format back the same way.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class LogFunctionExpressionInfo {
	public static final String FUNCTION_EXP_INFO_TAG	= "FunctionExpInfo";
	public static final String DISPLAY_NAME_ATT 		= "displayName";
	public static final String FUNCTION_KEY_ATT 		= "functionKey";
	public static final String IS_VISIBLE_ATT 			= "isVisible";
	public static final String FORMAT_TYPE_ATT 			= "formatType";
	public static final String GROUP_TYPE_ATT 			= "groupType";
	public static final String SHOW_OVER_TIME_ATT		= "showOverTime";
	
	protected String 					displayName;
	protected String 					functionKey;
	protected boolean 					isVisible;
	/**
	 * True when the format was chosen by its type name; it decides whether getConfiguration writes
	 * a formatType attribute or a nested format element.
	 */
	protected boolean					useFormatType;
	protected ZalmeRioFunctionFormat 		format;
	protected String 					groupType;
	protected boolean 					showOverTime;

	/**
	 * These match the fallbacks setConfiguration passes for missing attributes: visible and shown
	 * over time, empty strings, and no format until one is configured.
	 */
	public LogFunctionExpressionInfo(){
		this.displayName 	= "";
		this.functionKey 	= "";
		this.isVisible 		= true;
		this.useFormatType 	= false;
		this.format 		= null;
		this.groupType 		= "";
		this.showOverTime 	= true;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFunctionKey() {
		return functionKey;
	}

	public void setFunctionKey(String functionKey) {
		this.functionKey = functionKey;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	public void setConfiguration(Element elem){
		setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, ""));
		setFunctionKey(XMLUtil.getAttribute(elem, FUNCTION_KEY_ATT, ""));
		setVisible(XMLUtil.getAttribute(elem, IS_VISIBLE_ATT, true));
		setShowOverTime(XMLUtil.getAttribute(elem, SHOW_OVER_TIME_ATT, true));
		setGroupType(XMLUtil.getAttribute(elem, GROUP_TYPE_ATT, ""));
		// The null fallback separates a missing attribute from a present one; both null and empty
		// values go to the nested-element branch.
		String formatType = XMLUtil.getAttribute(elem, FORMAT_TYPE_ATT, null);
		if (formatType != null && formatType.length() > 0 ){
			setFormat(ZalmeRioFunctionManager.getInstance().getFormat(formatType));
			useFormatType = true;
		}else{
			useFormatType = false;
			Element e = XMLUtil.getFirstElementByTagName(elem, "FunctionFormat");
			if (e != null){
				// Configurator builds the instance from the element, then the format reads its own
				// settings from that same element; a null instance leaves the format as it was.
				ZalmeRioFunctionFormat format = (ZalmeRioFunctionFormat)Configurator.createInstance(e);
				if (format != null){
					format.setConfiguration(e);
					setFormat(format);
				}
			}
		}
		
		// Falls back to simpleFormat when neither branch produced a format. If the named lookup
		// returned null, useFormatType stays true and the fallback is later written by its type
		// name. If there was no nested element, it is written as a nested element.
		if (getFormat() == null){
			setFormat(ZalmeRioFunctionManager.getInstance().getFormat("simpleFormat"));
		}
		
	}
	
	
	public Element getConfiguration(Document doc){
		
		Element elem = doc.createElement(FUNCTION_EXP_INFO_TAG);
		// These checks matter only if a setter stored null, since the constructor starts these
		// fields as empty strings.
		if (getDisplayName() != null)
			elem.setAttribute(DISPLAY_NAME_ATT, getDisplayName());
		if (getFunctionKey() != null)
			elem.setAttribute(FUNCTION_KEY_ATT, getFunctionKey());
		if (getGroupType() != null)
			elem.setAttribute(GROUP_TYPE_ATT, getGroupType());
		
		elem.setAttribute(IS_VISIBLE_ATT, String.valueOf(isVisible()));
		elem.setAttribute(SHOW_OVER_TIME_ATT, String.valueOf(isShowOverTime()));
		
		// Without a format no format data is written, so reading the element back yields
		// simpleFormat.
		if (format != null){
			if (useFormatType){
				elem.setAttribute(FORMAT_TYPE_ATT, format.getType());
			}else{
				// A format chosen by element writes itself as a child element, which
				// setConfiguration looks up by the FunctionFormat tag name.
				Element e = format.getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
		}
		return elem;
	}

	public ZalmeRioFunctionFormat getFormat() {
		return format;
	}

	public void setFormat(ZalmeRioFunctionFormat format) {
		this.format = format;
	}

	public boolean isUseFormatType() {
		return useFormatType;
	}

	public void setUseFormatType(boolean useFormatType) {
		this.useFormatType = useFormatType;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public boolean isShowOverTime() {
		return showOverTime;
	}

	public void setShowOverTime(boolean showOverTime) {
		this.showOverTime = showOverTime;
	}
}
