/*
 * Extends the script info with a name that the script supplies through an optional getName
 * function. On init it also calls the script's optional init function with JSON settings.
 * Exceptions from either script call are swallowed, so name keeps its previous value, null at
 * first.
 */
package zalmerio.eye.search.savedsearch.script;

import java.io.File;

import javax.script.ScriptEngine;

import org.json.simple.JSONObject;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class ZalmerioScriptSavedSearchInfo extends ZalmerioScriptInfo {
    protected String name;

    @Override
    public void update(ScriptEngine engine) throws Exception{
        super.update(engine);
        try{
            // Called with a null argument array; a null result leaves name unchanged.
            Object result = invokeFunction("getName", (Object[])null);
            if (result != null){
                this.name = result.toString().trim();
            }
        }
        catch (Exception e){
        }
    }

    @Override
    public void init(File script, String commonScript) {
        super.init(script, commonScript);
        try {
            //check if init existing
            if (isFuncExists("init")) {
                // The script receives a JSON string whose only key is dateFormat.
                JSONObject params = new JSONObject();
                params.put("dateFormat", DateUtil.dateFormat);
                invokeFunction("init", params.toJSONString());
            }
        }
        catch (Exception e) {
        }
    }

    public String getName() {
        return name;
    }
}
