/*
 * Runs as an automation task that writes one alert line for its verifier. The task's data
 * properties become the JSON extra data, and a short-lived AlertMonitorWriter writes them together
 * with the verifier result.
 */
package zalmerio.eye.verifiers.writers;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class MonitorWriterTask extends XpoTask {

	@Override
	public void setVerifier(Verifier ver, VerifierResult verResult) {
		super.setVerifier(ver,verResult);
		// Also stores the result explicitly, since execute reads it back through
		// getVerifierResult.
		setVerifierResult(verResult);
	}
	
	@Override
	public void execute() {

		// Without a verifier, a result or task data, nothing is written.
		if( getVerifier() == null || getVerifierResult() == null )
			return;

		TaskData data = getTaskData();

		if( data == null )
			return;

		Map<String,Object> extraData = new HashMap<>();

		Properties prop= data.getTaskDataProperties();

		if( prop != null ){

			for( Map.Entry<Object,Object>  objectEntry : prop.entrySet() ) {
				String key = objectEntry.getKey().toString();

				Object value = objectEntry.getValue();

				// strip the surrounding brackets from keys such as "[name]"
				if( key.startsWith("["))
					key = key.substring(1, key.length()-1);

				// Null values are stored as empty strings. Keys named appLinkName or
				// appLinkContext can be replaced by the verifier's app-link values during writing.
				extraData.put(key, value != null ? value : "");

			}

		}

		// A new writer per execution opens the file; it is closed once the result is written.
		AlertMonitorWriter writer = new AlertMonitorWriter(getVerifier());

		try {
			writer.writeResult(getVerifierResult(), extraData);
		} finally {
			writer.close();
		}

	}
	
}
