/*
 * Abstract descriptor whose subclasses answer a boolean check through descriptorOk.
 */
package zalmerio.eye.data.store;

public abstract class ZalmerioDataInfoDescriptor {
	protected abstract boolean descriptorOk();

}
