/*
 * Writes one execution line per verifier result to the monitor's "executions" log. The line is
 * tab-separated: date, [id], [name], [result description], then a JSON object. That object is
 * built from status, timing, the result's own extra data, search details, risk and app-link
 * fields. A later put replaces an earlier one with the same key, so the build order decides which
 * value wins.
 */
package zalmerio.eye.verifiers.writers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

import zalmerio.eye.verifiers.SearchVerifierResult;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class ExecuterMonitorWriter extends MonitorWriter {

    public static final String VERIFIER_EXECUTIONS_TYPE ="executions";

    public ExecuterMonitorWriter(){

    }

    public ExecuterMonitorWriter(Verifier verifier)
    {
        super(verifier);
    }

    @Override
    public String getType() {
        return VERIFIER_EXECUTIONS_TYPE;
    }


    public void writeResult(VerifierResult result){

        if( verifier == null )
            return;

        StringBuilder builder = new StringBuilder();

        addDateFields(builder, result);
        addVerifierFields(builder);

        addMessageField(builder,result.getResultDescription(), true);

        Map<String,Object> extraData = new HashMap<String, Object>();

        extraData.put("status", result.getStatus());

        if( result.getStatusMessage() != null && result.getStatusMessage().length() > 0)
            extraData.put("statusMessage",result.getStatusMessage() );


        if( result.getUpdateTime() > 0){
            extraData.put("lastUpdate",formatDate(result.getUpdateTime() ) );

        }
        // Copied after status, statusMessage and lastUpdate, so the result's extra data can
        // replace those keys. The search, risk and app-link keys put below can in turn replace its
        // keys.
        if( result.getExtraData() != null )
            extraData.putAll(result.getExtraData());

        if( result instanceof SearchVerifierResult ){
            SearchVerifierResult searchResult = (SearchVerifierResult ) result;

            if( searchResult.getStartTime() > 0)
                extraData.put("startTime", formatDate(searchResult.getStartTime()));

            if( searchResult.getEndTime() > 0)
                extraData.put("endTime", formatDate(searchResult.getEndTime()));


            if( MapUtils.isNotEmpty(searchResult.getEntetiesMap())){
                extraData.put("entities", searchResult.getEntetiesMap() );
            }
            extraData.put("resultId",searchResult.getResultId());
        }

        int risk = verifier == null ? -1 : verifier.getRisk();

        // Risk is stored as a string and left out when negative, so a risk of 3 gives "risk":"3"
        // while -1 adds nothing.
        if ( risk >= 0 )
            extraData.put("risk", String.valueOf( risk ) );

        addVerifierAppLinkData(extraData);

        String jsonTemp = convertToJSON(extraData);
        addMessageField(builder, jsonTemp, false);

        String message = builder.toString();

        writeMessage(message );

    }

}
