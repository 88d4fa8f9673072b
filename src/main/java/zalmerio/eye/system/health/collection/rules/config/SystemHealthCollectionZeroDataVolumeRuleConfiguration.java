/*
 * Configures a rule that expects some data within the time interval, modeled as the volume rule
 * pinned to equals "0b". Its overridden getters fix the relation and the volume string no matter
 * what XML was read. The summary and expected-behavior text ignore the volume altogether.
 */
package zalmerio.eye.system.health.collection.rules.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SystemHealthCollectionZeroDataVolumeRuleConfiguration extends SystemHealthCollectionDataVolumeRuleConfiguration {

	public SystemHealthCollectionZeroDataVolumeRuleConfiguration() {
		
		// Sets the field directly, so no SystemHealthVolume is parsed until setConfiguration
		// passes a non-null string to setVolumeStr.
		this.volumeStr = "0b";
	}
	
	public void setConfiguration(Element elem) {

		super.setConfiguration(elem);
		setRelation(RELATION_EQUALS);

	}
	
	public org.w3c.dom.Element getConfiguration(Document doc) {

		Element elem = super.getConfiguration(doc);

		if(elem != null) {
			elem.setAttribute (ATT_RELATION  	, String.valueOf(getRelation()));
			elem.setAttribute (ATT_VOLUME_STR  	, getVolumeStr());
		}

		return elem;

	}

	public int getRelation() {
		return RELATION_EQUALS;
	}
	
	public String getVolumeStr() {
		return "0b";
	}
	
	public String getClassKey() {
		return SystemHealthCollectionZeroDataVolumeRuleConfiguration.class.getName();
	}
	
	public int getType() {
		return TYPE_ZERO_DATA_VOLUME;
	}

	public String getSummary() {

		StringBuffer buffer = new StringBuffer();

		buffer.append("No new data in the last ");
		buffer.append(getTimeIntervalStr());

		return buffer.toString();
	}

	public String getExpectedBehaviorDescriptor() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("> 0");
		return buffer.toString();
	}
}
