/*
 * Holds a named value template for module tree nodes in which the placeholders [ID] and [NAME] are
 * filled from a given member's id and name.
 */
package zalmerio.eye.site.ui.tree;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.util.ZalmerioUtil;

public class ModuleMemberUserData
{
    
    public static final String ID_ATT = "[ID]";
    public static final String NAME_ATT = "[NAME]";
    
    protected String name;
    protected String value;
    
    public ModuleMemberUserData(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
    
    /**
     * Example: value open?id=[ID] for a member with id 42 gives open?id=42; a null member returns
     * the raw value, and a null id or name leaves its placeholder as written.
     */
    public String getValueByModuleMember(ModuleMember member)
    {
        if(member == null)
            return this.value;

        String mmId = member.getId();
        String mmName = member.getName();
        String v = this.value;
        if(mmId != null)
            v = ZalmerioUtil.replaceAll(v, ID_ATT, mmId);
        if(mmName != null)
            v = ZalmerioUtil.replaceAll(v, NAME_ATT, mmName);
            
        return v;
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

}
