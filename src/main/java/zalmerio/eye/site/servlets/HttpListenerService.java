package zalmerio.eye.site.servlets;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import zalmerio.eye.media.httplistener.HttpListenersManager;

/**
 * The ingest URL of the HTTP listeners (api/logger.jsp?token=...): each request goes to the
 * listener whose token it names.
 */
public class HttpListenerService extends HttpServlet {

	static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpListenersManager.getInstance().message(request);
	}
}
