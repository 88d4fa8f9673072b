package zalmerio.eye.search.data.impl.complexevent;

/**
 * Kind of a complex event: DEFAULT for one built on its full key, WEAK for one built on a weak
 * (partial) key, which may later be merged into a default event.
 */
public enum ComplexEventType {
	DEFAULT,
	WEAK
}
