package zalmerio.eye.messaging.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * The "https" socket factory of commons-httpclient: SSL sockets from an SSL context built with the
 * default key and trust managers of the JVM, honouring the connection timeout of the parameters.
 */
public class ZalmeRioHttpSSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	private static final Logger log = Logger.getLogger(ZalmeRioHttpSSLProtocolSocketFactory.class);

	protected SSLContext sslContext = null;

	public ZalmeRioHttpSSLProtocolSocketFactory()
	{
		super();
	}

	protected synchronized SSLSocketFactory getSocketFactory() throws IOException
	{
		if (sslContext == null)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(null, null, new java.security.SecureRandom());
				sslContext = context;
			}
			catch (Exception e)
			{
				log.error("Failed to create the SSL context", e);
				throw new IOException("Failed to create the SSL context: " + e.getMessage(), e);
			}
		}
		return sslContext.getSocketFactory();
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException
	{
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * A timeout of zero (or no parameters) connects without a limit.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException
	{
		int timeout = (params == null) ? 0 : params.getConnectionTimeout();
		if (timeout == 0)
		{
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getSocketFactory().createSocket();
		SocketAddress localAddr = new InetSocketAddress(localAddress, localPort);
		SocketAddress remoteAddr = new InetSocketAddress(host, port);
		socket.bind(localAddr);
		try
		{
			socket.connect(remoteAddr, timeout);
		}
		catch (java.net.SocketTimeoutException e)
		{
			socket.close();
			throw new ConnectTimeoutException("Connection to " + host + ":" + port + " timed out after " + timeout + " ms");
		}
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass().equals(getClass());
	}

	public int hashCode()
	{
		return getClass().hashCode();
	}
}
