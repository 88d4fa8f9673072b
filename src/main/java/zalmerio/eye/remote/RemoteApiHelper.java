/*
 * Talks to a remote instance over HTTP and the project's client messaging layer. It fetches the
 * list of log definitions from a remote log API, checks a single log id, probes whether a host
 * answers, tests that a messaging connection can be opened and reads the remote build number. Each
 * call builds its URL or connection from host, port, context and protocol, filling empty values
 * with "logeye" and "http". The list and log checks write an audit entry first and read their
 * answer from a Java object stream. The methods share no state beyond the relative API path.
 */
package zalmerio.eye.remote;

import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpParams;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.admin.SystemInfoMessageProducerHandler;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.site.SystemUserConext;

public class RemoteApiHelper {
	/**
	 * Path of the remote API page, appended after the context in the list and verification URLs.
	 */
	static String remoteApi = "api/logConfApi.jsp";

	/**
	 * Shorthand that uses plain http and no application id.
	 */
	public static ModuleMember[] getLogListFromHost(String host, String context, String port, String user, String password) throws Exception {
		return getLogListFromHost(host, context, port, user, password, "http");
	}

	public static ModuleMember[] getLogListFromHost(String host, String context, String port, String user, String password, String protocol)
			throws Exception {
		return getLogListFromHost(host, context, port, user, password, protocol, null);
	}

