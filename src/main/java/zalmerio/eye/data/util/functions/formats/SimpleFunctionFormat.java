/*
 * Formats a query's value through the base class's type dispatch. When the query asks for a table
 * model, it also builds a one-row table in which every cell holds the value's text. The columns
 * are headed by the configured header names, or by "Value".
 */
package zalmerio.eye.data.util.functions.formats;

public class SimpleFunctionFormat extends ZalmeRioFunctionFormat {

	public SimpleFunctionFormat() {
		super();
		setType("simple");
		setName("Simple");
	}
	
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result){
		format(query, result, query.getData());
		if (query.isTableModel()){
			// The table is built from the raw query data, not from the formatted text, so a Double
			// appears as its full toString() form.
			FunctionFormatTableModel model = getDisplayTable(query.getData());
			result.setTableModel(model);
		}
		
	}
	
	protected FunctionFormatTableModel getDisplayTable(Object obj){
		int maxKeys = 1;
		String[] names = getHeaderNames(maxKeys);
		FunctionFormatTableModel model = new FunctionFormatTableModel();
		String[][] data = new String[1][names.length];
		for (int i=0;i<data.length;i++){
			for (int j=0;j<names.length;j++){
				data[i][j] = obj.toString();
			}
		}
		model.setHeaderNames(names);
		model.setData(data);
		return model;
	}
	
	protected String[] getHeaderNames(int maxKeys){
		String[] result = {"Value"};
		
		String names = prop.getProperty(ZalmeRioFunctionFormat.HEADER_NAMES_PROPERTY);
		if (names!=null && names.length()>0){
			result = names.split(";");
		}
		// Pads the header list to maxKeys entries, e.g. ["A"] with maxKeys 3 becomes ["A","Value
		// 2","Value 3"]; an empty split result is returned unpadded.
		if (result.length>0 && result.length<maxKeys){
			String[] tmp = new String[maxKeys];
			System.arraycopy(result, 0, tmp, 0, result.length);
			for (int i=result.length;i<maxKeys;i++){
				tmp[i] = "Value " + (i+1);
			}
			result = tmp;
		}
		
		return result;
	}

}
