/*
 * Counts the members assigned to one storage id. addMember and removeMember are synchronized, and
 * removal stops at zero.
 */
package zalmerio.eye;

public class ModuleMemberStorage {
	protected String storageId;
	protected int numberOfMembers = 0;
	
	public ModuleMemberStorage(String storageId) {
		this.storageId = storageId;
	}
	
	public synchronized void addMember() {
		numberOfMembers++;
	}
	
	public synchronized void removeMember() {
		if (numberOfMembers > 0)
			numberOfMembers-- ;
	}

	public String getStorageId() {
		return storageId;
	}

	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public int getNumberOfMembers() {
		return numberOfMembers;
	}

	public void setNumberOfMembers(int numberOfMembers) {
		this.numberOfMembers = numberOfMembers;
	}
}
