/*
 * Serves the share-search form for a given type. executeProcess requires the type property,
 * resolves the form path for the SHARE_SEARCH module and that type, and then hands off to
 * FormBEExecuter.
 */
package zalmerio.middleware.bl.search.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class ShareSearchFormBEExecuter extends FormBEExecuter
{
	private String type;

	@Override
	public Object executeProcess() throws Exception
	{
		if(type == null || type.isEmpty())
		{
			// A null or empty type throws here, so super.executeProcess is never reached.
			throw new MiddlewareMissingArgumentException("Could not get share search form. type parameter is missing");
		}
		// path has to be assigned before super.executeProcess runs on the next line.
		path = getFormPath(ZalmeRioModuleType.SHARE_SEARCH, type);

		return super.executeProcess();
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
