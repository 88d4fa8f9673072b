/*
 * Sends one SNMP trap to a configured account and reports the outcome. A caller builds the agent
 * with an account and optional task variables, may set an OID spec, a community and a JobStatus
 * for progress text, then calls execute. execute opens an SNMPMedia connection and turns the task
 * variables into typed variable bindings through createVariableBindings. It then parses the OID
 * spec into the OID and the SNMPv1 generic and specific trap ids of an SNMPTrapQuery, sends it,
 * and closes the media in a finally block. The outcome, including the sent query on success, is
 * returned in an SNMPAgentResult rather than thrown.
 */
package zalmerio.eye.media.snmp;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIAddress;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import zalmerio.config.Configuration;
import zalmerio.config.SNMPConfig;
import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.automation.tasks.snmp.SNMPTrapQuery;
import zalmerio.eye.common.JobStatus;

public class SNMPAgent {

	private static final Logger log = Logger.getLogger(SNMPAgent.class);
	
	private static Logger evtlog = Logger.getLogger("events");
	
	/**
	 * Read from configuration once, at class load, with a default of 1; used as the specific trap
	 * id when snmpOid is a dotted OID without a comma.
	 */
	public static final int DEFAULT_V1_SPECIFIC_TRAP_ID = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("snmp.defaultV1SpecificTrapId", 1);
	
	/**
	 * Read once at class load from snmp.defaultDateFormat, falling back to a month/day/year
	 * pattern with 24-hour time.
	 */
	public static final String DEFAULT_DATE_FORMAT = Configuration.getInstance().getPropertiesManager().getProperty("snmp.defaultDateFormat", "MM/dd/yyyy HH:mm:ss");
	
	
	/**
	 * These type names are matched exactly and case-sensitively against SNMPTaskVariable.getType()
	 * in createVariableBindings to choose the SNMP value class.
	 */
	public static final String VARIABLE_TRAP_TIME_TYPE = "TRAP_TIME";
	public static final String VARIABLE_LOG_TIME_TYPE = "LOG_TIME";
	public static final String VARIABLE_TIME_TYPE = "TIME";
	public static final String VARIABLE_TEXT_TYPE = "TEXT";
	public static final String VARIABLE_INTEGER_TYPE = "INTEGER";
	public static final String VARIABLE_UNSIGNED_INTEGER_TYPE = "UNSIGNED_INTEGER";
	public static final String VARIABLE_IP_ADDRESS_TYPE = "IP_ADDRESS";
	public static final String VARIABLE_STATUS_TYPE = "STATUS";
	public static final String VARIABLE_COUNTER_32_TYPE = "COUNTER_32";
	public static final String VARIABLE_COUNTER_64_TYPE = "COUNTER_64";
	public static final String VARIABLE_GAUGE_32_TYPE = "GAUGE_32";
	public static final String VARIABLE_SMI_ADDRESS_TYPE = "SMI_ADDRESS";
	public static final String VARIABLE_TCP_ADDRESS_TYPE = "TCP_ADDRESS";
	public static final String VARIABLE_TIME_TICKS_TYPE = "TIME_TICKS";
	public static final String VARIABLE_UDP_ADDRESS_TYPE = "UDP_ADDRESS";
	
	protected SNMPAccount snmpAccount = null;
	protected SNMPTaskVariable[] snmpTaskVariables = null;
	/**
	 * Trap spec in one of three forms: 'oid,specificId', a bare generic trap number with no dot,
	 * or a dotted OID alone; null or empty leaves the trap ids and OID unset on the query.
	 */
	protected String snmpOid = null;
	/**
	 * Copied into the trap query only when non-null; otherwise no community is set by this class.
	 */
	protected String snmpCommunity = null;
	
	/**
	 * Optional progress sink; every use checks for null, so execution works without it.
	 */
	protected JobStatus status = null;
	

	public SNMPAgent(SNMPAccount snmpAccount) {

		this(snmpAccount, null);
		
	}
	public SNMPAgent(SNMPAccount snmpAccount, SNMPTaskVariable[] snmpTaskVariables) {

		this.snmpAccount = snmpAccount;
		this.snmpTaskVariables = snmpTaskVariables;
		
	}
	public SNMPAccount getSnmpAccount() {
		return snmpAccount;
	}
	
	public SNMPTaskVariable[] getSnmpTaskVariables() {
		return snmpTaskVariables;
	}
	public void setSnmpTaskVariables(SNMPTaskVariable[] snmpTaskVariables) {
		this.snmpTaskVariables = snmpTaskVariables;
	}
	
