package zalmerio.eye.jaas.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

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
	
	private static final String TERM_MARKER = "\u0000";

	protected DBPrincipalSearcherConfiguration conf;
	
	protected DBMedia getMedia() {
		
		DBMedia dbMedia = null;
		
		DBAccount dbAccount = conf == null ? null : conf.getDbAccount();
		if (dbAccount != null && dbMedia == null) {
			dbMedia = (DBMedia) MediaManager.newInstace().getMediaByAccount(dbAccount);
			if (dbMedia != null) {
				dbMedia.setAccount(dbAccount);
			}
		}
		
		return dbMedia;
	}
	
	@Override
	public PrincipalSearchResults search(String searchTerm) {
		PrincipalSearchResults results = new PrincipalSearchResults();
		
		if (conf == null) {
			return null;
		}
		
		String sql = conf.getSql();
		if (sql == null || sql.length() == 0) {
			return null;
		}
		
		boolean useLike = sql.toLowerCase().indexOf("like") > 0;
		System.out.println("use like " + useLike);
		if (searchTerm.startsWith("*")) {
			searchTerm = searchTerm.substring(1);
			if (useLike) {
				searchTerm = "%" + searchTerm;
			}
		}
		if (searchTerm.endsWith("*")) {
			searchTerm = searchTerm.substring(0, searchTerm.length()-1);
			if (useLike) {
				searchTerm = searchTerm + "%";
			}
		}
		
		// the search term is passed to the statement as a bound parameter
		sql = MessageFormat.format(sql, TERM_MARKER);
		List params = new ArrayList();
		sql = bindSearchTerm(sql, searchTerm, params);
		
		
		DBMedia db = getMedia();
		if (db != null && db.connect()) {
			try {
				PreparedStatement stmt = db.getConnection().prepareStatement(sql);
				for (int p = 0; p < params.size(); p++) {
					stmt.setString(p + 1, (String) params.get(p));
				}
				ResultSet rs = stmt.executeQuery();
				
				ResultSetMetaData meta = rs.getMetaData();
				
				int nameColumn = -1, displayNameColumn = -1;
				int[] groupsColumn = null;
				if (meta != null) {
					
					ArrayList groupsColumnsList = new ArrayList();
					for (int i=0; i<meta.getColumnCount(); i++) {
						String name = meta.getColumnName(i+1);
						if (name != null) {
							name = name.toLowerCase();
							
							if (name.equalsIgnoreCase(NAME_COLUMN_KEY)) {
								nameColumn = i+1;
							}
							else if (name.equalsIgnoreCase(DISPLAY_NAME_COLUMN_KEY)) {
								displayNameColumn = i+1;
							}
							else if (name.equalsIgnoreCase(GROUPS_KEY)) {
								groupsColumnsList.add(new Integer(i+1));
							}
							else if (name.matches(GROUP_KEY.toLowerCase() + "\\d+")) {
								groupsColumnsList.add(new Integer(i+1));
							}
						}
					}
					
					groupsColumn = new int[groupsColumnsList.size()];
					for (int i=0; i<groupsColumnsList.size(); i++) {
						groupsColumn[i] = ((Integer) groupsColumnsList.get(i)).intValue();
					}
				}
				
				if (nameColumn == -1) {
					rs.close();
					return results;
				}
				
				ArrayList principals = new ArrayList();
				
				while (rs != null && rs.next()) {
					
					String principalName = rs.getString(nameColumn);
					if (principalName != null && principalName.length() != 0) {
						
						PrincipalSearchResult principal = new PrincipalSearchResult(principalName);
						
						if (displayNameColumn >= 0) {
							String principalDisplayName = rs.getString(displayNameColumn);
							if (principalDisplayName != null && principalDisplayName.length() > 0) {
								principal.setDisplayName(principalDisplayName);
							}
						}
						
						if (groupsColumn != null && groupsColumn.length > 0) {
							ArrayList groupsList = new ArrayList();
							
							for (int j=0; j<groupsColumn.length; j++) {
								
								String groupName = rs.getString(groupsColumn[j]);
								
								if (groupName != null && groupName.length() > 0) {
								
									String[] groups = groupName.split(",");
									for (int k=0; k<groups.length; k++) {
										groupsList.add(groups[k]);
									}
								}
							}
							
							principal.setAssociatedGroups((String[]) groupsList.toArray(new String[groupsList.size()]));
						}
						
						principals.add(principal);
					}
				}
				
				rs.close();
				
				results.addResults((PrincipalSearchResult[]) principals.toArray(new PrincipalSearchResult[principals.size()]));
				
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Failed to search for users", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		
		return results;
	}

	private static String bindSearchTerm(String sql, String searchTerm, List params) {
		StringBuilder out = new StringBuilder();
		int len = sql.length();
		int i = 0;
		while (i < len) {
			char c = sql.charAt(i);
			if (c == '\'') {
				int start = i;
				StringBuilder literal = new StringBuilder();
				i++;
				while (i < len) {
					char lc = sql.charAt(i);
					if (lc == '\'') {
						if (i + 1 < len && sql.charAt(i + 1) == '\'') {
							literal.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					literal.append(lc);
					i++;
				}
				String value = literal.toString();
				if (value.indexOf(TERM_MARKER) >= 0) {
					out.append('?');
					params.add(value.replace(TERM_MARKER, searchTerm));
				} else {
					out.append(sql, start, i);
				}
			} else if (sql.startsWith(TERM_MARKER, i)) {
				out.append('?');
				params.add(searchTerm);
				i += TERM_MARKER.length();
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * @return the conf
	 */
	public DBPrincipalSearcherConfiguration getConf() {
		return conf;
	}

	/**
	 * @param conf the conf to set
	 */
	public void setConf(DBPrincipalSearcherConfiguration conf) {
		this.conf = conf;
	}

}
