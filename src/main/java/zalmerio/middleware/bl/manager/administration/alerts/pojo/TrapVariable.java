/*
 * Data holder for one SNMP trap variable: its OID, value type and message.
 * SNMPAlert.setTrapVariable fills it from a map. The name and description that the converter also
 * sets are not declared here, so they come from PlainModel.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.enums.TrapType;

public class TrapVariable extends PlainModel {

	private static final long serialVersionUID = -7902889742474521724L;
	
	private String oid;
	private TrapType trapType;
	private String message;
	
	public TrapVariable() {
		super();
	}
	
	public String getOid() {
		return oid;
	}
	
	public void setOid(String _oid) {
		oid = _oid;
	}
	
	public TrapType getTrapType() {
		return trapType;
	}
	
	public void setTrapType(TrapType _trapType) {
		trapType = _trapType;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String _message) {
		message = _message;
	}
	
}
