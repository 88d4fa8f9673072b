/*
 * Reads properties from a JavaScript object literal. The constructor evaluates the text as the
 * global variable o in its own engine from SafeZalmerioScriptEngineHelper, and getProperty
 * evaluates o.<name>.
 */
package zalmerio.eye.guideme;

import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

import zalmerio.eye.util.script.SafeZalmerioScriptEngineHelper;

public class ScriptHandler {
    protected Logger log = Logger.getLogger(getClass());
    private ScriptEngine safeScriptEngine = SafeZalmerioScriptEngineHelper.createSafeScriptEngine();

    public ScriptHandler(String js) {
        try {
            safeScriptEngine.eval(getBaseScript(js));
        } catch (Exception e) {
            log.error("Could not load ScriptHandler for js = " + js, e);
        }
    }

    /**
     * Single quotes become \", backticks become single quotes, and line breaks and tabs are
     * dropped; {id: 'a'} becomes var o = {id: \"a\"};.
     */
    private String getBaseScript(String script) {
        return "var o = " + script
                .replace("'", "\\\"")
                .replace("`", "'")
                .replace("\r\n", "")
                .replace("\n", "")
                .replace("\t", "") + ";";
    }

    public String getProperty(String propertyName) {
        try {
            return String.valueOf(safeScriptEngine.eval("o." + propertyName + ";"));
        } catch (Exception e) {
            log.error("Could not get property from script. propertyName = " + propertyName, e);
            return null;
        }
    }
}
