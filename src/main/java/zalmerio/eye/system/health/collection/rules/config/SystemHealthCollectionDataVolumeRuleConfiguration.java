/*
 * Configures a rule that compares the data size seen over a time interval against one volume,
 * using the relation held in the base class. Beyond the base attributes it reads and writes
 * volumeStr, which setVolumeStr parses into a SystemHealthVolume. The range and zero-volume rules
 * extend it and reuse this XML handling.
 */
package zalmerio.eye.system.health.collection.rules.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.system.health.SystemHealthVolume;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthCollectionDataVolumeRuleConfiguration extends SystemHealthCollectionRuleConfiguration {

	public static final String 	ATT_VOLUME_STR 					= "volumeStr";

	protected String			volumeStr;
	protected SystemHealthVolume  volume;

	public void setConfiguration(Element elem) {

		super.setConfiguration(elem);
		// Uses getVolumeStr() rather than the field, so a subclass that overrides the getter, such
		// as the zero-volume rule returning "0b", supplies its own value here.
		setVolumeStr	(XMLUtil.getAttribute(elem, ATT_VOLUME_STR, getVolumeStr()));

	}

	public org.w3c.dom.Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);

		if(elem != null) {

			if(getVolumeStr() != null) {
				elem.setAttribute (ATT_VOLUME_STR  	, getVolumeStr());
			}
		}

		return elem;

	}

	public String getVolumeStr() {
		return volumeStr;
	}

	public void setVolumeStr(String volumeStr) {
		this.volumeStr = volumeStr;

		// A null string keeps the previously parsed volume.
		if(volumeStr != null) {
			this.volume = new SystemHealthVolume(volumeStr);
		}
	}

	public SystemHealthVolume getVolume() {
		return volume;
	}

	public String getClassKey() {
		return SystemHealthCollectionDataVolumeRuleConfiguration.class.getName();
	}

	public String getValidatorClassKey() {

		return "zalmerio.eye.system.health.collection.rules.validate.SystemHealthCollectionDataVolumeRuleValidator";

	}

	public int getType() {
		return TYPE_DATA_VOLUME;
	}

	public String getSummary() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("Data size ");
		buffer.append(getRelationSymbol(getRelation()));
		buffer.append(" ");
		buffer.append(getVolumeStr());
		buffer.append(" in the last ");
		buffer.append(getTimeIntervalStr());

		return buffer.toString();
	}
	
	/**
	 * Reads the relation field directly instead of calling getRelation(), then states the negated
	 * relation: relation 2 with volumeStr "100" gives "<= 100", against the summary "Data size >
	 * 100 ...".
	 */
	public String getExpectedBehaviorDescriptor() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getOppsiteRelationSymbol(this.relation));
		buffer.append(" ");
		buffer.append(getVolumeStr());
		return buffer.toString();
	}
	
	public static String getOppsiteRelationSymbol(int relation) {
		switch(relation) {
		case RELATION_EQUALS:
			return "!=";
		case RELATION_GREATER_THAN:
			return "<=";
		case RELATION_LESS_THAN:
			return ">=";
		case RELATION_RANGE:
			return "Between";
		default:
			return "N/A";
		}
	}

}
