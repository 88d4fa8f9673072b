package zalmerio.eye.jaas.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

public class DBPrincipalSearcher implements PrincipalSearcher {
	protected Logger log = Logger.getLogger(DBPrincipalSearcher.class);

	public static final String NAME_COLUMN_KEY = "xplgName";
	public static final String DISPLAY_NAME_COLUMN_KEY = "xplgDisplayname";
	public static final String DESC_COLUMN_KEY = "xplgDesc";
	public static final String GROUPS_KEY = "xplgGroups";
	public static final String GROUP_KEY = "xplgGroup";

	private static final String TERM_MARKER = "\u0000xplgTerm\u0000";

	protected DBPrincipalSearcherConfiguration conf;

	protected DBMedia getMedia() {
		DBMedia dbMedia = null;
		DBAccount dbAccount = conf == null ? null : conf.getDbAccount();
		if (dbAccount != null && dbMedia == null) {
			dbMedia = (DBMedia) MediaManager.newInstance().getMediaByAccount(dbAccount);
			if (dbMedia != null)
				dbMedia.setAccount(dbAccount);
		}
		return dbMedia;
	}

	public PrincipalSearchResults search(String searchTerm) {
		PrincipalSearchResults results = new PrincipalSearchResults();
		if (conf == null)
			return null;
		String sql = conf.getSql();
		if (sql == null || sql.length() == 0)
			return null;
		boolean useLike = sql.toLowerCase().indexOf("like") > 0;
		System.out.println("use like " + useLike);
		if (searchTerm.startsWith("*")) {
			searchTerm = searchTerm.substring(1);
			if (useLike)
				searchTerm = "%" + searchTerm;
		}

		if (searchTerm.endsWith("*")) {
			searchTerm = searchTerm.substring(0, searchTerm.length() - 1);
			if (useLike)
				searchTerm += "%";
		}

		// the term is bound as a statement parameter in place of its placeholder
		String formatted = MessageFormat.format(sql, new Object[] { TERM_MARKER });
		StringBuilder query = new StringBuilder();
		int termCount = 0;
		int pos = 0;
		int idx;
		while ((idx = formatted.indexOf(TERM_MARKER, pos)) >= 0) {
			int start = idx;
			int end = idx + TERM_MARKER.length();
			if (start > pos && formatted.charAt(start - 1) == '\'' && end < formatted.length()
					&& formatted.charAt(end) == '\'') {
				start--;
				end++;
			}
			query.append(formatted, pos, start).append('?');
			termCount++;
			pos = end;
		}
		query.append(formatted.substring(pos));
		sql = query.toString();
		// Connect to the db
		DBMedia db = getMedia();
		if (db == null || !db.connect())
			return results;

		try {
			PreparedStatement stmt = db.getConnection().prepareStatement(sql);
			for (int i = 1; i <= termCount; i++)
				stmt.setString(i, searchTerm);
			ResultSet rs = stmt.executeQuery();

			ResultSetMetaData meta = rs.getMetaData();

			int nameColumn = -1;
			int displayNameColumn = -1;
			int[] groupsColumn = null;
			if (meta != null) {
				ArrayList groupsColumnsList = new ArrayList();

				for (int i = 0; i < meta.getColumnCount(); i++) {

					String name = meta.getColumnName(i + 1);
					if (name == null)
						continue;
					name = name.toLowerCase();
					if (name.equalsIgnoreCase(NAME_COLUMN_KEY))
						nameColumn = i + 1;
					else if (name.equalsIgnoreCase(DISPLAY_NAME_COLUMN_KEY))
						displayNameColumn = i + 1;
					else if (name.equalsIgnoreCase(GROUPS_KEY))
						groupsColumnsList.add(new Integer(i + 1));
					else if (name.matches(GROUP_KEY.toLowerCase() + "\\d+"))
						groupsColumnsList.add(new Integer(i + 1));
				}

				groupsColumn = new int[groupsColumnsList.size()];
				for (int i = 0; i < groupsColumnsList.size(); i++)
					groupsColumn[i] = ((Integer) groupsColumnsList.get(i)).intValue();
			}

			if (nameColumn == -1) {
				rs.close();
				return results;
			}

			ArrayList principals = new ArrayList();
			while (rs != null && rs.next()) {
				String principalName = rs.getString(nameColumn);
				if (principalName == null || principalName.length() == 0)
					continue;
				PrincipalSearchResult principal = new PrincipalSearchResult(principalName);
				if (displayNameColumn >= 0) {
					String principalDisplayName = rs.getString(displayNameColumn);
					if (principalDisplayName != null && principalDisplayName.length() > 0)
						principal.setDisplayName(principalDisplayName);
				}

				if (groupsColumn != null && groupsColumn.length > 0) {
					ArrayList groupsList = new ArrayList();
					for (int j = 0; j < groupsColumn.length; j++) {
						String groupName = rs.getString(groupsColumn[j]);
						if (groupName == null || groupName.length() <= 0)
							continue;
						String[] groups = groupName.split(",");

						for (int k = 0; k < groups.length; k++)
							groupsList.add(groups[k]);
					}
					principal.setAssociatedGroups((String[]) groupsList.toArray(new String[groupsList.size()]));

				}

				principals.add(principal);

			}
			rs.close();

			results.addResults((PrincipalSearchResult[]) principals
					.toArray(new PrincipalSearchResult[principals.size()]));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Failed to search for users", e);
		} finally {
			if (db != null)
				db.close();
		}

		return results;
	}

	public DBPrincipalSearcherConfiguration getConf() {
		return conf;
	}

	public void setConf(DBPrincipalSearcherConfiguration conf) {
		this.conf = conf;
	}

}
