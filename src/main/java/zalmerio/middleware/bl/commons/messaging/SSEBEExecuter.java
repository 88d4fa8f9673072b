/*
 * Opens or joins a server-sent events channel for the calling session and answers with an
 * SSERegisterResponse. The channel key is the user's uid, or the request's subscriberId when there
 * is no user data. A request that carries an event sink becomes the session's master: its SSEInfo
 * is stored in the session cache under sseInfo and subscribed, and the previous sink is closed if
 * it is still open. A request without a sink only registers against the stored one, and fails if
 * there is none or it is closed. Each successful path ends by submitting an init message to the
 * channel.
 */
package zalmerio.middleware.bl.commons.messaging;

import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.util.pubsub.SSEInfo;
import zalmerio.middleware.util.pubsub.SSEUtil;

public class SSEBEExecuter extends BEExecuter {
	protected SseEventSink eventSink = null;
	protected Sse sse = null;
	protected String subscriberId = null;

	public SSEBEExecuter() {
		super();
	}

	public SSEBEExecuter(SseEventSink eventSink, Sse sse) {
		super();

		this.eventSink = eventSink;
		this.sse = sse;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Start sse from client : " + getSubscriberId(), AuditActionType.VIEW,
				AuditActionContext.GENERAL);
	}

	@Override
	protected Object executeProcess() throws Exception {
		UserData userData = getUserData();

		// With user data the uid replaces subscriberId as the key, so a user with an empty uid
		// fails below even when subscriberId is set.
		String key = subscriberId;
		if (userData != null) {
			key = userData.getUid();
		}

		if (StringUtil.isEmpty(key)) {
			throw new Exception("Starting sse without subscriberId");
		}
		SSEInitMessage initMessage = new SSEInitMessage();
		initMessage.setSubscriberId(subscriberId);
		SSEInfo sseInfo = null;
		if (userData != null) {
			initMessage.setChannelId(key);
			// SSEInfo left by an earlier request in this session, or null on the first connection.
			SSEInfo prevSse = (SSEInfo) userData.getSessionCache().get("sseInfo");

			if(eventSink!=null){
				// A new sink replaces the session's previous one: the old sink is closed, so its
				// subscriber cancels, and the new sink gets an SSEInfo and a subscription of its own.
				if (prevSse != null) {
					SseEventSink prevEventSink = prevSse.getEventSink();
					if (!prevEventSink.isClosed()) {
						prevEventSink.close();
					}
					sseInfo = new SSEInfo(eventSink, sse);
					sseInfo.setMasterSubscriberId(getSubscriberId());
					userData.getSessionCache().put("sseInfo", sseInfo);
					SSEUtil.subscribe(key, sseInfo);
					initMessage.setMessage("subscribe sse update");
				}
				else {
					sseInfo = new SSEInfo(eventSink, sse);
					sseInfo.setMasterSubscriberId(getSubscriberId());
					userData.getSessionCache().put("sseInfo", sseInfo);
					SSEUtil.subscribe(key, sseInfo);
					initMessage.setMessage("subscribe sse create");
				}
				initMessage.setMaster(true);
			}
			else {
				// no event sink in this request: register against the one already stored in the session
				if(prevSse==null){
					// Fails with a null master id when the session has no stored sink, and with
					// the stored master id when that sink is already closed.
					return new SSERegisterResponse(false, getSubscriberId(), null);
				} else if (prevSse.getEventSink().isClosed()){
					return new SSERegisterResponse(false, getSubscriberId(), prevSse.getMasterSubscriberId());
				}
				sseInfo = prevSse;
				initMessage.setMessage("subscribe register");
			}
		}

		// Without user data the init message has no channel id or message text and goes to the key
		// taken from subscriberId.
		SSEUtil.submit(key, initMessage, subscriberId, "init");

		// The master id is this request's subscriberId after creating or replacing a sink, the
		// stored one after registering, and null without user data.
		return new SSERegisterResponse(true, getSubscriberId(),
				sseInfo != null ? sseInfo.getMasterSubscriberId() : null);
	}

	public SseEventSink getEventSink() {
		return eventSink;
	}

	public void setEventSink(SseEventSink eventSink) {
		this.eventSink = eventSink;
	}

	public Sse getSse() {
		return sse;
	}

	public void setSse(Sse sse) {
		this.sse = sse;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

}
