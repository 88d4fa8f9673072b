package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo;

/** option that defines how to export log */
public enum LogExportOption {
	XML,
	CSV,
	TAB,
	RAW
}
