/*
 * Fixed set of batch export formats, including a custom option.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo.enums;

public enum BatchExportOptions {
	TAB, XML, CSV, CUSTOM;
}
