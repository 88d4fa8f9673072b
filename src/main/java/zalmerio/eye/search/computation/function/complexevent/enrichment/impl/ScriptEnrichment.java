/*
 * Enriches complex events and their routine events by calling a JavaScript function from a script
 * chosen at init time. init resolves the script name against the "cepEnrichment" group and keeps
 * the wrapper only when it carries invocable info. Each later enrich call serializes the event
 * meta and a context object to JSON strings and passes both to a fixed function name. Any failure
 * during a call yields null; the map variants turn a null into a null map, and otherwise either
 * store the value on the event or wrap it in a single-entry map under the "script" key.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexRoutineEventEnrichment;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;
import zalmerio.eye.util.script.ZalmerioScriptUtilInfo;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public class ScriptEnrichment extends ComplexRoutineEventEnrichment {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static final String KEY = "script";

    /**
     * Set only by init, and only when the resolved script has info; until then it stays null.
     */
    protected ZalmerioScriptWrapper wrapper;

    public static final String ENRICH_COMPLEX_EVENT_FUNCTION_NAME = "enrichComplexEvent";
    public static final String ENRICH_COMPLEX_ROUTINE_EVENT_FUNCTION_NAME = "enrichComplexRoutineEvent";

    public String getEnrichmentKey() {
        return KEY;
    }

    @Override
    public void init(Object scriptName) {

        ZalmerioScriptWrapper wrapper = null;
        // The script name is trimmed and given a ".js" suffix, so a name of " alerts " looks up
        // "alerts.js" in this group.
        ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("cepEnrichment");

        if (groupWrapper != null) {
            wrapper = groupWrapper.getScriptInfo(scriptName.toString().trim() + ".js");
            if (wrapper != null) {
                ZalmerioScriptInfo scriptInfo = wrapper.getInfo();
                if (scriptInfo == null) {
                    // A script found without info gets a fresh ZalmerioScriptUtilInfo, so it can
                    // still be invoked.
                    scriptInfo = new ZalmerioScriptUtilInfo();
                    wrapper.init(scriptInfo);
                }
            }
        }


        // The wrapper is kept only if it now has info, so a failed lookup leaves any previously
        // stored wrapper as it was.
        if (wrapper != null && wrapper.getInfo() != null) {
            this.wrapper = wrapper;
        }

    }

    @Override
    protected Map<String, Serializable> enrichFromScratchMap(SearchDataModelComplexEvent complexEvent, boolean addToEvent) {
        String value = enrichFromScratch(complexEvent);
        if (value == null) {
            return null;
        }
        if (addToEvent) {
            addToEnrichmentMapFromComplexEvent(complexEvent, value);
            return null;
        }
        return Collections.singletonMap(getEnrichmentKey(), value);
    }

    @Override
    protected Map<String, Serializable> enrichRoutineEventMap(SearchDataModelComplexRoutineEvent routineEvent, boolean addToEvent) {
        Object value = enrichRoutineEvent(routineEvent);
        // A null result fails the instanceof test and leads to a null map; a String result always
        // passes.
        if (!(value instanceof Serializable)) {
            return null;
        }
        if (addToEvent) {
            addToEnrichmentFromRoutine(routineEvent, (Serializable) value);
            return null;
        }
        return Collections.singletonMap(getEnrichmentKey(), (Serializable) value);
    }

    public String enrichFromScratch(SearchDataModelComplexEvent complexEvent) {
        if (!isEnabled) {
            return null;
        }
        try {
            ObjectNode cepContext = mapper.createObjectNode();
            fillCepContextObject(cepContext);
            String layoutObjectAsString = mapper.writeValueAsString(complexEvent.getMeta());
            String contextObjectAsString = mapper.writeValueAsString(cepContext);
            Object[] data = new Object[]{layoutObjectAsString, contextObjectAsString};
            // If init stored no wrapper, or the script returns a non-String, the resulting
            // exception is caught below and null is returned.
            return (String) wrapper.getInfo().invokeFunction(ENRICH_COMPLEX_EVENT_FUNCTION_NAME, data);
        } catch (IOException ignore) {

        } catch (Exception ignore) {

        }
        return null;
    }

    private void fillCepContextObject(ObjectNode cepContext) {
    }

    public Object enrichRoutineEvent(SearchDataModelComplexRoutineEvent routineEvent) {
        if (!isEnabled) {
            return null;
        }
        try {
            ObjectNode cepContext = mapper.createObjectNode();
            fillCepContextObject(cepContext);
            String layoutObjectAsString = mapper.writeValueAsString(routineEvent.getMeta());
            String contextObjectAsString = mapper.writeValueAsString(cepContext);
            Object[] data = new Object[]{layoutObjectAsString, contextObjectAsString};
            // Same argument layout as enrichFromScratch, but the routine-event function name is
            // invoked; the result is cast to String before being returned as Object.
            String functionResult = (String) wrapper.getInfo().invokeFunction(ENRICH_COMPLEX_ROUTINE_EVENT_FUNCTION_NAME, data);
            return functionResult;
        } catch (IOException ignore) {

        } catch (Exception ignore) {

        }
        return null;
    }
}
