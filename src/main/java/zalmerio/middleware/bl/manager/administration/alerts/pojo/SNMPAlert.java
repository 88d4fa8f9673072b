/*
 * Alert of type "snmp" that holds an account id, trap OID, community string and a list of trap
 * variables. The list setter takes raw objects, so callers may pass TrapVariable instances or
 * key/value maps, and the maps are turned into TrapVariable objects one entry at a time.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.manager.administration.alerts.pojo.enums.TrapType;

public class SNMPAlert extends Alert {

	private static final long serialVersionUID = 84687468921340275L;
	private static final Logger log = Logger.getLogger(SNMPAlert.class);
	public static final String ALERT_KEY = "snmp";

	private String accountId;
	private String trapOID;
	private String community;
	private List<TrapVariable> trapVariable;
	
	public SNMPAlert() {
		super();
	}
	
	@Override
	public String getType() {
		return ALERT_KEY;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String _accountId) {
		accountId = _accountId;
	}
	
	public String getTrapOID() {
		return trapOID;
	}
	
	public void setTrapOID(String _trapOID) {
		trapOID = _trapOID;
	}
	
	public String getCommunity() {
		return community;
	}
	public void setCommunity(String _community) {
		community = _community;
	}
	
	public List<TrapVariable> getTrapVariable() {
		return trapVariable;
	}

	@SuppressWarnings("unchecked")
	public void setTrapVariable(List<Object> _trapVariable) {
		List<TrapVariable> vars = new ArrayList<TrapVariable>();
		if (_trapVariable != null) {
			for (Object varObj : _trapVariable) {
				try {
					TrapVariable trap = null;
					if (varObj instanceof Map<?, ?>) {
						Map<String, Object> mapVars = (Map<String, Object>) varObj;
						trap = new TrapVariable();
						if (mapVars.get("oid") != null) {
							trap.setOid(mapVars.get("oid")
									.toString());
						}
						if (mapVars.get("name") != null) {
							trap.setName(mapVars.get("name")
									.toString());
						}
						// trapType must be a String that exactly names a TrapType constant. For
						// example, "TEXT" works, but "text" makes valueOf throw, and the catch
						// below logs it.
						if (mapVars.get("trapType") != null) {
							trap.setTrapType(mapVars.get("trapType") == null ? null: TrapType.valueOf((String) mapVars.get("trapType")));
						}
						if (mapVars.get("message") != null) {
							trap.setMessage(mapVars.get("message")
									.toString());
						}
						if (mapVars.get("description") != null) {
							trap.setDescription(mapVars.get(
									"description").toString());
						}
						// Reached only when every field converted, so a failing entry is left out
						// rather than added half filled; the loop then goes on with the next
						// element.
						vars.add(trap);
					} else if(varObj instanceof TrapVariable) {
						vars.add((TrapVariable)varObj);
					}
				} catch (Exception e) {
					log.error("Could convert snmp trap variable: " + varObj, e);
				}
			}
		}

		trapVariable = vars;
	}


}
