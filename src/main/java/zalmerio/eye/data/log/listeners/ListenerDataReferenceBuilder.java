package zalmerio.eye.data.log.listeners;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

/**
 * This is the ListenerDataReferenceBuilder
 *
 */
public class ListenerDataReferenceBuilder extends DataReferenceBuilder {

	private static final long serialVersionUID = -2704094742948258644L;

	/**
	 * Return the data reference
	 *
	 * @return a new data reference
	 */
	public DataReference getDataReference() {
		// Each call builds a new, empty reference; it holds no listener state.
		return new DataReference();
	}

	/**
	 * Returns the title
	 *
	 * @return the title of ListenerDataReferenceBuilder
	 */
	public String getTitle() {
		return "Listener";
	}
}
