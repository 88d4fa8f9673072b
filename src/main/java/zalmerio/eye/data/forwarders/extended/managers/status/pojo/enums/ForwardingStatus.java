package zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums;

/**
 * State of a data forwarder or of one of its logs: PENDING before any data was sent, STREAMING
 * while a continuous forwarder sends, DONE when an ad hoc forwarder finished, ERROR when a send
 * failed.
 */
public enum ForwardingStatus {
	PENDING,
	STREAMING,
	DONE,
	ERROR
}
