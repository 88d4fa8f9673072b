/*
 * Counts records and their approximate byte volume. It plugs SimpleLogDataStream in as the stream
 * type and fills it in the per-record hook that the base handler calls after creating the stream.
 */
package zalmerio.eye.data.consumers.impl.datastreams.handlers;

import zalmerio.eye.data.consumers.impl.datastreams.pojo.LogDataStream;
import zalmerio.eye.data.consumers.impl.datastreams.pojo.SimpleLogDataStream;
import zalmerio.eye.data.log.LogRecord;

public class LogDataStreamSimpleHandler extends LogDataStreamHandler {

	@Override
	protected LogDataStream createLogDataStream() {
		return new SimpleLogDataStream();
	}

	@Override
	protected void processEventData(LogRecord record) {
		super.processEventData(record);
		
		if (currentDataStream != null) {
			// The cast holds because createLogDataStream here only ever produces
			// SimpleLogDataStream.
			SimpleLogDataStream simpleStream = (SimpleLogDataStream)currentDataStream;
			
			simpleStream.increaseCount(1);
			
			Object originalData = record.getOriginalData();
			if (originalData != null) {
				// Volume is the byte length of the data's string form in the platform default
				// charset, plus one. For example, "abc" adds 4. A record with null data adds to
				// the count but not to the volume.
				int dataVolume =  originalData.toString().getBytes().length + 1;
				simpleStream.increaseDataVolume (dataVolume);
			}
		}
	}
	
	
}
