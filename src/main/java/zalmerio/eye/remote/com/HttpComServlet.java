package zalmerio.eye.remote.com;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreCollectionAdapterRequest;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreDataSourceReaderHelper;
import zalmerio.eye.remote.RemoteSessionMgr;
import zalmerio.eye.remote.Session;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationDataRequest;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationServer;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;

/**
 * The peer side of HttpComManager and RemoteApiHelper. api/logInApi.jsp keeps the object posted
 * before a command in the caller's remote session under its request id; api/logapi.jsp runs a
 * command on the objects of the remote session (the log's builder and data source, a search, an
 * aggregation, a store reader, a search computation) and answers an int status (0 when it ran)
 * followed by the command's result; api/logConfApi.jsp answers the log list, a log's verification,
 * its configuration file and its filters. Answers are gzipped when the caller asks
 * compressTraffic=true.
 */
public class HttpComServlet extends HttpServlet {

	static final long serialVersionUID = 4218863620870235411L;

	protected static Logger log = Logger.getLogger(HttpComServlet.class);

	public static final String LOG_ID = "logId";
	public static final String USE_ONLINE_DS = "useOnlineDs";
	public static final String LBM = "lbm";
	public static final String SEARCH_ADAPTER = "searchAdapter";
	public static final String SEARCH_COMPUTATION = "searchComputation";

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		if (path.endsWith("logInApi.jsp")) {
			receiveDataObject(request);
			return;
		}
		response.setContentType("application/octet-stream");
		OutputStream os = response.getOutputStream();
		if ("true".equals(request.getParameter("compressTraffic"))) {
			os = new GZIPOutputStream(os);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(os)) {
			if (path.endsWith("logConfApi.jsp")) {
				runConfCommand(request, out);
			} else {
				runCommand(request, out);
			}
		}
	}

	/**
	 * The body is an int followed by the object, which the command of the same request id takes.
	 */
	protected void receiveDataObject(HttpServletRequest request) throws IOException {
		Session session = RemoteSessionMgr.getInstance().getSession(request.getParameter("sessionId"));
		if (session == null) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(request.getInputStream())) {
			in.setObjectInputFilter(ObjectStreamFilter.FILTER);
			in.readInt();
			Object obj = in.readObject();
			if (session != null) {
				session.registerObject(request.getParameter("requestId"), obj);
			}
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	protected void runCommand(HttpServletRequest request, ObjectOutputStream out) throws IOException {
		String command = request.getParameter("command");
		String data = request.getParameter("data");
		Object result;
		try {
			if ("registerSession".equals(command)) {
				Session session = new Session();
				session.registerObject(LOG_ID, request.getParameter("logId") == null ? "" : request.getParameter("logId"));
				session.registerObject(USE_ONLINE_DS, Boolean.valueOf(request.getParameter("useOnlineDs")));
				result = RemoteSessionMgr.getInstance().registerSession(session);
			} else if ("unregisterSession".equals(command)) {
				Session session = RemoteSessionMgr.getInstance().getSession(data);
				if (session != null) {
					ProxyStoreDataSourceReaderHelper.close(session);
					dispose(session);
				}
				result = Boolean.valueOf(RemoteSessionMgr.getInstance().unregisterSsesion(data));
			} else {
				Session session = RemoteSessionMgr.getInstance().getSession(request.getParameter("sessionId"));
				if (session == null) {
					throw new IllegalStateException("No remote session " + request.getParameter("sessionId"));
				}
				String requestId = request.getParameter("requestId");
				Object dataObj = session.getObject(requestId);
				session.unregisterObject(requestId);
				result = runCommand(session, command, data, dataObj);
			}
		} catch (Exception e) {
			log.error("Failed to run remote command " + command, e);
			out.writeInt(1);
			return;
		}
		out.writeInt(0);
		out.writeObject(result);
	}

	protected Object runCommand(Session session, String command, String data, Object dataObj) throws Exception {
		switch (command) {
		// the log's data source
		case "next":
			return getDataSource(session).next();
		case "prev":
			return getDataSource(session).prev();
		case "goToByRef":
			getDataSource(session).goToByRef((DataReference) dataObj);
			return null;
		case "getRef":
			return getDataSource(session).getRef();
		case "getMedianRef":
			List refs = (List) dataObj;
			return getDataSource(session).getMedianRef((DataReference) refs.get(0), (DataReference) refs.get(1));
		case "goStart":
			getDataSource(session).goStart();
			return null;
		case "goEnd":
			getDataSource(session).goEnd();
			return null;
		case "update":
			getDataSource(session).update();
			return null;
		case "getDataRefComparator":
			return getDataSource(session).getDataRefComparator();
		case "getDataReferenceBuilder":
			return getDataSource(session).getDataReferenceBuilder();
		case "getDataReference":
			return getDataSource(session).getDataReferenceBuilder().getDataReference();
		case "getTitle":
			return getDataSource(session).getDataReferenceBuilder().getTitle();
		case "getJobStatus":
			return getDataSource(session).getJobStatus();
		case "setTotalDataSource":
			getDataSource(session).setTotalDataSource(Integer.parseInt(data));
			return null;
		case "getDataViewMode":
			return Integer.valueOf(getDataSource(session).getDataViewMode());
		case "setDataViewMode":
			getDataSource(session).setDataViewMode(Integer.parseInt(data));
			return null;
		case "readLines":
			return readLines(getLogBrowsingManager(session), data);
		// the log's builder
		case "getCurrentReference":
			return getDataBuilder(session).getCurrentReference();
		case "getDataBuilderReference":
			return getDataBuilder(session).getDataBuilderReference();
		case "getLinearRecords":
			return getDataBuilder(session).getLinearRecords((LinearDataQuery) dataObj);
		case "getRecordsFromData":
			return getDataBuilder(session).getRecordsFromData(dataObj);
		case "getRecordsFromStringData":
			return getDataBuilder(session).getRecordsFromStringData((String) dataObj);
		case "getRecordsFromStringDataWithRef":
			List strAndRef = (List) dataObj;
			return getDataBuilder(session).getRecordsFromStringData((String) strAndRef.get(0), (DataReference) strAndRef.get(1));
		case "goTo":
			getDataBuilder(session).goTo((DataReference) dataObj);
			return null;
		case "goToDataBuilderReference":
			getDataBuilder(session).goToDataBuilderReference((DataReference) dataObj);
			return null;
		case "reset":
			getDataBuilder(session).reset();
			return null;
		case "cancel":
			getDataBuilder(session).cancel();
			return null;
		case "dispose":
			dispose(session);
			return null;
		// search, aggregation and search computation of the log
		case "search":
			SearchAdapter adapter = SearchEngineManager.getInstance().getDefaultSearchAdapter();
			session.registerObject(SEARCH_ADAPTER, adapter);
			return adapter.search((SearchQuery) dataObj);
		case "stopSearch":
			SearchAdapter running = (SearchAdapter) session.getObject(SEARCH_ADAPTER);
			if (running != null) {
				running.cancel();
			}
			return null;
		case "isIndexed":
			return Boolean.valueOf(SearchEngineManager.getInstance().getDefaultSearchAdapter().isIndexed(new IndexedObject(getLogId(session))));
		case "getAggResults":
			AggregationManager mgr = new AggregationManager((LogAggregationConf) dataObj);
			mgr.aggregate(false, true);
			return mgr.getTaresult();
		case "runSearchComputation":
			ProxySearchComputationServer computation = new ProxySearchComputationServer();
			computation.init((ProxySearchComputationDataRequest) dataObj);
			session.registerObject(SEARCH_COMPUTATION, computation);
			computation.update();
			return computation.getResponse();
		case "getSearchComputationStatus":
			ProxySearchComputationServer last = (ProxySearchComputationServer) session.getObject(SEARCH_COMPUTATION);
			return last == null ? null : last.getStatusInformation();
		// the collected data of the log
		case "initCollection":
			return ProxyStoreDataSourceReaderHelper.initCollection((ProxyStoreCollectionAdapterRequest) dataObj, session);
		case "nextWrapper":
			return ProxyStoreDataSourceReaderHelper.nextWrapper((StoreDataSourceReaderRequest) dataObj, session);
		case "closeStoreReader":
			ProxyStoreDataSourceReaderHelper.close(session);
			return null;
		// the logs of this server
		case "getLastLogModification":
			return Long.valueOf(SiteManagment.getAdminInstance().getLastLogModification());
		default:
			throw new IllegalArgumentException("Unknown command " + command);
		}
	}

	/**
	 * The data is "number;forward": that many lines of the log read from its start (or end), as
	 * the log's administration reads them.
	 */
	protected List readLines(LogBrowsingManager lbm, String data) {
		String[] args = data.split(";");
		return new ArrayList<String>(Arrays.asList(LogAdminHelper.readLines(lbm, Integer.parseInt(args[0]), Boolean.parseBoolean(args[1]), true)));
	}

	protected String getLogId(Session session) {
		return (String) session.getObject(LOG_ID);
	}

	/**
	 * The session's log, loaded once per session with the online or the stored data source, as the
	 * caller registered.
	 */
	protected LogBrowsingManager getLogBrowsingManager(Session session) throws Exception {
		LogBrowsingManager lbm = (LogBrowsingManager) session.getObject(LBM);
		if (lbm == null) {
			String logId = getLogId(session);
			LbmRequest lbmRequest = Boolean.TRUE.equals(session.getObject(USE_ONLINE_DS)) ? LogsManager.getInstance().getLoadOnlineLbmRequest()
					: LogsManager.getInstance().getLoadOfflineLbmFromFileRequest();
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
			if (lbm == null) {
				throw new IllegalArgumentException("No log " + logId);
			}
			session.registerObject(LBM, lbm);
		}
		return lbm;
	}

	protected LinearDataBuilder getDataBuilder(Session session) throws Exception {
		return getLogBrowsingManager(session).getLinearDataBuilder();
	}

	protected LinearDataSource getDataSource(Session session) throws Exception {
		return getDataBuilder(session).getLinearDataSource();
	}

	protected void dispose(Session session) {
		LogBrowsingManager lbm = (LogBrowsingManager) session.getObject(LBM);
		if (lbm != null) {
			session.unregisterObject(LBM);
			lbm.getLinearDataBuilder().dispose();
		}
	}

	/**
	 * getLogList answers the number of logs and then each log's member; logVerification answers
	 * whether the log is there for the user; getConfiguration the size and bytes of the log's
	 * configuration file; getFilterManager the log's filters. With security on, the user and
	 * password must log in (else the list size is -1 and no log is verified).
	 */
	protected void runConfCommand(HttpServletRequest request, ObjectOutputStream out) throws IOException {
		String command = request.getParameter("command");
		String logId = request.getParameter("logId");
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			if ("getLogList".equals(command) || "logVerification".equals(command)) {
				boolean secured = ZalmerioSecurityManager.getInstance().isEnabled();
				UserContext userContext = secured ? login(request) : null;
				if ("logVerification".equals(command)) {
					ModuleMember mm = logId == null ? null : mgmt.getModuleMember(logId);
					out.writeBoolean((!secured || userContext != null) && mm != null && SiteAdministrator.TYPE_LOG.equals(mm.getType())
							&& (userContext == null || userContext.isModuleMemberVisible(mm)));
				} else if (secured && userContext == null) {
					out.writeInt(-1);
				} else {
					ModuleMember[] logs = mgmt.getAllLogBrowsersIds(userContext, false);
					String applicationId = request.getParameter("applicationId");
					if (applicationId != null && applicationId.length() > 0) {
						List appLogIds = HealthViewModelHelper.getApplicationLogIds(userContext, applicationId);
						HashSet ids = appLogIds == null ? new HashSet() : new HashSet(appLogIds);
						List<ModuleMember> appLogs = new ArrayList<ModuleMember>();
						for (ModuleMember mm : logs) {
							if (ids.contains(mm.getId())) {
								appLogs.add(mm);
							}
						}
						logs = appLogs.toArray(new ModuleMember[appLogs.size()]);
					}
					out.writeInt(logs.length);
					for (ModuleMember mm : logs) {
						out.writeObject(mm);
					}
				}
			} else if ("getConfiguration".equals(command)) {
				File f = mgmt.getLogBrowserConfigFile(logId);
				byte[] bytes = Files.readAllBytes(f.toPath());
				out.writeInt(bytes.length);
				out.write(bytes);
			} else if ("getFilterManager".equals(command)) {
				LogBrowsingManager lbm = mgmt.getLogBrowserManager(logId);
				out.writeObject(lbm == null ? null : lbm.getFilterManager());
			} else {
				throw new IllegalArgumentException("Unknown command " + command);
			}
		} catch (Exception e) {
			log.error("Failed to run remote configuration command " + command + " for log " + logId, e);
			throw new IOException(e);
		}
	}

	/**
	 * The context of the user and password of the request, null when they do not log in.
	 */
	protected UserContext login(HttpServletRequest request) throws Exception {
		UserSecurity user = WebSecurityManager.getInstance().autenticate(request.getParameter("user"), request.getParameter("password"));
		if (user == null) {
			return null;
		}
		UserContext userContext = new UserContext();
		userContext.setUser(user);
		return userContext;
	}
}
