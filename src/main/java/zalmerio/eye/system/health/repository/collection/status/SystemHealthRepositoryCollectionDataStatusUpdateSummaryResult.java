/*
 * Flags a status writer returns: whether its output should get a help tooltip, and whether View
 * and Edit links should follow it.
 */
package zalmerio.eye.system.health.repository.collection.status;

public class SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult {

	/**
	 * Defaults to false, so a writer that returns early reports nothing worth a tooltip.
	 */
	protected boolean ok;
	protected boolean addViewLink = false;
	protected boolean addEditLink = false;	
	
	
	public boolean isOk() {
		return ok;
	}

	
	
	public void setOk(boolean ok) {
		this.ok = ok;
	}

	
	
	public boolean isAddViewLink() {
		return addViewLink;
	}

	
	
	public void setAddViewLink(boolean addViewLink) {
		this.addViewLink = addViewLink;
	}

	
	
	public boolean isAddEditLink() {
		return addEditLink;
	}

	
	
	public void setAddEditLink(boolean addEditLink) {
		this.addEditLink = addEditLink;
	}
	
	
	
	
	
}
