/*
 * Forwards log messages to a remote account over a messaging connection. init reads the account id
 * (under remoteZalmerioAccountId, else accountId), the token and the source id from the JSON
 * settings, resolves the account through AddressBook and opens the connection kept in comm.
 * preSend then records lbmId from the request's XPLG_META object. Each non-empty message given to
 * internalForwardData is sent at once as a one-packet wrapper, together with the source id, the
 * token and a ForwardedLogInfo built fresh for lbmId; commit sends whatever packets the held
 * wrapper contains. Forwarding relies on init having set comm, and on lbmId having been set
 * beforehand by preSend or setLbmId.
 */
package zalmerio.eye.data.forwarders.impl.zalmerio;

import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardPreSendResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.messaging.ZalmerioMessageClient;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.data.forwarders.ZalmerioForwardedDataResponse;
import zalmerio.eye.data.store.collection.DataPacketsWrapper;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.data.forwarding.ZalmerioDataForwarderProducerHandler;
import zalmerio.eye.remote.RemoteApiHelper;

/**
 * Sends log data to a remote ZalmeRio account as messages built from the source id, the token and
 * the log's metadata.
 */
public class ZalmerioDataForwarder extends AbstractDataForwarder {

	public static final String SOURCE_ID_JSON_KEY = "sourceId";
	public static final String TOKEN_JSON_KEY = "token";
	/**
	 * This account id key is checked first; when it is absent, init and verify fall back to the
	 * accountId key.
	 */
	public static final String REMOTE_ZALMERIO_ACCOUNT_ID_JSON_KEY = "remoteZalmerioAccountId";
	public static final String NEW_REMOTE_ZALMERIO_ACCOUNT_ID_JSON_KEY = "accountId";

