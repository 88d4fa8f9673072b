/*
 * Creates a Nashorn JavaScript engine whose class filter rejects every Java class name, so scripts
 * evaluated in it cannot look up Java classes.
 */
package zalmerio.eye.util.script;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class SafeZalmerioScriptEngineHelper {
    public static class SafeClassFilter implements ClassFilter {
        @Override
        public boolean exposeToScripts(String s) {
            return false;
        }
    }

    public static SafeClassFilter DEFAULT_SAFE_FILTER = new SafeClassFilter();

    public static ScriptEngine createSafeScriptEngine() {
        NashornScriptEngineFactory manager = new NashornScriptEngineFactory();

        // disable access to any Java from scripts
        return manager.getScriptEngine(new SafeClassFilter());
    }
}
