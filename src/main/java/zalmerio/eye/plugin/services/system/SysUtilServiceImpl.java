/*
 * Gives plugins placeholder substitution by forwarding both methods unchanged to ZalmerioUtil
 * static helpers; it keeps no state.
 */
package zalmerio.eye.plugin.services.system;

import com.zalmerio.plugins.common.interfaces.services.system.SysUtilService;

import java.util.Map;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * SysUtilService implementation
 */
public class SysUtilServiceImpl implements SysUtilService {
    
    /**
     * Calls the one-argument overload, so no caller-supplied replacement map takes part.
     */
    @Override
    public String replaceWithSystemPlaceholders(String text) {
        return ZalmerioUtil.replaceWithSystemPlaceholders(text);
    }

    /**
     * Delegates to the ZalmerioUtil overload that takes the replacement map.
     */
    @Override
    public String replacePlaceholders(String text, Map<String, String> replacements) {
        return ZalmerioUtil.replaceWithSystemPlaceholders(text, replacements);
    }
}