	public String getSnmpOid() {
		return snmpOid;
	}
	public void setSnmpOid(String snmpOid) {
		this.snmpOid = snmpOid;
	}
	public String getSnmpCommunity() {
		return snmpCommunity;
	}
	public void setSnmpCommunity(String snmpCommunity) {
		this.snmpCommunity = snmpCommunity;
	}
	
	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	/**
	 * Exceptions from connecting, building bindings or sending are caught, logged and turned into
	 * ok=false plus the exception message. A send that returns false leaves ok at its default
	 * false with no error message.
	 */
	public SNMPAgentResult execute() {
		SNMPAgentResult result = new SNMPAgentResult();
		
		if (snmpAccount == null) {
			result.setOk(false);
			result.setErrorMessage("SNMP account was not specified");
		}
		
		SNMPMedia media = null;
		
		try {
			
			media = new SNMPMedia();
			
			if (status   != null) {
				status.addStatus("Connecting...");
			}
			
			media.connect(snmpAccount);
			
			if (status   != null) {
				status.addStatus("Processing Data...");
			}

			
			// Built before the OID is parsed; variables whose text cannot be converted still
			// appear, carrying Null values.
			VariableBinding[] variableBindings = createVariableBindings(snmpTaskVariables);

			SNMPTrapQuery snmpTrapQuery = new SNMPTrapQuery();

			if (snmpOid != null && snmpOid.length() > 0) {
				OID oid = null;
				// Defaults used when the spec does not override them: an enterprise-specific
				// generic trap with specific id 0.
				int genericTrapId = PDUv1.ENTERPRISE_SPECIFIC;
				int specificTrapId = 0;
				
				String oidStr = null;
				String genericTrapIdStr = "";
				String specificTrapIdStr = "";
				// Comma form, e.g. '1.3.6.1.4.1.9999,7', gives OID 1.3.6.1.4.1.9999 and specific
				// id 7, with the generic id left enterprise-specific; a non-numeric tail is logged
				// and the specific id stays 0.
				int index = snmpOid.indexOf(",");
				if (index > -1) {
					oidStr = snmpOid.substring(0, index);
					specificTrapIdStr = snmpOid.substring(index + 1);
					try {
						specificTrapId = Integer.parseInt(specificTrapIdStr);
					} catch (Exception e) {
						log.error("Failed to parse SNMP V1 trap id, snmpOid field value is " + snmpOid, e);
					}
				} else  {
					// With no comma, a string without any dot is taken as a generic trap number,
					// e.g. '3' gives generic id 3, specific id 0 and no OID.
					index = snmpOid.indexOf(".");
					if (index == -1) {
						genericTrapIdStr = snmpOid;
						try {
							genericTrapId = Integer.parseInt(genericTrapIdStr);
							
							// Only the SNMPv1 generic codes 0 to 5 are accepted; '9' is logged and
							// replaced by 0.
							if ((genericTrapId < 0) || (genericTrapId > 5)) {
								genericTrapId = 0; // set to COLD_START
								log.error("generic trap id must be between 0 and 5, value is " + genericTrapIdStr);
							}
						} catch (Exception e) {
							log.error("Failed to parse SNMP V1 trap id, snmpOid field value is " + snmpOid, e);
						}
					} else {
						// A dotted string without a comma is the whole OID, paired with the
						// configured default specific id.
						oidStr = snmpOid;
						specificTrapId = DEFAULT_V1_SPECIFIC_TRAP_ID;
					}
				}
	
				// In the generic-number form oidStr stays null, so no OID is set on the query.
				if (oidStr != null && oidStr.length() != 0) {
					oid = new OID(oidStr);
					snmpTrapQuery.setOid(oid);
				}
				

				snmpTrapQuery.setGenericTrapId(genericTrapId);
				snmpTrapQuery.setSpecificTrapId(specificTrapId);
			}

			if (snmpCommunity != null) {
				snmpTrapQuery.setCommunity(snmpCommunity);
			}
			
			snmpTrapQuery.setVariableBindings(variableBindings);
			
			if (status   != null) {
				status.addStatus("Sending...");
			}
			
			boolean mediaResult = media.sendSNMPTrapToAccount(snmpTrapQuery);
			
			// The query is stored in the result and written to the events log only after a
			// successful send.
			if (mediaResult) {
				result.setOk(mediaResult);
				result.setSnmpTrapQuery(snmpTrapQuery);
				
				evtlog.info("[snmp] SNMP trap sent: account details:" + ((snmpAccount == null)?"N/A":snmpAccount.toString()) + " ,tarp details: " +  snmpTrapQuery.toString());
			}
			
		} catch (Exception e) {
			
			log.error("Failed to execute SNMP agent", e);
			result.setOk(false);
			result.setErrorMessage("Failed to execute SNMP agent: " + e.getMessage());
			
		} finally {
			// Runs on success and failure alike, including when connect threw; the status line is
			// added after close.
			if (media != null) {
				
				media.close();
				
				if (status   != null) {
					status.addStatus("Closing Connection.");
				}
			}
		}
		
		return result;
	}

