/*
 * Lists the listeners with ids below 100 for display. Syslog TCP and UDP listeners show the server
 * host and their port, and HTTP listeners show a full logger URL that includes the account token.
 * Other listener types are skipped. A fixed Log Stash entry is always appended last, so the result
 * is never empty.
 */
package zalmerio.middleware.bl.homepage.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.WebUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.homepage.pojo.OobListener;

public class HomePageOobListenersBEExecuter extends BEExecuter {

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Get home page listeners", AuditActionType.VIEW, AuditActionContext.GENERAL);
    }

    @Override
    protected Object executeProcess() throws Exception {
        List<OobListener> result = new ArrayList<OobListener>();//list of OobListener to be added to the response
        List<ListenerAccountInfo> accountInfos = ListenersManager.getInstance().getAllListenerAccountInfos();
        String url = "";
        String baseUrl = WebUtil.createDefaultBaseURL(true);
        String host = baseUrl.substring(baseUrl.indexOf("//") + 2, baseUrl.indexOf(":", baseUrl.indexOf("//")));
        for (ListenerAccountInfo info : accountInfos) {
            ListenerAccount acc = info.getListenerAccount();
            // Null accounts are skipped. Ids must parse as longs, so a non-numeric id throws
            // NumberFormatException out of the method.
            if (acc != null && Long.parseLong(acc.getId()) < 100) {//oob listeners have id below 100
                OobListener listenerToAdd = new OobListener();
                if (acc.getType().equals("syslogTcpServer")) {
                    listenerToAdd.setType("TCP");
                    listenerToAdd.setPort(Integer.toString(acc.getPort()));
                    listenerToAdd.setHost(host);
                    listenerToAdd.setName("SysLog");
                } else if (acc.getType().equals("syslogUdpServer")) {
                    listenerToAdd.setType("UDP");
                    listenerToAdd.setPort(Integer.toString(acc.getPort()));
                    listenerToAdd.setName("SysLog");
                    listenerToAdd.setHost(host);
                } else if (acc.getType().equals("httpListener")) {
                    listenerToAdd.setType("HTTP");
                    // For HTTP the whole URL goes into the host field and no port is set; a token
                    // "abc" gives the base URL followed by "/api/logger.jsp?token=abc". The cast
                    // relies on "httpListener" accounts being HttpListenerAccount instances.
                    url = baseUrl + "/api/logger.jsp?token=" + ((HttpListenerAccount) acc).getToken();
                    listenerToAdd.setHost(url);
                    listenerToAdd.setName("HTTP");
                } else//not supported listener type - do not display it
                    continue;

                result.add(listenerToAdd);
            }
        }
        //hard coded item - LogStash
        result.add(new OobListener("", "Log Stash", "For configuration details click here", ""));
        return result;
    }

}
