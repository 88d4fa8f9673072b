/*
 * Syslogd-specific subclass of the syslog configuration properties that adds no members.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;

public class syslogdConfigurationProperties extends SyslogConfigurationProperties {
}
