/*
 * Runs a script-defined extraction on listener record data, picking the script by name from the
 * "listenerHandlerExtraction" script group. init runs the parent init, then looks for a script
 * whose extraction name equals scriptName and wraps it in a context, which receives scriptArgs
 * through the script's createExtraction. extractCurrentData initializes on first use, then passes
 * the already extracted string to the context. With no matching script the input is returned
 * unchanged, and a null script result becomes an empty string.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.script;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionInfo;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public class GeneralListenerRecordHandlerExtractionScript extends GeneralListenerRecordHandlerExtractionInfo {

    public static final Logger log = Logger.getLogger(GeneralListenerRecordHandlerExtractionScript.class);

    protected String scriptName = null;

    /**
     * Transient and hidden from JSON by the accessors, so the context is built again by init from
     * scriptName and scriptArgs.
     */
    protected transient ScriptListenerHandlerExtractionContext context = null;

    protected boolean isSerInitalized = false;

    protected Object[] scriptArgs;

    public void createScriptExtraction() {
        try {
            // A missing group or an empty script list leaves context as it was.
            ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("listenerHandlerExtraction");
            List<ZalmerioScriptWrapper> list = (groupWrapper == null) ? null : groupWrapper.getScriptsInfoList();

            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); ++i) {
                    ZalmerioScriptWrapper wrapper = list.get(i);
                    // A wrapper with no info yet gets a fresh one attached through wrapper.init
                    // before its extraction name is compared.
                    ZalmerioScriptListenerHandlerExtractionInfo info = (ZalmerioScriptListenerHandlerExtractionInfo) wrapper
                            .getInfo();
                    if (info == null) {
                        info = new ZalmerioScriptListenerHandlerExtractionInfo();
                        wrapper.init(info);
                    }

                    // Names must match exactly. The loop does not stop at a match, so if several
                    // scripts share the name, the last one in the list becomes the context.
                    if (info.getExtractionName() != null && this.getScriptName() != null
                            && info.getExtractionName().equals(this.getScriptName())) {
                        context = new ScriptListenerHandlerExtractionContext();
                        context.setScriptInfo(info);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, including a cast error from a wrapper whose info
            // is another type. When context stays null, extraction becomes a pass-through.
            log.error("Failed to createScriptExtraction " + this.getScriptName(), e);
        }
    }

    @Override
    public void init() {
        super.init();
        try {
            init0();
        } catch (Exception e) {
            log.error("Failed to init script handler extraction");
        }
    }

    public void init0() throws Exception {
        createScriptExtraction();
        if (context != null) {
            // The boolean result of context.init is not checked. A failed createExtraction leaves
            // the context falling back to the script's top-level extractData function.
            context.init(this.getScriptArgs());
        }
    }

    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        // Lazy initialization, so an instance that has not been initialized still resolves its
        // script on the first extraction.
        if (!initialiazed) {
            init();
        }

        if (context == null) {
            return extractedData;
        }

        Object result = extractedData;
        try {
            // If the script throws, result keeps the original extractedData, so the input is
            // returned unchanged.
            result = this.context.extractData(extractedData);
        } catch (Exception e) {
            log.error("Failed to extract data " + extractedData);
        }

        // A script returning null, or an object with no extractData method, yields "" rather than
        // null.
        if (result == null) {
            result = "";
        }

        return result.toString();
    }

    @JsonIgnore
    public ScriptListenerHandlerExtractionContext getContext() {
        return context;
    }

    @JsonIgnore
    public void setContext(ScriptListenerHandlerExtractionContext context) {
        this.context = context;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public Object[] getScriptArgs() {
        return scriptArgs;
    }

    public void setScriptArgs(Object[] scriptArgs) {
        this.scriptArgs = scriptArgs;
    }

}
