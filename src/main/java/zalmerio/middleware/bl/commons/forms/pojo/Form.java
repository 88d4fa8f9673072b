/*
 * Holds a form as an array of sections that each hold fields, along with its configuration,
 * header, display name and optional preferences, and is returned as a ZalmerioView by view
 * builders. getAllFormFields flattens every section into a map keyed by field id.
 * updateAllFieldValues uses that map to copy incoming values onto matching fields. updateVisibilty
 * then has each section drop hideIfEmpty fields whose value is still null, so values must be
 * applied before visibility is updated. clone copies the section array and each section, so the
 * copy's fields can be filled without touching this form.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class Form implements Serializable, ZalmerioView, Cloneable
{
    private static final long serialVersionUID = -7520908012847952846L;

    protected FormConfiguration formConfig;
    protected FormHeader header;
    protected String displayName;

    /**
     * Left out of the JSON output while null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected Map<String, Object> prefs;

    /**
     * Null means the form has no sections, and then field collection and visibility updates do
     * nothing.
     */
    protected FormSection[] sections = null;

    public FormConfiguration getFormConfig()
    {
        return formConfig;
    }

    public void setFormConfig(FormConfiguration formConfig)
    {
        this.formConfig = formConfig;
    }

    public FormSection[] getSections()
    {
        return sections;
    }

    public void setSections(FormSection[] sections)
    {
        this.sections = sections;
    }

    public FormHeader getHeader()
    {
        return header;
    }

    public void setHeader(FormHeader header)
    {
        this.header = header;
    }

    /**
     * Ignored by JSON because it is derived from the sections. A later section replaces an earlier
     * field with the same id: a field "a" in sections 1 and 2 maps to the one in section 2. The
     * map holds the form's own field objects, so setting a value through it changes the form.
     */
    @JsonIgnore
    public Map<String,FormField> getAllFormFields()
    {
        Map<String,FormField> map = new HashMap<>();
        if (sections!=null)
        {
            for (FormSection section : sections)
            {
                FormField[] fields = section.getAllFields();
                if (fields!=null)
                {
                    for (FormField field : fields)
                    {
                        map.put(field.getId(), field);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Keys with no matching field id are skipped. A null value is still set, and a null value
     * makes a hideIfEmpty field disappear on the next visibility update.
     */
    public void updateAllFieldValues(Map<String,Object> map)
    {
        Map<String,FormField> fieldsMap = getAllFormFields();
        if (fieldsMap!=null && map!=null)
        {
            for (Map.Entry<String,Object> entry : map.entrySet())
            {
                FormField field = fieldsMap.get(entry.getKey());
                if (field!=null)
                {
                    field.setValue(entry.getValue());
                }
            }
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // super.clone shares the sections array, so the array and each section are cloned as well
        // to keep the copy's fields separate from this form's.
        Form form = (Form)super.clone();
        form.sections = sections.clone();
        for (int i=0;i<sections.length;i++)
        {
            form.sections[i] = (FormSection)sections[i].clone();
        }
        return form;
    }

    public Map<String, Object> getPrefs()
    {
        return prefs;
    }

    public void setPrefs(Map<String, Object> prefs)
    {
        this.prefs = prefs;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Replaces each section's field array, so hidden fields are gone from this form afterwards;
     * clone first to keep the full set.
     */
    public void updateVisibilty()
    {
        if (sections!=null)
        {
            for (FormSection section : sections)
            {
                section.updateVisibility();
            }
        }
    }
}
