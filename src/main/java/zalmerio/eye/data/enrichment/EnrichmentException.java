package zalmerio.eye.data.enrichment;

/**
 * Failure to set up or run an event enrichment, such as a bad function argument or pattern.
 */
public class EnrichmentException extends Exception {

	private static final long serialVersionUID = 3380761528226092418L;

	public EnrichmentException(String message) {
		super(message);
	}

	public EnrichmentException(String message, Throwable cause) {
		super(message, cause);
	}

	public EnrichmentException(Throwable cause) {
		super(cause);
	}
}