	protected String sourceId = null;
	protected String token = null;
	protected String lbmId = null;
	protected ForwardedLogInfo forwardedLogInfo = null;
	protected RemoteXplgAccount remoteXplgAccount = null;
	protected ZalmeRioClientCommunication comm = null;
	protected DataPacketsWrapper dataPacketsWrapper = null;
	protected long dataPacketsLength = 0;
	protected DataSourceResultDataPacket lastDsrDataPacket = null;
	protected long DS_RESULTS_BUFFER_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.maxDsResultsBufferSize", 500 * 1024);
	protected static final Logger log = Logger.getLogger(ZalmerioDataForwarder.class);

	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		// Errors are collected as messages on the response, and init reports failure only through
		// them; the result of commonInit is the starting value of the running success flag.
		ForwarderInitResponse response = new ForwarderInitResponse();
		this.initRequest = initRequest;
		boolean initOk = commonInit(initRequest, response);
		if (initRequest != null) {
			// the settings may be nested under "configuration" or given at the top level
			this.configuration = (JSONObject) initRequest.get("configuration");
			if (this.configuration == null) {
				this.configuration = initRequest;
			}
			if (this.configuration != null) {
				String remoteZalmerioAccountId = getJsonConfigurationValue(configuration, REMOTE_ZALMERIO_ACCOUNT_ID_JSON_KEY, null);
                if(remoteZalmerioAccountId == null) {
                    remoteZalmerioAccountId = getJsonConfigurationValue(configuration, NEW_REMOTE_ZALMERIO_ACCOUNT_ID_JSON_KEY, null);
                }
				if (remoteZalmerioAccountId == null) {
					response.addErrorMessage("Remote Zalmerio account id is NULL");
					initOk = false;
				} else {
					// The id must resolve to a RemoteXplgAccount; any other account type, or no
					// account at all, is reported as missing.
					Account acc = AddressBook.getInstance().getAccountById(remoteZalmerioAccountId);
					if (acc instanceof RemoteXplgAccount) {
						this.token = getJsonConfigurationValue(configuration, TOKEN_JSON_KEY, null);
						this.remoteXplgAccount = (RemoteXplgAccount) acc;
						// This can be null if the account is disabled or the connection fails.
						// Init reports an error in that case.
						this.comm = getZalmerioClientCommunication();
						if (this.comm == null) {
							response.addErrorMessage("Failed to connect to remote Zalmerio account " + remoteZalmerioAccountId);
							initOk = false;
						}
					} else {
						response.addErrorMessage("No remote Zalmerio account exists for id " + remoteZalmerioAccountId);
						initOk = false;
					}
				}
				// The source id is read only when every earlier step succeeded, so a failed
				// account lookup or connection leaves it null and adds no second error.
				if (initOk) {
					this.sourceId = getJsonConfigurationValue(configuration, SOURCE_ID_JSON_KEY, null);
					if (this.sourceId == null) {
						response.addErrorMessage("Source id is NULL");
						initOk = false;
					}
				}
			}
		}
		this.initialized = true;
		return response;
	}

	protected ZalmeRioClientCommunication getZalmerioClientCommunication() {
		// A missing or disabled account yields null without trying to connect.
		if (remoteXplgAccount != null && remoteXplgAccount.isEnabled()) {
			Properties prop = new Properties();
			prop.setProperty("host", remoteXplgAccount.getHostName());
			prop.setProperty("port", remoteXplgAccount.getHttpPort());
			prop.setProperty("context", remoteXplgAccount.getContext());
			prop.setProperty("protocol", remoteXplgAccount.getConType());
			// Credentials are added only when both are present; an account with a user name but no
			// password connects with neither.
			if (remoteXplgAccount.getUserName() != null && remoteXplgAccount.getPwd() != null) {
				prop.setProperty("user", remoteXplgAccount.getUserName());
				prop.setProperty("password", remoteXplgAccount.getPwd());
			}
			prop.setProperty("compressTraffic", "true");
			ZalmerioClientManager clientMgr = new ZalmerioClientManager();
			ZalmerioMessageClient zalmerioClient = null;
			// Creation, the cast and connect all sit in one try, so a failure in any of them is
			// logged and turned into a null result instead of an exception.
			try {
				zalmerioClient = (ZalmerioMessageClient) clientMgr.createClient(prop);
				zalmerioClient.connect();
				return zalmerioClient.getComm();
			} catch (Exception e) {
				log.error("Failed to create client communication to " + remoteXplgAccount.getAccountName(), e);
				return null;
			}
		} else
			return null;

	}

	protected boolean verifyConnection() throws Exception {
		if (remoteXplgAccount != null) {
			RemoteApiHelper.verifyRegisterRemote(remoteXplgAccount);
		}
		return false;
	}

	/**
	 * Binds the new wrapper to the lbmId current at the time of the call; while lbmId is still
	 * unset, the wrapper gets null.
	 */
	protected DataPacketsWrapper createDataPacketsWrapper() {
		return new DataPacketsWrapper(this.lbmId);
	}

	protected DataPacketsWrapper createDataPacketsWrapper(int status) {
		return new DataPacketsWrapper(this.lbmId, status);
	}

	@Override
	public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception {
		// A failed check from the base class is passed back unchanged and lbmId is left as it was;
		// a null request likewise keeps the previous lbmId.
		ForwardPreSendResponse forwardPreSendResponse = super.preSend(preSendRequest);
		if (!forwardPreSendResponse.isOK()) {
			return forwardPreSendResponse;
		}
		if (preSendRequest == null) {
			return forwardPreSendResponse;
		}
		this.lbmId = (String) ((JSONObject) preSendRequest.get("XPLG_META")).get("lbmId");
		return forwardPreSendResponse;
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();
		if (configuration != null) {
			String remoteZalmerioAccountId = getJsonConfigurationValue(configuration, REMOTE_ZALMERIO_ACCOUNT_ID_JSON_KEY, null);
			if (remoteZalmerioAccountId == null) {
				remoteZalmerioAccountId = getJsonConfigurationValue(configuration, NEW_REMOTE_ZALMERIO_ACCOUNT_ID_JSON_KEY, null);
			}
			if (remoteZalmerioAccountId == null || remoteZalmerioAccountId.length() == 0 || remoteZalmerioAccountId.equals("none")) {
				response.addErrorMessage("Remote Zalmerio account was not supplied");
			} else {
				Account acc = AddressBook.getInstance().getAccountById(remoteZalmerioAccountId);
				if (!(acc instanceof RemoteXplgAccount)) {
					response.addErrorMessage("No remote Zalmerio account exists for id " + remoteZalmerioAccountId);
				}
			}
			String token = getJsonConfigurationValue(configuration, TOKEN_JSON_KEY, null);
			if (token == null || token.length() == 0) {
				response.addErrorMessage("Token was not supplied");
			}
			String sourceId = getJsonConfigurationValue(configuration, SOURCE_ID_JSON_KEY, null);
			if (sourceId == null || sourceId.length() == 0) {
				response.addErrorMessage("Source id was not supplied");
			}
		}
		return response;
	}

	@Override
	public String getName() {
		return "zalmerio";
	}

	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception {
		// The status is set to OK up front, so a null or empty message sends nothing and still
		// returns OK, while an exception from sending propagates to the caller.
		ZalmerioForwardedDataResponse response = new ZalmerioForwardedDataResponse();
		response.setStatusOk();

		String message = data.getMessage();
		if (message != null && message.length() > 0) {
			StringDataPacket dp = new StringDataPacket();
			dp.setStringValue(message);
			DataPacketsWrapper dataPacketsWrapper = this.createDataPacketsWrapper();
			dataPacketsWrapper.addDataPacket(dp);
			// A new ForwardedLogInfo is built for every message, so each send repeats the
			// LogsManager and browsing-manager lookups done in its constructor.
			ZalmerioDataForwarderProducerHandler handler = new ZalmerioDataForwarderProducerHandler(this.sourceId, this.token, new ForwardedLogInfo(this.lbmId),dataPacketsWrapper);

			// Each send gets its own executer from the shared connection.
			ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
		}

		return response;
	}

	@Override
	public boolean commit() throws Exception {
		// the messages went out one by one as they came; only packets held in the wrapper are left to send
		if (this.dataPacketsWrapper == null || this.dataPacketsWrapper.getSize() == 0) {
			// A null or empty held wrapper means nothing is left to send, which still counts as a
			// successful commit.
			return true;
		}
		ZalmerioDataForwarderProducerHandler handler = new ZalmerioDataForwarderProducerHandler(this.sourceId, this.token, new ForwardedLogInfo(this.lbmId), this.dataPacketsWrapper);

		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		// The sent wrapper is replaced by an empty one for the current lbmId, so the next commit
		// does not send the same packets again.
		this.dataPacketsWrapper = createDataPacketsWrapper();
		return true;
	}

	@Override
	public boolean close() {
		return true;
	}

	public String getLbmId() {
		return lbmId;
	}

	/**
	 * Sets the id used for later wrappers and ForwardedLogInfo objects, as preSend does from its
	 * request.
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

}
