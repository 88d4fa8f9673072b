/*
 * Holds one matched extraction script and runs it. init calls the script's createExtraction
 * function with the given args when it is defined and keeps the returned object. extractData then
 * calls that object's extractData method, or the script's top-level extractData function when no
 * object was created.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.script;

import org.apache.log4j.Logger;

public class ScriptListenerHandlerExtractionContext {
    protected static Logger log = Logger.getLogger(ScriptListenerHandlerExtractionContext.class);

    protected ZalmerioScriptListenerHandlerExtractionInfo scriptInfo = null;

    protected Object extractionObject = null;

    public ScriptListenerHandlerExtractionContext() {
    }

    public ScriptListenerHandlerExtractionContext(ZalmerioScriptListenerHandlerExtractionInfo scriptInfo) {
        this.scriptInfo = scriptInfo;
    }

    public boolean init(Object[] args) {
        try {
            if (scriptInfo.isFuncExists("createExtraction")) {
                extractionObject = scriptInfo.invokeFunction("createExtraction", args);
            }
        } catch (Exception e) {
            // On failure extractionObject stays null, so extractData later uses the top-level
            // function.
            return false;
        }

        return true;
    }

    public Object extractData(String data) throws Exception {
        if (extractionObject != null) {
            if (scriptInfo.isMethodExists(extractionObject, "extractData")) {
                return scriptInfo.invokeMethod(extractionObject, "extractData", data);
            }
            // An object without an extractData method yields null, which the caller turns into an
            // empty string.
            return null;
        } else {
            return scriptInfo.invokeFunction("extractData", data);
        }

    }

    public void setScriptInfo(ZalmerioScriptListenerHandlerExtractionInfo scriptInfo) {
        this.scriptInfo = scriptInfo;
    }

}
