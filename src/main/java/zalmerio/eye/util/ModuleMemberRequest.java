/*
 * Carries one flag, isStorage, which is false unless it is set through the constructor or the
 * setter.
 */
package zalmerio.eye.util;

public class ModuleMemberRequest {

	protected boolean isStorage = false;
	
	public ModuleMemberRequest()
	{
		
	}
	
	public ModuleMemberRequest(boolean isStorage)
	{
		this.isStorage = isStorage;	
	}

	public boolean isStorage() {
		return isStorage;
	}

	public void setStorage(boolean isStorage) {
		this.isStorage = isStorage;
	}
	
}
