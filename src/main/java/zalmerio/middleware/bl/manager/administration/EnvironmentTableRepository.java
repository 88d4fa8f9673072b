/*
 * Builds a cached list of environment table models from every environment variable table known to
 * the environment manager. Each source table is copied into a model with its name, display name,
 * description, system flag and category, while convertModelRow wraps each row's values, the header
 * row included. Unlike the other repositories, this one does not filter tables by the user
 * context.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTable;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.pojo.EnvironmentTable;
import zalmerio.middleware.bl.manager.administration.pojo.EnvironmentTableRow;

/**
 * The repository is created for {@link EnvironmentTable} model.
 * Each ModelRepository accepts {@link UserData} object, where the user data is stored  
 */

public class EnvironmentTableRepository extends ModelRepository<List<EnvironmentTable>>
{

	private final static String CACHE_KEY ="envTables";
	
	
	public EnvironmentTableRepository(UserData userData)
	{
		super(userData, CACHE_KEY);
	}

	@Override
	public List<EnvironmentTable> buildModel() throws Exception
	{
		List<EnvironmentTable> result  = new ArrayList<EnvironmentTable>();
		ZalmerioEnvironmentManager zalmerioEnvironmentManager = ZalmerioEnvironmentManager.getInstance();
		EnvironmentVariablesTable[] tables = zalmerioEnvironmentManager.getAllEnvironmentVariablesTables();
		for(EnvironmentVariablesTable xplgModel : tables)
		{
			result.add(convertModel(xplgModel));
		}
		return result;
	}
	
	private EnvironmentTable convertModel(EnvironmentVariablesTable xplgModel) {
		EnvironmentTable obj = new EnvironmentTable(xplgModel.getName(), xplgModel.getDisplayName(), xplgModel.getDescription(), xplgModel.isSystem(), xplgModel.getCategory());
		
		//headers
		EnvironmentTableRow headers= convertModelRow(xplgModel.getHeaderRow());
		obj.setHeaders(headers);
		
		EnvironmentTableRow[] rows = null;
		// When the source has no row list the model's rows stay null; otherwise the array keeps
		// the source's length and order.
		if(xplgModel.getRows() != null)
		{
			rows = new EnvironmentTableRow[xplgModel.getRows().size()];
			List<EnvironmentVariablesTableRow> list = xplgModel.getRows(); 
			for(int i=0;i<list.size();i++)
			{
				rows[i]= convertModelRow(list.get(i));
			}
		}
		obj.setRows(rows);
		
		return obj;
	}

	private EnvironmentTableRow convertModelRow(EnvironmentVariablesTableRow xplgModelRow)
	{
		// A row is only a wrapper around the source row's values, so headers and data rows are
		// converted the same way.
		return new EnvironmentTableRow(xplgModelRow.getValues());
	}
}
