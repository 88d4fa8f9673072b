/*
 * Describes one form field: an id used to match incoming values, the current value, a name, a
 * class string and display and handling flags, on top of the UI preferences it inherits.
 * Form.updateAllFieldValues sets the value by id. FormSection.updateVisibility reads hideIfEmpty
 * together with the value to decide whether the field stays. clone is shallow, so the value object
 * and the actions map are shared between copies.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;

public class FormField extends UIPrefs implements Serializable, Cloneable
{
    private static final long serialVersionUID = 6232704581959867111L;

    /**
     * Key used by Form.getAllFormFields; fields without an id all collide under the null key.
     */
    protected String id=null;
    /**
     * Only null counts as empty for hideIfEmpty, so an empty string keeps the field visible.
     */
    protected Object value=null;
    protected String fieldName=null;
    protected String clazz;
    /**
     * When true, FormSection.updateVisibility removes this field while its value is null.
     */
    protected boolean hideIfEmpty;
    protected boolean extraData;
    protected boolean constValue = false;
    protected boolean encryptField = false;
    protected Map<String,Boolean> actions;
    protected String showIfPropertyIsOn = null;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    @JsonProperty("hideIfEmpty")
    public boolean isHideIfEmpty()
    {
        return hideIfEmpty;
    }

    @JsonProperty("hideIfEmpty")
    public void setHideIfEmpty(boolean hideIfEmpty)
    {
        this.hideIfEmpty = hideIfEmpty;
    }

    /**
     * Widens Object.clone to public and copies only field references and primitives.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public boolean isExtraData()
    {
        return extraData;
    }

    public void setExtraData(boolean extraData)
    {
        this.extraData = extraData;
    }

    public String getClazz()
    {
        return clazz;
    }

    public void setClazz(String clazz)
    {
        this.clazz = clazz;
    }

    public boolean isConstValue()
    {
        return constValue;
    }

    public void setConstValue(boolean constValue)
    {
        this.constValue = constValue;
    }

    public boolean isEncryptField()
    {
        return encryptField;
    }

    public void setEncryptField(boolean encryptField)
    {
        this.encryptField = encryptField;
    }

    public Map<String, Boolean> getActions()
    {
        return actions;
    }

    public void setActions(Map<String, Boolean> actions)
    {
        this.actions = actions;
    }

    @JsonProperty("showIfPropertyIsOn")
    public String getShowIfPropertyIsOn()
    {
        return showIfPropertyIsOn;
    }

    @JsonProperty("showIfPropertyIsOn")
    public void setShowIfPropertyIsOn(String showIfPropertyIsOn)
    {
        this.showIfPropertyIsOn = showIfPropertyIsOn;
    }
}
