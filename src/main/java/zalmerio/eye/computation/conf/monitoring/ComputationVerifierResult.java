/*
 * Holds a verifier result with the type and id of the object it concerns, a map of per-rule
 * results and a start and end time. The constructor sets only the type and id. rulesResults stays
 * null until setRulesResults is called, and both times stay 0 until they are set.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.HashMap;

import zalmerio.eye.verifiers.VerifierResult;

public class ComputationVerifierResult extends VerifierResult {
	protected String xplgObjectType;
	protected String xplgObjectId;
	/**
	 * This is a raw map, so this class fixes no key or value types; the setter keeps the caller's
	 * own map rather than a copy.
	 */
	protected HashMap rulesResults;
	protected long startTime;
	protected long endTime;
	
	public ComputationVerifierResult(String xplgObjectType, String xplgObjectId){
		this.xplgObjectType = xplgObjectType;
		this.xplgObjectId = xplgObjectId;
	}

	public HashMap getRulesResults() {
		return rulesResults;
	}

	public void setRulesResults(HashMap rulesResults) {
		this.rulesResults = rulesResults;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getXplgObjectId() {
		return xplgObjectId;
	}

	public void setXplgObjectId(String xplgObjectId) {
		this.xplgObjectId = xplgObjectId;
	}

	public String getXplgObjectType() {
		return xplgObjectType;
	}

	public void setXplgObjectType(String xplgObjectType) {
		this.xplgObjectType = xplgObjectType;
	}
	
	
	

}
