/*
 * Persist request built from a merge response, sharing its result event and updated set.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

public class ComplexEventPersistResultRequest extends ComplexEventMergeResponse {

    public ComplexEventPersistResultRequest(ComplexEventMergeResponse  response) {
        super(response);
    }

}
