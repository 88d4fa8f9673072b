package zalmerio.eye.data.consumers.impl.datastreams.common;

import zalmerio.eye.data.consumers.DataConsumerInfo;

/**
 * Definition of a log data stream consumer. The key names the stream; its data goes to
 * "datastream/&lt;key&gt;" of the consumer repository.
 */
public class LogDataStreamConsumerInfo extends DataConsumerInfo {

	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
