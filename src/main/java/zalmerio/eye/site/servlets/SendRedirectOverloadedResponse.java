package zalmerio.eye.site.servlets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Response wrapper whose sendRedirect always sends the browser to an https URL: a relative location
 * is made absolute on the request's host, and an http location is switched to https. Used when the
 * server sits behind an https front end but sees plain http requests.
 */
public class SendRedirectOverloadedResponse extends HttpServletResponseWrapper {

  private static final Logger log = Logger.getLogger(SendRedirectOverloadedResponse.class);

  private static final String HTTP_PREFIX = "http://";
  private static final String HTTPS_PREFIX = "https://";

  private HttpServletRequest request;

  public SendRedirectOverloadedResponse(HttpServletRequest request, HttpServletResponse response) {
    super(response);
    this.request = request;
  }

  @Override
  public void sendRedirect(String location) throws IOException {
    String httpsLocation = toHttpsLocation(location);
    if (log.isDebugEnabled()) {
      log.debug("Redirecting " + location + " to " + httpsLocation);
    }
    super.sendRedirect(httpsLocation);
  }

  protected String toHttpsLocation(String location) {
    if (location == null) {
      return null;
    }
    if (location.regionMatches(true, 0, HTTPS_PREFIX, 0, HTTPS_PREFIX.length())) {
      return location;
    }
    if (location.regionMatches(true, 0, HTTP_PREFIX, 0, HTTP_PREFIX.length())) {
      return HTTPS_PREFIX + location.substring(HTTP_PREFIX.length());
    }
    // A location with another scheme (e.g. mailto:) is left as it is.
    int colon = location.indexOf(':');
    int slash = location.indexOf('/');
    if (colon > 0 && (slash == -1 || colon < slash)) {
      return location;
    }
    if (location.startsWith("//")) {
      return "https:" + location;
    }

    StringBuilder sb = new StringBuilder(HTTPS_PREFIX);
    sb.append(request.getServerName());
    if (location.startsWith("/")) {
      sb.append(location);
    } else {
      // Relative to the folder of the requested URI.
      String uri = request.getRequestURI();
      int lastSlash = uri == null ? -1 : uri.lastIndexOf('/');
      sb.append(lastSlash >= 0 ? uri.substring(0, lastSlash + 1) : "/");
      sb.append(location);
    }
    return sb.toString();
  }
}
