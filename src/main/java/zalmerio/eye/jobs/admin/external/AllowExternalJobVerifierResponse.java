/*
 * Result of the external job check, holding the decision flags, the age and threshold that
 * triggered the switch, and the repository and reader info that were consulted. By default both
 * the external job and the external run are allowed, nothing is excluded, and times that were not
 * computed stay at -1. Cloning is shallow, so a reused copy shares the repository and reader info
 * objects with the cached original.
 */
package zalmerio.eye.jobs.admin.external;

import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.shredder.ShredderUpdateReaderInfo;

public class AllowExternalJobVerifierResponse  implements  Cloneable{

	
	protected boolean allowExternalJob= true; 
	/**
	 * Left at true on early exclusions, since the verifier only sets it after the error and time
	 * frame checks.
	 */
	protected boolean verifyRepository = true;
	protected long maxTime = -1;
	/**
	 * Age in milliseconds; only set when the age or reading time switch triggers.
	 */
	protected long diff = -1;
	protected ShredderUpdateReaderInfo updateReaderInfo = null;
	protected SearchDataRepository repository = null;
	/**
	 * Set on clones served from the verifier's per-path cache.
	 */
	protected boolean reuse = false;
	protected boolean allowRunExternal = true;
	protected boolean externalExcluded = false;
	/**
	 * Set when the reading time exceeds the heavy threshold without triggering the external
	 * switch.
	 */
	protected boolean changeToHeavy = false;
	public boolean isAllowExternalJob() {
		return allowExternalJob;
	}
	public void setAllowExternalJob(boolean allowExternalJob) {
		this.allowExternalJob = allowExternalJob;
	}
	public long getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}
	public long getDiff() {
		return diff;
	}
	public void setDiff(long diff) {
		this.diff = diff;
	}
	public ShredderUpdateReaderInfo getUpdateReaderInfo() {
		return updateReaderInfo;
	}
	public void setUpdateReaderInfo(ShredderUpdateReaderInfo updateReaderInfo) {
		this.updateReaderInfo = updateReaderInfo;
	}
	public SearchDataRepository getRepository() {
		return repository;
	}
	public void setRepository(SearchDataRepository repository) {
		this.repository = repository;
	}
	public boolean isVerifyRepository() {
		return verifyRepository;
	}
	public void setVerifyRepository(boolean verifyRepository) {
		this.verifyRepository = verifyRepository;
	}
	/**
	 * Shallow copy through Object.clone, which works because the class implements Cloneable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();
	}
	public boolean isReuse() {
		return reuse;
	}
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}
	public boolean isAllowRunExternal() {
		return allowRunExternal;
	}
	public void setAllowRunExternal(boolean allowRunExternal) {
		this.allowRunExternal = allowRunExternal;
	}
	public boolean isExternalExcluded() {
		return externalExcluded;
	}
	public void setExternalExcluded(boolean externalExcluded) {
		this.externalExcluded = externalExcluded;
	}
	public boolean isChangeToHeavy() {
		return changeToHeavy;
	}
	public void setChangeToHeavy(boolean changeToHeavy) {
		this.changeToHeavy = changeToHeavy;
	}
	
}
