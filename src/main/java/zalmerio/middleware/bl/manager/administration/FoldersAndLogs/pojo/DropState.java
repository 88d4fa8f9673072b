package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo;

/**
 * Three constants, INSIDE, ABOVE and BELOW, carrying no data or behavior.
 */
public enum DropState {
	INSIDE, ABOVE, BELOW;
}
