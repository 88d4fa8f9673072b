/*
 * Raised when a path is valid but not a directory. Because it extends
 * MiddlewareIllegalArgumentException, isDirectoryWithVerify can catch it apart from other path
 * errors.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions;

import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public class MiddlewareNotDirectoryException extends MiddlewareIllegalArgumentException {
	private static final long serialVersionUID = 3978859134802230274L;

	public MiddlewareNotDirectoryException(String msg) {
		super(msg);
	}

	public MiddlewareNotDirectoryException(String msg, Exception e) {
		super(msg, e);
	}
}
