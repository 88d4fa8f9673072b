/*
 * Groups integer and string constants into nested final classes used as namespaces: linear
 * navigation action codes, data view mode codes and data source type names.
 */
package zalmerio.eye.data;

public class DataConstants {
	
	/**
	 * Action codes run from 0 to 9 with no gaps, each value distinct.
	 */
	public static final class LinearActionTypes {
		public static final int NEXT_RECORDS_TYPE = 0;
		public static final int PREV_RECORDS_TYPE = 1;
		public static final int CURRENT_RECORDS_TYPE = 2;
	    public static final int LAST_RECORDS_TYPE = 3;
	    public static final int FIRST_RECORDS_TYPE = 4;
	    public static final int PREV_NEXT_RECORDS_TYPE = 5;
	    public static final int NEW_RECORDS_TYPE = 6;
	    public static final int GOTO_TYPE = 7;
	    public static final int MOVE_FORWARD_TYPE = 8;
	    public static final int MOVE_BACKWARD_TYPE = 9;
	}
	
	/**
	 * View mode codes run from 0 to 7 and overlap numerically with the action codes, so only
	 * context tells the two sets apart.
	 */
	public static final class DataViewModes {
		public static final int VIEW_MODE =0;
		public static final int ADMIN_TYPE=1;
		public static final int OPTIMIZE_TYPE=2;
		public static final int INDEX_TYPE=3;
		public static final int LINEAR_OPTIMIZE_TYPE=4;
		public static final int MAX_READ_BLOCK_TYPE=5;
		public static final int FAST_FORAWRD_TYPE=6;
		public static final int COLLECTION_TYPE=7;
	}
	
	public static final class DataSourceType {
		public static final String SIMPLE = "simple";
		public static final String ZIP = "zip";
		public static final String GZIP = "gzip";
	}

}
