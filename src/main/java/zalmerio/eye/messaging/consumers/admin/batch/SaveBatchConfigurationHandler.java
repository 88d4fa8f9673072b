/*
 * Applies batch configuration changes. It parses the "changes" property as a JSON object and runs
 * a SaveBatchConfigurationProcess on it, calling init before run. An absent or empty "changes"
 * does nothing. A parse failure is logged and set as the response error, and the process is not
 * run.
 */
package zalmerio.eye.messaging.consumers.admin.batch;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.messaging.consumers.admin.SaveBatchConfigurationProcess;
import zalmerio.eye.search.SearchUtil;

public class SaveBatchConfigurationHandler extends ZalmerioMessageConsumerHandler 
{ 
	
	public void messageArrived(ZalmeRioMessage message) 
	{
		if (!verify(message, null))
			return;
		
		SearchUtil.SourcesQueryRequest sourcesQueryRequest = new SearchUtil.SourcesQueryRequest();
		
		String changes = message.getProperties().getProperty("changes");
		
		String change = message.getProperties().getProperty("change");
		String logs = message.getProperties().getProperty("logs");
		String type = message.getProperties().getProperty("type");
		
		try
		{
			if (changes != null && changes.length() > 0) {
				JSONParser parser = new JSONParser(); 
				JSONObject  obj = null;
				// A JSON value that is not an object fails the cast and is caught here as well, so
				// obj stays null.
				try	{
					obj = (JSONObject)parser.parse(changes);
				}
				catch (Exception e) {
					log.error("Failed to parse batch configuration changes for message " + getErrorProperties(message), e);
					responseMessage.setError("Failed to parse batch configuration changes for message " + getErrorProperties(message), e);
				}
				
				if (obj != null) {
					SaveBatchConfigurationProcess process = new SaveBatchConfigurationProcess(obj);
					process.init();
					process.run();
				}
			}
		}
		catch (Exception e) {
			// This catches failures thrown by the process's init or run.
			log.error("Failed to save batch configuration for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to ave batch configuration for message " + getErrorProperties(message), e);
		}			
	}

	
}
