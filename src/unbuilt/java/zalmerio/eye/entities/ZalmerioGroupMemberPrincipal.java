/*
 * Holds the state shared by users and groups: the groups a principal belongs to, the groups it
 * administers, an optional policy and an optional file path whitelist. The linking methods store
 * each group here by name and also register this principal as a member or admin of that group. The
 * clear and remove methods undo both sides. Permission and file checks use the principal's own
 * policy or whitelist when one is set, and otherwise defer to each associated group, recursing up
 * through nested groups. Setting the whitelist string recompiles it into regex patterns.
 */
package zalmerio.eye.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioGroupMemberPrincipal extends ZalmerioPrincipal {
	protected ZalmerioPolicy policy;
	protected HashMap<String, ZalmerioGroup> associatedGroups = new HashMap<>();
	protected HashMap<String, ZalmerioGroup> administeredGroups = new HashMap<>();
	protected String filesWhitelistStr = null;
	protected List<Pattern> filesPatternsWhitelist;
	public static final String FILES_WHITELIST_ATT = "filesWhitelist";

	protected static final Logger log = Logger.getLogger(ZalmerioGroupMemberPrincipal.class);

    public ZalmerioGroupMemberPrincipal() {
    }
	public ZalmerioGroupMemberPrincipal(String name) {
		super(name);
	}
	public ZalmerioGroupMemberPrincipal(String name, String displayName) {
		super(name, displayName);
	}
	public ZalmerioGroupMemberPrincipal(String name, String displayName, String description) {
		super(name, displayName, description);
	}

	public void setAssociatedGroups(Map<String, ZalmerioGroup> groups) {
		// Clearing first removes this principal from every old group's member map, so groups left
		// out of the new map no longer list it.
		clearAllAssociatedGroups();

		associatedGroups.putAll(groups);

		// automatically add me to associated groups
		getAssociatedGroups().forEach(group -> group.addMember(this));
	}

	public void addAssociatedGroup(ZalmerioGroup group, boolean updateGroup) {
		associatedGroups.put(group.getName(), group);

		// With false, only this side of the link is stored and the group's member map is left as
		// it is.
		if (updateGroup) {// automatically add me to associated group
			group.addMember(this);
		}
	}

	public void addAssociatedGroup(ZalmerioGroup group) {
		addAssociatedGroup(group, true);
	}

	public void removeAssociatedGroup(String name) {
		ZalmerioGroup group = getAssociatedGroup(name);
		if (group != null) {
			// The member entry is removed from the group by this principal's name. An unknown
			// group name does nothing on either side.
			group.removeMember(getName());// unlink
			associatedGroups.remove(name);
		}
	}

	public void clearAllAssociatedGroups() {
		// automatically remove all members
		String name = getName();
		getAssociatedGroups().forEach(group -> group.removeMember(name));

		associatedGroups.clear();
	}

	public Collection<ZalmerioGroup> getAssociatedGroups() {
		return associatedGroups.values();
	}

	public ZalmerioGroup getAssociatedGroup(String name) {
		return associatedGroups.get(name);
	}

	public void setPolicy(ZalmerioPolicy policy) {
		this.policy = policy;
	}

	public ZalmerioPolicy getPolicy() {
		return policy;
	}

	public boolean isHavePermission(String permission) {
		// A policy set on the principal is the whole answer. Group policies are consulted only
		// when it has none, and then any associated group granting the action is enough, recursing
		// through that group's own groups. With no policy and no groups the result is false.
		if (policy != null) {
			return policy.isActionFound(permission);
		} else {
			return getAssociatedGroups().stream().anyMatch(group -> group.isHavePermission(permission));
		}
	}

	public HashSet<String> getAllPoliciesNames() {
		HashSet<String> policies = new HashSet<>();
		getAllPolicies(policies);

		return policies;
	}

	protected void getAllPolicies(HashSet<String> policies) {
		if (policy != null) {
			policies.add(policy.getName());
		}

		// Adds this principal's policy name and then every policy name up the group chain. The
		// shared HashSet drops duplicate names.
		getAssociatedGroups().forEach(group -> group.getAllPolicies(policies));
	}

	public void setAdministeredGroups(Map<String, ZalmerioGroup> groups) {
		clearAllAdministeredGroups();

		administeredGroups.putAll(groups);

		// automatically add me to admin groups
		getAdministeredGroups().forEach(group -> group.addAdmin(this));
	}

	public void addAdministeredGroup(ZalmerioGroup group, boolean updateGroup) {
		administeredGroups.put(group.getName(), group);

		if (updateGroup) {// automatically add me to admin group
			group.addAdmin(this);
		}
	}

	public void addAdministeredGroup(ZalmerioGroup group) {
		addAdministeredGroup(group, true);
	}

	public void removeAdministeredGroup(String name) {
		ZalmerioGroup group = getAdministeredGroup(name);
		if (group != null) {
			group.removeAdmin(getName());// unlink
			administeredGroups.remove(name);
		}
	}

	public void clearAllAdministeredGroups() {
		// automatically remove all admins
		String name = getName();
		getAdministeredGroups().forEach(group -> group.removeAdmin(name));

		administeredGroups.clear();
	}

	public Collection<ZalmerioGroup> getAdministeredGroups() {
		return administeredGroups.values();
	}

	public ZalmerioGroup getAdministeredGroup(String name) {
		if (name == null) {
			return null;
		}
		return administeredGroups.get(name);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ZalmerioGroupMemberPrincipal result = (ZalmerioGroupMemberPrincipal) super.clone();

		result.associatedGroups = (HashMap<String, ZalmerioGroup>) associatedGroups.clone();
		result.administeredGroups = (HashMap<String, ZalmerioGroup>) administeredGroups.clone();

		return result;
	}

	/**
	 * Compares only the group names in the maps, not the group objects, first for associated
	 * groups and then for administered groups. A null principal counts as having no groups. So
	 * null against a principal with no groups gives true, while null against one with a group
	 * gives false.
	 */
	public static boolean hasSameGroups(ZalmerioGroupMemberPrincipal principal1,
									ZalmerioGroupMemberPrincipal principal2) {
		boolean result = true;

		HashMap<String, ZalmerioGroup> g1 = principal1 != null ? principal1.associatedGroups : null;
		HashMap<String, ZalmerioGroup> g2 = principal2 != null ? principal2.associatedGroups : null;
		if (g1 == null && g2 != null && g2.size() > 0) {
		    return false;
        }
		if (g2 == null && g1 != null && g1.size() > 0) {
		    return false;
        }
        // a missing map matches only an empty or missing one, which the checks above ensure
        result = g1 == null || g2 == null || g1.keySet().equals(g2.keySet());

		if (result) {
            g1 = principal1 != null ? principal1.administeredGroups : null;
            g2 = principal2 != null ? principal2.administeredGroups : null;
            if (g1 == null && g2 != null && g2.size() > 0) {
                return false;
            }
            if (g2 == null && g1 != null && g1.size() > 0) {
                return false;
            }
            result = g1 == null || g2 == null || g1.keySet().equals(g2.keySet());
        }

		return result;
	}

	public boolean isHaveFSPathPermission(String path) {
		// A non-empty whitelist of its own decides alone: the lowercased path must fully match one
		// pattern, and groups are not consulted. Only without one does the check pass to the
		// associated groups, any of which may allow the path.
		if (filesPatternsWhitelist != null && filesPatternsWhitelist.size() > 0) {
			for (Pattern pattern : filesPatternsWhitelist) {
				Matcher m = pattern.matcher(path.toLowerCase());
				if (m.matches()) {
					return true;
				}
			}
			return false;// has explicit pattern
		} else {
			return getAssociatedGroups().stream().anyMatch(group -> group.isHaveFSPathPermission(path));
		}
	}

	public boolean hasFilesPatternsWhitelist() {
		if (filesPatternsWhitelist != null && filesPatternsWhitelist.size() > 0) {
			return true;
		} else {
			return getAssociatedGroups().stream().anyMatch(ZalmerioGroupMemberPrincipal::hasFilesPatternsWhitelist);
		}
	}

	protected void updateFilesPatternsWhitelist() {
		String linuxSep = "/";
		String winSep = "\\";

		List<Pattern> filesPatternsWl = null;
		if (filesWhitelistStr != null && filesWhitelistStr.length() > 0) {
			// Each entry is lowercased and split on forward slashes, and the pieces are rejoined
			// with backslashes. Each backslash prefix then becomes its own pattern, so the parent
			// directories of an allowed path are allowed too.
			String[] filesWhitelistArr = ZalmerioUtil.split(filesWhitelistStr, "*;*");
			filesPatternsWl = new ArrayList<>();
			// filesSet holds every prefix already compiled, so a parent shared by several entries
			// yields only one pattern.
			HashSet<String> filesSet = new HashSet<>();
			for (int i = 0; i < filesWhitelistArr.length; i++) {
				String allowedFile = filesWhitelistArr[i];

				allowedFile = allowedFile.toLowerCase();

				String[] allowedFileArr0 = ZalmerioUtil.split(allowedFile, linuxSep);
				// allow parents
				String parentLinux = null;
				for (int j = 0; j < allowedFileArr0.length; j++) {
					allowedFile = allowedFileArr0[j];
					if (parentLinux != null) {
						allowedFile = parentLinux + winSep + allowedFile;
					}
					parentLinux = allowedFile;
					if (filesSet.contains(allowedFile)) {
						continue;
					}

					String[] allowedFileArr1 = ZalmerioUtil.split(allowedFile, winSep);
					// allow parents
					String parentWin = null;
					for (int k = 0; k < allowedFileArr1.length; k++) {
						allowedFile = allowedFileArr1[k];
						if (parentWin != null) {
							allowedFile = parentWin + winSep + allowedFile;
						}
						parentWin = allowedFile;
						if (filesSet.contains(allowedFile)) {
							continue;
						}
						filesSet.add(allowedFile);
						// escape regex special chars other than the wildcards
						allowedFile = allowedFile.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\.])", "\\\\$0");

						// support wildcards
						allowedFile = allowedFile.replaceAll("[\\*\\?]", ".$0");

						try {
							Pattern p = Pattern.compile(allowedFile);
							filesPatternsWl.add(p);
						} catch (Exception e) {
							// An entry that fails to compile is logged and skipped, and the other
							// patterns are kept.
							log.error("Failed to parse allowed file pattern "
									+ allowedFile, e);
						}
					}
				}
			}
		}
		// The list is fully built before it is swapped in under the lock on
		// ResourcesSecurityManager.class. A null or empty string leaves the whitelist null, which
		// sends checks to the groups.
		synchronized (ResourcesSecurityManager.class) {
			filesPatternsWhitelist = filesPatternsWl;
		}
	}

	public String getFilesWhitelistStr() {
		return filesWhitelistStr;
	}

	public void setFilesWhitelistStr(String filesWhitelistStr) {
		this.filesWhitelistStr = filesWhitelistStr;
		updateFilesPatternsWhitelist();
	}

}
