/*
 * Forwards data-builder operations to a remote server over HTTP instead of reading data locally.
 * Settings come from a RemoteZalmerio child element of the configuration and may be overridden by
 * a cloud node, looked up by account id first and then by remote id. initProxyBuilder then builds
 * the HttpComManager and the proxy data source, and it must run before any remote call. Each
 * request sends a named command with an optional serializable payload, skips a leading int in the
 * reply stream and reads one object back. The enabled flag and a data-volume check that is read
 * once and cached short-circuit calls, and most reads log failures and return an empty or null
 * result rather than throw.
 */
package zalmerio.eye.remote;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class ProxyDataBuilder extends LinearDataBuilder {
	static Logger log = Logger.getLogger(ProxyDataBuilder.class);

	public static final String REMOTE_ZALMERIO_TAG = "RemoteZalmerio";
	public static final String REMOTE_HOST_ATT = "host";
	public static final String REMOTE_PORT_ATT = "port";
	public static final String REMOTE_PROTOCOL_ATT = "protocol";
	public static final String REMOTE_CONTEXT_ATT = "context";
	public static final String REMOTE_LOG_ID_ATT = "remoteLogId";
	public static final String REMOTE_XPLOG_ID_ATT = "remoteZalmeRioId";
	public static final String REMOTE_USERNAME_ATT = "userName";
	public static final String REMOTE_PASSWD_ATT = "passwd";
	public static final String REMOTE_ACCOUNT_ID_ATT = "remoteAccountId";
	public static final String COMPRESS_TRAFFIC_ATT = "compressTraffic";

	protected String host = "localhost";
	protected String context = "logeye";
	protected String port = Configuration.getInstance().getDefaultHttpPort();
	protected String protocol = "http";
	protected String remoteZalmeRioId = "";
	protected String userName = "";
	protected String password = "";
	protected boolean enabled = true;

	protected boolean compressTraffic = true;

	protected String remoteLogId = "";

	protected boolean useRemoteLogOnlineDs = false;

	protected String remoteAccountId = "";

	protected ProxyLinearDataSource myLinearDataSource = null;

	protected HttpComManager comMgr = null;

	protected LinearDataBuilder remoteBuilder = null;

	private boolean checkIsDataVolumeDisabled = true;
	private boolean isDataVolumeDisabled = false;

	/**
	 * Calls the one-argument base setConfiguration and then reads the remote element. When that
	 * element is absent, no setter runs and initProxyBuilder is skipped, so comMgr and the data
	 * source stay null.
	 */
	@Override
	public void setConfiguration(Element e, LbmRequest lbmRequest) {
		super.setConfiguration(e);

		Element elem = XMLUtil.getFirstElementByTagName(e, ProxyDataBuilder.REMOTE_ZALMERIO_TAG);
		if (elem != null) {

			setHost(elem.getAttribute(ProxyDataBuilder.REMOTE_HOST_ATT));
			setPort(elem.getAttribute(ProxyDataBuilder.REMOTE_PORT_ATT));
			setProtocol(XMLUtil.getAttribute(elem, ProxyDataBuilder.REMOTE_PROTOCOL_ATT, "http"));

			String context = elem.getAttribute(ProxyDataBuilder.REMOTE_CONTEXT_ATT);
			if (context != null) {
				setContext(context);
			}

			setRemoteLogId(elem.getAttribute(ProxyDataBuilder.REMOTE_LOG_ID_ATT));

			setRemoteZalmeRioId(elem.getAttribute(ProxyDataBuilder.REMOTE_XPLOG_ID_ATT));

			String userNameAtt = elem.getAttribute(ProxyDataBuilder.REMOTE_USERNAME_ATT);
			if (userNameAtt != null) {
				setUserName(userNameAtt);
			}

			// The stored password is hex-encoded ciphertext. If decryption throws, the error is
			// logged and the password keeps its previous value, which is "" on a new builder.
			String passwdAtt = elem.getAttribute(ProxyDataBuilder.REMOTE_PASSWD_ATT);
			if (passwdAtt != null) {
				try {
					passwdAtt = CryptoUtil.decryptFromHex(passwdAtt);
					setPassword(passwdAtt);
				} catch (Exception exc) {
					log.error("Failed to decrypt password - ", exc);
				}
			}

			String remoteAccountIdAtt = elem.getAttribute(ProxyDataBuilder.REMOTE_ACCOUNT_ID_ATT);
			if (remoteAccountIdAtt != null) {
				remoteAccountId = remoteAccountIdAtt;
			}
			// A node found by remoteAccountId wins. remoteZalmeRioId is tried only when the
			// account id is empty or finds no node. A found node replaces host, port, context,
			// protocol, enabled and compression, and it replaces user name and password only when
			// its values are non-null.
			String remoteXpoId = getRemoteZalmeRioId();
			if (remoteXpoId != null) {
				CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
				XplgNode node = null;
				if (remoteAccountId != null && remoteAccountId.length() != 0) {
					node = cmgr.getNodeById(remoteAccountId);
				}

				if (node == null && remoteXpoId != null && remoteXpoId.length() > 0) {
					node = cmgr.getNodeById(remoteXpoId);
				}

				if (node != null) {
					setHost(node.getHost());
					setPort(node.getPort());
					setContext(node.getContext());
					setProtocol(node.getContype());
					if (node.getUserName() != null) {
						setUserName(node.getUserName());
					}
					if (node.getPassword() != null) {
						setPassword(node.getPassword());
					}
					this.enabled = node.isEnabled();
					setCompressTraffic(node.isCompressTraffic());
				}
			}

			// Runs after the node override so the communication manager is built from the final
			// host, port, context and protocol.
			initProxyBuilder();
		}
	}

	/**
	 * Builds a new HttpComManager from the current fields on every call, so changes made with the
	 * setters later only take effect after calling this again. The data source is handed this same
	 * manager and the remote log id.
	 */
	public void initProxyBuilder() {
		comMgr = new HttpComManager();
		comMgr.setHost(getHost());
		comMgr.setPort(getPort());
		comMgr.setContext(getContext());
		comMgr.setProtocol(getProtocol());
		comMgr.setCompressTraffic(isCompressTraffic());

		comMgr.initCom(getRemoteLogId(), isUseRemoteLogOnlineDs());

		myLinearDataSource = new ProxyLinearDataSource(comMgr, getRemoteLogId());
	}

	/**
	 * Writes the current field values, including any node overrides, since those replaced the
	 * fields. The password goes through encryptToHex; a null result writes passwd unchanged, and
	 * an exception leaves the attribute out.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		Element e = doc.createElement(ProxyDataBuilder.REMOTE_ZALMERIO_TAG);
		e.setAttribute(ProxyDataBuilder.REMOTE_HOST_ATT, getHost());
		e.setAttribute(ProxyDataBuilder.REMOTE_PORT_ATT, getPort());
		e.setAttribute(ProxyDataBuilder.REMOTE_CONTEXT_ATT, getContext());
		e.setAttribute(ProxyDataBuilder.REMOTE_LOG_ID_ATT, getRemoteLogId());
		e.setAttribute(ProxyDataBuilder.REMOTE_XPLOG_ID_ATT, getRemoteZalmeRioId());
		e.setAttribute(ProxyDataBuilder.REMOTE_PROTOCOL_ATT, getProtocol());
		e.setAttribute(ProxyDataBuilder.REMOTE_ACCOUNT_ID_ATT, getRemoteAccountId());

		if (getUserName() != null) {
			e.setAttribute(ProxyDataBuilder.REMOTE_USERNAME_ATT, getUserName());
		}

		String passwd = getPassword();
		if (passwd != null) {
			try {
				String result = CryptoUtil.encryptToHex(passwd);
				if (result != null) {
					passwd = result;
				}
				e.setAttribute(ProxyDataBuilder.REMOTE_PASSWD_ATT, passwd);
			} catch (Exception exc) {
				log.error("Failed to encrypt password", exc);
			}
		}
		elem.appendChild(e);
		return elem;
	}

	protected ObjectInputStream getObjStreamForParams(String command, String data) throws Exception {
		return getObjStreamForParams(command, data, null);
	}

	@SuppressWarnings("resource")
	protected ObjectInputStream getObjStreamForParams(String command, String data, Serializable dataObj) throws Exception {
		if (!enabled) {
			throw new ConnectException("Connection is closed, Account is disabled");
		}
		return comMgr.getObjStreamForParams(command, data, dataObj, getRemoteLogId());
	}

	protected boolean executeCommandForParams(String command, String data) throws Exception {
		return executeCommandForParams(command, data, null);
	}

	protected boolean executeCommandForParams(String command, String data, Serializable dataObj) throws Exception {
		if (!enabled) {
			throw new ConnectException("Connection is closed, Account is disabled");
		}
		return comMgr.executeCommandForParams(command, data, dataObj, getRemoteLogId());
	}

	/**
	 * Returns quietly when disabled, and logs remote errors instead of rethrowing them.
	 */
	@Override
	public void cancel() {
		if (!enabled) {
			return;
		}
		try {
			executeCommandForParams("cancel", "");
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * The reply holds an int followed by the object; the int is read and discarded. Any failure,
	 * including a bad cast, is logged and null is returned.
	 */
	@Override
	public DataReference getCurrentReference() throws Exception {
		if (!enabled) {
			throw new ConnectException("Connection is closed, Account is disabled");
		}
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getCurrentReference", "");
			objIn.readInt();
			return (DataReference) objIn.readObject();
		} catch (Exception e) {
			log.error("Failed to get getCurrentReference", e);
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getCurrentReference, a read or cast failure propagates to the caller; only closing
	 * the stream is guarded.
	 */
	@Override
	public DataReference getDataBuilderReference() throws Exception {
		if (!enabled) {
			throw new ConnectException("Connection is closed, Account is disabled");
		}
		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getDataBuilderReference", "");
			objIn.readInt();

			return (DataReference) objIn.readObject();
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
				}
			}
		}

	}

	@Override
	public LinearDataSource getLinearDataSource() {
		return myLinearDataSource;
	}

	/**
	 * Asks site management only on the first call and caches the answer in this instance, so a
	 * later change of that setting is not seen by this builder.
	 */
	private boolean checkDataVolumeDisabled() {
		if (checkIsDataVolumeDisabled) {
			isDataVolumeDisabled = SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled();
			checkIsDataVolumeDisabled = false;
		}
		return isDataVolumeDisabled;
	}

	/**
	 * Gives an empty RecordsResult when the account is disabled, when data volume is disabled, or
	 * on any failure. The query travels as the serialized payload, with the string data left null.
	 */
	@Override
	public RecordsResult getLinearRecords(LinearDataQuery query) {
		if (checkDataVolumeDisabled() || !enabled) {
			return new RecordsResult();
		}

		ObjectInputStream objIn = null;
		try {
			objIn = getObjStreamForParams("getLinearRecords", null, query);
			objIn.readInt();
			return (RecordsResult) objIn.readObject();
		} catch (Exception e) {
			log.error("Failed on getLinearRecords", e);
			return new RecordsResult();
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {

				}
			}
		}

	}

	/**
	 * When a local remoteBuilder is set and is not itself a proxy, the call is handed to it with
	 * no network traffic. Otherwise obj is sent to the server; an obj that is not Serializable
	 * fails the cast, and the caught exception yields an empty result.
	 */
	@Override
	public RecordsResult getRecordsFromData(Object obj) {
		if (checkDataVolumeDisabled() || !enabled) {
			return new RecordsResult();
		}

		ObjectInputStream objIn = null;
		try {
			if (getRemoteBuilder() != null && !(getRemoteBuilder() instanceof ProxyDataBuilder)) {
				return getRemoteBuilder().getRecordsFromData(obj);
			} else {
				objIn = getObjStreamForParams("getRecordsFromData", null, (Serializable) obj);
				objIn.readInt();
				return (RecordsResult) objIn.readObject();
			}
		} catch (Exception e) {
			log.error("Failed on getRecordsFromData", e);
			return new RecordsResult();
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {

				}
			}
		}

	}

	@Override
	public RecordsResult getRecordsFromStringData(String str) {
		// This overload has no enabled check. A set local builder is still used when the account
		// is disabled. Without one, the ConnectException from getObjStreamForParams is caught and
		// an empty result is returned.
		if (checkDataVolumeDisabled()) {
			return new RecordsResult();
		}

		ObjectInputStream objIn = null;
		try {
			if (getRemoteBuilder() != null && !(getRemoteBuilder() instanceof ProxyDataBuilder)) {
				return getRemoteBuilder().getRecordsFromStringData(str);
			} else {
				objIn = getObjStreamForParams("getRecordsFromStringData", null, str);
				objIn.readInt();
				return (RecordsResult) objIn.readObject();
			}
		} catch (Exception e) {
			log.error("Failed on getRecordsFromStringData", e);
			return new RecordsResult();
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {

				}
			}
		}

	}

	/**
	 * A MultiLogBrowingDataReference always goes to the server, even when a local builder exists.
	 * The payload is a two-element list holding str and then ref, sent under its own command name.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RecordsResult getRecordsFromStringData(String str, DataReference ref) {
		if (checkDataVolumeDisabled() || !enabled) {
			return new RecordsResult();
		}

		ObjectInputStream objIn = null;
		try {
			if (getRemoteBuilder() != null && !(getRemoteBuilder() instanceof ProxyDataBuilder)
					&& (ref == null || !(ref instanceof MultiLogBrowingDataReference))) {
				return getRemoteBuilder().getRecordsFromStringData(str, ref);
			} else {

				ArrayList list = new ArrayList();
				list.add(str);
				list.add(ref);

				objIn = getObjStreamForParams("getRecordsFromStringDataWithRef", null, list);
				objIn.readInt();
				return (RecordsResult) objIn.readObject();
			}
		} catch (Exception e) {
			log.error("Failed on getRecordsFromStringData", e);
			return new RecordsResult();
		} finally {
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {

				}
			}
		}

	}

	/**
	 * Failures, including the ConnectException of a disabled builder, are logged and not thrown,
	 * despite the throws clause. goToDataBuilderReference and reset below behave the same way.
	 */
	@Override
	public void goTo(DataReference ref) throws Exception {
		try {
			executeCommandForParams("goTo", null, ref);
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	public void goToDataBuilderReference(DataReference ref) throws Exception {
		try {
			executeCommandForParams("goToDataBuilderReference", null, ref);
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	public void reset() throws Exception {
		try {
			executeCommandForParams("reset", "");
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Returns the same object as getLinearDataSource, which is null until initProxyBuilder has
	 * run.
	 */
	@Override
	public DataSource getDataSource() {
		return myLinearDataSource;
	}

	/**
	 * The remote dispose and the unregister are sent only when the manager reports a registered
	 * session. The finally block blanks the session id even when those calls fail.
	 */
	@Override
	public void dispose() {
		try {
			if (comMgr != null && comMgr.isRegisterSession()) { // Communication
																// session -
																// Connection
																// created
				executeCommandForParams("dispose", "");
				// try Unregister the builder
				comMgr.unregistreSession(getRemoteLogId());
			}

		} catch (Exception e) {
			log.error("Failed to dispose Proxy Data Builder", e);
		} finally {
			if (comMgr != null) {
				comMgr.setSessionId(""); // Change session id to be blank to
											// avoid other communications
			}
		}
	}

	public HttpComManager getComMgr() {
		return comMgr;
	}

	/**
	 * Only calls made through this builder switch to the new manager; the data source keeps the
	 * manager it was built with.
	 */
	public void setComMgr(HttpComManager comMgr) {
		this.comMgr = comMgr;
	}

	public static void main(String[] args) throws Exception {
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public String getRemoteZalmeRioId() {
		return remoteZalmeRioId;
	}

	public boolean isUseRemoteLogOnlineDs() {
		return useRemoteLogOnlineDs;
	}

	public void setUseRemoteLogOnlineDs(boolean useRemoteLogOnlineDs) {
		this.useRemoteLogOnlineDs = useRemoteLogOnlineDs;
	}

	public void setRemoteZalmeRioId(String remoteZalmeRioId) {
		this.remoteZalmeRioId = remoteZalmeRioId;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public LinearDataBuilder getRemoteBuilder() {
		return remoteBuilder;
	}

	public void setRemoteBuilder(LinearDataBuilder remoteBuilder) {
		this.remoteBuilder = remoteBuilder;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRemoteAccountId() {
		return remoteAccountId;
	}

	public void setRemoteAccountId(String remoteAccountId) {
		this.remoteAccountId = remoteAccountId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Setting false makes remote calls throw or return empty results. initProxyBuilder does not
	 * read this flag, while setConfiguration overwrites it from a found cloud node.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}
}