	public static ModuleMember[] getLogListFromHost(String host, String context, String port, String user, String password, String protocol,
			String applicationId) throws Exception {
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (context == null || context.length() == 0)
			context = "logeye";
		if (protocol == null || protocol.length() == 0)
			protocol = "http";
		if (applicationId == null)
			applicationId = "";

		ModuleMember[] mema = null;
		try {

			String urls = protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi + "?command=getLogList" + "&user=" + URLEncoder.encode(user, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&applicationId=" + applicationId;

			// The audit text repeats the request but replaces the password with asterisks, so the
			// real password is not part of the audit entry.
			AuditManager.getInstance().write(
					AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(),
					"CHANGE",
					"save/edit log",
					"LOGS",
					"try to get logs from " + protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi
							+ "?command=getLogList&user=" + user + "&password=*****&applicationId=" + applicationId);

			URL url = new URL(urls);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			// The response is a Java serialization stream: an int count followed by that many
			// ModuleMember objects. Opening the stream reads its header, so the remote side must
			// already have answered here.
			ObjectInputStream objIn = new ObjectInputStream(con.getInputStream());
			// The filter is installed before any readObject, so every object in the list passes
			// through the shared filter.
			objIn.setObjectInputFilter(ObjectStreamFilter.FILTER);
			int size = objIn.readInt();

			// A negative count yields an empty array rather than null. Example: count 3 reads
			// three objects; count -1 returns an array of length 0.
			if (size > -1) {
				mema = new ModuleMember[size];
				for (int i = 0; i < mema.length; i++) {
					mema[i] = (ModuleMember) objIn.readObject();
				}

			} else {

				mema = new ModuleMember[0];
			}

			objIn.close();

			return mema;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sends command=logVerification with the given logId and reads a single boolean from the
	 * object stream as the answer.
	 */
	public static boolean logVerification(String host, String context, String port, String user, String password, String protocol, String logId)
			throws Exception {
		boolean result = false;
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (context == null || context.length() == 0)
			context = "logeye";
		if (protocol == null || protocol.length() == 0)
			protocol = "http";
		String urls = protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi + "?command=logVerification&user=" + URLEncoder.encode(user, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&logId=" + logId;

		AuditManager.getInstance().write(
				AuditConstants.BASIC_AUDIT_LEVEL,
				SystemUserConext.getSystemUserContext(),
				"CHANGE",
				"save/edit log",
				"LOGS",
				"try to get logs from " + protocol + "://" + host + ":" + port + "/" + context + "/" + remoteApi
						+ "?command=getLogList&user=" + user + "&password=*****&logId=" + logId);

		URL url = new URL(urls);
		URLConnection con = url.openConnection();
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");

		ObjectInputStream objIn = new ObjectInputStream(con.getInputStream());

		// Only a primitive boolean is read here; no objects are deserialized.
		result = objIn.readBoolean();
		objIn.close();

		return result;
	}

	/**
	 * A disabled account is reported as unreachable without any network call.
	 */
	public static boolean verifyRemote(RemoteXplgAccount xplgAccount) throws Exception {
		if (!xplgAccount.isEnabled()) {
			return false;
		}

		return verifyRemote(xplgAccount.getHostName(), xplgAccount.getContext(), xplgAccount.getHttpPort(), xplgAccount.getUserName(),
				xplgAccount.getPassword(), xplgAccount.getConType());
	}

	/**
	 * The returned value comes from the HTTP probe only; the registration check contributes
	 * nothing to it and matters only if it throws.
	 */
	public static boolean verifyRemote(RemoteXplgAccount xplgAccount, boolean verifyRegister) throws Exception {
		boolean result = verifyRemote(xplgAccount);

		if (verifyRegister) {
			verifyRegisterRemote(xplgAccount);
		}

		return result;

	}

	/**
	 * Runs the same index.html probe for a cloud node, using the node's own connection settings.
	 */
	public static boolean verifyRemote(XplgNode xplgNode) throws Exception {
		return verifyRemote(xplgNode.getHost(), xplgNode.getContext(), xplgNode.getPort(), xplgNode.getUserName(), xplgNode.getPassword(), xplgNode.getContype());
	}

	/**
	 * Converts the account to a node and tries to open and then close a messaging connection, with
	 * read and connection timeouts of 10000 ms each unless configured otherwise.
	 */
	public static boolean verifyRegisterRemote(RemoteXplgAccount xplgAccount) throws Exception {
		XplgNode node = CloudUtil.convertRemoteNode(xplgAccount);
		if (node != null && node.isEnabled()) {
			SystemInfoMessageProducerHandler handler = new SystemInfoMessageProducerHandler();
			handler.setXplgNode(node);
			handler.setSourceId("");
			handler.setLevel(0);
			handler.setBasicInfo(true);
			
			Properties extProp = new Properties();
			// 10 seconds by default
			int readTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.hostverify.readTimeout", 10 * 1000);
			extProp.setProperty("readTimeoout", String.valueOf(readTimeout));
			// 10 seconds by default
			int conTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.hostverify.connectionTimeout", 10 * 1000);
			extProp.setProperty("connectionTimeoout", String.valueOf(conTimeout));

			ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication(extProp);
			if (comm != null) {
				boolean connected = false;
				try {
					comm.connect();
					connected = true;
				} catch (Exception e) {
					String message = e.getMessage();
					if (message != null) {
						message = message.toLowerCase();
						if (message.indexOf("authentication failure") >= 0) {
							throw e;
						}
					}
				} finally {
					// Closing runs whether or not connect succeeded; errors from close are ignored
					// so they cannot replace the outcome of connect.
					if (comm != null) {
						try {
							comm.close();
						} catch (Exception e) {

						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Requests index.html under the context with HttpClient. A status below 400 returns true and
	 * anything else throws, so a normal return is always true.
	 */
	public static boolean verifyRemote(String host, String context, String port, String user, String password, String protocol) throws Exception {
		boolean result = false;
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		if (context == null || context.length() == 0)
			context = "logeye";
		if (protocol == null || protocol.length() == 0)
			protocol = "http";

		String urls = protocol + "://" + host + ":" + port + "/" + context + "/index.html";

		HttpClient httpClient = new HttpClient();
		HttpParams params = httpClient.getParams();
		// 10 seconds by default
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.hostverify.connectionTimeout", 10 * 1000));
		// 10 seconds by default
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT,
				Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.hostverify.readTimeout", 10 * 1000));

		GetMethod get = new GetMethod(urls);

		try {
			int httpResult = httpClient.executeMethod(get);
			// Consumes the response body so the response is fully read before the connection is
			// released.
			get.getResponseBody();

			// Example: status 302 passes; status 404 throws "Failed to connect to host with error
			// code 404".
			result = httpResult < 400;
			if (!result) {
				throw new Exception("Failed to connect to host with error code " + httpResult);
			}
		} catch (UnknownHostException e) {
			// A name-resolution failure is rethrown as an exception naming the host.
			throw new Exception("Could not resolve host address: " + host, e);
		} finally {
			// Releases the connection and closes idle connections at once, so the per-call client
			// keeps no sockets open.
			get.releaseConnection();
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
		return result;
	}

	/**
	 * Returns -1 when the account cannot be converted to a node or when the handler holds no
	 * remote instance after the exchange.
	 */
	public static int getRemoteInstanceBuildNumber(RemoteXplgAccount remoteAccount) throws Exception {
		XplgNode xplgNode = CloudUtil.convertRemoteNode(remoteAccount);
		if (xplgNode == null) {
			return -1;
		}

		// Requests level 0 system info for this node's id, without cluster or remote details, over
		// compressed traffic.
		xplgNode.setCompressTraffic(true);
		SystemInfoMessageProducerHandler handler = new SystemInfoMessageProducerHandler();
		handler.setXplgNode(xplgNode);
		handler.setSourceId(xplgNode.getId());
		handler.setIncludeClusterInfo(false);
		handler.setIncludeRemoteInfo(false);
		handler.setLevel(0);
		
		Properties extProp = new Properties();
		long getRemoteBuildNumberReadTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("remoteZalmerio.getRemoteBuildNumberReadTimeout", 5 *1000); // 5 seconds by default
		// A non-positive configured value leaves the read timeout out of the properties; the
		// default is 5000 ms.
		if (getRemoteBuildNumberReadTimeout > 0) {
			extProp.setProperty("readTimeoout", String.valueOf(getRemoteBuildNumberReadTimeout));
		}
		
		ZalmeRioClientCommunication comm = xplgNode.createZalmeRioClientCommunication(extProp);
		if (comm != null) {
			try {
				comm.connect();
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);
			} catch (Exception e) {
				throw e;
			} finally {
				// The connection is closed even when sending fails, and the exception still
				// propagates.
				comm.close();
				comm = null;
			}
		}

		// The build number comes from the instance the handler recorded from the reply.
		EnterpriseInstance remoteInstance = handler.getRemoteInstance();
		return remoteInstance == null ? -1 : remoteInstance.getBuild();
	}

	public static void main(String[] args) {

	}

}
