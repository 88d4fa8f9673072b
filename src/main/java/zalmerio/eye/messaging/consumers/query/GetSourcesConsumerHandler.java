/*
 * Handles a sources query message by building a SearchUtil request from the message's
 * sourcesQuery, caseSensitive and types properties plus the caller's user context, running it, and
 * copying the resulting sources-by-type map into the inherited responseMessage. When the message
 * asks for a json result, the map goes into one JSONObject that becomes the response data;
 * otherwise each type's collection is added to the message directly. Failed verification, a null
 * response or an empty map end the handler without adding data. A reported error or a thrown
 * exception is written to the response as an error.
 */
package zalmerio.eye.messaging.consumers.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.search.SearchUtil;

public class GetSourcesConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		
		
		if (!verify(message, null)) {
			return;
		}
		
		SearchUtil.SourcesQueryRequest sourcesQueryRequest = new SearchUtil.SourcesQueryRequest();
		
		sourcesQueryRequest.setSourcesQuery(message.getProperties().getProperty("sourcesQuery"));
		String caseSensitiveStr = message.getProperties().getProperty("caseSensitive");
		// Only a "true" in any letter case turns case sensitivity on; a missing property or any
		// other text, such as "yes", leaves it false.
		boolean caseSensitive = caseSensitiveStr != null && caseSensitiveStr.equalsIgnoreCase("true");
		sourcesQueryRequest.setCaseSensitive(caseSensitive);
		sourcesQueryRequest.setSourcesTypes(message.getProperties().getProperty("types"));
		SearchUtil.SourcesQueryResponse sourcesQueryResponse = null;
		
		try {
			sourcesQueryRequest.setUserContext(getUserContext(message));
			sourcesQueryResponse = SearchUtil.getSourcesQueryResponse(sourcesQueryRequest);
			
			if (sourcesQueryResponse == null) {
				return;
			}
			
			if (sourcesQueryResponse.isError()) {
				responseMessage.setError(sourcesQueryResponse.getErrorMessage());
				return;
			}
			
			HashMap<String, Collection<String>> sourcesByType = sourcesQueryResponse.getSourcesByType();
			
			if (sourcesByType == null || sourcesByType.isEmpty()) {
				return;
			}
			
			String resultType = message.getResultType();
			
			// A result type of "json" in any letter case selects the JSON form; the null check
			// guards the equalsIgnoreCase call.
			if (resultType != null && resultType.length() > 0 && resultType.equalsIgnoreCase("json")) {
				JSONObject dataObj = new JSONObject();
				
				for (Iterator<Map.Entry<String, Collection<String>>> it=sourcesByType.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Collection<String>> entry = it.next();
					addJSONCollection(dataObj, entry.getKey(), entry.getValue(), true);
				}
				
				responseMessage.setData(dataObj);
			}
			
			// Reached with data still null when the result type is not json, so each type's
			// collection is added to the response message itself instead.
			if (responseMessage.getData() == null) {
				for (Iterator<Map.Entry<String, Collection<String>>> it=sourcesByType.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Collection<String>> entry = it.next();
					addMessageCollection(responseMessage, entry.getKey(), entry.getValue(), true);
				}
			}
		}catch(Exception e) {
			log.error("Failed to update sources for message " + getErrorProperties(message) , e);
			responseMessage.setError("Failed to update sources for message " + getErrorProperties(message), e );
			return;
		}
		
	}
}
