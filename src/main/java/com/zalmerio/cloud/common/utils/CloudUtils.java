package com.zalmerio.cloud.common.utils;

/**
 * Text helpers of the cloud clients.
 */
public class CloudUtils {

	/**
	 * Replaces every occurrence of the literal text (no regular expression) with the replacement.
	 * A null or empty text to find leaves the source as it is.
	 */
	public static String replaceAll(String source, String find, String replacement) {
		if (source == null || find == null || find.isEmpty()) {
			return source;
		}
		return source.replace(find, replacement == null ? "" : replacement);
	}
}
