/*
 * Extraction script info that, after the base update with the engine, calls the script's getName
 * function and stores the trimmed result as the extraction name. That name is what the script
 * lookup compares against scriptName.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.script;

import javax.script.ScriptEngine;

import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class ZalmerioScriptListenerHandlerExtractionInfo extends ZalmerioScriptInfo {
    protected String extractionName = null;

    @Override
    public void update(ScriptEngine engine) throws Exception {
        super.update(engine);

        try {
            Object result = this.invokeFunction("getName", (Object[]) null);
            if (result != null) {
                extractionName = result.toString().trim();

            }
        } catch (Exception e) {
        }
    }

    public String getExtractionName() {
        return extractionName;
    }

    public void setExtractionName(String extractionName) {
        this.extractionName = extractionName;
    }
}
