/*
 * Groups three arrays of listener accounts, for syslog servers, HTTP and SAP, into one object with
 * a getter and setter for each. The arrays are kept and returned as the same references, so a
 * change a caller makes to an array shows up through the object too. A type with no listeners
 * simply has a null array.
 */
package zalmerio.middleware.bl.homepage.pojo;

import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;

public class OobListenersAccounts {

        private SyslogServerAccount[] syslogListeners;
        private HttpListenerAccount[] httpListeners;
        private SapListenerAccount[] sapListeners;

        public SyslogServerAccount[] getSyslogListeners() {
            return syslogListeners;
        }

        public void setSyslogListeners(SyslogServerAccount[] syslogListeners) {
            this.syslogListeners = syslogListeners;
        }

        public HttpListenerAccount[] getHttpListeners() {
            return httpListeners;
        }

        public void setHttpListeners(HttpListenerAccount[] httpListeners) {
            this.httpListeners = httpListeners;
        }

        public SapListenerAccount[] getSapListeners() {
            return sapListeners;
        }

        public void setSapListeners(SapListenerAccount[] sapListeners) {
            this.sapListeners = sapListeners;
        }
    }
