package zalmerio.middleware.bl.manager.settings.Charsets.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * A character set offered in the settings: its id (the charset name, or "default") and the name
 * shown.
 */
public class Charset extends PlainModel {

	private static final long serialVersionUID = 2213485679104383256L;

}
