/*
 * IOException type for this package.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;

public class SSHLessException extends IOException {

	private static final long serialVersionUID = -5849927131169427137L;

	public SSHLessException(String message) {
		super(message);
	}

	public SSHLessException(Throwable t) {
		// Only the cause's message is kept, not the cause itself, so its stack trace is lost; a
		// null argument throws NullPointerException.
		super(t.getMessage());
	}

}
