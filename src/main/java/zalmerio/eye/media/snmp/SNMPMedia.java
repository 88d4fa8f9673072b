/*
 * Sends SNMP traps to one agent address described by an SNMPAccount, while many of the other Media
 * operations here just return false or null. connect must run first: it parses the account's
 * address and opens the UDP-backed Snmp session, and for version 3 it also registers a USM
 * security model and a user. sendSNMPTrapToAccount then reads the shared account, targetAddress
 * and snmp fields to choose a target and a PDU by SNMP version. close or stop releases the session
 * and the transport.
 */
package zalmerio.eye.media.snmp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.snmp.SNMPTrapQuery;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFileLocationQuery;
import zalmerio.eye.media.MediaFileLocationResult;
import zalmerio.eye.media.XFileInfo;

public class SNMPMedia implements Media{

	Logger log=Logger.getLogger(SNMPMedia.class);
	
	public static final String   MEDIA_SNMP_TYPE="SNMPMedia";
	
	/**
	 * type and name both start as MEDIA_SNMP_TYPE; only name can change, through setMediaName.
	 */
	protected String type=MEDIA_SNMP_TYPE;
	
	protected String name=MEDIA_SNMP_TYPE;
	
	protected String desc;
	
	
	/**
	 * account, targetAddress, snmp and transport are set by connect and read by
	 * sendSNMPTrapToAccount and close; they stay null until connect is given an SNMPAccount.
	 */
	SNMPAccount account=null;
	Address targetAddress=null;
	Snmp snmp = null;
	CommunityTarget comTarget=null;
	TransportMapping transport=null;
	 
	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean connect(Account _account) {
		
		// A null account or any other Account type leaves the fields untouched and yields false.
		if(_account!=null&&_account instanceof SNMPAccount){
			
			account=(SNMPAccount)_account;
			
			targetAddress=GenericAddress.parse(account.getProtocol()+":"+account.getHost()+"/"+account.getPort());
			
			try {
				transport=new DefaultUdpTransportMapping();
				snmp=new Snmp(transport);
				
				// Only version 3 needs user-based security: a USM with a freshly created local
				// engine ID is added to the shared SecurityModels registry, the transport starts
				// listening, and an MD5-auth, DES-privacy user is registered under the MD5DES
				// security name that the UserTarget in sendSNMPTrapToAccount uses.
				if(account.getVersion()==SNMPAccount.SNMP_VERSION_3){
					USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
					SecurityModels.getInstance().addSecurityModel(usm);
					transport.listen();
					
					snmp.getUSM().addUser(
					        new OctetString("MD5DES"),
					        new UsmUser(new OctetString("MD5DES"),
					                    AuthMD5.ID,
					                    new OctetString("MD5DESUserAuthPassword"),
					                    PrivDES.ID,
					                    new OctetString("MD5DESUserPrivPassword")));
					
				}
				// Versions 1 and 2 reach this return without calling listen on the transport.
				return true;
				
			} catch (Exception e) {
				log.error("failed to create snmp transport ",e);
				System.out.println(e);
			}
			
		}
		
		return false;
	}
	
	@Override
	public boolean verify(Account account) {
		return verify(account,false);
	}
	
	@Override
	public boolean verify(Account account, boolean debugMode) {
		return false;
	}
	
	

	@Override
	public XFileInfo[] getFileList(String source) {
		return null;
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName,
			File targetFile) {
		return false;
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol) {
		return putFileAtLocation(source,fileName,targetFile,filterCol,-1);
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol, long dataToFetch) {
		return false;	
	}

