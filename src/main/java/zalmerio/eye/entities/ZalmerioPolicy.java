/*
 * A named set of permitted action strings, read by ZalmerioGroupMemberPrincipal.isHavePermission
 * through isActionFound. It also holds a set of associated group names, and mergePolicies combines
 * two policies by taking the union of their actions.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ZalmerioPolicy extends ZalmerioPrincipal {

    public static final String POLICY_TYPE = "policy";

    private static Logger log = Logger.getLogger(ZalmerioPolicy.class);

    /**
     * Matched by exact, case-sensitive string equality; adding an action twice keeps one copy.
     */
    protected HashSet actions = new HashSet();
    
    /**
     * Holds group names as strings, unlike the group objects principals keep. setAssociatedGroups
     * stores the caller's set itself, so the caller's later changes show here.
     */
    protected HashSet associatedGroups = new HashSet();
    protected List<String>filesWhitelist = null;
    
    public ZalmerioPolicy() {
    }

    public ZalmerioPolicy(String name) {
        super(name);
    }

    public ZalmerioPolicy(String name, String displayName) {
        super(name, displayName);
    }

    public ZalmerioPolicy(String name, String displayName, String description) {
        super(name, displayName, description);
    }

    public String getType() {
        return POLICY_TYPE;
    }

    public void addAction(String action) {
        actions.add(action);
    }

    public void setActions(Collection actionsCol) {
        actions.clear();
        actions.addAll(actionsCol);
    }

    public void clearActions() {
        actions.clear();
    }

    /**
     * Returns the live set, so changes through it alter this policy.
     */
    public Collection getActions() {
        return actions;
    }
    
    public boolean isActionFound(String action) {
        return actions.contains(action);
    }

    public HashSet getAssociatedGroups() {
        return associatedGroups;
    }

    public void setAssociatedGroups(HashSet associatedGroups) {
        this.associatedGroups = associatedGroups;
    }

    public void addAssociatedGroup(String AssociatedGroup) {
        associatedGroups.add(AssociatedGroup);
    }

    public void clearAssociatedGroups() {
        associatedGroups.clear();
    }
    
    public boolean isAssociatedGroupFound(String associatedGroup) {
        return associatedGroups.contains(associatedGroup);
    }

    /**
     * Only the action set is copied; the associated group set and the whitelist list stay shared
     * with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        ZalmerioPolicy result;
            result = (ZalmerioPolicy)super.clone();
            result.actions = (HashSet)actions.clone();
        return result;
    }
    
    /**
     * With one side null, the other is cloned as is, keeping its name and groups. With both
     * present, a new policy named name1_name2 holds only the union of actions, with an empty
     * display name and no associated groups. Example: "read" {view} and "ops" {view, edit} give
     * "read_ops" {view, edit}. Both null, or a clone failure, gives null.
     */
    public static ZalmerioPolicy mergePolicies(ZalmerioPolicy policy1, ZalmerioPolicy policy2) {
        ZalmerioPolicy result;
        String name1 = policy1 != null ? policy1.getName() : "[null]";
        String name2 = policy2 != null ? policy2.getName() : "[null]";
        try {
            if (policy1 == null && policy2 == null) {
                result = null;
            } else if (policy1 == null) {
                result = (ZalmerioPolicy)policy2.clone();
            } else if (policy2 == null) {
                result = (ZalmerioPolicy)policy1.clone();
            } else {
                result = new ZalmerioPolicy();
                result.setName(name1 + "_" + name2);
                HashSet actions = (HashSet)policy1.actions.clone();
                actions.addAll((HashSet)policy2.actions.clone());
                result.setActions(actions);
            }
        } catch(Exception e) {
            log.error("failed to merge policies " + name1 + " and " + name2, e);
            result = null;
        }
        return result;
    }



}
