package zalmerio.eye.messaging.server;

import zalmerio.common.messaging.ZalmeRioMessageSession;

/**
 * A messaging session kept by the server session manager. It may carry its own idle timeout,
 * which overrides the manager's when positive, and it is disposed when it expires.
 */
public class ZalmeRioServerMessageSession extends ZalmeRioMessageSession
{
	/**
	 * Milliseconds; zero or less means the timeout of the session manager.
	 */
	protected long timeout = -1;

	public ZalmeRioServerMessageSession()
	{
		super();
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Releases the objects registered in this session.
	 */
	public void dispose()
	{
		objects.clear();
	}
}
