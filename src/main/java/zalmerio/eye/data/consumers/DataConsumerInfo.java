package zalmerio.eye.data.consumers;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.util.StringUtil;

/**
 * A data consumer definition, read by DataConsumerManager from a JSON file under
 * conf/dataConsumers. logType names the log type it consumes (empty or "*" for all), classKey the
 * DataConsumerRunner class that runs it. A definition of a subclass names its own class in the
 * "infoClassKey" property; without it the file is read as a plain DataConsumerInfo.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "infoClassKey", defaultImpl = DataConsumerInfo.class)
public class DataConsumerInfo {

	/**
	 * log type the consumer runs for
	 */
	protected String logType;

	/**
	 * class of the DataConsumerRunner of this consumer
	 */
	protected String classKey;

	public DataConsumerInfo() {

	}

	/**
	 * Prepares the definition after loading. A definition that names no runner class cannot run
	 * and is refused.
	 * 
	 * @return true when the definition can be used
	 */
	public boolean init() {
		return StringUtil.isNotEmpty(classKey);
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getClassKey() {
		return classKey;
	}

	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}
}
