/*
 * Turns a DataForm model into its Form view by copying the stored values onto matching fields and
 * then dropping fields hidden when empty. A null model gives null. A DataForm with no values
 * returns its form without changing values or visibility.
 */
package zalmerio.middleware.bl.commons.forms.view;

import java.util.Map;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.forms.pojo.DataForm;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class DataFormViewRepresentation implements ViewRepresentation
{
	@Override
	public ZalmerioView buildViewFromModel(Object model)
	{
		return buildViewFromModel(model, null);
	}

	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query)
	{
		// Any model that is not a DataForm throws ClassCastException here.
		DataForm dataForm = (DataForm)model;
		if (dataForm!=null)
		{
			Form form = dataForm.getForm();
			if (form!=null)
			{
				Map<String, Object> map = dataForm.getValues();
				if (map!=null && !map.isEmpty())
				{
					form.updateAllFieldValues(map);
					form.updateVisibilty();
				}
			}
			return form;
		}
		return null;
	}

	@Override
	public ViewType getViewType()
	{
		return ViewType.Form;
	}
}
