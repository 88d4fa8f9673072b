/*
 * Builder contract: call init, then buildNextAtomicModel for batches, then commit or interrupt.
 */
package zalmerio.logic.atomic.model;

public interface AtomicModelBuilder {
	
	public void init();

	public AtomicModel[] buildNextAtomicModel();

	public void commit();
	
	public void interrupt();
}
