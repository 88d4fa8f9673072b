/*
 * Carries the outcome of SNMPAgent.execute. ok starts false, so an unset result reports failure;
 * SNMPAgent stores the trap query here only after a successful send.
 */
package zalmerio.eye.media.snmp;

import zalmerio.eye.automation.tasks.snmp.SNMPTrapQuery;

public class SNMPAgentResult {

	private boolean ok = false;
	private SNMPTrapQuery snmpTrapQuery = null;
	private String errorMessage = null;
	
	public boolean isOk() {
		return ok;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}
		
	public SNMPTrapQuery getSnmpTrapQuery() {
		return snmpTrapQuery;
	}
	public void setSnmpTrapQuery(SNMPTrapQuery snmpTrapQuery) {
		this.snmpTrapQuery = snmpTrapQuery;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
}
