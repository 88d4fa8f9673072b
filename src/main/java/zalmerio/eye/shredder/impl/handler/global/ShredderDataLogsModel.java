package zalmerio.eye.shredder.impl.handler.global;

import java.util.HashMap;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * Shredder data global model for multiple logs
 * Used by  {@link ShredderQueryLogsHandler} infractructure
 */
public class ShredderDataLogsModel extends ShredderDataModel {
	
	private static final long serialVersionUID = 508834669769883351L;
	protected ShredderDataModel logsModel;
	/**
	 * Keyed by log id, with one entry per log. The map is created eagerly, so addLogInfo works on
	 * a new instance.
	 */
	protected HashMap<String, ShredderDataLogModelInfo> logsInfos = new HashMap<String, ShredderDataLogModelInfo>();

	/**
	 * Get data model for multiple logs
	 * @see ShredderDataLogsModel#logsModel
	 * @return Data model for multiple logs
	 */
	public ShredderDataModel getLogsModel() {
		return logsModel;
	}

	/**
	 * Set data model for multiple logs
	 *
	 * @see ShredderDataLogsModel#logsModel
	 * @param logsModel Data model for multiple logs
	 */
	public void setLogsModel(ShredderDataModel logsModel) {
		this.logsModel = logsModel;
	}

	/**
	 * Get map of handled logs info
	 * @see ShredderDataLogsModel#logsInfos
	 * @return Map of handled logs info
	 */	
	public HashMap<String, ShredderDataLogModelInfo> getLogsInfos() {
		return logsInfos;
	}

	/**
	 * Set map of handled logs info
	 *
	 * @see ShredderDataLogsModel#logsInfos
	 * @param infos Map of handled logs info
	 */
	public void setLogsInfos(HashMap<String, ShredderDataLogModelInfo> infos) {
		// The map passed in replaces the current one directly, so later additions write into the
		// caller's map. A null here makes addLogInfo throw.
		this.logsInfos = infos;
	}
	
	/**
	 * A second info for the same log id replaces the earlier one, so the map always holds the most
	 * recent info per log.
	 */
	public void addLogInfo( String logId, ShredderDataLogModelInfo info ){
		logsInfos.put( logId, info );
	}
}
