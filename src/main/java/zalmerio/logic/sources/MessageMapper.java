package zalmerio.logic.sources;

/**
 * This class is used for mapping between other messages like ITSM entries to atomic messages.
 *
 */
public class MessageMapper{

	/**
	 * The class has no state or mapping logic yet; only the constructor exists.
	 */
	public MessageMapper() {
		super();
	}
	
}
