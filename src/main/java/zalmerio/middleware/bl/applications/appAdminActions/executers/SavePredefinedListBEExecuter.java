/*
 * Saves a predefined list through AppsAdminHelper and returns the helper's JSON result with any
 * collected errors merged in by addErrorModelToResponse. The list type, name and entries are
 * mandatory fields.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.SavePredifinedListInput;

public class SavePredefinedListBEExecuter extends AppFatherBEExecuter<SavePredifinedListInput>
{

	public SavePredefinedListBEExecuter(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(input.getSaveListType(), input.getName(), input.getListEntries());
	}

	@Override
	protected JSONObject innerExecute()
	{
		JSONObject resultObj = new JSONObject();
		ErrorModel errorModel = new ErrorModel();
		
		// An exception from the helper is recorded as an error rather than thrown, and resultObj
		// stays the empty object created above.
		try
		{
			resultObj = AppsAdminHelper.savePredefinedList(input);
		}
		catch (Exception e)
		{
			errorModel.addError(e.getMessage());
		}
		
		// A missing or non-Boolean "result" counts as failure. So a thrown exception yields two
		// errors: its message and the generic failure text.
		boolean result = Boolean.TRUE.equals(resultObj.get("result"));
		if (!result)
		{
			errorModel.addError("Failed to save predefined list");
		}
		
		addErrorModelToResponse(resultObj, errorModel);
		
		return resultObj;
	}

}
