package com.zalmerio.logcollection.tools;

import zalmerio.tools.ZalmerioSystemInfo;

/**
 * System information for the log collection code (platform checks such as isWindows); the same
 * checks the server uses, under the log collection package.
 */
public class LogCollectionSystemInfo extends ZalmerioSystemInfo {
}
