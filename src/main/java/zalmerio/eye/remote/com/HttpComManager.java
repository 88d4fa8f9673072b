/*
 * Client for a remote HTTP API that exchanges Java-serialized objects. initCom turns the relative
 * API paths into absolute URLs and can register a session whose id is then sent with every
 * request. Each command is a two-step exchange: sendDataObject posts the payload object to the
 * send URL under a fresh request id. A second request to the main API URL then carries the same
 * request id with the command, data, session and log id. The reply is read as an object stream,
 * unzipped first when compressTraffic is set.
 */
package zalmerio.eye.remote.com;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.server.UID;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.config.Configuration;

public class HttpComManager
{

	/**
	 * Empty until a session is registered; it is sent as the sessionId query value on every
	 * request, empty or not.
	 */
	protected String sessionId = "";

	static Logger log = Logger.getLogger(HttpComManager.class);
	protected String remoteApiUrl = "api/logapi.jsp";
	protected String remoteSendApiUrl = "api/logInApi.jsp";

	protected String remoteConfApiUrl = "api/logConfApi.jsp";

	protected String host = "127.0.0.1";
	protected String port = "30303";
	protected String context = "logeye";
	protected String protocol = "http";
	/**
	 * Sent to the server as compressTraffic, and also decides whether replies are wrapped in
	 * GZIPInputStream, so the reply format has to match this flag.
	 */
	protected boolean compressTraffic = true;
	/**
	 * Read timeout in milliseconds, 30 minutes unless configured; zero or less leaves the
	 * connection's own default in place.
	 */
	protected int defaultTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.defaultTimeout", 30 * 60 * 1000);
	/**
	 * Connect timeout in milliseconds, 30 seconds unless configured, with the same zero-or-less
	 * rule.
	 */
	protected int connectionTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.connectionTimeout", 30000);

	
	public void initCom(String remoteLogId)
	{
		initCom(remoteLogId, false);
	}

	/**
	 * Each call prepends the prefix to the current URL values, so it runs once per instance, after
	 * host, port, context and protocol are set. A null log id skips registration, and registration
	 * failures are only logged, leaving the session id unchanged.
	 */
	public void initCom(String remoteLogId, boolean useRemoteLogOnlineDs)
	{
		this.remoteApiUrl = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getContext() + "/" + remoteApiUrl;
		this.remoteSendApiUrl = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getContext() + "/" + remoteSendApiUrl;
		this.remoteConfApiUrl = getProtocol() + "://" + getHost() + ":" + getPort() + "/" + getContext() + "/" + remoteConfApiUrl;
		try
		{
			if (remoteLogId != null)
			{
				this.setSessionId(this.registerSession(remoteLogId, useRemoteLogOnlineDs));
			}
		}
		catch (Exception e)
		{
			log.error("failed to register session to " + remoteApiUrl, e);
		}
	}

	public String registerSession(String remoteLogId) throws Exception
	{
		return registerSession(remoteLogId, false);
	}

	/**
	 * Uses its own read timeout, media.http.registerSessionTimeout, 15 seconds by default. The
	 * reply starts with an int status, 0 meaning success, followed by the session id string.
	 */
	public String registerSession(String remoteLogId, boolean useRemoteLogOnlineDs) throws Exception
	{
		ObjectInputStream ois = null;
		try
		{
			ois = getObjStreamForParams(remoteApiUrl, "registerSession", "", null, remoteLogId, useRemoteLogOnlineDs, Configuration.getInstance().getPropertiesManager()
							.getPropertyAsInt("media.http.registerSessionTimeout", 15000));

			int code = ois.readInt();
			if (code != 0)
			{
				throw new Exception("Cant register session on " + this.getHost());
			}
			return (String) ois.readObject();
		}
		finally
		{
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * The current session id travels as the data parameter; the result is true only when the
	 * server's status int is 0.
	 */
	public boolean unregistreSession(String remoteLogId) throws Exception
	{
		return executeCommandForParams("unregisterSession", this.getSessionId(), remoteLogId);
	}

	public ObjectInputStream getObjStreamForParams(String command, String data, String remoteLogId) throws Exception
	{

		return getObjStreamForParams(command, data, null, remoteLogId);
	}

	/**
	 * Payload step of every command: returns the request id the following command request must
	 * carry, or an empty string for a null payload, in which case nothing is posted.
	 */
	public String sendDataObject(Serializable dataObj) throws Exception
	{
		if (dataObj == null)
		{
			return "";
		}

		String reqId = new UID().toString();
		ObjectOutputStream objOut = null;
		InputStream in = null;
		try
		{

			// The POST body is an int 1 followed by the serialized object.
			String urls = this.remoteSendApiUrl + "?requestId=" + reqId + "&sessionId=" + this.sessionId;
			URL url = new URL(urls);
			URLConnection con = url.openConnection();
			if (connectionTimeout > 0)
			{
				con.setConnectTimeout(connectionTimeout);
			}
			if (defaultTimeout > 0)
			{
				con.setReadTimeout(defaultTimeout);
			}
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			objOut = new ObjectOutputStream(con.getOutputStream());
			objOut.writeInt(1);
			objOut.writeObject(dataObj);
			objOut.flush();
			objOut.close();
			objOut = null;
			in = con.getInputStream(); // making request
			return reqId;
		}
		catch (Exception e)
		{
			log.error("couldnt get data from remote ", e);

			throw e;

		}
		finally
		{
			if (objOut != null)
			{
				try
				{
					objOut.close();
				}
				catch (Exception e)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}

		}
	}

	public ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj, String remoteLogId) throws Exception
	{
		return getObjStreamForParams(command, data, dataObj, remoteLogId, false);
	}

	public ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj, String remoteLogId, boolean useOnlineDs) throws Exception
	{
		return getObjStreamForParams(this.remoteApiUrl, command, data, dataObj, remoteLogId, useOnlineDs, this.defaultTimeout);
	}

