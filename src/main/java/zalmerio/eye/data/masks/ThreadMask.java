/*
 * A mask column of type "thread", named "Thread" unless a name is given, adding nothing beyond its
 * superclass.
 */
package zalmerio.eye.data.masks;

public class ThreadMask extends MaskColumn {
	private static final long serialVersionUID = -665312762101034633L;

	public final static String THREAD_MASK_TYPE = "thread";
	public final static String DEF_THREAD_COL_NAME = "Thread";
	
	public ThreadMask() {
	    super(THREAD_MASK_TYPE);
	    setName(DEF_THREAD_COL_NAME);
	}
	
	public ThreadMask(String name) {
	    super(THREAD_MASK_TYPE);
	    setName(name);
	}

}
