/*
 * Builds a Form view from a Form model by applying the map from getFieldsValues to fields with
 * matching ids, then returns the same instance. It never updates visibility, so hideIfEmpty fields
 * stay even with null values.
 */
package zalmerio.middleware.bl.commons.forms.view;

import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class FormViewRepresentation implements ViewRepresentation
{
    protected Map<String, Object> fieldsValues = null;

    @Override
    public ZalmerioView buildViewFromModel(Object model)
    {
        return buildViewFromModel(model, null);
    }

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query)
    {
        // The model is changed in place and returned; a null model returns null.
        Form form = (Form) model;
        if (form != null)
        {
            Map<String, Object> map = getFieldsValues();
            if (map != null && !map.isEmpty())
            {
                form.updateAllFieldValues(map);
            }
        }
        return form;
    }

    /**
     * Returns a fresh empty map, so buildViewFromModel applies values only when a subclass
     * overrides this method.
     */
    protected Map<String, Object> getFieldsValues()
    {
        return new HashMap<String, Object>();
    }

    public void setFieldsValues(Map<String, Object> fieldsValues)
    {
        this.fieldsValues = fieldsValues;
    }

    @Override
    public ViewType getViewType()
    {
        return ViewType.Form;
    }
}
