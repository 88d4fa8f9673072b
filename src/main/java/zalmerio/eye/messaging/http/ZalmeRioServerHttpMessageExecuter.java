/*
 * Exchanges messages with a remote API over HTTP using Java serialization. sendMessage records the
 * message id, adds the shared session id and posts the message through sendDataObject. The posted
 * body is a presence int, then the serialized message, then its attached files. receiveMessage
 * fetches the reply with a GET and reads the same layout back, gunzipping it first when
 * compressTraffic is set. Failures are logged through writeException and turned into error state
 * on a message rather than thrown to the caller.
 */
package zalmerio.eye.messaging.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;
import zalmerio.common.messaging.http.ZalmeRioHttpMessageExecuter;
import zalmerio.common.messaging.util.MessageFileUtil;
import zalmerio.common.messaging.util.ObjectStreamFilter;

public class ZalmeRioServerHttpMessageExecuter extends ZalmeRioHttpMessageExecuter {

	public static final Logger log = Logger
			.getLogger(ZalmeRioServerHttpMessageExecuter.class);

	public ZalmeRioServerHttpMessageExecuter(ZalmeRioHttpClientCommunication comm) {
		super(comm);
	}

	@Override
	protected void writeException(String message, Exception e) {
		if (isWriteExceptions()) {
			log.error(message, e);
		}
	}

	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		messageId = msg.getMessageId();
		if (httpComm.getSessionId() != null) {
			msg.setSessionId(httpComm.getSessionId());
		}
		// Send errors are not rethrown, so the caller learns of them only through the error set on
		// msg.
		try {
			sendDataObject(msg);
		} catch (Exception e) {
			String urls = remoteApi + "?messageId=" + getMessageId()
					+ "&action=send";
			writeException("Failed to send message to " + urls, e);
			msg.setError("Failed to send message to " + urls, e);
		}

	}

	@Override
	public ZalmeRioMessage receiveMessage() {
		ZalmeRioMessage message = null;
		String url = remoteApi + "?messageId=" + getMessageId()
				+ "&action=receive&compressTraffic=" + compressTraffic;
		HttpClient httpClient = getHttpClient();
		if (httpClient == null) {
			throw new NullPointerException("missing client http for " + url);
		}
		GetMethod get = new GetMethod(url);

		try {
			httpClient.executeMethod(get);
			byte[] bytes = get.getResponseBody();
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			ObjectInputStream objIn = null;
			if (compressTraffic) {
				GZIPInputStream zis = new GZIPInputStream(in);
				objIn = new ObjectInputStream(zis);
			} else {
				objIn = new ObjectInputStream(in);
			}
			// Installed before any read so that every deserialized object passes the filter.
			objIn.setObjectInputFilter(ObjectStreamFilter.FILTER);

			// This leading int is the presence marker from the sending format; its value is not
			// checked here.
			objIn.readInt();// ignored
			message = (ZalmeRioMessage) objIn.readObject();
			// The files follow the message in the stream, so they can only be read after
			// readObject.
			MessageFileUtil.readFiles(objIn, message);
			objIn.close();
		} catch (Exception e) {
			writeException("failed to recieve message from " + url, e);
		} finally {
			// Frees the connection whether reading succeeded or failed.
			get.releaseConnection();
		}
		// Any failure above leaves message null, so callers always get a non-null message, in that
		// case one carrying an "error" property.
		if (message == null) {
			message = new ZalmeRioMessage();
			message.setProperty("error", "Unable to receive message");
		}
		return message;
	}

	public HttpClient getHttpClient() {
		// Requires httpComm to be the server-side communication type; any other type fails the
		// cast.
		return httpComm == null ? null
				: ((ZalmeRioServerHttpClientCommunication) httpComm).getClient();
	}

	@Override
	public void sendDataObject(ZalmeRioMessage msg) throws Exception {
		String urls = remoteApi + "?messageId=" + getMessageId()
				+ "&action=send";
		HttpClient httpClient = getHttpClient();
		if (httpClient == null) {
			throw new NullPointerException("missing client http for " + urls);
		}
		ByteArrayOutputStream io = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(io);
		// A null message is sent as a lone int 0; otherwise the body is int 1, then the message,
		// then its files.
		if (msg == null) {
			objOut.writeInt(0);
		} else {
			objOut.writeInt(1);
			objOut.writeObject(msg);
			MessageFileUtil.writeFiles(objOut, msg);
		}
		objOut.flush();
		objOut.close();

		String url = remoteApi + "?messageId=" + getMessageId()
				+ "&action=send";
		PostMethod post = new PostMethod(url);

		// The body is sent uncompressed even when compressTraffic is set.
		RequestEntity entity = new ByteArrayRequestEntity(io.toByteArray());
		post.setRequestEntity(entity);
		try {
			httpClient.executeMethod(post);
			// The response body is read and discarded before release; any exception here
			// propagates to sendMessage.
			post.getResponseBody();
		} finally {
			post.releaseConnection();
		}

	}

}
