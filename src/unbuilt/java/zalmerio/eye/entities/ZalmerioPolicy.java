/*
 * Models a named policy as a set of allowed action strings plus a set of associated group names. A
 * static merge combines two policies by taking the union of their actions.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ZalmerioPolicy extends ZalmerioPrincipal {

	private static final Logger log = Logger.getLogger(ZalmerioPolicy.class);
    
	public static final String POLICY_TYPE = "policy";

	protected HashSet<String> actions = new HashSet<>();
	protected Set<String> associatedGroups = new HashSet<>();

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

	@Override
	public String getType() {
		return POLICY_TYPE;
	}

	public void addAction(String action) {
		actions.add(action);
	}

	public void setActions(Collection<String> actionsCol) {
		actions.clear();
		actions.addAll(actionsCol);
	}

	public void clearActions() {
		actions.clear();
	}

	/**
	 * Exact, case-sensitive set lookup, with no wildcard or prefix matching.
	 */
	public boolean isActionFound(String action) {
		return (actions.contains(action));
	}

	public void addAssociatedGroup(String AssociatedGroup) {
		associatedGroups.add(AssociatedGroup);
	}

	public void clearAssociatedGroups() {
		associatedGroups.clear();
	}

	public boolean isAssociatedGroupFound(String associatedGroup) {
		return (associatedGroups.contains(associatedGroup));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ZalmerioPolicy result = (ZalmerioPolicy) super.clone();

		// Only the action set is copied. The associated-group set is still shared with the
		// original.
		result.actions = (HashSet<String>) actions.clone();

		return result;
	}

	/**
	 * Both null gives null, and a single null gives a clone of the other that keeps its name.
	 * Otherwise a new policy named name1_name2 holds the union of the actions, with no associated
	 * groups. For example, a {read} and b {write} give a_b {read, write}. A failure is logged and
	 * null is returned.
	 */
	public static ZalmerioPolicy mergePolicies(ZalmerioPolicy policy1,
			ZalmerioPolicy policy2) {
		String name1 = policy1 != null ? policy1.getName() : "[null]";
		String name2 = policy2 != null ? policy2.getName() : "[null]";

		try {
			if (policy1 == null && policy2 == null) {
				return null;
			} else if (policy1 == null) {
				return (ZalmerioPolicy) policy2.clone();
			} else if (policy2 == null) {
				return (ZalmerioPolicy) policy1.clone();
			}

			ZalmerioPolicy result = new ZalmerioPolicy();
			result.setName(name1 + "_" + name2);

			HashSet<String> actions = (HashSet<String>) policy1.actions.clone();
			actions.addAll((HashSet<String>) policy2.actions.clone());
			result.setActions(actions);

			return result;
		} catch (Exception e) {
			log.error("failed to merge policies "
					+ name1 + " and "
					+ name2, e);
			return null;
		}
	}

	/**
	 * Returns the live set, so changes made through it alter this policy.
	 */
	public HashSet<String> getActions() {
		return actions;
	}

	public Set<String> getAssociatedGroups() {
		return associatedGroups;
	}

	public void setAssociatedGroups(Set<String> associatedGroups) {
		this.associatedGroups = associatedGroups;
	}

}
