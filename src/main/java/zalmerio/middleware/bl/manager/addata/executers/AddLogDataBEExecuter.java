/*
 * Base for back-end executors of the add-log flow, holding a lazily built AddLogModel and the log
 * id, and delegating lookups to AddLogDataHandler. On the first run it builds the model: first a
 * log browser builder, chosen from an existing log being edited or from a requested source type,
 * then add-log parameters derived from that builder. Each run hands the model to the subclass's
 * executeProcess, by default while holding the model's lock. It also maps builder and log types
 * back to a source type for edit views, and checks read access to the files a simple log points
 * at.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareForbiddenArgumantException;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.addata.AddLogDataHandler;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.ConnectionDataParams;
import zalmerio.middleware.bl.manager.addata.logparams.simple.AddFileLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.simple.SimpleAddLogParams;
import zalmerio.middleware.bl.manager.addata.pojo.FileLocation;

public abstract class AddLogDataBEExecuter extends AddDataBEExecuter
{
	public static final String ADD_LOG_CACHE_KEY = "addLogData";
	/**
	 * Source type for imported logs; updateSourceType writes it back when an imported log is
	 * edited.
	 */
	public static final String IMPORT_LOG_TYPE = "ImportLog";

	protected String logId = null;

	protected AddLogDataHandler handler = null;

	public AddLogDataBEExecuter()
	{
		setCacheKey(ADD_LOG_CACHE_KEY);
		handler = new AddLogDataHandler();
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// model is inherited; it is built only when empty and then kept, so later runs on this
		// instance reuse it while it stays set.
		AddLogModel logModel = (AddLogModel) model;
		if (logModel == null)
		{	
			logModel = createLogModel();
			model = logModel;
		}
		// Locking the model serializes runs that share it; a subclass returns false from
		// isSynchronized to skip the lock.
		if (isSynchronized())
		{
			synchronized (logModel)
			{
				return executeProcess(logModel);
			}
		} else
		{
			return executeProcess(logModel);
		}
	}

	protected boolean isSynchronized()
	{
		return true;
	}

	protected abstract Object executeProcess(AddLogModel logModel) throws Exception;

	/**
	 * The builder must come first: in the edit case, creating it can set the source type, which
	 * getSourceType then passes to createLogParams.
	 */
	protected AddLogModel createLogModel() throws Exception
	{
		AddLogModel model = new AddLogModel();

		SimpleLogBrowserBuilder builder = createLogBrowserBuilder(model);
		model.setBuilder(builder);
		model.setLogParams(createLogParams(getSourceType(), getSourceKey(), builder));

		return model;
	}

	protected void updateSelectedLog(AddLogModel model, SimpleLogBrowserBuilder builder, LogBrowsingManager lbm)
			throws Exception
	{
		// A null lbm leaves the builder and the model untouched.
		if (lbm != null)
		{
			builder.setLogBrowserManager(lbm);
			builder.setEditMode(true);

			// Any failure while loading from the log is logged and rethrown as
			// MiddlewareIllegalArgumentException with a generic message, with the original
			// exception passed along.
			try
			{
				builder.updateFromLogBrowserManager();
				builder.updateParentFolderId();
				model.setLogId(lbm.getId());
				model.setEditView(true);
			} catch (Exception e)
			{
				log.error("Failed to open log", e);
				throw new MiddlewareIllegalArgumentException("Failed to open log, please consult your system admin", e);
			}
		}
	}

	protected AddLogParams createLogParams(String sourceType, String sourceKey, SimpleLogBrowserBuilder builder)throws Exception
	{
		try
		{
			// Builds JSON holding only logSourceType and, when given, logSourceKey, and lets
			// Jackson read it into AddLogParams; defaults are applied first, then values from the
			// builder.
			ObjectMapper mapper = new ObjectMapper();
			JSONObject json = new JSONObject();
			json.put("logSourceType", sourceType);
			if (sourceKey != null)
			{
				json.put("logSourceKey", sourceKey);
			}
			String jsonStr = json.toJSONString();
			AddLogParams result = mapper.readValue(jsonStr, AddLogParams.class);
			result.initDefaults();
			result.updateFromBuilder(builder);
			return result;
		} catch (Exception e)
		{
			// Any failure is logged with its cause and rethrown as a plain Exception that names
			// only the source type.
			log.error("Failed to create defaults add log params for sourceType " + sourceType, e);
			throw new Exception("Invalid source type " + sourceType);
		}
	}

	protected LogBrowsingManager getLogBrowsingManager() throws Exception
	{
		// Loads the admin form of the log, not the online one.
		return handler.getLogBrowsingMager(getLogId(), false);
	}

	protected SimpleLogBrowserBuilder createLogBrowserBuilder(AddLogModel model) throws Exception
	{
		// A log id means editing an existing log; without one, a source type means creating a new
		// log; with neither, the request is rejected.
		if (getLogId() != null && getLogId().length() > 0)
		{
			// case 1 : edit log
			// get the log's type and fill the form
			LogBrowsingManager lbm = null;
			try
			{
				lbm = getLogBrowsingManager();
			} catch (Exception e)
			{
				log.error("Failed to load log " + getLogId(), e);
				String error = "Problem loading log configuration (" + getLogId()
						+ "). Please contact system administrator.";
				throw new MiddlewareMissingResourceException(error, e);
			}
			// The edit-permission check runs only when there is a user context; without one,
			// editing goes ahead.
			if (lbm != null)
			{
				UserContext userContext = getUserContext();
				if (userContext != null && !userContext.isModuleMemberEditable(getLogId()))
				{
					throw new MiddlewareForbiddenArgumantException("Log edit is forbidden (" + getLogId() + ")");
				}
			}

			if (lbm != null)
			{
				// REMOTE_LOG_TYPE logs are edited with the proxy builder, and any imported log
				// with the simple builder, whatever its stored type.
				String lbmType = lbm.getType();
				if (lbmType != null && lbmType.equalsIgnoreCase("REMOTE_LOG_TYPE"))
				{
					lbmType = "PROXY_LOG_TYPE";
				}
				if (lbm.isImported())
				{
					lbmType = "SIMPLE_LOG_TYPE";
				}

				SimpleLogBrowserBuilder builder = createSimpleLogBrowserBuilder(lbmType);
				if (builder != null)
				{
					updateSelectedLog(model, builder, lbm);
					updateSourceType(model, builder, lbmType);
				}

				return builder;
			} else
			{
				throw new MiddlewareMissingResourceException("Log was not defined " + getLogId());
			}
		} else if (getSourceType() != null && getSourceType().length() != 0)
		{
			// case 2 : create a new log request
			// preselect the selected type
			String type = getSourceType();
			// map the import type to the simple log type
			if (type.equalsIgnoreCase(IMPORT_LOG_TYPE))
			{
				type = "SIMPLE_LOG_TYPE";
			}

			// A new log starts from the builder's default pattern for the requested source type.
			SimpleLogBrowserBuilder builder = createSimpleLogBrowserBuilder(getSourceType());
			builder.updateWithDefaultPattern();
			return builder;
		} else
		{
			throw new MiddlewareIllegalArgumentException("sourceType parameter was not defined");
		}
	}

	protected void updateSourceType(AddLogModel model, SimpleLogBrowserBuilder builder, String type)
	{
		// Fills in a source type only while it is still unset; one that is already set is kept.
		// For example, an edited log of type ONLINE_DB_CACHE_LOG_TYPE that is not imported gets
		// "OnlineDBLog".
		if (sourceType == null || sourceType.length() == 0)
		{
			// fix source type for edit log view
			if (builder != null && builder.isImported())
			{
				setSourceType(AddLogDataBEExecuter.IMPORT_LOG_TYPE);
			}
			// case of online log
			else if (type != null && (type.equalsIgnoreCase("ONLINE_DB_LOG_TYPE") || type.equalsIgnoreCase("ONLINE_DB_CACHE_LOG_TYPE")))
			{
				setSourceType("OnlineDBLog");
			}
			else
			{
				// correct the sourceType for edit log view with builderType
				String sType = LogBrowserBuilderFactory.getBuilderTypeByLogType(type);
				// A null mapping from the factory leaves the source type unset.
				if (sType != null)
				{
					setSourceType(sType);
				}
			}
		}
	}

	protected SimpleLogBrowserBuilder createSimpleLogBrowserBuilder(String sourceType) throws Exception
	{
		// An unknown type throws MiddlewareIllegalArgumentException; a factory result that is not
		// a SimpleLogBrowserBuilder fails the cast with ClassCastException.
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType(sourceType);
		if (builder != null)
		{
			builder.setUserContext(getUserContext());
		} else
		{
			throw new MiddlewareIllegalArgumentException("Invalid sourceType " + sourceType);
		}
		
		return builder;
	}

	@Override
	public void init(BERequest request) throws Exception
	{
		super.init(request);
	}

	public String getLogId()
	{
		return logId;
	}

	/**
	 * Strips one leading "Log-", case-sensitively: "Log-42" becomes "42" while "log-42" is kept as
	 * is; null and empty values are stored unchanged.
	 */
	public void setLogId(String logId)
	{
		if (logId != null && !logId.isEmpty()) {
			String logPrefix = "Log-";
			if (logId.startsWith(logPrefix)) {
				logId = logId.substring(logPrefix.length());
			}
		}
		this.logId = logId;
	}
	
	/**
	 * Returns an empty string when every file passes or nothing is checked, as with no model, no
	 * connection params, no account id, params that are not SimpleAddLogParams, or no file list.
	 * Otherwise it returns each failing file name followed by a space, then the message, e.g.
	 * "a.log b.log have no read permission" for two failures without userData.
	 */
	protected String validatePermissions(AddLogModel model)
	{
		boolean result = false;
		StringBuilder resultMsg = new StringBuilder();
		StringBuilder filesNames = new StringBuilder();
		int failedFilesCount = 0;
		//check the read permission to the source files locations
		String accountId = null;
		if( model != null )
		{
			AddLogParams addLogParams = model.getLogParams();
			ConnectionDataParams connectionDataParams = addLogParams.getConnectionLogParams();
			if (connectionDataParams != null)
			{	
				accountId =  connectionDataParams.getAccountId();
				if(accountId != null && addLogParams != null && addLogParams instanceof SimpleAddLogParams)
				{
					SimpleAddLogParams simpleAddLogParams = (SimpleAddLogParams)addLogParams;
					AddFileLogParams addFileLogParams = simpleAddLogParams.getAddFileLogParams();
					if( addFileLogParams != null)
					{
						List<FileLocation> filesLocationsInfos = addFileLogParams.getFilesLocations();
						if(filesLocationsInfos != null)
						{
							for (FileLocation fileLocation : filesLocationsInfos)
							{
								File f = new File(fileLocation.getPath());
								// An account id of "" or "none" means the local file system: the
								// file must exist and be readable by this process.
								if (accountId.equals("") || accountId.equals("none"))
								{
									result = (f.exists() && f.canRead());
								}
								else if (!accountId.equals(""))
								{
									Account account = AddressBook.getInstance().getAccountById(accountId);
									if (account instanceof WinAuthenticationAccount)
									{
										String name = f.getName();
										File currFile = f;
										// A file name containing "{" is checked through its parent
										// directory instead.
										if (name != null && name.indexOf("{") >= 0)
										{
											currFile = f.getParentFile();
										}
										if (currFile.exists() && currFile.canRead())
										{
											result = true;
										} 
										else
										{
											// When the path is not readable locally, access is
											// tried by connecting through the Windows-auth media
											// at that path; an exception from connect is ignored.
											WinAuthenticationAccount acc = (WinAuthenticationAccount)account;
											//try with specific media for win auth account
											WinAuthenticationMedia authMedia = (WinAuthenticationMedia) MediaManager.newInstace().getMediaByAccount(acc);
											if (authMedia != null)
											{
												authMedia.setPath(currFile.getAbsolutePath());
												try
												{
													result = authMedia.connect(acc);
												} 
												catch (Exception e)
												{
												}
												finally
												{
													if (authMedia != null)
													{
														// A successful connection is closed with
														// close(true), a failed one with close().
														if (result)
														{
															authMedia.close(true);
														}
														else
														{
															authMedia.close();
														}
													}
												}
											} 
											else
											{
												result = false;
											}
										}
									} 
									else if (account instanceof TelnetAccount)
									{
										TelnetAccount sshAccount = (TelnetAccount)account;
										TelShManager sshMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(sshAccount);
										if (sshMedia != null)
										{
											String name = f.getName();
											// Permissions are checked on a directory, which is the
											// file's own path when f is a directory and otherwise
											// its parent, with backslashes turned into forward
											// slashes; a null message from validateFilePermissions
											// means access is granted.
											String path = f.isDirectory() ? f.getPath() : f.getParent();
											path = path.replaceAll("\\\\", "/");
											String message = "";
											sshMedia.setAccount(sshAccount);
											try
											{
												boolean isConnected = sshMedia.isConnected();
												if (!isConnected)
												{
													isConnected = sshMedia.connect();
													if (isConnected)
													{
														message = sshMedia.validateFilePermissions(path, name);
														result = (message == null);
													} 
													else
													{
														result = false;
													}
												} else
												{
													message = sshMedia.validateFilePermissions(path, name);
													result = (message == null);
												}
											}
											catch (Exception e)
											{
											}
											finally
											{
												// The media is closed after the check, whether it
												// was already connected or was connected here.
												if (sshMedia != null)
												{
													sshMedia.close();
												}
											}
										}
										else
										{
											result = false;
										}
									}
									else if (account instanceof HDFSAccount)
									{
										// HDFS and external accounts pass without any check, and
										// any other account type fails.
										result = true;
									}
									else if (account instanceof ExternalAccount)
									{
										result = true;
									}
									else
									{
										result = false;
									}
								}
								// Each failing file adds its name and counts toward choosing the
								// singular or plural message.
								if (!result)
								{
									filesNames.append(f.getName()+ " ");
									failedFilesCount++;
								}
							}
						}
					}
				}
			}
		}
		if (filesNames.length() > 0)
		{
			resultMsg.append(filesNames.toString());
			String msgKey = null;
			String msgContent = null;
			if (failedFilesCount == 1)
			{
				msgKey = "manager.pages.get_data.raw_sample.no_permission_sin";
				msgContent = "has no read permission";
			} else
			{
				msgKey = "manager.pages.get_data.raw_sample.no_permission_mul";
				msgContent = "have no read permission";
			}
			// With userData, the dictionary phrase for the key replaces the English fallback.
			if (userData != null)
			{
				msgContent = this.userData.getLocalizationService().getZalmeRioDictionary().getDictionaryPhrase(msgKey);
			}
			resultMsg.append(msgContent);
		}
		return resultMsg.toString();
	}
}