	/**
	 * Converts each task variable's message text to the SNMP type named by its type, keeping input
	 * order. Each iteration writes exactly one binding, so the output length equals the input
	 * length: a value that fails to parse or is refused is bound as Null under its OID rather than
	 * dropped. Null or empty input yields an empty array.
	 */
	protected VariableBinding[] createVariableBindings(SNMPTaskVariable[] snmpTaskVariables) {
		if (snmpTaskVariables == null || snmpTaskVariables.length == 0) {
			return new VariableBinding[0];
		}

		int numOfVariables = snmpTaskVariables.length;
		int index = 0;

		VariableBinding[] variableBindings = new VariableBinding[numOfVariables];
		SNMPTaskVariable snmpTaskVariable = null;
		Object variableValue = null;
		String messageText = null;
		String variableType = null;
		boolean sendCurrentVariable = true;
		
		for (int i = 0; i < snmpTaskVariables.length; i++) {
			sendCurrentVariable = true;
			snmpTaskVariable = snmpTaskVariables[i];
			variableType = snmpTaskVariable.getType();
			
			// The four time and text types are not parsed: the message text is sent as an
			// OctetString as it stands.
			if (variableType.equals(VARIABLE_TRAP_TIME_TYPE)) {
				variableValue = new OctetString(snmpTaskVariable.getMessage());
				
			} else if (variableType.equals(VARIABLE_LOG_TIME_TYPE)) {
				variableValue = new OctetString(snmpTaskVariable.getMessage());
				 
			} else if (variableType.equals(VARIABLE_TIME_TYPE)) {
				variableValue = new OctetString(snmpTaskVariable.getMessage());
				
			} else if (variableType.equals(VARIABLE_TEXT_TYPE)) {
				variableValue = new OctetString(snmpTaskVariable.getMessage());
				
			} else if (variableType.equals(VARIABLE_INTEGER_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					// E.g. '42' becomes Integer32(42); 'abc' throws, and the variable is bound as
					// Null below.
					int value = Integer.parseInt(messageText);
					variableValue = new Integer32(value);
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_UNSIGNED_INTEGER_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					// Parsed as a long so that values above Integer.MAX_VALUE, within the unsigned
					// 32-bit range, can be given.
					long value = Long.parseLong(messageText);
					variableValue = new UnsignedInteger32(value);
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_IP_ADDRESS_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					// getByName accepts a literal address or a host name; a host name triggers a
					// name lookup, and one that cannot be resolved yields Null.
					InetAddress address = InetAddress.getByName(messageText);
					variableValue = new IpAddress(address);
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_STATUS_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				
				try {
					int value = Integer.parseInt(messageText);
					variableValue = new Integer32(value); // Status is an integer!
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_COUNTER_32_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				
				try {
					variableValue = new Counter32(Long.parseLong(messageText));
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_COUNTER_64_TYPE)) {
				// Version 1 traps cannot carry Counter64, so the variable is bound as Null and an
				// error is logged.
				if (snmpAccount.getVersion() == 1) {
					// SNMP v1 does not support Counter64
					 log.error("Cannot send variable of type Counter 64 in version 1 trap, OID is " + snmpTaskVariable.getOid());
					 sendCurrentVariable = false;
					 
				} else {
					messageText = snmpTaskVariable.getMessage();
					try {
						variableValue = new Counter64(Long.parseLong(messageText));
						
					} catch (Exception e) {
						sendCurrentVariable = false;
					}
				}
			} else if (variableType.equals(VARIABLE_GAUGE_32_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				
				try {
					variableValue = new Gauge32(Long.parseLong(messageText));
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_SMI_ADDRESS_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					SMIAddress address = new GenericAddress();
					// parseAddress can report failure by returning false instead of throwing, so
					// both paths fall back to Null.
					if (address.parseAddress(messageText)) {
						variableValue = address;
					} else {
						sendCurrentVariable = false;
					}
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_TCP_ADDRESS_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					variableValue = new TcpAddress(messageText);
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_TIME_TICKS_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					variableValue = new TimeTicks(Long.parseLong(messageText)); 
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} else if (variableType.equals(VARIABLE_UDP_ADDRESS_TYPE)) {
				messageText = snmpTaskVariable.getMessage();
				try {
					variableValue = new UdpAddress(messageText);
					
				} catch (Exception e) {
					sendCurrentVariable = false;
				}
			} 
			
			// index advances once per iteration in both branches, so it always equals i here.
			if (sendCurrentVariable) {
				variableBindings[index++] = new VariableBinding(new OID(snmpTaskVariable.getOid()), (Variable)variableValue);
				
			} else { // value could not be converted, send a Null value instead
				variableBindings[index++] = new VariableBinding(new OID(snmpTaskVariable.getOid()), new Null());
			}
		}

		return variableBindings;
	}
	
	/**
	 * Manual sender: takes the 'systemAlerts' configuration's predefined variables, sets each
	 * message to its own index ('0', '1', ...), and sends them with the configured account; the
	 * result is discarded.
	 */
	public static void main(String[] args) {
		SNMPConfig snmpConfig = Configuration.getInstance().getSNMPConfigurationManager();
		SNMPConfiguration configuration = snmpConfig.getSnmpConfiguration("systemAlerts");
		
		SNMPTaskVariable[] variables = configuration.getPredefinedSnmpTaskVariables();
		for (int i = 0; i < variables.length; i++) {
			variables[i].setMessage(String.valueOf(i));
		}
			
		SNMPAccount account = snmpConfig.getSnmpAccount();
		
		SNMPAgent agent = new SNMPAgent(account, variables);
		
		agent.execute();
	}
	
}
