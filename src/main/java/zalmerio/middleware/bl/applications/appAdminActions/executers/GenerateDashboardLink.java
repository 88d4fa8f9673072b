/*
 * Builds a link URL to a dashboard from the appName, dashName and uiInputs request parameters.
 * innerExecute unescapes each value with a replacement map read from configuration. It assembles a
 * source string of the form ":app->dashboard:", optionally followed by "uiInputs:", and hands it
 * to SearchLinkHelper to produce the URL, which it returns under "url". The replacement map is
 * built lazily on first use and reused for the rest of this executor's life.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.search.ui.helper.pojos.DashboardUrlLinkRequest;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class GenerateDashboardLink extends AppFatherBEExecuter<DashboardMetadataInput> {

    /**
     * Replacement map from escape token to literal text; null until getKeyValueReplaceMap first
     * builds it.
     */
    private Map<String, String> keyValMap;

    public GenerateDashboardLink(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected JSONObject innerExecute() {
        String appName = request.getParameter("appName");
        String dashboardName = request.getParameter("dashName");

        appName = replaceEscapedStrings(appName);
        dashboardName = replaceEscapedStrings(dashboardName);

        StringBuilder sb = new StringBuilder();
        // For appName "Sales" and dashName "Daily" this gives ":Sales->Daily:".
        sb.append(":").append(appName).append("->").append(dashboardName).append(":");

        String uiInputs = request.getParameter("uiInputs");

        try {

            if (StringUtil.isNotEmpty(uiInputs)) {
                // Values containing the XPLG token use the configured replacements; anything else
                // is treated as URL-encoded UTF-8 and decoded.
                if (uiInputs.contains("XPLG")) {
                    uiInputs = replaceEscapedStrings(uiInputs);
                } else {
                    uiInputs = URLDecoder.decode(uiInputs, StandardCharsets.UTF_8.name());
                }

                sb.append(uiInputs).append(":");
            }
        } catch (Exception e) {
            log.error("Could not parse ui inputs=" + uiInputs, e);
        }

        Properties propsWithData = new Properties();
        Properties propsFromUrl = new Properties();
        DashboardUrlLinkRequest dashboardUrlLinkRequest = new DashboardUrlLinkRequest(propsWithData, 0,
                sb.toString(), propsFromUrl);
        dashboardUrlLinkRequest.setSourceStringSubPart(sb.toString());
        String dashboardLinkURL = SearchLinkHelper.getDashboardLinkURL(dashboardUrlLinkRequest);
        // The same propsFromUrl instance given to the request is used here for substitution on the
        // URL that comes back.
        dashboardLinkURL = ZalmerioUtil.replaceStringfromProps(dashboardLinkURL, propsFromUrl);

        JSONObject resp = new JSONObject();
        resp.put("url", dashboardLinkURL);

        return resp;
    }

    private String replaceEscapedStrings(String str) {
        Map<String, String> keyValMap = getKeyValueReplaceMap();

        // Each key is replaced everywhere it occurs, in HashMap iteration order rather than the
        // order the pairs appear in configuration.
        for (Map.Entry<String, String> keyValuePair : keyValMap.entrySet()) {
            str = str.replace(keyValuePair.getKey(), keyValuePair.getValue());
        }

        return str;
    }

    private Map<String, String> getKeyValueReplaceMap() {
        if (keyValMap != null) {
            return keyValMap;
        }

        keyValMap = new HashMap<>();

        String replaceKeysStr = Configuration.getInstance().getPropertiesManager().getProperty("generateLink.replaceKeys",
                "XPLGSEMICOLON##;#__#XPLGLB##[#__#XPLGRB##]#__#XPLGCOMMA##,#__#XPLGCOLON##:#__#XPLGSPACE## #__#XPLGEQ##=");

        if (StringUtil.isNotEmpty(replaceKeysStr)) {
            // Pairs are separated by "#__#" and key from value by "##"; for example "XPLGCOMMA##,"
            // becomes key "XPLGCOMMA" with value ",".
            String[] replaceKeyPairs = replaceKeysStr.split("#__#");
            for (String pair : replaceKeyPairs) {
                String[] keyValue = pair.split("##");
                // split drops trailing empty strings, so a pair with nothing after "##" yields one
                // element and is skipped.
                if (keyValue.length > 1) {
                    keyValMap.put(keyValue[0], keyValue[1]);
                }
            }
        }

        return keyValMap;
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
