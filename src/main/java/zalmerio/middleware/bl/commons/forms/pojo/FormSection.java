/*
 * Groups form fields under a label, with collapsed and security-only display flags and inherited
 * UI preferences. updateVisibility narrows the field array to the fields that should show. clone
 * copies the array and each field, so a filled or filtered copy leaves the source section alone.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;

public class FormSection extends UIPrefs implements Serializable, Cloneable
{
	private static final long serialVersionUID = -2578868078959133404L;
	
	protected String label=null;
	protected boolean collapsed;
	protected FormField[] fields = null;
	protected boolean showInSecurityOnly;

	public FormField[] getFields()
	{
		return fields;
	}

	/**
	 * Returns the same array as getFields but is ignored by JSON, so fields are written once; Form
	 * reads this one when collecting fields.
	 */
	@JsonIgnore
	public FormField[] getAllFields()
	{
		return fields;
	}
	
	public void setFields(FormField[] fields)
	{
		this.fields = fields;
	}
	public String getLabel()
	{
		return label;
	}
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		FormSection section = (FormSection)super.clone();
		// Copies the array and then each field, so setting a value on the copy leaves this
		// section's fields unchanged.
		section.fields = fields.clone();
		for (int i=0;i<fields.length;i++)
		{
			section.fields[i] = (FormField)fields[i].clone();
		}
		return section;
	}

	@JsonProperty("collapsed")
	public boolean isCollapsed()
	{
		return collapsed;
	}

	@JsonProperty("collapsed")
	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
	}

	@JsonProperty("showInSecurityOnly")
	public boolean isShowInSecurityOnly()
	{
		return showInSecurityOnly;
	}

	@JsonProperty("showInSecurityOnly")
	public void setShowInSecurityOnly(boolean showInSecurityOnly)
	{
		this.showInSecurityOnly = showInSecurityOnly;
	}

	public void updateVisibility()
	{
		if (fields!=null)
		{
			List<FormField> filtered = new ArrayList<FormField>();
			for (FormField field : fields)
			{
				// Keeps a field unless it is hideIfEmpty with a null value. For example, A
				// (hideIfEmpty, null), B (hideIfEmpty, "x") and C (not hideIfEmpty, null) leave
				// [B, C] in that order.
				if (!field.hideIfEmpty || field.getValue()!=null)
				{
					filtered.add(field);
				}
			}
			
			// Installs a new array, so anyone still holding the old array keeps seeing every
			// field.
			setFields(filtered.toArray(new FormField[filtered.size()]));
		}
	}
}
