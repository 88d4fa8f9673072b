package zalmerio.eye.automation.tasks.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Holds the parts of a sent trap so they can be written to the audit log after a successful send.
 */
public class SNMPTrapQuery {

	private OID oid;
	private String community;
	private int genericTrapId;
	private int specificTrapId;
	private VariableBinding[] variableBindings;
	
	
	/**
	 * @return the community
	 */
	public String getCommunity() {
		return community;
	}
	/**
	 * @param community the community to set
	 */
	public void setCommunity(String community) {
		this.community = community;
	}
	/**
	 * @return the oid
	 */
	public OID getOid() {
		return oid;
	}
	/**
	 * @param oid the oid to set
	 */
	public void setOid(OID oid) {
		this.oid = oid;
	}
	/**
	 * @return the genericTrapId
	 */
	public int getGenericTrapId() {
		return genericTrapId;
	}
	/**
	 * @param genericTrapId the genericTrapId to set
	 */
	public void setGenericTrapId(int genericTrapId) {
		this.genericTrapId = genericTrapId;
	}
	/**
	 * @return the specificTrapId
	 */
	public int getSpecificTrapId() {
		return specificTrapId;
	}
	/**
	 * @param specificTrapId the specificTrapId to set
	 */
	public void setSpecificTrapId(int specificTrapId) {
		this.specificTrapId = specificTrapId;
	}
	/**
	 * @return the variableBindings
	 */
	public VariableBinding[] getVariableBindings() {
		return variableBindings;
	}
	/**
	 * @param variableBindings the variableBindings to set
	 */
	public void setVariableBindings(VariableBinding[] variableBindings) {
		this.variableBindings = variableBindings;
	}
	
	/**
	 * Throws if the variable bindings were never set; a null OID prints as "N/A", but a null
	 * community prints as "null".
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("oid = ");
		if (oid == null) {
			buffer.append("N/A");
		} else {
			buffer.append(oid);
		}
		buffer.append(", community = ");
		buffer.append(community);
		buffer.append(", generic trap id = ");
		buffer.append(genericTrapId);
		buffer.append(", specific trap id = ");
		buffer.append(specificTrapId);
		buffer.append(", variable bindings: ");
		// Bindings are listed as "oid = value" pairs separated by commas, with none after the
		// last.
		for (int i = 0; i < variableBindings.length; i++) {
			buffer.append(variableBindings[i].getOid());
			buffer.append(" = ");
			buffer.append(variableBindings[i].getVariable());
			if (i != variableBindings.length - 1) {
				buffer.append(", ");
			}
		}
		return buffer.toString();
	}
	
}
