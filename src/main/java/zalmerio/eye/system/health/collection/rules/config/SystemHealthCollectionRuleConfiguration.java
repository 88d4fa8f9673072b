/*
 * Base for collection rule configurations, holding the fields every rule shares (time interval,
 * relation, group type and business-hours type) and converting them to and from a
 * CollectionRuleConfiguration XML element. Subclasses call super.setConfiguration and
 * super.getConfiguration first and then add their own attributes, so the element built here is the
 * one they extend. Class and validator keys are written from abstract getters, so the written
 * values are each subclass's own rather than what was read. The summary text, the
 * expected-behavior text and the numeric type are left to subclasses.
 */
package zalmerio.eye.system.health.collection.rules.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public abstract class SystemHealthCollectionRuleConfiguration {

	public static final String 	COLLECTION_RULE_CONFIGURATION_TAG 	= "CollectionRuleConfiguration";
	public static final String 	ATT_CLASS_KEY 						= "classKey";
	public static final String 	ATT_VALIDATOR_CLASS_KEY 			= "validatorClassKey";
	public static final String 	ATT_TIME_INTERVAL_STR 				= "timeIntervalStr";
	public static final String 	ATT_RELATION 						= "relation";
	public static final String 	ATT_GROUP_TYPE 						= "groupType";
	public static final String 	ATT_BUSINESS_HOURS_TYPE 			= "businessHoursType";
	
	/**
	 * Numeric rule kinds; each concrete subclass returns one of them from getType.
	 */
	public static final int	   	TYPE_DATA_VOLUME 					= 0;
	public static final int		TYPE_DATA_VOLUME_RANGE 				= 1;
	public static final int	   	TYPE_ZERO_DATA_VOLUME 				= 2;
	public static final int	   	TYPE_DATA_PERCENTAGE 				= 3;

	public static final int		RELATION_LESS_THAN 					= 0;
	public static final int		RELATION_EQUALS 					= 1;
	public static final int		RELATION_GREATER_THAN 				= 2;
	public static final int		RELATION_RANGE 						= 3;
	public static final int[]	RELATIONS 							= { RELATION_LESS_THAN, RELATION_EQUALS, RELATION_GREATER_THAN, RELATION_RANGE };
	
	public static final int		GROUP_TYPE_GROUP 					= 0;
	public static final int		GROUP_TYPE_LOGS 					= 1;

	protected String			classKey;
	protected String			validatorClassKey;
	protected String			timeIntervalStr;
	protected long 				timeInterval;
	/**
	 * A value of -1 marks the relation as unset, and getConfiguration then leaves the relation
	 * attribute out.
	 */
	protected int 	  			relation 		= -1;
	protected int 	  			groupType 		= GROUP_TYPE_GROUP;
	protected int 	  			businessHoursType 		= 0;

	public void setConfiguration(Element elem) {

		// Each call passes the field's current value to XMLUtil.getAttribute along with the
		// attribute name, and the result goes through the matching setter.
		setClassKey								(XMLUtil.getAttribute(elem, ATT_CLASS_KEY			, classKey));
		setValidatorClassKey					(XMLUtil.getAttribute(elem, ATT_VALIDATOR_CLASS_KEY, validatorClassKey));
		setTimeIntervalStr 						(XMLUtil.getAttribute(elem, ATT_TIME_INTERVAL_STR	, timeIntervalStr));
		setRelation 							(XMLUtil.getAttribute(elem, ATT_RELATION		 	, relation));
		setGroupType 							(XMLUtil.getAttribute(elem, ATT_GROUP_TYPE		, groupType));
		setBusinessHoursType 					(XMLUtil.getAttribute(elem, ATT_BUSINESS_HOURS_TYPE, businessHoursType));

	}

	public Element getConfiguration(Document doc) {

		Element elem = doc.createElement(COLLECTION_RULE_CONFIGURATION_TAG);

		if(getClassKey() != null) {
			elem.setAttribute(ATT_CLASS_KEY, getClassKey());
		}

		if(getValidatorClassKey() != null) {
			elem.setAttribute(ATT_VALIDATOR_CLASS_KEY, getValidatorClassKey());
		}

		if(getTimeIntervalStr() != null) {
			elem.setAttribute(ATT_TIME_INTERVAL_STR, getTimeIntervalStr());
		}

		if(getRelation() != -1) {
			elem.setAttribute(ATT_RELATION, String.valueOf(getRelation()));
		}

		// Unlike relation, the group and business-hours types are always written, even when they
		// still hold their initial value of 0.
		elem.setAttribute(ATT_GROUP_TYPE, String.valueOf(getGroupType()));
		
		elem.setAttribute(ATT_BUSINESS_HOURS_TYPE, String.valueOf(getBusinessHoursType()));

		return elem;

	}

	public abstract String getClassKey();

	private void setClassKey(String classKey) {
		this.classKey = classKey;
	}

	public abstract String getValidatorClassKey();

	private void setValidatorClassKey(String validatorClassKey) {
		this.validatorClassKey = validatorClassKey;
	}

	public abstract int getType();

	public String getTimeIntervalStr() {
		return timeIntervalStr;
	}

	public void setTimeIntervalStr(String timeIntervalStr) {

		this.timeIntervalStr = timeIntervalStr;

		// A null or blank string is still stored, but timeInterval keeps its previous value, which
		// is 0 if it was never set.
		if(timeIntervalStr != null && timeIntervalStr.trim().length() > 0) {
			this.timeInterval = DateUtil.getDescriptiveTimeInterval(timeIntervalStr);
		}
	}

	public long getTimeInterval() {
		return timeInterval;
	}

	public int getRelation() {
		return relation;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	/**
	 * Maps the RELATION_ constants to display symbols; any other value, including the unset -1,
	 * gives "N/A".
	 */
	public static String getRelationSymbol(int relation) {
		switch(relation) {
		case RELATION_EQUALS:
			return "=";
		case RELATION_GREATER_THAN:
			return ">";
		case RELATION_LESS_THAN:
			return "<";
		case RELATION_RANGE:
			return "<...";
		default:
			return "N/A";
		}
	}
	
	/**
	 * Returns the shared RELATIONS array itself, not a copy.
	 */
	public static int[] getAvailableRelations() {
		return RELATIONS;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getBusinessHoursType() {
		return businessHoursType;
	}

	public void setBusinessHoursType(int businessHoursType) {
		this.businessHoursType = businessHoursType;
	}
	
	public abstract String getSummary();
	
	public abstract String getExpectedBehaviorDescriptor();

}
