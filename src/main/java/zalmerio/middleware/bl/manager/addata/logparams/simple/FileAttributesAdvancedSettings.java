/*
 * An advanced settings section under the key "fileAttributes" that copies file sort order,
 * rotation policy and, only on Windows, a native file system flag to and from the builder. The
 * rotation policy is an enum here but an integer file behavior in the builder: CYCLIC is 0,
 * NEW_APPENDING 2 and STATIC 4.
 */
package zalmerio.middleware.bl.manager.addata.logparams.simple;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.advanced.AbstractLogAdvancedSection;
import zalmerio.middleware.bl.manager.addata.pojo.enums.FileLogRotationPolicy;
import zalmerio.middleware.bl.manager.addata.pojo.enums.SortFileLogsBy;
import zalmerio.tools.ZalmerioSystemInfo;

public class FileAttributesAdvancedSettings extends AbstractLogAdvancedSection{
	private static final long serialVersionUID = 1380333251492949579L;
	
	public static final String ADVANCED_SETTINGS_KEY = "fileAttributes";
	
	protected SortFileLogsBy sortBy = SortFileLogsBy.LAST_UPDATE_TIME;
	protected FileLogRotationPolicy rotationPolicy = FileLogRotationPolicy.CYCLIC;
	
	private boolean useNativeFileSystem;

	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) {
		// With sortBy null, no builder field is written. A null rotationPolicy makes the switch
		// throw NullPointerException, and any other policy, such as DEFAULT, writes -1.
		if(sortBy != null) {
			builder.setSortByLastUpdate(sortBy.equals(SortFileLogsBy.LAST_UPDATE_TIME));
			int fileBehavior = -1;
			switch(rotationPolicy) {
			case CYCLIC:
				fileBehavior = 0;
				break;
			case NEW_APPENDING:
				fileBehavior = 2;
				break;
			case STATIC:
				fileBehavior = 4;
				break;
			default:
				break;
			}
			builder.setFileBehavior(fileBehavior);
			// The flag is exchanged only on Windows; elsewhere neither the builder nor this field
			// changes.
			if( ZalmerioSystemInfo.isWindows() ){
				builder.setUseNativeFileSystem(useNativeFileSystem);
			}
		}
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		sortBy = builder.isSortByLastUpdate() ? SortFileLogsBy.LAST_UPDATE_TIME : SortFileLogsBy.FILE_NAME;
		int fileBehavior = builder.getFileBehavior();
		// Reading accepts more values than writing produces. 1 and 3 map like 0 and 2, so a
		// behavior of 1 is written back as 0, and any other value becomes DEFAULT, which
		// updateBuilder writes as -1.
		switch(fileBehavior) {
		case 0:
		case 1:
			rotationPolicy = FileLogRotationPolicy.CYCLIC;
			break;
		case 2:
		case 3:
			rotationPolicy = FileLogRotationPolicy.NEW_APPENDING;
			break;
		case 4:
			rotationPolicy = FileLogRotationPolicy.STATIC;
			break;
		default:
			rotationPolicy = FileLogRotationPolicy.DEFAULT;
		}
		if( ZalmerioSystemInfo.isWindows() ){
			useNativeFileSystem = builder.isUseNativeFileSystem();
		}
	}

	@Override
	public String getKey() {
		return ADVANCED_SETTINGS_KEY;
	}

	public SortFileLogsBy getSortBy() {
		return sortBy;
	}

	public void setSortBy(SortFileLogsBy sortBy) {
		this.sortBy = sortBy;
	}

	public FileLogRotationPolicy getRotationPolicy() {
		return rotationPolicy;
	}

	public void setRotationPolicy(FileLogRotationPolicy rotationPolicy) {
		this.rotationPolicy = rotationPolicy;
	}

	public boolean isUseNativeFileSystem() {
		return useNativeFileSystem;
	}

	public void setUseNativeFileSystem(boolean useNativeFileSystem) {
		this.useNativeFileSystem = useNativeFileSystem;
	}
	
	
}
