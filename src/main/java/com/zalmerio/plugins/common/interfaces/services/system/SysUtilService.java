package com.zalmerio.plugins.common.interfaces.services.system;

import java.util.Map;

/**
 * Placeholder replacement for plug-ins.
 */
public interface SysUtilService {

	public String replaceWithSystemPlaceholders(String text);

	public String replacePlaceholders(String text, Map<String, String> replacements);
}
