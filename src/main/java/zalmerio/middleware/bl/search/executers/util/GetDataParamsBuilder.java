/*
 * Builds the GetDataParams for a search. The one-argument form passes null transaction-event
 * params to the two-argument form. That form copies first and responseId from the event params
 * when they are given. completeGetDataParams then attaches a config holding the search id and
 * fills in the event params in place.
 */
package zalmerio.middleware.bl.search.executers.util;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;

public class GetDataParamsBuilder extends SearchExecuterUtil {

	public static GetDataParams buildGetDataParams(String searchId) {
		return buildGetDataParams(searchId, null);
	}

	public static GetDataParams buildGetDataParams(String searchId, GetTransactionEventsParams transactionEventsParams) {
		GetDataParams dataParams = new GetDataParams();
		dataParams.setTransactionEventsParams(transactionEventsParams);
		// first defaults to false and is overwritten only when event params are supplied.
		dataParams.setFirst(false);
		if (transactionEventsParams != null) {
			dataParams.setFirst(transactionEventsParams.getFirst());
			dataParams.setResponseId(transactionEventsParams.getResponseId());
		}
		completeGetDataParams(searchId, dataParams);
		return dataParams;
	}

	public static GetDataParams completeGetDataParams(String searchId, GetDataParams dataParams) {

		dataParams.setConfig(buildSearchConfigWrapper(searchId));
		completeTransactionEventsParams(dataParams.getTransactionEventsParams());
		return dataParams;

	}

	public static void completeTransactionEventsParams(GetTransactionEventsParams transactionEventsParams) {
		if (transactionEventsParams != null) {
			// Event params are always marked embedded, and they get the complex-event repository
			// id as source name only when none was set; null params are left untouched.
			transactionEventsParams.setEmbeded(true);
			if (transactionEventsParams.getSourceName() == null) {
				transactionEventsParams.setSourceName(ComplexEventRepositoryWrapper.PARADIGM_ID);
			}
		}
	}

}
