package zalmerio.eye.data.util;

import java.io.File;
import java.net.URI;

/**
 * It extends File class which also contains info about 
 * default/fixed location in a given file
 *  
 */
public class FileExtend extends File {

	private static final long serialVersionUID = 5526580121669527223L;

	/*
	 * define log dynamic types
	 */
	public static final int DATA_CHANGE_NAME_CHANGE_ATT = 0;
	public static final int DATA_CHANGE_NAME_FIXED_ATT = 1;
	public static final int DATA_FIXED_NAME_CHANGE_ATT = 2;
	public static final int DATA_FIXED_NAME_FIXED_ATT = 3;
	public static final int OFFLINE_ATT = 4;

	/*
	 * specifies default log index/offset position
	 */
	protected int locationClsIndx = -1;

	/*
	 * specifies dynamic log location type
	 */
	protected int logDynamicType = DATA_CHANGE_NAME_CHANGE_ATT;

	/*
	 * specifies the data source type
	 */
	protected String sourceType = null;

	public FileExtend(File parent, String child) {
		super(parent, child);
	}

	public FileExtend(String parent, String child) {
		super(parent, child);
	}

	public FileExtend(String pathname) {
		super(pathname);
	}

	public FileExtend(URI uri) {
		super(uri);
	}

	public int getLocationClsIndx() {
		return locationClsIndx;
	}

	public void setLocationClsIndx(int locationClsIndx) {
		this.locationClsIndx = locationClsIndx;
	}

	public int getLogDynamicType() {
		return logDynamicType;
	}

	public void setLogDynamicType(int logDynamicType) {
		this.logDynamicType = logDynamicType;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

}
