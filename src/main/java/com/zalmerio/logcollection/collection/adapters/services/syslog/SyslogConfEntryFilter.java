/*
 * Holds a type string and a value string, with no methods.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

public class SyslogConfEntryFilter
{
  protected String type;
  protected String value;
}
