/*
 * Builds the LogFileDataCommit that records where a log's collected data came from. It carries the
 * source reference, source metadata, optional serializable source data, per-column expressions and
 * a free-form extra-data map. createDataCommit first adopts any non-null source fields from the
 * previous LogFileDataCommit, so calling it changes this object's own fields. It then copies them
 * into a new commit, but only when both metadata and reference are set, and returns null
 * otherwise. mergeWithCommitDataInfo folds another instance's multi-source reference and metadata
 * into this one's objects in place.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.util.functions.DataExpression;

public class LogCommitDataInfo extends CommitDataInfo {

	protected  DataReference sourceDataReference;

	protected  DataSourceMetaData sourceMetaData;
	
	/**
	 * Optional, and stays null unless set directly or adopted from a previous commit.
	 */
	protected  Serializable sourceExtraData = null;

	/**
	 * Column name to expression; when non-null, each expression's variable map is snapshotted into
	 * the commit.
	 */
	protected HashMap<String, DataExpression> dataExpressions;

	protected String timeZone;
	
	/**
	 * Created lazily by addExtraData; createDataCommit reads a DataExpressionStatesPersistency
	 * from it under that class's simple name.
	 */
	protected HashMap<Object, Object> extraData;
	
	/**
	 * Marked transient, so Java serialization skips it; it is handed to each commit as is.
	 */
	protected transient LogDataInfo logDataInfo;
	
	  public LogCommitDataInfo(DataReference sourceDataReference, DataSourceMetaData sourceMetaData) {
		this.sourceDataReference = sourceDataReference;
		this.sourceMetaData = sourceMetaData;
	}
	
	/**
	 * Adopting values from the last commit comes before the null check, so this object can produce
	 * a commit from a previous one even when built with null reference or metadata. If only one of
	 * the two ends up non-null, no commit is built and null is returned.
	 */
	public DataCommit createDataCommit(DataCommit lastDataCommit) {
		LogFileDataCommit logFileDataCommit = null;
		if(lastDataCommit instanceof LogFileDataCommit) {
			LogFileDataCommit lastLogFileDataCommit = (LogFileDataCommit)lastDataCommit;
			if(lastLogFileDataCommit.getSourceMetaData() != null) {
				sourceMetaData = lastLogFileDataCommit.getSourceMetaData();
			}
			if(lastLogFileDataCommit.getSourceDataRef() != null) {
				sourceDataReference = lastLogFileDataCommit.getSourceDataRef();
			}
			if(lastLogFileDataCommit.getSourceExtraData() != null) {
				sourceExtraData = lastLogFileDataCommit.getSourceExtraData();
			}
		}
		if(sourceMetaData != null && sourceDataReference != null) {
			logFileDataCommit = new LogFileDataCommit();
			logFileDataCommit.setSourceMetaData(sourceMetaData);
			logFileDataCommit.setSourceDataRef(sourceDataReference);
			logFileDataCommit.setSourceExtraData(sourceExtraData);
			if(dataExpressions != null) {
				Iterator<Map.Entry<String, DataExpression>> it = dataExpressions.entrySet().iterator();
				// Built even when the map is empty, so the commit always gets a states object when
				// dataExpressions is non-null.
				DataExpressionStatesPersistency dataExpressionStatesPersistency = new DataExpressionStatesPersistency();
				while(it.hasNext()) {
					Map.Entry<String, DataExpression> entry = it.next();
					String column = entry.getKey();
					DataExpression dataExpression = entry.getValue();
					// Expressions whose variable map is null get no entry, so their column is
					// missing from the saved states.
					HashMap expressionState = dataExpression.getExpressionVariablesMap();
					if(expressionState != null) {
						DataExpressionStatePersistency dataExpressionStatePersistency = new DataExpressionStatePersistency(expressionState);
						dataExpressionStatesPersistency.setDataExpressionStatePersistency(column, dataExpressionStatePersistency);
					}
				}
				logFileDataCommit.setDataExpressionStatesPersistency(dataExpressionStatesPersistency);
			} else { // Use the DataExpressionStatesPersistency kept in the extra data, if any
				// Example: after addExtraData("DataExpressionStatesPersistency", states) and with
				// dataExpressions null, those states go into the commit unchanged.
				DataExpressionStatesPersistency dataExpressionStatesPersistency = (DataExpressionStatesPersistency) getExtraData(DataExpressionStatesPersistency.class.getSimpleName());
				if(dataExpressionStatesPersistency != null) {
					logFileDataCommit.setDataExpressionStatesPersistency(dataExpressionStatesPersistency);					
				}
			}
			logFileDataCommit.setLogDataInfo(logDataInfo);
		}
		return logFileDataCommit;
	}
  
  /**
   * Merging only happens when both sides hold the multi-source types; any other pairing is skipped
   * without error. Reference and metadata are checked on their own, so one may merge while the
   * other does not. The overwrite flag is passed on to the merge calls.
   */
  public void mergeWithCommitDataInfo(CommitDataInfo commitDataInfo, boolean overwrite) {
	  if(commitDataInfo instanceof LogCommitDataInfo) {
		  LogCommitDataInfo logCommitDataInfo = (LogCommitDataInfo)commitDataInfo;
		  DataReference otherSourceDataRef = logCommitDataInfo.getSourceDataReference();
		  if(otherSourceDataRef instanceof MappedMultiDataReference && sourceDataReference instanceof MappedMultiDataReference) {
			  MappedMultiDataReference otherMultiDataRef =  (MappedMultiDataReference)otherSourceDataRef;
			  MappedMultiDataReference multiDataRef = (MappedMultiDataReference)sourceDataReference;
			  multiDataRef.merge(otherMultiDataRef, overwrite);
		  }
		  
	      DataSourceMetaData otherMetaData = logCommitDataInfo.getSourceMetaData();
		  if(otherMetaData instanceof MultiDataSourceMetaData && sourceMetaData instanceof MultiDataSourceMetaData) {
			  MultiDataSourceMetaData otherMultiMetaData = (MultiDataSourceMetaData)otherMetaData;
			  MultiDataSourceMetaData multiMetaData = (MultiDataSourceMetaData)sourceMetaData;
			  multiMetaData.merge(otherMultiMetaData, overwrite);
		  }
  	  }
  }//mergeWithCommitDataInfo
  
  
  /**
   * Only String keys can be looked up here, even though addExtraData accepts any key object.
   */
  public Object getExtraData(String key) {
	  if(extraData != null) {
		  return extraData.get(key);
	  }
	  return null;
  }
  
  public void addExtraData(Object key, Object value) {
	  if(extraData == null) {
		  extraData = new HashMap();
	  }
	  extraData.put(key, value);
  }

