/*
 * For the table named by tableName, reads environment-variable table rows and stores an encoded
 * string in the inherited valuesMap for each row with a non-empty key. When the row has a value,
 * the string is key and value joined by "#_#". Otherwise it is the key followed by whichever of
 * name, ftype and column type (with "::" properties) are present. Nothing is stored when tableName
 * is null or empty or the lookup returns null.
 */
package zalmerio.eye.admin.converters.columns;

import zalmerio.config.env.ZalmerioEnvironmentManager;

public class EnvironmentTableColumnKeyValueMapper extends ColumnKeyValueMapper
{
	protected String tableName;
	
	public void update() {
		
		if ( tableName != null && tableName.length() > 0 ) {
			
			// The indexes 0 to 5 read below follow this column order, so reordering this array
			// changes which field each index holds.
			String[] columnNames = new String[] { "key", "value", "name", "ftype", "columnType", "ColumnProperties" };  
			String[][] data = ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTableData(tableName, columnNames);
			
			if ( data != null ) 
			{
				for (int i = 0; i < data.length; i++) 
				{
					String key = data[i][0];
					
					// Rows with a null or empty key are skipped entirely.
					if ( key != null && key.length() > 0 ) 
					{
						String value = data[i][1];
					
						if ( value != null && value.length() > 0 ) {
							valuesMap.put(key, key + "#_#" + value);
						}
						else 
						{
							StringBuilder builder = new StringBuilder();
							builder.append(key);
							
							String name = data[i][2];
							String ftype = data[i][3];
							String colType = data[i][4];
							String colProp = data[i][5];
							
							if ( name != null && name.length() > 0 ) builder.append("#_#").append("name=").append(name);
							if ( ftype != null && ftype.length() > 0 ) builder.append("#_#").append("ftype=").append(ftype);
							
							if ( colType != null && colType.length() > 0 ) {
								
								// For example, key "k", empty name, ftype "f", colType "t" and
								// colProp "p" give "k#_#ftype=f#_#t::p".
								builder.append("#_#").append(colType);
								
								// Column properties are only appended after a column type, never
								// on their own.
								if ( colProp != null && colProp.length() > 0 ) 
								{
									builder.append("::").append(colProp);
								}
							}
							
							valuesMap.put(key, builder.toString());
						}
					}
				}
			} 
		}
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
