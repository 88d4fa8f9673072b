package zalmerio.logic.edge;

import zalmerio.logic.status.Status;

/**
 * The status of an edge
 * 
 */
public class LogicEdgeStatus extends Status {

	/** The Class serialVersion UID */
	static final long serialVersionUID = -7930091168026573629L;

	public LogicEdgeStatus() {
		super();
	}

	public LogicEdgeStatus(int status) {
		super(status);
	}

	/**
	 * This is an overload, not an override of Object.equals, so it runs only when the argument's
	 * static type is LogicEdgeStatus. A null argument gives false.
	 */
	public boolean equals(LogicEdgeStatus _status) {
		if (_status == null) {
			return false;
		}
		return super.status == _status.getStatus();
	}

}
