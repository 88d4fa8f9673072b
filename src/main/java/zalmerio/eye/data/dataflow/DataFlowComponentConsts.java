/*
 * Names the JSON keys holding each data flow component's name and type.
 */
package zalmerio.eye.data.dataflow;

public class DataFlowComponentConsts {

	public static final String NAME_KEY = "name";
	public static final String TYPE_KEY = "type";
}
