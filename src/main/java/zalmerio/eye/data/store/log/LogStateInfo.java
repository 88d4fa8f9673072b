/*
 * Serializable holder for the state of a log source: its metadata, data reference, saved
 * expression states and optional extra data. It has no behaviour beyond getters and setters. For
 * Java serialization to succeed, every non-null field value must itself be serializable.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class LogStateInfo  implements Serializable {
	private static final long serialVersionUID = -5476935667021803234L;
	protected DataSourceMetaData sourceMetaData;
	protected DataReference sourceDataRef;
	protected DataExpressionStatesPersistency dataExpressionStatesPersistency;
	/**
	 * Any extra per-source state; null unless set, and the three-argument constructor leaves it
	 * null.
	 */
	protected Serializable sourceExtraData = null;
	
	public LogStateInfo() {
		super();
	}

	
	
	
	/**
	 * Sets everything except sourceExtraData.
	 */
	public LogStateInfo(DataSourceMetaData sourceMetaData,
			DataReference sourceDataRef,
			DataExpressionStatesPersistency dataExpressionStatesPersistency) {
		super();
		this.sourceMetaData = sourceMetaData;
		this.sourceDataRef = sourceDataRef;
		this.dataExpressionStatesPersistency = dataExpressionStatesPersistency;
	}




	public DataSourceMetaData getSourceMetaData() {
		return sourceMetaData;
	}
	public void setSourceMetaData(DataSourceMetaData sourceMetaData) {
		this.sourceMetaData = sourceMetaData;
	}

	public DataReference getSourceDataRef() {
		return sourceDataRef;
	}

	public void setSourceDataRef(DataReference sourceDataRef) {
		this.sourceDataRef = sourceDataRef;
	}

	public DataExpressionStatesPersistency getDataExpressionStatesPersistency() {
		return dataExpressionStatesPersistency;
	}

	public void setDataExpressionStatesPersistency(
			DataExpressionStatesPersistency dataExpressionStatesPersistency) {
		this.dataExpressionStatesPersistency = dataExpressionStatesPersistency;
	}




	public Serializable getSourceExtraData() {
		return sourceExtraData;
	}




	public void setSourceExtraData(Serializable sourceExtraData) {
		this.sourceExtraData = sourceExtraData;
	}
	
	
	
	
}
