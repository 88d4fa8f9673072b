/*
 * An IP mask column whose type defaults to "targetip"; both constructors name it "TargetIP", and
 * the second lets callers pass a different type string.
 */
package zalmerio.eye.data.masks;

public class TargetIPMask extends IPMask {
	private static final long serialVersionUID = 8716090673281597212L;

	public final static String TARGET_IP_MASK_TYPE = "targetip";
	
	public final static String DEF_TARGET_IP_COL_NAME = "TargetIP";
	
	public TargetIPMask() {
	    super(TARGET_IP_MASK_TYPE);
	    setName(DEF_TARGET_IP_COL_NAME);
	}
	
	public TargetIPMask(String type) {
		super(type);
		setName(DEF_TARGET_IP_COL_NAME);
	}

}
