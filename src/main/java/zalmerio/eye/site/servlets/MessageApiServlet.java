package zalmerio.eye.site.servlets;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.http.HttpCommunicationManager;
import zalmerio.common.messaging.util.MessageFileUtil;
import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

/**
 * Serves message/messageApi.jsp: action=send takes a message of ZalmeRioHttpMessageExecuter and hands it
 * to its handler, action=receive answers the handler's response for the same messageId, and any other
 * call (api=...) is a JSON api call of ZalmeRioMessageManager.
 */
public class MessageApiServlet extends HttpServlet {

	static final long serialVersionUID = 4618047516378392113L;

	protected Logger log = Logger.getLogger(MessageApiServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter("action");
		if ("send".equals(action)) {
			send(request);
		} else if ("receive".equals(action)) {
			receive(request, response);
		} else {
			// the session a JSP page has by default
			request.getSession();
			response.setContentType("application/json; charset=UTF-8");
			response.getWriter().write(ZalmeRioMessageManager.getInstance().runJsonApiMessage(request));
		}
	}

	protected void send(HttpServletRequest request) throws IOException {
		String messageId = request.getParameter("messageId");
		ObjectInputStream objIn = new ObjectInputStream(request.getInputStream());
		objIn.setObjectInputFilter(ObjectStreamFilter.FILTER);
		if (objIn.readInt() == 0) {
			return;
		}
		ZalmeRioMessage message;
		try {
			message = (ZalmeRioMessage) objIn.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Failed to read message " + messageId, e);
		}
		MessageFileUtil.readFiles(objIn, message);
		MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
		if (handler == null) {
			return;
		}
		try {
			handler.messageArrived(message);
		} catch (Exception e) {
			log.error("Handler failed to prepare the response for " + message.getHandlerKey(), e);
			ZalmeRioMessage error = new ZalmeRioMessage();
			error.setError("Handler failed to prepare the response");
			handler.setResponse(error);
		}
		HttpCommunicationManager.getInstance().addHandler(messageId, handler);
	}

	protected void receive(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String messageId = request.getParameter("messageId");
		MessageConsumerHandler handler = HttpCommunicationManager.getInstance().getHandler(messageId);
		HttpCommunicationManager.getInstance().removeHandler(messageId);
		ZalmeRioMessage message = handler == null ? null : handler.getResponse();
		if (message == null) {
			message = new ZalmeRioMessage();
			message.setError("Handler is null for message " + messageId);
		}
		response.setContentType("application/octet-stream");
		OutputStream out = response.getOutputStream();
		if (!"false".equals(request.getParameter("compressTraffic"))) {
			out = new GZIPOutputStream(out);
		}
		ObjectOutputStream objOut = new ObjectOutputStream(out);
		objOut.writeInt(1);
		objOut.writeObject(message);
		MessageFileUtil.writeFiles(objOut, message);
		objOut.close();
	}
}
