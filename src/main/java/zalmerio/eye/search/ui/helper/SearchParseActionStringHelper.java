/*
 * Parses an encoded list of actions into one Properties map per action and appends those maps to
 * the caller's list. Actions are separated by "XPLG_SEP", parameters by "XPLG_AMP", and each
 * parameter's name and value by the first "XPLG_EQ".
 */
package zalmerio.eye.search.ui.helper;

import java.util.List;
import java.util.Properties;

import zalmerio.eye.util.ZalmerioUtil;

public class SearchParseActionStringHelper {
    public static void parseActionStrings (String actionsString, List<Properties> actionsList) {
        if (actionsString != null) {
            // A null input leaves the list untouched; trailing empty pieces are dropped by split,
            // so a trailing separator adds no action.
            String[] actionsStrings = actionsString.split("XPLG_SEP");
            for (int i = 0; i < actionsStrings.length; i++) {
                Properties paramsMap = null;
                String[] actionParams = actionsStrings[i].split("XPLG_AMP");
                for (int j = 0; j < actionParams.length; j++) {
                    String actionParam = actionParams[j];
                    int index = actionParam.indexOf("XPLG_EQ");
                    // index > 0 requires a non-empty name, so a piece with no "XPLG_EQ" or
                    // starting with it is ignored, e.g. "aXPLG_EQxXPLG_USER_AMPy" yields a=x&y.
                    if (index > 0) {
                        String paramName = actionParam.substring(0, index);
                        // skip past the "XPLG_EQ" separator
                        String paramValue = actionParam.substring(index + 7);
                        paramValue = ZalmerioUtil.replaceAll(paramValue, "XPLG_USER_AMP", "&");
                        paramValue = ZalmerioUtil.replaceAll(paramValue, "XPLG_USER_EQ", "=");
                        // The map is created lazily, so an action with no valid parameter adds
                        // nothing to the list; a repeated name keeps its last value.
                        if (paramsMap == null)
                            paramsMap = new Properties();
                        paramsMap.put(paramName, paramValue);
                    }

                }
                if (paramsMap != null)
                    actionsList.add(paramsMap);
            }
        }

    }
}
