package com.zalmerio.plugins.common.interfaces.services.http;

/**
 * HTTP methods of the plug-in HTTP service.
 */
public enum CallType {
	GET,
	POST,
	PUT,
	DELETE
}
