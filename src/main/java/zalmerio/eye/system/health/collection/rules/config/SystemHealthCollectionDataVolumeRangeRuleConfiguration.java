/*
 * Configures a rule whose expected data size lies between two volumes: the inherited volumeStr is
 * the lower bound and volume0Str the upper one. It reuses the parent's XML reading and writing,
 * then handles the extra volume0Str attribute after them. The relation is fixed to RELATION_RANGE,
 * and the validator key is inherited from the single-volume rule.
 */
package zalmerio.eye.system.health.collection.rules.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.system.health.SystemHealthVolume;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthCollectionDataVolumeRangeRuleConfiguration extends SystemHealthCollectionDataVolumeRuleConfiguration {

	public static final String 	ATT_VOLUME0_STR 					= "volume0Str";
	
	protected String			volume0Str;
	protected SystemHealthVolume  volume0;

	public void setConfiguration(Element elem) {

		super.setConfiguration(elem);
		setVolume0Str	(XMLUtil.getAttribute(elem, ATT_VOLUME0_STR, volume0Str));

	}
	
	public org.w3c.dom.Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);

		if(elem != null) {
			
			if(getVolume0Str() != null) {
				elem.setAttribute (ATT_VOLUME0_STR  	, getVolume0Str());
			}
		}

		return elem;

	}

	public String getVolume0Str() {
		return volume0Str;
	}

	public void setVolume0Str(String volume0Str) {
		this.volume0Str = volume0Str;
		
		// A null string keeps the previously parsed volume0.
		if(volume0Str != null) {
			this.volume0 = new SystemHealthVolume(volume0Str);
		}
	}

	public SystemHealthVolume getVolume0() {
		return volume0;
	}

	/**
	 * Ignores the stored relation, so the base getConfiguration always writes 3 for the relation
	 * attribute.
	 */
	public int getRelation() {
		return RELATION_RANGE;
	}
	
	public String getClassKey() {
		return SystemHealthCollectionDataVolumeRangeRuleConfiguration.class.getName();
	}
	
	public int getType() {
		return TYPE_DATA_VOLUME_RANGE;
	}

	/**
	 * With volumeStr "10" and volume0Str "50" this gives "Data size < 10 or > 50 in the last "
	 * plus the interval, and the expected descriptor below gives "10 - 50".
	 */
	public String getSummary() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("Data size < ");
		buffer.append(getVolumeStr());
		buffer.append(" or > ");
		buffer.append(getVolume0Str());
		buffer.append(" in the last ");
		buffer.append(getTimeIntervalStr());

		return buffer.toString();
	}
	
	public String getExpectedBehaviorDescriptor() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getVolumeStr());
		buffer.append(" - ");
		buffer.append(getVolume0Str());
		return buffer.toString();
	}

}
