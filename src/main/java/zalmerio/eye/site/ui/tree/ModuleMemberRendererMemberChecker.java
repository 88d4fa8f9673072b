/*
 * Callback that accepts or rejects a module member given its parent's id.
 */
package zalmerio.eye.site.ui.tree;

import zalmerio.eye.ModuleMember;

public interface ModuleMemberRendererMemberChecker
{
    public boolean checkModuleMember(ModuleMember member, String parentId);
}