public DataReference getSourceDataReference() {
	return sourceDataReference;
}

public void setSourceDataReference(DataReference sourceDataReference) {
	this.sourceDataReference = sourceDataReference;
}

public DataSourceMetaData getSourceMetaData() {
	return sourceMetaData;
}

public void setSourceMetaData(DataSourceMetaData sourceMetaData) {
	this.sourceMetaData = sourceMetaData;
}

public Serializable getSourceExtraData() {
	return sourceExtraData;
}

public void setSourceExtraData(Serializable sourceExtraData) {
	this.sourceExtraData = sourceExtraData;
}

public HashMap<String, DataExpression> getDataExpressions() {
	return dataExpressions;
}

public void setDataExpressions(HashMap<String, DataExpression> dataExpressions) {
	this.dataExpressions = dataExpressions;
}

public LogDataInfo getLogDataInfo() {
	return logDataInfo;
}

public void setLogDataInfo(LogDataInfo logDataInfo) {
	this.logDataInfo = logDataInfo;
}

public String getTimeZone() {
	return timeZone;
}

public void setTimeZone(String timeZone) {
	this.timeZone = timeZone;
}

public HashMap<Object, Object> getExtraData() {
	return extraData;
}

public void setExtraData(HashMap<Object, Object> extraData) {
	this.extraData = extraData;
}

  
  
}
