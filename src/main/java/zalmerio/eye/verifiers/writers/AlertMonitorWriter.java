/*
 * Writes one alert line per call to the monitor's "alerts" log. The line holds the result's date,
 * the bracketed verifier id and name, and the caller's extra data as JSON, using the shared file
 * handling of MonitorWriter.
 */
package zalmerio.eye.verifiers.writers;

import java.util.Map;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class AlertMonitorWriter extends MonitorWriter {

    public static final String VERIFIER_ALERTS_TYPE ="alerts";

    public AlertMonitorWriter(){}


    public AlertMonitorWriter(Verifier verifier)
    {
        super(verifier);
    }

    @Override
    public String getType() {
        return VERIFIER_ALERTS_TYPE;
    }

    public void writeResult(VerifierResult result, Map<String,Object> extraData){

        if( verifier == null )
            return;

        StringBuilder builder = new StringBuilder();

        addDateFields(builder, result);
        addVerifierFields(builder);

        // With null extraData the line ends after the verifier name, and no JSON field or app-link
        // keys are added.
        if( extraData != null )
        {
            addVerifierAppLinkData(extraData);
            String jsonTemp = convertToJSON(extraData);
            addMessageField(builder, jsonTemp, false);
        }

        String message = builder.toString();
        writeMessage(message);

    }
}
