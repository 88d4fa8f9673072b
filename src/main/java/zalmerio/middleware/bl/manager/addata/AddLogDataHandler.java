/*
 * Backs the add-log screens with lookups against the log engine and the configured data sources.
 * It saves a log browser under a folder, loads a log browser in online or admin form, lists a
 * database builder's columns with their JDBC type names, and lists the tables of a database
 * account. Columns and tables come back as DBColumn and DBTable lists, which are empty when there
 * is nothing to report.
 */
package zalmerio.middleware.bl.manager.addata;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.DBSimpleLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.addata.pojo.DBColumn;
import zalmerio.middleware.bl.manager.addata.pojo.DBTable;

public class AddLogDataHandler
{
	private static final Logger log = Logger.getLogger(AddLogDataHandler.class);

	/**
	 * Returns whatever addLogBrowser returns for the folder's module, or null without saving when
	 * no module matches folderId.
	 */
	public String saveLogBrowsingManager(LogBrowsingManager lbm, String folderId, UserContext context) throws Exception
	{
		SiteAdministrator admin = SiteManagment.getAdminInstance();

		// find parent
		zalmerio.eye.Module parentModule = SiteManagment.getInstance().getModuleFromId(folderId);
		if (parentModule != null)
		{
			return admin.addLogBrowser(lbm, parentModule, context);
		}

		return null;
	}

	/**
	 * Online loads use the online request as given; admin loads take the admin request and set its
	 * id to logId before the lookup.
	 */
	public LogBrowsingManager getLogBrowsingMager(String logId, boolean isOnline) throws Exception
	{
		if (isOnline)
		{
			return SiteManagment.getInstance().getLogBrowserManager(logId, LogsManager.getInstance().getLoadOnlineLbmRequest());
		} else
		{
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadAdminLbmRequest();
			lbmRequest.setLbmId(logId);
			return SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
		}
	}

	public List<DBColumn> getDatabaseColumns(SimpleLogBrowserBuilder builder)
	{
		// Maps each java.sql.Types constant value to its field name by reflection, so the value of
		// Types.VARCHAR maps to "VARCHAR"; failures are ignored and leave the map partial.
		HashMap<Integer, String> map = new HashMap<Integer, String>();

		List<DBColumn> result = new ArrayList<DBColumn>();

		try
		{
			Field[] fields = Types.class.getFields();
			for (int i = 0; i < fields.length; i++)
			{
				try
				{
					String name = fields[i].getName();
					Integer value = (Integer) fields[i].get(null);
					map.put(value, name);
				} catch (IllegalAccessException e)
				{
				}
			}
		} catch (Exception e)
		{
		}

		// Only a database builder with metadata yields columns; any other builder gives an empty
		// list.
		if (builder instanceof DBSimpleLogBuilder)
		{
			DBSimpleLogBuilder dbBuilder = (DBSimpleLogBuilder) builder;
			ZalmerioResultSetMetaData metaData = dbBuilder.getMetaData();
			if (metaData != null)
			{
				int count = metaData.getColumnCount();
				for (int i = 0; i < count; i++)
				{
					DBColumn dbCol = new DBColumn();
					// The id is the column's position in the metadata as a string, starting at
					// "0".
					dbCol.setId(String.valueOf(i));
					dbCol.setName(metaData.getColumnName(i));

					int type = metaData.getColumnType(i);
					// Null when the type code matches none of the java.sql.Types constants.
					dbCol.setDbType(map.get(type));

					String zalmerioType = dbBuilder.getZalmerioType(type);
					// Drops the first and last character, e.g. "abcd" becomes "bc"; values of two
					// or fewer characters leave the pattern type unset.
					if (zalmerioType != null && zalmerioType.length() > 2)
					{
						zalmerioType = zalmerioType.substring(1, zalmerioType.length() - 1);
						dbCol.setPatternType(zalmerioType);
					}
					result.add(dbCol);
				}
			}
		}

		return result;
	}

	public List<DBTable> getDatabaseTables(String accountId) throws Exception
	{
		List<DBTable> result = new ArrayList<DBTable>();

		// A missing or empty account id, or an unknown account, throws
		// MiddlewareMissingResourceException; connection and listing failures are only logged, and
		// the tables collected so far are returned.
		if (accountId != null && accountId.length() != 0)
		{
			DBAccount account = (DBAccount) AddressBook.getInstance().getAccountById(accountId);
			if (account != null)
			{
				DBMedia media = (DBMedia) MediaManager.newInstace().getMediaByAccount(account);
				String errorMessage = media.getDBMediaErrorMessage();
				if (errorMessage == null)
				{
					errorMessage = "";
				}

				try
				{
					// Connects in administration mode only when not already connected; a connect
					// that still leaves it disconnected throws with the media's last error, which
					// the catch below logs.
					if (!media.isConnected())
					{
						media.setIsDuringAdministration(true);
						media.connect(account);
						if (!media.isConnected())
						{
							throw new MiddlewareException("Unable to connect to database - " + media.getLastErrorMessage());
						}
					}

					String[] tmpTablesNames = media.getDBTablesNames();
					if (tmpTablesNames != null)
					{
						// Sorted in natural String order, so uppercase names come before lowercase
						// ones; each table uses its name as both id and name.
						Arrays.sort(tmpTablesNames);
						for (int i = 0; i < tmpTablesNames.length; i++)
						{
							DBTable table = new DBTable();
							table.setId(tmpTablesNames[i]);
							table.setName(tmpTablesNames[i]);
							result.add(table);
						}

					}
				} catch (Exception e)
				{
					log.info("Failed to get Database table names for " + media.getAccount().getAccountName(), e);
				} finally
				{
					// The media is closed whether or not this call opened it, and errors from
					// closing are ignored.
					try
					{
						if (media != null)
							media.close();
					} catch (Exception e)
					{
					}
				}
			} else
			{
				throw new MiddlewareMissingResourceException("No account was found");
			}
		} else
		{
			throw new MiddlewareMissingResourceException("No account was defined");
		}

		return result;
	}
}
