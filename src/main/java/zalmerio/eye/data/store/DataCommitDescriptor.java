/*
 * Abstract descriptor filled from a data-info descriptor; merge here does nothing.
 */
package zalmerio.eye.data.store;

public abstract class DataCommitDescriptor {
	
	public abstract boolean mergeZalmerioDataInfoDescriptor(ZalmerioDataInfoDescriptor dataInfoDescriptor);
	
	public void merge(DataCommitDescriptor dataCommitDescriptor) {
		
	}
}
