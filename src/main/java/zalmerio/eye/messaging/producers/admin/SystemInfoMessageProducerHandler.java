/*
 * Asks for system information with a "systemInfo" request whose four string properties mirror the
 * include flags and level set beforehand. On a successful reply it keeps the reply's properties in
 * systemProperties and turns the reply into an EnterpriseInstance stored in remoteInstance. If the
 * reply carries instance data, that data is used and renamed from xplgNode; if not, an instance is
 * built from xplgNode and the properties, and an audit entry is written. On both paths sourceId
 * and the node id are applied last, so setXplgNode and setSourceId must be called before the reply
 * arrives.
 */
package zalmerio.eye.messaging.producers.admin;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.site.SystemUserConext;

public class SystemInfoMessageProducerHandler extends ZalmerioMessageProducerHandler{

	protected XplgNode xplgNode;
	protected String sourceId;
	protected boolean includeClusterInfo=false;
	
	protected boolean includeRemoteInfo=false;
	protected boolean basicInfo=false;
	/**
	 * Sent as a property and also passed to the EnterpriseInstance constructor when the reply has
	 * no instance data; unset it is 0, sent as "0".
	 */
	protected int level;
	protected Properties systemProperties=null;
	protected EnterpriseInstance remoteInstance=null;

	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey("systemInfo");
		msg.setProperty("includeClusterInfo",String.valueOf(this.includeClusterInfo ));
		msg.setProperty("includeRemoteInfo",String.valueOf(this.includeRemoteInfo ));
		msg.setProperty("basicInfo",String.valueOf(this.basicInfo ));
		msg.setProperty("level",String.valueOf(this.level ));
		return msg;
	} 

	protected void responseArrived(ZalmeRioMessage response){
		if(!response.containsError()){
			systemProperties= response.getProperties();
			Object data=response.getData();
			if(data==null){
				// no instance data in the response: build one from the returned system properties
				EnterpriseInstance remoteInstance= new EnterpriseInstance(level);
				String machineNameUid= systemProperties==null?null:systemProperties.getProperty("machineNameUid");
				// Id falls back in order: the node's id, then the machineNameUid property, then
				// the literal "id"; with no node and machineNameUid "m1" the id is "m1".
				remoteInstance.setId(xplgNode==null?machineNameUid==null?"id":machineNameUid:xplgNode.getId());
				remoteInstance.setName(xplgNode==null?null:xplgNode.getName());
				remoteInstance.setHost(xplgNode==null?null:xplgNode.getHost());
				remoteInstance.setDeploymentType(1);
				remoteInstance.setMaster(false);
				String zalmerioVersion= systemProperties==null?null:systemProperties.getProperty("zalmerioVersion");
				remoteInstance.setVersion(zalmerioVersion);
				String zalmerioBuildStr= systemProperties==null?null:systemProperties.getProperty("zalmerioBuild");
				int zalmerioBuild=-1;
				// A missing or non-numeric build such as null or "12a" makes parseInt throw; the
				// catch leaves the build at -1.
				try{zalmerioBuild=Integer.parseInt(zalmerioBuildStr);}catch(Exception e){}
				remoteInstance.setBuild(zalmerioBuild);
				remoteInstance.setWar(false);
				remoteInstance.setState(1);
				// machineNameUid may be null here, in which case the audit text reads "null".
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "publish patch", "CONFIGURATION", "create old remote instance "+machineNameUid+" with build "+ zalmerioBuild);
				this.remoteInstance=remoteInstance;
			}else{
				// The data must be an EnterpriseInstance; any other type makes the cast throw out
				// of this method.
				this.remoteInstance=(EnterpriseInstance)data;
				if(xplgNode!=null){
					
					if(this.remoteInstance.getDeploymentType()==EnterpriseInstance.DEPLOYMENT_TYPE_CLUSTER){
						// dynamic cluster instances get a cluster-specific name
						this.remoteInstance.setName(EnterpriseInstance.getClusterInstanceName(xplgNode.getName()));
					}else{
						this.remoteInstance.setName(xplgNode.getName());
					}
				}
				// On this path the received host is always replaced, and becomes null when no node
				// is set.
				this.remoteInstance.setHost(xplgNode==null?null:xplgNode.getHost());
			}
			// Runs after both branches, so the built and the received instance alike get sourceId,
			// passed on as given even when null.
			this.remoteInstance.updateSourceId(this.sourceId,true);
			if(xplgNode!=null){
				// Without a node, the instance keeps whatever node id it already had.
				this.remoteInstance.setXplgNodeId(xplgNode.getId());
			}
		}else{
			// Error replies leave remoteInstance and systemProperties as they were.
			updateError(response);
		}
	}
	public XplgNode getXplgNode() {
		return xplgNode;
	}
	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}
	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public boolean isIncludeClusterInfo() {
		return includeClusterInfo;
	}
	public void setIncludeClusterInfo(boolean includeClusterInfo) {
		this.includeClusterInfo = includeClusterInfo;
	}
	public boolean isIncludeRemoteInfo() {
		return includeRemoteInfo;
	}
	public void setIncludeRemoteInfo(boolean includeRemoteInfo) {
		this.includeRemoteInfo = includeRemoteInfo;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public Properties getSystemProperties() {
		return systemProperties;
	}
	public void setSystemProperties(Properties systemProperties) {
		this.systemProperties = systemProperties;
	}
	public EnterpriseInstance getRemoteInstance() {
		return remoteInstance;
	}
	public void setRemoteInstance(EnterpriseInstance remoteInstance) {
		this.remoteInstance = remoteInstance;
	}
	public boolean isBasicInfo() {
		return basicInfo;
	}
	public void setBasicInfo(boolean basicInfo) {
		this.basicInfo = basicInfo;
	}
	
}
