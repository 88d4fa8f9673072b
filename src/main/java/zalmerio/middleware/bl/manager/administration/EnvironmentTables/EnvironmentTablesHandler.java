/*
 * Turns the environment variable tables held by the ZalmerioEnvironmentManager singleton into
 * EnvironmentTable objects. getList fetches every table and passes each one through convertModel.
 * convertModel builds the table from its name, display name, description, system flag and
 * category, then adds the header row and the data rows. convertModelRow wraps the values of each
 * row. The result keeps the order of the manager's array.
 */
package zalmerio.middleware.bl.manager.administration.EnvironmentTables;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTable;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow;
import zalmerio.middleware.bl.manager.administration.EnvironmentTables.pojo.EnvironmentTable;
import zalmerio.middleware.bl.manager.administration.EnvironmentTables.pojo.EnvironmentTableRow;

public class EnvironmentTablesHandler {

	public List<EnvironmentTable> getList() throws Exception{
		
		List<EnvironmentTable> result = new ArrayList<EnvironmentTable>();
		
		ZalmerioEnvironmentManager zalmerioEnvironmentManager=ZalmerioEnvironmentManager.getInstance();
		EnvironmentVariablesTable[] tables = zalmerioEnvironmentManager.getAllEnvironmentVariablesTables();
		for(EnvironmentVariablesTable xplgModel : tables) {
			result.add(convertModel(xplgModel));
		}
		
		return result;
	}
	
	/**
	 * Copies name as id, display name as name, description, the isSystem flag and category.
	 */
	public EnvironmentTable convertModel(EnvironmentVariablesTable xplgModel) {
		EnvironmentTable obj=new EnvironmentTable(xplgModel.getName(),xplgModel.getDisplayName(),xplgModel.getDescription(),xplgModel.isSystem(),xplgModel.getCategory());
		// The header row is converted apart from the data rows and stored through setHeaders, so
		// it never appears in the rows array.
		EnvironmentTableRow headers=convertModelRow(xplgModel.getHeaderRow());
		obj.setHeaders(headers);
		// A source without a rows list leaves rows null, so consumers get null rather than an
		// empty array. An empty list gives a zero-length array.
		EnvironmentTableRow[] rows=null;
		if(xplgModel.getRows()!=null) {
			// The array is sized from the list, so each index matches its list position: three
			// source rows fill rows[0] to rows[2].
			rows=new EnvironmentTableRow[xplgModel.getRows().size()];
			List<EnvironmentVariablesTableRow> list=xplgModel.getRows();
			for(int i=0;i<list.size();i++) {
				rows[i]=convertModelRow(list.get(i));
			}
		}
		obj.setRows(rows);
		
		return obj;
	}
	
	private EnvironmentTableRow convertModelRow(EnvironmentVariablesTableRow xplgModelRow)  {
		return new EnvironmentTableRow(xplgModelRow.getValues()); 
    }
	
}
