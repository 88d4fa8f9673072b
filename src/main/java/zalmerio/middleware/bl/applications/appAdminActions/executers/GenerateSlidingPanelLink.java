/*
 * Describes a POST request to the get-model endpoint for a computation data model, returning the
 * target url, method, interval and a JSON content body. The body carries the modelKey and
 * timeframe from the request. It also holds a JavaScript converter function, built by formatting a
 * configurable template with every request parameter as a quoted key/value entry.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GenerateSlidingPanelLink extends AppFatherBEExecuter<DashboardMetadataInput> {

    public GenerateSlidingPanelLink(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected JSONObject innerExecute() {

        String timeframe = request.getParameter("timeframe");
        String modelKey = request.getParameter("modelKey");
        Map<String, String> queryParams = new HashMap<>();
        // All parameters, timeframe and modelKey included, are copied; getParameter returns only
        // the first value of a parameter sent more than once.
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            queryParams.put(paramName, request.getParameter(paramName));
        }

        JSONObject resp = new JSONObject();
        resp.put("url", "logeye/rest/computation-data-models/get-model");
        resp.put("methodType", "POST");
        resp.put("interval", 0);

        JSONObject content = new JSONObject();
        content.put("modelKey", modelKey);
        JSONObject timeFrames = new JSONObject();
        timeFrames.put("timeframeKey", timeframe);
        content.put("timeFrames", timeFrames);

        StringJoiner sj = new StringJoiner(",");
        for (Map.Entry<String, String> paramPair : queryParams.entrySet()) {
            String paramName = escapeJsString(paramPair.getKey());
            String paramValue = escapeJsString(paramPair.getValue());

            // For parameters a=1 and b=x'y this yields 'a':'1','b':'x\'y', with entry order
            // following the HashMap.
            sj.add("'" + paramName + "':'" + paramValue + "'");
        }

        String template = Configuration.getInstance().getPropertiesManager().getProperty("generateLink.codeChangesConverterTemplate", "function transform(result, info){var conversionInfo = {%s};return convertToCodeChangeResult(result, info, conversionInfo);}");
        String converter = null;

        // The joined entries replace the single %s in the template, e.g. producing var
        // conversionInfo = {'a':'1'}; in the default template.
        converter = String.format(template, sj.toString());

        content.put("converter", converter);

        resp.put("content", content);

        return resp;
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal
    private String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; escaping quotes first would have their added backslashes
        // doubled again, leaving the quote unescaped.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        return null;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
