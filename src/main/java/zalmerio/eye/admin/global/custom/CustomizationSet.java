/*
 * Plain holder that pairs an id, name, description and mask key with a customization manager and
 * record mask.
 */
package zalmerio.eye.admin.global.custom;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;

public class CustomizationSet {
	
	public String id;
	public String name;
	public String description;
	public String maskKey;
	public CustomizationManager custMgr;
	public RecordMask recordMask;
}