	@Override
	public MediaFileLocationResult putFileAtLocation(
			MediaFileLocationQuery query) {
		return null;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	
	/*
	 * when using snmp version 2 - (set->variable binding )oid must not be null
	 */
	public boolean sendSNMPTrapToAccount(SNMPTrapQuery snmpTrapQuery)
	{
		
		// o holds the target that fits the account version: a CommunityTarget for versions 1 and
		// 2, or a UserTarget for version 3. It is cast to Target both for creating the PDU and for
		// sending it.
		Object o=null;
		
		CommunityTarget ctarget=new CommunityTarget();
			ctarget.setAddress(targetAddress);

			// An absent or empty community in the query falls back to public.
			if (snmpTrapQuery.getCommunity()!=null&& snmpTrapQuery.getCommunity().length()>0){
				ctarget.setCommunity(new OctetString(snmpTrapQuery.getCommunity()));
			}else{
				ctarget.setCommunity(new OctetString("public"));
			}
			
			if(account.getVersion()==1){
				ctarget.setVersion(SnmpConstants.version1);	
				o=ctarget;
			}
			
			else if (account.getVersion()==2)
			{
				ctarget.setVersion(SnmpConstants.version2c);	
				o=ctarget;
			}
			
			else if (account.getVersion()==SNMPAccount.SNMP_VERSION_3)
			{
				
				   // Version 3 does not use the community target; it authenticates as the MD5DES
				   // user registered in connect, at AUTH_PRIV level, with one retry and a 5000 ms
				   // timeout.
				   UserTarget target = new UserTarget();
				   target.setAddress(targetAddress);
				   target.setRetries(1);
				   target.setTimeout(5000);
				   target.setVersion(SnmpConstants.version3);
				   target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
				   target.setSecurityName(new OctetString("MD5DES"));

				   o=target;

					
			}

			PDU pdu=null;
			
			if(account.getVersion()==1)
			{
				// Version 1 uses the PDUv1 trap form, which carries the agent address, generic and
				// specific trap numbers, enterprise OID and timestamp as header fields rather than
				// variable bindings. The timestamp is in hundredths of a second since the
				// configured start time, so 12,340 ms since start gives 1234.
				pdu=DefaultPDUFactory.createPDU (((Target) o),PDU.V1TRAP);
				
				if (account.isSendAgentAddress())
				{
					// The agent address comes from the snmp.agentAddress property, or from the
					// local host when that property is unset or empty; if both give nothing, the
					// PDU keeps its default agent address.
					String agentAddress=Configuration.getInstance().getPropertiesManager().getProperty("snmp.agentAddress");
					if (agentAddress==null||agentAddress.length()==0)
					{
						try {
							agentAddress=InetAddress.getLocalHost().getHostAddress();
							} catch (Exception e) {
								log.error("Failed to get localhost address",e);
							} 
					
					}
					
					if (agentAddress!=null&&agentAddress.length()>0)
						(  (PDUv1) pdu).setAgentAddress(new IpAddress(agentAddress));
				}
				
				((PDUv1) pdu).setGenericTrap(snmpTrapQuery.getGenericTrapId());
				
				// The enterprise OID is set only when the OID text is non-empty, and the specific
				// trap only when its id is not -1; with a null OID neither is set.
				if(snmpTrapQuery.getOid()!=null)
				{
					
					if(snmpTrapQuery.getOid().toString().length()>0)
					{
						((PDUv1) pdu).setEnterprise(new OID(snmpTrapQuery.getOid()));
					}
					
					
					if(snmpTrapQuery.getSpecificTrapId()!=-1)
					{
						
						((PDUv1) pdu).setSpecificTrap(snmpTrapQuery.getSpecificTrapId());
						
					}
				}

				// when a proxy is used, the local address is set as the agent address
				if(account.isUseProxy()){
					// This runs after the agent-address block above, so with a proxy the local
					// address replaces any address taken from snmp.agentAddress.
					try {
						((PDUv1) pdu).setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
					} catch (Exception e) {
						log.error("Failed to get local address",e);
					}
				}

				((PDUv1) pdu).setTimestamp((System.currentTimeMillis()-Configuration.getInstance().getStartedTime())/10);
				
			}
			else
			{
				// Versions 2c and 3 send a TRAP PDU that carries the trap identity as the
				// snmpTrapOID variable binding. Without an OID, the error is logged and the trap
				// is still sent without that binding.
				pdu=DefaultPDUFactory.createPDU(((Target) o),PDU.TRAP);


				if(snmpTrapQuery.getOid()!=null)
				{
					pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID,snmpTrapQuery.getOid()));
				}
				else	
					log.error("cannot send SNMP trap with no OID when SNMP version is 2");
			}


			// Add variable bindings of snmpTrapQuery
			if(snmpTrapQuery.getVariableBindings()!=null&& snmpTrapQuery.getVariableBindings().length>0)
			{
				//add the other VBs
				pdu.addAll(snmpTrapQuery.getVariableBindings());
			}


			// The response is not inspected: an IOException is only logged, and the method returns
			// true in either case.
			ResponseEvent response=null;
				try {
					response = snmp.send(pdu, ((Target) o));
				} catch (IOException e) {
					log.error("Failed to send snmp",e);
				}
				
				return true;
	}

	@Override
	public boolean close() {

		try{
			// Closes the session before the transport; each may be null if connect did not create
			// it, and any exception makes close return false.
			if(snmp!=null)
				snmp.close();
			
			if(transport!=null)
				transport.close();
			
			return true;
		}catch(Exception e)
		{
			log.error("Can not close connections",e);
		}
		return false;
	}

	@Override
	public String getLastErrorMessage() {
		return null;
	}

	@Override
	public boolean send(File file) {
		return false;
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}
	
	@Override
	public void setId(String id) {
	}

	@Override
	public String getId() {
		return null;
	}
	
	@Override
	public void setMediaName(String _name) {
		name=_name;
		
	}

	@Override
	public String getMediaName() {
		return name;
	}

	@Override
	public void setDescription(String description) {
		desc=description;
		
	}

	@Override
	public String getDescription() {
		return desc;
	}
	
	@Override
	public void setConfiguration(Element elem) {
	}

	@Override
	public Element getConfiguration(Document doc) {
		return null;
	}
	
	@Override
	public boolean isStopSupported()
	{
		return false;
	}
	
	public static void main(String arg[]) throws Exception{
		//test
		SNMPAccount ac=new SNMPAccount();
		
		ac.setHost("127.0.0.1");
		ac.setPort("162");
		ac.setVersion(1);
		ac.setProtocol("udp");
		SNMPMedia m=new SNMPMedia();
		
		m.connect(ac);
		
		VariableBinding v[]=new VariableBinding []{new VariableBinding(new OID("1.3.6.1"),new OctetString("Test 1")),
		
												  new VariableBinding(new OID("1.3.6.2"),new OctetString("Test 2"))
		};
		
		
		m.sendSNMPTrapToAccount(null);
	}

	@Override
	public boolean stop() {
		return close();
	}

	@Override
	public boolean isDuringAdministration() {
		return false;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public String getLastWarningMessage() {
		return null;
	}
}
