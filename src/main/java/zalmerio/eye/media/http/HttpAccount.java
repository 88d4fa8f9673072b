/*
 * Account type for HTTP sources whose only setting is a URL. The URL is stored in the url
 * attribute of its XML element along with the class key.
 */
package zalmerio.eye.media.http;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

public class HttpAccount extends Account {

    public static String URL_ATT = "url";

    public static final String TYPE_HTTP = "http";

    protected URL url = null;

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // url must be set first, because a null url makes toString throw a NullPointerException.
        elem.setAttribute(HttpAccount.URL_ATT, url.toString());
        elem.setAttribute("classKey", "zalmerio.eye.media.http.HttpAccount");
        return elem;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        String urlstr = elem.getAttribute(HttpAccount.URL_ATT);
        // A missing or malformed url attribute is swallowed, leaving url unchanged; on a new
        // account it stays null.
        try {
            url = new URL(urlstr);
        } catch (Exception e) {

        }
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL _url) {
        url = _url;
    }

    @Override
    public String getType() {
        return TYPE_HTTP;
    }

    @Override
    public String getTypeForDisplay() {
        return "HTTP";
    }

}