	public ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj, String remoteLogId, boolean useOnlineDs, int readTimeout)
					throws Exception
	{
		return getObjStreamForParams(this.remoteApiUrl, command, data, dataObj, remoteLogId, useOnlineDs, readTimeout);
	}

	public ObjectInputStream getObjStreamForParams(String remoteUrl, String command, String data, Serializable dataObj, String remoteLogId) throws Exception
	{

		return getObjStreamForParams(remoteUrl, command, data, dataObj, remoteLogId, false, this.defaultTimeout);
	}

	/**
	 * Returns an open stream positioned at the start of the reply, which the caller reads and
	 * closes. On failure the raw stream is closed and the exception rethrown after logging.
	 */
	public ObjectInputStream getObjStreamForParams(String remoteUrl, String command, String data, Serializable dataObj, String remoteLogId, boolean useOnlineDs,
					int readTimeout) throws Exception
	{

		InputStream is = null;
		try
		{

			String reqId = this.sendDataObject(dataObj);

			// Values are concatenated without URL encoding, so command, data and log id have to be
			// valid query text already; a null log id appears as logId=null.
			String urls = remoteUrl + "?requestId=" + reqId + "&command=" + command + "&data=" + data + "&sessionId=" + this.sessionId + "&logId=" + remoteLogId
							+ "&compressTraffic=" + this.compressTraffic;
			if (useOnlineDs)
			{
				urls += "&useOnlineDs=true";
			}
			URL url = new URL(urls);
			URLConnection con = url.openConnection();
			if (connectionTimeout > 0)
			{
				con.setConnectTimeout(connectionTimeout);
			}
			if (readTimeout > 0)
			{
				con.setReadTimeout(readTimeout);
			}
			con.setRequestProperty("Content-Type", "application/octet-stream");
			is = con.getInputStream(); // making request
			ObjectInputStream objIn = null;
			if (this.compressTraffic)
			{
				GZIPInputStream zis = new GZIPInputStream(is);

				objIn = new ObjectInputStream(zis);
			}
			else
			{

				objIn = new ObjectInputStream(is);
			}
			// Applies the shared ObjectStreamFilter before any object is read from the reply.
			objIn.setObjectInputFilter(ObjectStreamFilter.FILTER);
			return objIn;
		}
		catch (Exception e)
		{
			log.error("Error occurred ", e);
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e1)
				{
				}
			}
			throw e;

		}

	}

	public boolean executeCommandForParams(String command, String data, String remoteLogId) throws Exception
	{
		return executeCommandForParams(command, data, null, remoteLogId);
	}

	public boolean executeCommandForParams(String command, String data, Serializable dataObj, String remoteLogId) throws Exception
	{

		return executeCommandForParams(command, data, dataObj, remoteLogId, false);

	}

	/**
	 * Same request as getObjStreamForParams, but with the default read timeout, and only the
	 * leading status int is read: 0 gives true, any other value false.
	 */
	public boolean executeCommandForParams(String command, String data, Serializable dataObj, String remoteLogId, boolean useRemoteLogOnlineDs) throws Exception
	{
		ObjectInputStream objIn = null;
		try
		{

			String reqId = this.sendDataObject(dataObj);

			String urls = this.remoteApiUrl + "?requestId=" + reqId + "&command=" + command + "&data=" + data + "&sessionId=" + this.sessionId + "&logId="
							+ remoteLogId + "&compressTraffic=" + this.compressTraffic;
			if (useRemoteLogOnlineDs)
			{
				urls += "&useOnlineDs=true";
			}
			URL url = new URL(urls);
			URLConnection con1 = url.openConnection();
			if (connectionTimeout > 0)
			{
				con1.setConnectTimeout(connectionTimeout);
			}
			if (defaultTimeout > 0)
			{
				con1.setReadTimeout(defaultTimeout);
			} 

			con1.setRequestProperty("Content-Type", "application/octet-stream");
			InputStream is = con1.getInputStream(); // making request
			if (this.compressTraffic)
			{
				GZIPInputStream zis = new GZIPInputStream(is);

				objIn = new ObjectInputStream(zis);
			}
			else
			{

				objIn = new ObjectInputStream(is);
			}
			int status = objIn.readInt();
			return status == 0;

		}
		catch (Exception e)
		{
			log.error("failed to execute command ", e);
			throw e;

		}
		finally
		{
			if (objIn != null)
			{
				try
				{

					objIn.close();
				}
				catch (Exception e)
				{
				}
			}

		}
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getRemoteApiUrl()
	{
		return remoteApiUrl;
	}

	public void setRemoteApiUrl(String remoteApiUrl)
	{
		this.remoteApiUrl = remoteApiUrl;
	}

	public String getRemoteSendApiUrl()
	{
		return remoteSendApiUrl;
	}

	public void setRemoteSendApiUrl(String remoteSendApiUrl)
	{
		this.remoteSendApiUrl = remoteSendApiUrl;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * True once a non-empty session id is held.
	 */
	public boolean isRegisterSession()
	{
		return this.sessionId != null && this.sessionId.length() > 0;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getRemoteConfApiUrl()
	{
		return remoteConfApiUrl;
	}

	public void setRemoteConfApiUrl(String remoteConfApiUrl)
	{
		this.remoteConfApiUrl = remoteConfApiUrl;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public boolean isCompressTraffic()
	{
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic)
	{
		this.compressTraffic = compressTraffic;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

}
