/*
 * Stores users, groups and policies in a database and layers that store over the in-memory realm
 * it extends, with all SQL text fetched from SQLManager by statement name. When useCacheMemory is
 * true, reads come from the superclass cache, and add and remove calls go to both the cache and
 * the database. load, which update also calls, copies rows whose counter is above the last one
 * seen into that cache. When the flag is false, each read opens a DBMedia, builds fresh objects
 * from the rows and closes it. Most public methods get a DBMedia from getMedia, connect, pass it
 * to protected helpers that never close it, and close it in finally.
 */
package zalmerio.eye.jaas.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class ZalmerioDBRealm extends ZalmerioMemoryRealm {

	/**
	 * Key under which SQLManager holds every statement this realm runs; each helper pairs it with
	 * a statement name such as "addPrincipal".
	 */
	public static final String ZALMERIO_REALM = "zalmerioRealm";
	/**
	 * Values written to and read from the type column of group-association rows; readers compare
	 * them ignoring case and drop rows with any other type.
	 */
	public static final String SIMPLE_GROUP_TYPE = "simple";
	public static final String ADMIN_GROUP_TYPE = "admin";
	/**
	 * State column values: every insert or update writes USE_STATE, and readers treat any other
	 * state as not in use.
	 */
	public static final int USE_STATE = 1;
	public static final int DELETED_STATE = 2;

	protected Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Passed to MediaManager to obtain a DBMedia and used as the lock in getMedia; when it is
	 * null, getMedia returns null and every database step is skipped.
	 */
	protected DBAccount dbAccount;
	protected boolean useCacheMemory = true;
	protected UpdateRealm updateRealm;
	/**
	 * Highest counter column seen in loaded rows, starting at -1 before the first load. Each load
	 * raises it to the largest dbCounter it reads; for example, with the counter at 40 and rows
	 * carrying 41 and 43, it ends at 43.
	 */
	protected long counter = -1;

	public ZalmerioDBRealm(DBAccount dbAccount) {
		this.dbAccount = dbAccount;

	}

	/**
	 * Background refresher: sleeps timeToCheck milliseconds, then calls realm.update, and repeats
	 * until cancelled. An interrupt during the sleep ends the thread quietly. Any other exception
	 * from update is logged and also ends the loop, so refreshing stops after the first failure.
	 */
	public class UpdateRealm extends Thread {
		ZalmerioDBRealm realm;
		long timeToCheck;
		boolean isCancel;

		public UpdateRealm(ZalmerioDBRealm realm, long timeToCheck) {
			this.realm = realm;
			this.timeToCheck = timeToCheck;
		}

		public void run() {
			try {
				// The flag is checked again after the sleep, so a cancel that arrives while
				// sleeping skips the pending update.
				while (!isCancel) {
					Thread.sleep(timeToCheck);
					if (!isCancel) {
						realm.update();
					}
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				log.error("Failed to update db realm", e);
			}
		}

		/**
		 * Only sets the flag, so on its own it takes effect after the current sleep;
		 * stopUpdateRealm also interrupts the thread to wake it at once.
		 */
		public void cancelUpdate() {
			isCancel = true;
		}
	}

	/**
	 * Asks MediaManager for a DBMedia for the account and attaches the account to it. Returns null
	 * when there is no account or no media, and callers must connect and close what they get.
	 * Lookups that share the same account object are serialized.
	 */
	protected DBMedia getMedia() {
		DBMedia dbMedia = null;
		if (dbAccount != null) {
			synchronized (dbAccount) {
				if (dbMedia == null) {
					dbMedia = (DBMedia) MediaManager.newInstace()
							.getMediaByAccount(dbAccount);
					if (dbMedia != null) {
						dbMedia.setAccount(dbAccount);
					}
				}
			}
		}
		return dbMedia;
	}

	/**
	 * Writes a principal row, updating in place when a row with the name already exists. The
	 * lookup passes useOnly false so a row in any state is found, and re-adding an entry updates
	 * it back to USE_STATE instead of inserting a second row. The insert binds name, display name,
	 * description, type, a 0, an empty string, the current time and USE_STATE. SQL failures are
	 * logged and give false, but an exception from the lookup propagates.
	 */
	protected boolean addPrincipal(DBMedia db, ZalmerioPrincipal principal)
			throws Exception {
		ZalmerioPrincipal oldPrincipal = getPrincipal(db, principal.getName(),
				false);
		if (oldPrincipal != null) {
			return updatePrincipal(db, principal);
		}
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"addPrincipal"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, principal.getName());
			stat.setString(2, principal.getDisplayName());
			stat.setString(3, principal.getDescription());
			stat.setString(4, principal.getType());
			int state = 0;
			stat.setInt(5, state);
			stat.setString(6, "");
			// Read back from column 7 as the modified time in getPrincipals.
			stat.setLong(7, System.currentTimeMillis());
			stat.setInt(8, USE_STATE);
			stat.executeUpdate();
			stat.close();
			return true;

		} catch (Exception e) {
			log.error("Failed to add principal", e);
		}
		return false;
	}

	/**
	 * Binds the same values as the insert in the same order, with the name last as the key, so an
	 * update also resets the state to USE_STATE and refreshes the time.
	 */
	protected boolean updatePrincipal(DBMedia db, ZalmerioPrincipal principal)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"updatePrincipal"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, principal.getDisplayName());
			stat.setString(2, principal.getDescription());
			stat.setString(3, principal.getType());
			int state = 0;
			stat.setInt(4, state);
			stat.setString(5, "");
			stat.setLong(6, System.currentTimeMillis());
			stat.setInt(7, USE_STATE);
			stat.setString(8, principal.getName());
			stat.executeUpdate();
			stat.close();
			return true;

		} catch (Exception e) {
			log.error("Failed to update principal", e);
		}
		return false;
	}

	/**
	 * Temporary principals are never persisted. Only after the principal row is written are its
	 * policy link and group links replaced. If the row write fails, false is returned and the
	 * existing links are left as they were.
	 */
	protected boolean addGroupMemberPrincipal(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		if (principal.isTemporery()) {
			return false;
		}
		if (addPrincipal(db, principal)) {
			updateGroupMemberPrincipalInfo(db, principal);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Both steps delete the existing rows before inserting, so together they replace the stored
	 * policy and group links with what the object now holds.
	 */
	protected void updateGroupMemberPrincipalInfo(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		addPrinicipalPolicy(db, principal);
		addAssociatedGroups(db, principal);
	}

	protected boolean removePrincipal(DBMedia db, String name) throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removePrincipal"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, name);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove principal", e);
		}
		return false;
	}

	/**
	 * The three deletes run in sequence and their results are ignored; each logs its own failure,
	 * so one failed step does not stop the others.
	 */
	protected void removeGroupMemberPrincipal(DBMedia db, String name)
			throws Exception {
		removePrincipal(db, name);
		removePrincipalPolicy(db, name);
		removeAssociatedGroups(db, name);
	}

	/**
	 * Returns one PrincipalWrapper per row of the given type and counter, in every state, so
	 * callers must filter on USE_STATE. The rows are read by position: 1 name, 2 display name, 3
	 * description, 7 modified time, 8 state, 9 counter. A type other than user, group or policy
	 * makes createPrincipal return null, and then every row is skipped.
	 */
	protected List getPrincipals(DBMedia db, String type, long counter)
			throws Exception {
		ArrayList list = new ArrayList();
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
						"getPrincipals"));
		stmt.setString(1, type);
		stmt.setLong(2, counter);
		ResultSet rs = stmt.executeQuery();
		ZalmerioPrincipal result = null;
		while (rs != null && rs.next()) {
			int state = rs.getInt(8);
			long timeModified = rs.getLong(7);
			long count = rs.getLong(9);

			// The class is chosen from the type argument, not from the stored type column.
			result = createPrincipal(type);
			if (result != null) {
				getPrincipal(rs, result);
				list.add(new PrincipalWrapper(count, state, result,
						timeModified));
			}
		}
		rs.close();
		return list;
	}

	/**
	 * Loads a principal only when its row is in USE_STATE, then fills its simple and admin groups;
	 * its policy is not read here. The cast requires the stored type to be user or group.
	 */
	protected ZalmerioGroupMemberPrincipal getGroupMembePrincipal(DBMedia db,
			String name) throws Exception {
		ZalmerioGroupMemberPrincipal result = (ZalmerioGroupMemberPrincipal) getPrincipal(
				db, name, true);
		if (result != null) {
			getAssociatedGroups(db, result);
		}
		return result;
	}

	/**
	 * Maps "user", "group" and "policy" to new instances, ignoring case; null or any other value
	 * gives null.
	 */
	protected ZalmerioPrincipal createPrincipal(String type) {
		ZalmerioPrincipal result = null;
		if (type != null && type.equalsIgnoreCase("user")) {
			result = new ZalmerioUser();
		} else if (type != null
				&& type.equalsIgnoreCase("group")) {
			result = new ZalmerioGroup();
		} else if (type != null
				&& type.equalsIgnoreCase("policy")) {
			result = new ZalmerioPolicy();
		}
		return result;
	}

	/**
	 * Uses only the first matching row and builds the object from the stored type in column 4.
	 * With useOnly true, a row in any state other than USE_STATE yields null; with useOnly false,
	 * rows in every state are returned.
	 */
	protected ZalmerioPrincipal getPrincipal(DBMedia db, String name,
			boolean useOnly) throws Exception {
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
						"getPrincipal"));
		stmt.setString(1, name);
		ResultSet rs = stmt.executeQuery();
		ZalmerioPrincipal result = null;
		if (rs != null && rs.next()) {
			int state = rs.getInt(8);
			if (!useOnly || state == USE_STATE) {
				String type = rs.getString(4);
				result = createPrincipal(type);
				getPrincipal(rs, result);
			}
		}
		rs.close();
		return result;
	}

	protected void getPrincipal(ResultSet rs, ZalmerioPrincipal principal)
			throws Exception {
		principal.setName(rs.getString(1));
		principal.setDisplayName(rs.getString(2));
		// Description is set only when the column is non-null, so the object keeps its own default
		// otherwise.
		if (rs.getString(3) != null) {
			principal.setDescription(rs.getString(3));
		}

	}

	/**
	 * Reads association rows (column 2 group id, column 3 type) into two sets, which removes
	 * duplicate ids. Each id is then resolved to a group object: first from the in-memory cache,
	 * then from groups already resolved in this call, and finally by loading it from the database,
	 * which recurses into that group's own associations. Ids that cannot be resolved are dropped.
	 * For example, rows (g1, simple), (g1, admin) and (g2, other) put g1 in both maps and ignore
	 * g2.
	 */
	protected void getAssociatedGroups(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
						"getAssciatedGroups"));
		stmt.setString(1, principal.getName());
		HashMap assGroups = new HashMap();
		HashMap adminGroups = new HashMap();
		HashSet assGroupsSet = new HashSet();
		HashSet adminGroupsSet = new HashSet();
		ResultSet rs = stmt.executeQuery();
		while (rs != null && rs.next()) {
			String groupId = rs.getString(2);
			String type = rs.getString(3);
			if (type != null && type.equalsIgnoreCase(SIMPLE_GROUP_TYPE)) {
				assGroupsSet.add(groupId);
			} else if (type != null && type.equalsIgnoreCase(ADMIN_GROUP_TYPE)) {
				adminGroupsSet.add(groupId);
			}
		}
		rs.close();
		Iterator iter = assGroupsSet.iterator();
		while (iter.hasNext()) {
			String groupId = (String) iter.next();
			// Calls the superclass directly, so the in-memory map is consulted even when
			// useCacheMemory is false; the overridden getGroup would open another connection.
			ZalmerioGroup group = super.getGroup(groupId);
			if (group == null) {
				group = (ZalmerioGroup) assGroups.get(groupId);
			}
			if (group == null) {
				group = (ZalmerioGroup) getGroupMembePrincipal(db, groupId);
			}
			if (group != null) {
				assGroups.put(groupId, group);
			}
		}
		iter = adminGroupsSet.iterator();
		while (iter.hasNext()) {
			String groupId = (String) iter.next();
			ZalmerioGroup group = super.getGroup(groupId);
			if (group == null) {
				group = (ZalmerioGroup) assGroups.get(groupId);
			}
			if (group == null) {
				group = (ZalmerioGroup) assGroups.get(groupId);
			}
			if (group == null) {
				group = (ZalmerioGroup) getGroupMembePrincipal(db, groupId);
			}
			if (group != null) {
				adminGroups.put(groupId, group);
			}
		}
		// every principal except "All" itself belongs at least to "All"
		if (!principal.getName().equalsIgnoreCase("All")
				&& assGroups.size() == 0) {
			// In cache mode "All" is taken from the in-memory map; otherwise it is loaded from the
			// database.
			assGroups.put("All", isUseCacheMemory() ? super.getGroup("All")
					: getGroupMembePrincipal(db, "All"));
		}
		principal.setAssociatedGroups(assGroups);
		principal.setAdministeredGroups(adminGroups);
	}

	/**
	 * Runs the same association query as for members, but gives the policy only the plain names of
	 * its simple groups, not group objects, and adds no default "All" group.
	 */
	protected void getAssociatedGroupsForPolicy(DBMedia db,
			ZalmerioPolicy policy) throws Exception {
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
						"getAssciatedGroups"));
		stmt.setString(1, policy.getName());
		HashSet assGroupsSet = new HashSet();
		HashSet adminGroupsSet = new HashSet();
		ResultSet rs = stmt.executeQuery();
		while (rs != null && rs.next()) {
			String groupId = rs.getString(2);
			String type = rs.getString(3);
			if (type != null && type.equalsIgnoreCase(SIMPLE_GROUP_TYPE)) {
				assGroupsSet.add(groupId);
			} else if (type != null && type.equalsIgnoreCase(ADMIN_GROUP_TYPE)) {
				adminGroupsSet.add(groupId);
			}
		}
		rs.close();
		policy.setAssociatedGroups(assGroupsSet);
	}

	protected void getPrincipalPolicy(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
						"getPrincpalPolicy"));
		stmt.setString(1, principal.getName());
		ResultSet rs = stmt.executeQuery();
		String policyId = null;
		// Only the first policy row is used, so a principal carries at most one policy. In cache
		// mode, a policy id not in the cache sets the policy to whatever super.getPolicy returns.
		if (rs != null && rs.next()) {
			policyId = rs.getString(2);
		}
		rs.close();
		// When no policy row exists, the principal's current policy is left unchanged rather than
		// cleared.
		if (policyId != null) {
			ZalmerioPolicy policy = isUseCacheMemory() ? super
					.getPolicy(policyId) : getPolicy(db, policyId);
			principal.setPolicy(policy);
		}
	}

	/**
	 * Returns null unless the row is in USE_STATE; the cast requires the stored type to be policy.
	 */
	protected ZalmerioPolicy getPolicy(DBMedia db, String name) throws Exception {
		ZalmerioPolicy result = (ZalmerioPolicy) getPrincipal(db, name, true);
		if (result != null)
			getPolicyActions(db, result);
		return result;
	}

	/**
	 * Replaces the policy's action list with column 2 of each row in query order, so with no rows
	 * the list is empty.
	 */
	protected void getPolicyActions(DBMedia db, ZalmerioPolicy policy)
			throws Exception {
		PreparedStatement stmt = db.getConnection().prepareStatement(
				SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
						"getPolicyActions"));
		stmt.setString(1, policy.getName());
		ArrayList actions = new ArrayList();
		ResultSet rs = stmt.executeQuery();
		while (rs != null && rs.next()) {
			String action = rs.getString(2);
			actions.add(action);
		}
		rs.close();
		policy.setActions(actions);
	}

	/**
	 * Deletes any stored password for the username before inserting, so these methods keep at most
	 * one row per user. A failed delete is logged and the insert is still attempted, and a null
	 * password is stored as an empty string.
	 */
	protected boolean addUserPassword(DBMedia db, String username,
			String password) throws Exception {
		removeUserPassword(db, username);
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"addUserPassword"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, username);
			stat.setString(2, password == null ? "" : password);
			stat.executeUpdate();
			stat.close();
			return true;

		} catch (Exception e) {
			log.error("Failed to add user password", e);
		}
		return false;
	}

	/**
	 * Returns column 2 of the first row, or null when there is no row or any error occurs; errors
	 * are logged, not thrown.
	 */
	protected String getUserPassword(DBMedia db, String username)
			throws Exception {
		String result = null;
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"getUserPasswd"));
			stat.setString(1, username);
			ResultSet rs = stat.executeQuery();
			if (rs != null && rs.next()) {
				result = rs.getString(2);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Failed to get user password for " + username, e);
		}
		return result;
	}

	protected boolean removeUserPassword(DBMedia db, String username)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removeUserPassword"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, username);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove user password", e);
			return false;
		}
	}

	/**
	 * Fully replaces the stored links: simple groups are written with the simple type and
	 * administered groups with the admin type. Any group named exactly "All" is skipped because
	 * getAssociatedGroups adds it back on read when no other simple group exists.
	 */
	protected void addAssociatedGroups(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		removeAssociatedGroups(db, principal.getName());
		for (Iterator i = principal.getAssociatedGroups().iterator(); i
				.hasNext();) {
			ZalmerioGroup group = (ZalmerioGroup) i.next();
			if (!group.getName().equals("All")) {
				addAssociatedGroup(db, principal, group, SIMPLE_GROUP_TYPE);
			}
		}
		for (Iterator i = principal.getAdministeredGroups().iterator(); i
				.hasNext();) {
			ZalmerioGroup group = (ZalmerioGroup) i.next();
			if (!group.getName().equals("All")) {
				addAssociatedGroup(db, principal, group, ADMIN_GROUP_TYPE);
			}
		}
	}

	/**
	 * Writes one (principal, group, type) row. Errors, including a null group whose name cannot be
	 * read, are logged, and no row is written.
	 */
	protected void addAssociatedGroup(DBMedia db, ZalmerioPrincipal principal,
			ZalmerioGroup group, String type) throws Exception {

		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"addAssociatedGroup"));
			if (stat != null) {
				stat.setString(1, principal.getName());
				stat.setString(2, group.getName());
				stat.setString(3, type);
				stat.executeUpdate();
				stat.close();
			}
		} catch (Exception e) {
			log.error("Failed to add assciated group", e);
		}
	}

	protected boolean removeAssociatedGroups(DBMedia db, String name)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removeAssociatedGroups"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, name);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove assciated groups", e);
		}
		return false;
	}

	/**
	 * Removes the single link from one principal to one group; addGroup uses it to detach the old
	 * members of a group being rewritten.
	 */
	protected boolean removeAssociatedGroup(DBMedia db, String name,
			String assGroup) throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removeAssociatedGroup"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, name);
			stat.setString(2, assGroup);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove assciated groups", e);
		}
		return false;
	}

	/**
	 * Always deletes the current link first, so a principal with no policy ends up with no stored
	 * policy link.
	 */
	protected void addPrinicipalPolicy(DBMedia db,
			ZalmerioGroupMemberPrincipal principal) throws Exception {
		removePrincipalPolicy(db, principal.getName());
		if (principal.getPolicy() == null) {
			return;
		}
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"addPrincipalPolicy"));
			if (stat != null) {
				stat.setString(1, principal.getName());
				stat.setString(2, principal.getPolicy().getName());
				stat.executeUpdate();
				stat.close();
			}
		} catch (Exception e) {
			log.error("Failed to add policy action", e);
		}

	}

	protected boolean removePrincipalPolicy(DBMedia db, String name)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removePrincipalPolicy"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, name);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove policy actions", e);
		}
		return false;
	}

	/**
	 * Deletes every principal-policy link that points to the given policy id.
	 */
	protected boolean removePolicyPrincipals(DBMedia db, String policyId)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removePolicyPrincipals"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, policyId);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove policy actions", e);
		}
		return false;
	}

	protected void addPolicyAction(DBMedia db, String policyId, String actionId)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"addPolicyAction"));
			if (stat != null) {
				stat.setString(1, policyId);
				stat.setString(2, actionId);
				stat.executeUpdate();
				stat.close();
			}
		} catch (Exception e) {
			log.error("Failed to add policy action", e);
		}

	}

	protected boolean removePolicyActions(DBMedia db, String policyId)
			throws Exception {
		try {
			PreparedStatement stat = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, ZALMERIO_REALM,
							"removePolicyActions"));
			if (stat == null) {
				return false;
			}
			stat.setString(1, policyId);
			stat.executeUpdate();
			stat.close();
			return true;
		} catch (Exception e) {
			log.error("Failed to remove policy actions", e);
		}
		return false;
	}

	/**
	 * Updates the cache first, before any null checks. The database is written only for a non-null
	 * user with a non-empty password, and the password is encoded first when an encoder is set.
	 * The password row is written only when the principal row was stored, so temporary users get
	 * no password row.
	 */
	public void addUser(ZalmerioUser user, String password) {
		if (isUseCacheMemory()) {
			super.addUser(user, password);
		}
		if (user == null || password == null || password.length() <= 0) {
			return;
		}
		String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user
				.getName();
		if (passwordEncoder != null)
			password = passwordEncoder.encode(password);
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				if (addGroupMemberPrincipal(db, user)) {
					addUserPassword(db, user.getName(), password);
				}
			} catch (Exception e) {
				log.error("Failed to add user", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

	}

	/**
	 * Runs the database delete of the principal, its policy link and its group links whether or
	 * not the cache is in use.
	 */
	public void removeUser(String name) {
		if (isUseCacheMemory()) {
			super.removeUser(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				removeGroupMemberPrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to remove user", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	public void removeGroup(String name) {
		if (isUseCacheMemory()) {
			super.removeGroup(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				removeGroupMemberPrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to remove group", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Deletes the policy's principal row and its action rows.
	 */
	public void removePolicy(String name) {
		if (isUseCacheMemory()) {
			super.removePolicy(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				removePrincipal(db, name);
				removePolicyActions(db, name);
			} catch (Exception e) {
				log.error("Failed to remove policy", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * In cache mode this reads only from memory. Otherwise each call loads the user from a new
	 * connection and returns null when the row is not in use, the database is unreachable or an
	 * error occurs.
	 */
	public ZalmerioUser getUser(String name) {
		if (isUseCacheMemory()) {
			return super.getUser(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return (ZalmerioUser) getGroupMembePrincipal(db, name);
			} catch (Exception e) {
				log.error("Failed to get user " + name, e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return null;
	}

	public ZalmerioGroup getGroup(String name) {
		if (isUseCacheMemory()) {
			return super.getGroup(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return (ZalmerioGroup) getGroupMembePrincipal(db,
						name);
			} catch (Exception e) {
				log.error("Failed to get group " + name, e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return null;
	}

	public ZalmerioPolicy getPolicy(String name) {
		if (isUseCacheMemory()) {
			return super.getPolicy(name);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return getPolicy(db, name);
			} catch (Exception e) {
				log.error("Failed to get policy " + name, e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return null;
	}

	public Validator createValidator() {
		return super.createValidator();
	}

	/**
	 * Returns the stored form of the password, which is the encoded value when an encoder was used
	 * on add.
	 */
	protected String getUserPassword(String username) {
		if (isUseCacheMemory()) {
			return super.getUserPassword(username);
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				return getUserPassword(db, username);
			} catch (Exception e) {
				log.error("Failed to get user password for " + username, e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return null;
	}

	/**
	 * Passes -1 as the counter, the same value load uses before anything has been cached. It keeps
	 * only USE_STATE rows and fills groups and policy for each user. Any error discards the
	 * partial result and returns an empty list.
	 */
	public Collection getUsers() {
		if (isUseCacheMemory()) {
			return super.getUsers();
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				List list = getPrincipals(db, "user", -1);
				ArrayList result = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					PrincipalWrapper wrapper = (PrincipalWrapper) list.get(i);
					if (wrapper.state == USE_STATE) {
						ZalmerioUser user = (ZalmerioUser) wrapper.principal;
						getAssociatedGroups(db, user);
						getPrincipalPolicy(db, user);
						result.add(user);
					}
				}
				return result;
			} catch (Exception e) {
				log.error("Failed to get users ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return new ArrayList();
	}

	public Collection getGroups() {
		if (isUseCacheMemory()) {
			return super.getGroups();
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				List list = getPrincipals(db, "group", -1);
				ArrayList result = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					PrincipalWrapper wrapper = (PrincipalWrapper) list.get(i);
					if (wrapper.state == USE_STATE) {
						ZalmerioGroup group = (ZalmerioGroup) wrapper.principal;
						getAssociatedGroups(db, group);
						getPrincipalPolicy(db, group);
						result.add(group);
					}
				}
				return result;
			} catch (Exception e) {
				log.error("Failed to get groups ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return new ArrayList();
	}

	/**
	 * Policies built here carry their actions but not their associated groups.
	 */
	public Collection getPolicies() {
		if (isUseCacheMemory()) {
			return super.getPolicies();
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				List list = getPrincipals(db, "policy", -1);
				ArrayList result = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					PrincipalWrapper wrapper = (PrincipalWrapper) list.get(i);
					if (wrapper.state == USE_STATE) {
						ZalmerioPolicy policy = (ZalmerioPolicy) wrapper.principal;
						getPolicyActions(db, policy);
						result.add(policy);
					}
				}
				return result;
			} catch (Exception e) {
				log.error("Failed to get users ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return new ArrayList();
	}

	/**
	 * Writes the principal and its policy and group links but never touches the password row, so
	 * an existing password is kept.
	 */
	public void addUser(ZalmerioUser user) {
		if (isUseCacheMemory()) {
			super.addUser(user);
		}
		if (user == null) {
			return;
		}
		String name = ignoreCaseSensitive ? user.getName().toLowerCase() : user
				.getName();
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				addGroupMemberPrincipal(db, user);
			} catch (Exception e) {
				log.error("Failed to add user", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Reads the stored group before the cache is replaced, and detaches each of its old members
	 * from this group. It then updates the cache and rewrites the group and every member and admin
	 * as principals with their own links. A member regains its link to this group only if its own
	 * associated groups include it. For example, with old members a, b and new members b, c, the
	 * links a to G and b to G are removed, and b and c are then rewritten from their own group
	 * lists.
	 */
	public void addGroup(ZalmerioGroup group) {
		Iterator it = null;
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				// In cache mode this reads the in-memory entry that super.addGroup below will
				// overwrite; otherwise it opens its own second connection.
				ZalmerioGroup oldGroup = getGroup(group.getName());
				if (oldGroup != null) {
					Collection oldMembers = oldGroup.getMembers();
					it = oldMembers.iterator();
					while (it.hasNext()) {
						ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal) it
								.next();
						removeAssociatedGroup(db, p.getName(),
								group.getName());
					}

				}
				if (isUseCacheMemory()) {
					super.addGroup(group);
				}
				if (group == null) {
					return;
				}
				String name = ignoreCaseSensitive ? group.getName()
						.toLowerCase() : group.getName();

				addGroupMemberPrincipal(db, group);
				it = group.getMembers().iterator();
				while (it.hasNext()) {
					ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal) it
							.next();
					addGroupMemberPrincipal(db, p);
					
				}
				it = group.getAdmins().iterator();
				while (it.hasNext()) {
					ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal) it
							.next();
					addGroupMemberPrincipal(db, p);
				}

			} catch (Exception e) {
				log.error("Failed to add group", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Updates the cache, then upserts the policy row and replaces its action rows and group links.
	 * Actions and links are rewritten only when the principal row was stored.
	 */
	public void addPolicy(ZalmerioPolicy policy) {
		if (isUseCacheMemory()) {
			super.addPolicy(policy);
		}
		if (policy == null) {
			return;
		}
		String name = ignoreCaseSensitive ? policy.getName().toLowerCase()
				: policy.getName();
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				if (addPrincipal(db, policy)) {
					removePolicyActions(db, policy.getName());
					Iterator iter = policy.getActions().iterator();
					while (iter.hasNext()) {
						String action = (String) iter.next();
						addPolicyAction(db, policy.getName(), action);
					}
					removeAssociatedGroups(db, policy.getName());
					for (Iterator i = policy.getAssociatedGroups().iterator(); i
							.hasNext();) {
						// A policy keeps its groups as names, so each one is looked up as a group
						// object before its link row is written; an unknown name is logged in
						// addAssociatedGroup and skipped.
						String groupName = (String) i.next();
						if (!groupName.equals("All")) {
							ZalmerioGroup group = getGroup(groupName);
							addAssociatedGroup(db, policy, group,
									SIMPLE_GROUP_TYPE);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to add policy", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	public boolean isUseCacheMemory() {
		return useCacheMemory;
	}

	public void setUseCacheMemory(boolean useCacheMemory) {
		this.useCacheMemory = useCacheMemory;
	}

	/**
	 * Does nothing unless the cache is in use. The counter is copied once, so all three loads
	 * query from the same starting point even though each raises the counter. Policies load first
	 * and groups before users, so the policy and group lookups made through the cache find entries
	 * loaded in this same pass. An error in one step skips the remaining steps and is logged.
	 */
	public void load() throws Exception {
		if (!useCacheMemory) { // do not load if !useCacheMemory
			return;
		}
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			long count = counter;
			try {
				loadPolicies(db, count);
				loadGroups(db, count);
				loadUsers(db, count);

			} catch (Exception e) {
				log.error("Failed to load ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Runs in two passes: every in-use group is first put in the cache, so resolving links through
	 * the cache in the second pass finds sibling groups whatever the row order. The second pass
	 * fills links and policy and stores each group again. Rows not in use are removed from the
	 * cache only on an incremental load (count of 0 or more); on the first load, with -1, they are
	 * just skipped.
	 */
	protected void loadGroups(DBMedia db, long count) throws Exception {
		List list = getPrincipals(db, "group", count);
		ArrayList newList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			PrincipalWrapper wrapper = (PrincipalWrapper) list.get(i);
			if (wrapper.dbCounter > counter) {
				counter = wrapper.dbCounter;

			}
			if (wrapper.state == USE_STATE) {
				ZalmerioGroup group = (ZalmerioGroup) wrapper.principal;
				initGroup(group);
				newList.add(group);
			} else {
				if (count >= 0) {
					super.removeGroup(wrapper.principal.getName());
				}
			}
		}
		for (int i = 0; i < newList.size(); i++) {
			ZalmerioGroup group = (ZalmerioGroup) newList.get(i);
			getAssociatedGroups(db, group);
			getPrincipalPolicy(db, group);
			initGroup(group);
		}
	}

	/**
	 * Each policy is cached with its actions before its group names are attached. Rows not in use
	 * are removed from the cache only when count is 0 or more.
	 */
	protected void loadPolicies(DBMedia db, long count) throws Exception {
		List list = getPrincipals(db, "policy", count);
		for (int i = 0; i < list.size(); i++) {
			PrincipalWrapper wrapper = (PrincipalWrapper) list.get(i);
			if (wrapper.dbCounter > counter) {
				counter = wrapper.dbCounter;

			}
			if (wrapper.state == USE_STATE) {
				ZalmerioPolicy policy = (ZalmerioPolicy) wrapper.principal;
				getPolicyActions(db, policy);
				initPolicy(policy);
				getAssociatedGroupsForPolicy(db, policy);
			} else {
				if (count >= 0) {
					super.removePolicy(wrapper.principal.getName());
				}
			}
		}
	}

	/**
	 * Caches each in-use user with its groups and policy, and copies the stored password into the
	 * cache only when it is non-empty. Rows not in use are removed from the cache only on
	 * incremental loads.
	 */
	protected synchronized void loadUsers(DBMedia db, long count)
			throws Exception {
		List list = getPrincipals(db, "user", count);
		for (int i = 0; i < list.size(); i++) {
			PrincipalWrapper wrapper = (PrincipalWrapper) list.get(i);
			if (wrapper.dbCounter > counter) {
				counter = wrapper.dbCounter;
				
			}
			if (wrapper.state == USE_STATE) {
				ZalmerioUser user = (ZalmerioUser) wrapper.principal;
				initUser(user);
				getAssociatedGroups(db, user);
				getPrincipalPolicy(db, user);
				String password = getUserPassword(db, user.getName());
				if (password != null && password.length() > 0) {
					setUserPassword(user.getName(), password);
				}
			} else {
				if (count >= 0) {
					super.removeUser(wrapper.principal.getName());
				}
			}

		}
	}

	/**
	 * Has no body; each add and remove call writes to the database as it runs.
	 */
	public synchronized void save() {
	}

	protected void saveGroups() {
	}

	protected void savePolicies() {
	}

	protected void saveUsers() {
	}

	/**
	 * Delegates to load, so a refresh does nothing while useCacheMemory is false.
	 */
	public void update() throws Exception {
		load();
	}

	public void dispose() {
		super.dispose();
		stopUpdateRealm();
	}

	/**
	 * Any running refresher is stopped first; a time of zero or less leaves no refresher running.
	 */
	public void startUpdateRealm(long time) {
		if (updateRealm != null) {
			stopUpdateRealm();
		}
		if (time > 0) {
			updateRealm = new UpdateRealm(this, time);
			updateRealm.start();
		}
	}

	/**
	 * Sets the cancel flag and interrupts the sleep, then drops the reference without waiting for
	 * the thread to finish.
	 */
	protected void stopUpdateRealm() {
		if (updateRealm != null) {
			updateRealm.cancelUpdate();
			updateRealm.interrupt();
			updateRealm = null;
		}
	}

	/**
	 * Holds one row's metadata next to the principal built from it; dbCounter drives the realm
	 * counter and state decides whether the principal is kept or removed.
	 */
	public class PrincipalWrapper {
		long modifiedTime;
		long dbCounter;
		int state;
		ZalmerioPrincipal principal;

		public PrincipalWrapper(long dbCounter, int state,
				ZalmerioPrincipal principal, long modifiedTime) {
			this.modifiedTime = modifiedTime;
			this.dbCounter = dbCounter;
			this.state = state;
			this.principal = principal;
		}
	}
}
