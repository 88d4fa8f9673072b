/*
 * Static helpers over the principal model: sorting principals by display name, flattening a
 * group's nested membership into arrays of users or of groups, and scanning per-user folders on
 * disk for a lockout marker file. The flattening walks recurse through getMembers and collect into
 * HashSets, so a user or group reached by several paths appears once. The recursion ends because
 * ZalmerioGroup.addMember refuses links that would form a membership cycle. The lockout scan does
 * nothing unless WebSecurityManager.USER_LOCKOUT_IS_ACTIVE is set.
 */
package zalmerio.eye.entities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioEntitiesHelper {
    
    /**
     * Sorts the caller's array in place using the lower-cased display-name order from
     * ZalmerioPrincipal.compareTo; ascend false negates each comparison to reverse it.
     */
    public static void sort(ZalmerioPrincipal[] principals, boolean ascend) {
        Arrays.sort(principals, new ZalmerioPrincipalComparator(ascend));
    }


    public static ZalmerioUser[] getUsersFromGroup(ZalmerioGroup group) {
        Collection col = getUsersCollectionFromGroup(group);
        return (ZalmerioUser[]) col.toArray(new ZalmerioUser[col.size()]);
    }

    /**
     * Depth-first walk: users are taken directly, nested groups are expanded recursively, and any
     * other member type is skipped. Because principals compare by name, two user objects with the
     * same name count once.
     */
    private static Collection getUsersCollectionFromGroup(ZalmerioGroup group) {
        Set set = new HashSet();
        Iterator i = group.getMembers().iterator();
        while (i.hasNext()) {
            Object member = i.next();
            if (member instanceof ZalmerioUser) {
                set.add((ZalmerioUser)member);
            } else if (member instanceof ZalmerioGroup) {
                set.addAll(getUsersCollectionFromGroup((ZalmerioGroup)member));
            }
        }
        return set;
    }

    public static ZalmerioGroup[] getGroupsFromGroup(ZalmerioGroup group) {
        Collection col = getGroupsCollectionFromGroup(group);
        return (ZalmerioGroup[])col.toArray(new ZalmerioGroup[col.size()]);
    }
    
    /**
     * Unlike the user walk, the starting group itself goes into the result, so a group with no
     * nested groups yields a one-element array.
     */
    public static Collection getGroupsCollectionFromGroup(ZalmerioGroup group) {
        Set set = new HashSet();
            set.add(group);
        Iterator i = group.getMembers().iterator();
        while (i.hasNext()) {
            Object member = i.next();
            if (member instanceof ZalmerioGroup) {
                set.addAll(getGroupsCollectionFromGroup((ZalmerioGroup)member));
            } 
        }
        return set;
    }
    
    
    /**
     * Every element must be a ZalmerioGroupMemberPrincipal, or toArray throws ArrayStoreException.
     */
    public static ZalmerioGroupMemberPrincipal[] toGroupMembersArray(Collection col) {
        return (ZalmerioGroupMemberPrincipal[])col.toArray(new ZalmerioGroupMemberPrincipal[col.size()]);
    }

    /**
     * Returns the names of subfolders of the user environment folder that contain
     * userLockedOut.file, minus names in usersToIgnore. The result is empty when lockout is
     * inactive or the folder is missing.
     */
    public static String[] getLockedTemporaryUsersNames(ZalmerioUser[] usersToIgnore) {
        List result = new ArrayList();
        if (WebSecurityManager.USER_LOCKOUT_IS_ACTIVE) {
            // Stays null when there is nothing to ignore, and the filter below reads null as
            // "ignore nobody".
            Set usersToIgnoreSet = null;
            if (usersToIgnore != null && usersToIgnore.length > 0) {
                usersToIgnoreSet = new HashSet();
                for (int i = 0; i < usersToIgnore.length; i++) {
                    usersToIgnoreSet.add(usersToIgnore[i].getName());
                }
            }
            File usersLockoutFolder = new File(ZalmerioUtil.getUserEnvFolder());
            if (usersLockoutFolder.exists()) {
                File[] userFolders = usersLockoutFolder.listFiles();
                // listFiles returns null on an I/O error, which here means no names are reported.
                if (userFolders != null) {
                    File userLockoutFile;
                    File userFolder = null;
                    String username = null;
                    for (int i = 0; i < userFolders.length; i++) {
                        userFolder = userFolders[i];
                        username = userFolder.getName();
                        // Plain files directly in the folder are skipped; only directories are
                        // treated as users.
                        if (userFolder.isDirectory()  && (usersToIgnoreSet == null || !usersToIgnoreSet.contains(username))) {
                            userLockoutFile = new File(userFolder, "userLockedOut.file");
                            if (userLockoutFile.exists()) {
                                result.add(username);
                            }
                        }
                    }
                }
            }
        }
        return (String[])result.toArray(new String[result.size()]);
    }

}
