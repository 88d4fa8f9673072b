/*
 * Client-side log data source that forwards each navigation, query and settings call to a remote
 * server through an HttpComManager, tagging every request with the remote log id and the online-ds
 * flag. Connection settings come from setConfiguration, which reads the RemoteZalmerio XML element
 * and then lets a cloud node, when one is found, override host, port, context, protocol,
 * credentials, enabled state and compression. The manager is built lazily from those fields on the
 * first remote call, so settings changed after that call do not reach an existing manager. Each
 * query reads an int status and then one serialized object from the returned stream, and closes
 * the stream in a finally block. When enabled is false, every remote command throws
 * ConnectException.
 */
package zalmerio.eye.remote;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class RemoteLogDataSource extends LogDataSource{
	private static final long serialVersionUID = -2407274302865872270L;
	
	public static final String REMOTE_ZALMERIO_TAG="RemoteZalmerio";
	public static final String REMOTE_HOST_ATT="host";
	public static final String REMOTE_PORT_ATT="port";
	public static final String REMOTE_PROTOCOL_ATT="protocol";
	public static final String REMOTE_CONTEXT_ATT="context";
	public static final String REMOTE_LOG_ID_ATT="remoteLogId";
	public static final String REMOTE_XPLOG_ID_ATT="remoteZalmeRioId";
	public static final String REMOTE_USERNAME_ATT="userName";
	public static final String REMOTE_PASSWD_ATT="passwd";
	public static final String REMOTE_ACCOUNT_ID_ATT="remoteAccountId";
	
	protected String host="localhost";
	protected String context="logeye";
	/**
	 * Resolved from the global Configuration when each instance is created, and replaced by
	 * setConfiguration or a cloud node.
	 */
	protected String port=Configuration.getInstance().getDefaultHttpPort();
	protected String protocol="http";
	protected String remoteZalmeRioId="";
	protected String userName="";
	protected String password="";
	/**
	 * Checked before every remote command; setConfiguration copies it from the matching cloud
	 * node.
	 */
	protected boolean enabled = true;
	protected boolean compressTraffic = true;
	protected String remoteLogId="";
	/**
	 * Sent with every command and with initCom alongside the remote log id.
	 */
	protected boolean useRemoteLogOnlineDs=false;
	protected String remoteAccountId="";
	/**
	 * Created by initComMgr on the first remote call, unless a manager is passed to the
	 * constructor.
	 */
	protected HttpComManager comMgr;
	protected ProxyDataReferenceBuilder rfdb=null;
	
	
	/**
	 * Host, port and the other fields must be set through setConfiguration or the setters before
	 * the first remote call, because that call builds the manager from them.
	 */
	public RemoteLogDataSource(){}
	
	/**
	 * A supplied manager is used as it is; initComMgr is never run for it, so this object's host,
	 * port, protocol and compression fields are not applied to it.
	 */
	public RemoteLogDataSource(HttpComManager _com,String _remoteLogId){
		comMgr=_com;
		remoteLogId=_remoteLogId;
	}
	
	protected ObjectInputStream getObjStreamForParams(String command, String data) throws Exception{
		return getObjStreamForParams(command,data,null);
	}
	
	/**
	 * Fails before the manager is touched when the source is disabled. The data string and the
	 * serializable object travel together with the log id and the online-ds flag.
	 */
	protected ObjectInputStream getObjStreamForParams(String command, String data,Serializable dataObj) throws Exception{
		if (!enabled) throw new java.net.ConnectException("Connection is closed, Account is disabled");
		verifyComMgr();
		return comMgr.getObjStreamForParams(command, data, dataObj, getRemoteLogId(),isUseRemoteLogOnlineDs());
	}
	
	protected boolean executeCommandForParams(String command, String data) throws Exception{
		return executeCommandForParams(command,data,null);
	}
	
	/**
	 * Same guard as the stream variant, but returns only the manager's boolean result.
	 */
	protected boolean executeCommandForParams(String command, String data,Serializable dataObj) throws Exception{
		if (!enabled) throw new java.net.ConnectException("Connection is closed, Account is disabled");
		verifyComMgr();
		return comMgr.executeCommandForParams(command, data, dataObj,getRemoteLogId(),isUseRemoteLogOnlineDs());
	}
	
	protected void verifyComMgr(){
		if (comMgr==null){
			initComMgr();
		}
	}
	
	/**
	 * The connection fields are copied first, because initCom opens the session with them for this
	 * log id.
	 */
	protected void initComMgr(){
		comMgr=new HttpComManager();
		comMgr.setHost(getHost());
		comMgr.setPort(getPort());
		comMgr.setContext(getContext());
		comMgr.setProtocol(getProtocol());
		comMgr.setCompressTraffic(isCompressTraffic());
		comMgr.initCom(getRemoteLogId(),isUseRemoteLogOnlineDs());
	}
	
	@Override
	public LogDataSourceResult nextLogResult() throws Exception {
		
		// Returns null without contacting the remote side when the site's data volume is disabled
		// or this source is disabled.
		if (!SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()
				&& isEnabled()){
			ObjectInputStream objIn =null;
			try{
				objIn = getObjStreamForParams("next","");
				// The status int precedes the object on the stream, so it must be read before
				// readObject can return the result.
				int status = objIn.readInt();
				return (LogDataSourceResult) objIn.readObject();
			}finally{
				// Close failures are swallowed so they cannot replace the returned result or a
				// pending exception.
				if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
			}
		}
		return null;
	}
	
	@Override
	public LogDataSourceResult prevLogResult() throws Exception {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled()
				&& isEnabled()){
			ObjectInputStream objIn =null;
			try{
				objIn = getObjStreamForParams("prev","");
				int status = objIn.readInt();
				return (LogDataSourceResult) objIn.readObject();
			}finally{
				if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
			}	
		}
		return null;
	}
	
	@Override
	public void goToByRef(DataReference ref)throws Exception {
		// The reference travels as the serializable payload with a null data string.
		executeCommandForParams("goToByRef", null,ref);
	}

	@Override
	public void dispose(){
		// A disabled source sends nothing, and the command is sent only when the manager reports a
		// registered session.
		if (!enabled ) return;
		if (comMgr != null && comMgr.isRegisterSession())
			try{
				executeCommandForParams("dispose", "");
			}catch(Exception e){
				log.error("Failed to dispose", e);
			}finally{
				// The session id is cleared even when the remote dispose call fails.
				if (comMgr != null) comMgr.setSessionId("");
			}
	}
	
	@Override
	public DataReference getRef() throws Exception{
		// Unlike the command methods, a disabled source yields null here instead of a
		// ConnectException.
		if (!isEnabled()) return null;
		ObjectInputStream objIn =null;
		try{
			objIn = getObjStreamForParams("getRef","");
			int status = objIn.readInt();
			return (DataReference) objIn.readObject();
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
	}
	
	@Override
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		ObjectInputStream objIn =null;
		try{
			// Both bounds travel as one two-element list in from, to order.
			ArrayList list = new ArrayList();
			list.add(from);
			list.add(to);
			objIn = getObjStreamForParams("getMedianRef", "", list);
			int status = objIn.readInt();
			return (DataReference) objIn.readObject();
		}catch(Exception e){
			log.error("Failed to get MediaRefOn remote", e);
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
		return null;
	}

	@Override
	public void goStart() throws Exception {
		executeCommandForParams("goStart", "");
	}

	@Override
	public void goEnd() throws Exception {
		executeCommandForParams("goEnd", "");
	}

	@Override
	public void update() throws Exception {
		executeCommandForParams("update", "");
	}

	@Override
	public Comparator getDataRefComparator() {
		ObjectInputStream objIn =null;
		try{
			objIn = getObjStreamForParams("getDataRefComparator", "");
			int status = objIn.readInt();
			// The comparator is deserialized from the remote side, so its class must be loadable
			// locally.
			return (Comparator) objIn.readObject();
		}catch(Exception e){
			log.error("Failed to get data ref comparator", e);
			return null;
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
	}

	@Override 
	public File[] getDataAsFiles() {
		// A remote source exposes no local files.
		return null;
	}
	
	@Override
	public DataReferenceBuilder getDataReferenceBuilder() {
		DataReferenceBuilder remoteBuilder = null;
		ObjectInputStream objIn =null;
		
		try{
			objIn = getObjStreamForParams("getDataReferenceBuilder", "");
			int status = objIn.readInt();
			remoteBuilder = (DataReferenceBuilder) objIn.readObject();
		}catch(Exception e){
			log.error("Failed to get data reference builder", e);
			return null;
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
		return remoteBuilder;
	}
	
	@Override
	public JobStatus getJobStatus() {
		ObjectInputStream objIn =null;
		try{
			objIn = getObjStreamForParams("getJobStatus", "");
			int status = objIn.readInt();
			return (JobStatus) objIn.readObject();
		}catch(Exception e){
			log.error("Failed to get job status", e);
			return null;
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
	}

	@Override
	public String getID() {
		// The same constant serves as id, name and instance key.
		return "RemoteLogDataSource";
	}

	@Override
	public String getName() {
		return "RemoteLogDataSource";
	}

	@Override
	protected String getInstanceKey() {
		return "RemoteLogDataSource";
	}
	
	@Override
	public void setConfiguration(Element e, LbmRequest lbmRequest) {
		// The base settings are applied first. Without a RemoteZalmerio child element, every
		// remote field keeps its current value.
		super.setConfiguration(e, lbmRequest);
		Element elem = XMLUtil.getFirstElementByTagName(e, REMOTE_ZALMERIO_TAG);
		if (elem != null) {
			setHost(elem.getAttribute(REMOTE_HOST_ATT));
			setPort(elem.getAttribute(REMOTE_PORT_ATT));
			// Falls back to "http" when the protocol attribute is absent.
			setProtocol(XMLUtil.getAttribute(elem, REMOTE_PROTOCOL_ATT, "http"));
			String context = elem.getAttribute(REMOTE_CONTEXT_ATT);
			if (context != null) {
				setContext(context);
			}
			setRemoteLogId(elem.getAttribute(REMOTE_LOG_ID_ATT));
			setRemoteZalmeRioId(elem.getAttribute(REMOTE_XPLOG_ID_ATT));
			
			String userNameAtt = elem.getAttribute(REMOTE_USERNAME_ATT);
			if(userNameAtt !=null)
				setUserName(userNameAtt);
			
			String passwdAtt = elem.getAttribute(REMOTE_PASSWD_ATT);
			if (passwdAtt !=null)
				try{
					// The password is stored hex-encrypted. If decryption fails, the error is
					// logged and the previous password is kept.
					passwdAtt = CryptoUtil.decryptFromHex(passwdAtt);
					setPassword(passwdAtt);
				}catch(Exception exc){
					log.error("Failed to decrypt password - ", exc);
				}
				
			String remoteAccountIdAtt = elem.getAttribute(REMOTE_ACCOUNT_ID_ATT);
			if (remoteAccountIdAtt != null){
				this.remoteAccountId=remoteAccountIdAtt;
			}
			
			// A cloud node found by remote account id, or else by the remote ZalmeRio id,
			// overrides the XML connection settings read above.
			String ri = getRemoteZalmeRioId();
			if (ri != null){
				CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
				// The account-id lookup runs only when the id is non-empty.
				XplgNode node = (remoteAccountId!=null && remoteAccountId.length()!=0)?cmgr.getNodeById(remoteAccountId):null;
				
				// fall back to looking the node up by the remote ZalmeRio id
				if (node==null && ri != null && ri.length() > 0)
					node = cmgr.getNodeById(ri);
				
				if (node != null){
					setHost(node.getHost());
					setPort(node.getPort());
					setContext(node.getContext());
					setProtocol(node.getContype());
					if (node.getUserName() != null)
						setUserName(node.getUserName());
					if (node.getPassword() != null)
						setPassword(node.getPassword());
					 // A disabled node disables this source, so later remote commands throw
					 // ConnectException.
					 enabled = node.isEnabled();
					 setCompressTraffic(node.isCompressTraffic());
				}
			}
		}
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		// Remote settings go into a RemoteZalmerio child of the element built by the base class.
		Element elem = super.getConfiguration(doc);
		Element e = doc.createElement(REMOTE_ZALMERIO_TAG);
		e.setAttribute(REMOTE_HOST_ATT, getHost());
		e.setAttribute(REMOTE_PORT_ATT, getPort());
		e.setAttribute(REMOTE_CONTEXT_ATT, getContext());
		e.setAttribute(REMOTE_LOG_ID_ATT, getRemoteLogId());
		e.setAttribute(REMOTE_XPLOG_ID_ATT, getRemoteZalmeRioId());
		e.setAttribute(REMOTE_PROTOCOL_ATT, getProtocol());
		e.setAttribute(REMOTE_ACCOUNT_ID_ATT, getRemoteAccountId());
		
		if (getUserName() != null)
			e.setAttribute(REMOTE_USERNAME_ATT, getUserName());
		
		String passwd = getPassword();
		if (passwd != null){
			String result;
			try {
				// When encryptToHex returns null, the unencrypted value is written. When it
				// throws, no passwd attribute is written at all.
				result = CryptoUtil.encryptToHex(passwd);
				if (result != null) {
					passwd = result;
				}
				e.setAttribute(REMOTE_PASSWD_ATT, passwd);
			} catch (Exception exc) {
				log.error("Failed to encrypt password",exc);
			}
		}
		elem.appendChild(e);
		return elem;
	}

	public static void main(String args[]) {
	
	}
	
	@Override
	public long getSize() {
		
		// Returns -1 without asking the remote side.
		return -1;
	}
	
	@Override
	public void setTotalDataSource(int totalDataSource){
		try {
			// Failures are logged, not thrown.
			executeCommandForParams("setTotalDataSource", String.valueOf(totalDataSource));
		} catch (Exception e) {
			log.error("Failed to setTotalDataSource",e);
		}
	}
	
	@Override
	public int getDataViewMode() {
		ObjectInputStream objIn =null;
		try{
			objIn = getObjStreamForParams("getDataViewMode", "");
			int status = objIn.readInt();
			// Unboxed from the Integer sent by the remote side. On any failure, the inherited
			// local dataViewMode is returned instead.
			Integer l = (Integer) objIn.readObject();
			return l;
		}catch(Exception e){
			log.error("Failed to get data view mode", e);
			return dataViewMode;
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
	}
	
	@Override
	public void setDataViewMode(int dataViewMode){
		try {
			// Only the remote side is updated; the local dataViewMode field used as a fallback
			// above keeps its old value.
			executeCommandForParams("setDataViewMode", String.valueOf(dataViewMode));
		} catch (Exception e) {
			log.error("Failed to setDataViewMode",e);
		}
	}
	
	/**
	 * Parameters are sent as "number;forward", for example readLines(50, true) sends "50;true". A
	 * list is returned only for status 0; any other status yields null. Any failure is rethrown as
	 * UnsupportedOperationException carrying only the original message.
	 */
	public List readLines(int number, boolean forward) throws Exception {
		if (!enabled) throw new java.net.ConnectException("Connection is closed, Account is disabled");
		verifyComMgr();
		ObjectInputStream objIn =null;
		try{
			objIn = getObjStreamForParams("readLines", String.valueOf(number)+";"+forward);
			int status = objIn.readInt();
			if (status == 0){
				return (List) objIn.readObject();
			}
		}catch(Exception e){
			throw new UnsupportedOperationException(e.getMessage());
		}finally{
			if (objIn!= null) try { objIn.close(); } catch (Exception e) {}
		}
		return null;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getRemoteZalmeRioId() {
		return remoteZalmeRioId;
	}

	public void setRemoteZalmeRioId(String remoteZalmeRioId) {
		this.remoteZalmeRioId = remoteZalmeRioId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

	public boolean isUseRemoteLogOnlineDs() {
		return useRemoteLogOnlineDs;
	}

	public void setUseRemoteLogOnlineDs(boolean useRemoteLogOnlineDs) {
		this.useRemoteLogOnlineDs = useRemoteLogOnlineDs;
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
