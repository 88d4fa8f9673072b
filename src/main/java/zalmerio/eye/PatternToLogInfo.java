package zalmerio.eye;

import java.util.ArrayList;

import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;

public class PatternToLogInfo implements Cloneable {

	
	protected Element linearBuilderElem = null;
	protected String linearBuilderElemString = null;
	/**
	 * Reached by reference: getLogsIds returns this list, and setLogsIds stores the caller's list
	 * without copying.
	 */
	protected ArrayList logsIds = new ArrayList();
	protected String patterns = "";
	protected String nameExpressions = "";
	protected RecordMask mask = null; 

	/**
	 * Whenever a serialized copy exists, each call parses a new Element, so edits to the returned
	 * element are not kept.
	 */
	public Element getLinearBuilderElem() {
		if (linearBuilderElemString!=null) {
			return XMLUtil.parseString(linearBuilderElemString);
		}
		return linearBuilderElem;
	}

	public void setLinearBuilderElem(Element linearBuilderElem) {
		this.linearBuilderElem = linearBuilderElem;
		if (linearBuilderElem!=null){
		linearBuilderElemString = XMLUtil.getXml(linearBuilderElem, true);
		}
	}

	public ArrayList getLogsIds() {
		return logsIds;
	}

	/**
	 * Returns null for a null or empty list; entries are cast to String.
	 */
	public String getFirstLogId() {
		return logsIds!=null && logsIds.size()>0 ? (String) logsIds.get(0) : null;
	}
	
	public void setLogsIds(ArrayList logsIds) {
		this.logsIds = logsIds;
	}

	public String getPatterns() {
		return patterns;
	}

	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}
	
	/**
	 * Copies the log id list so that the clone can add or remove ids on its own; the element,
	 * string and mask stay shared.
	 */
	public Object clone(){
		try {
			PatternToLogInfo result = (PatternToLogInfo) super.clone();
			result.logsIds = (ArrayList) logsIds.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public RecordMask getMask() {
		return mask;
	}
	
	public void setMask(RecordMask mask) {
		this.mask = mask;
	}
	
	public String getNameExpressions() {
		return nameExpressions;
	}
	
	public void setNameExpressions(String nameExpressions) {
		this.nameExpressions = nameExpressions;
	}
}
