/*
 * Base panel for screens that move between views by link. Each view holds string parameters and
 * object attributes of its own, and reaches global attributes shared through
 * ApplicationSecurityManager. sendForward and sendRedirect ask the controller to resolve a link
 * and only record the result as forwardView, which getView follows to the end of the chain.
 * redirect resolves the link in a background worker, then hands the new view to the nearest
 * enclosing ZalmerioView under this view's target name. Errors collected in an ErrorModel are
 * published as the "ERROR_OBJ" global attribute before moving to the error page link.
 */
package zalmerio.app.common;

import java.awt.Container;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

import zalmerio.app.util.DataUpdater;
import zalmerio.app.util.SwingWorker;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.exe.browser.BrowserControl;
import zalmerio.eye.security.ApplicationSecurityManager;

public abstract class ZalmerioView extends JPanel {
  
  /**
   * The logger is named after the runtime subclass, not ZalmerioView.
   */
  protected Logger log = Logger.getLogger(this.getClass());
    
  protected ZalmerioAppController controller;
  protected Properties properties = new Properties();
  /**
   * setAttributes replaces this map by reference, and sendForward passes it on to the controller
   * with the link.
   */
  protected HashMap attributes = new HashMap();
  /**
   * Set by sendForward and sendRedirect; getView follows it.
   */
  protected ZalmerioView forwardView = null;
  protected zalmerio.eye.error.ErrorModel ermod; 
  
  protected String targetView;
  protected String link;
  
  /**
   * Holds the running background task, if any. createUpdateWorker interrupts it before starting
   * another, and finished clears it.
   */
  protected SwingWorker worker;
  
  public ZalmerioAppController getController() {
    return controller;
  }
  
  public void setController(ZalmerioAppController controller) {
    this.controller = controller;
  }
  
  public void dispose() {
    ermod = null;
    forwardView = null;
  }
  
  public HashMap getAttributes() {
    return attributes;
  }
  
  public void setAttributes(HashMap attributes) {
    this.attributes = attributes;
  }
  
  public Properties getProperties() {
    return properties;
  }
  
  public void setProperties(Properties properties) {
    this.properties = properties;
  }
  
  public String getParameter(String key) {
    return properties.getProperty(key);
  }
  
  /**
   * The default applies only when the key is absent; a stored empty string is returned as "".
   */
  public String getParameter(String key, String defaultValue) {
    String result = getParameter(key);
    return result == null ? defaultValue : result;
  }
  
  public void setParameter(String key, String value) {
    properties.setProperty(key, value);
  }
  
  public Object getAttribute(String key) {
    return attributes.get(key);
  }
  
  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }
  
  /**
   * Global attributes live on the ApplicationSecurityManager singleton, so every view sees the
   * same values.
   */
  public Object getGlobalAttribute(String key) {
    return ApplicationSecurityManager.getInstance().getAttribute(key);
  }
  
  public void setGlobalAttribute(String key, Object value) {
    ApplicationSecurityManager.getInstance().setAttribute(key, value);
  }
  
  public void removeGlobalAttribute(String key) {
    ApplicationSecurityManager.getInstance().removeAttribute(key);
  }
  
  public abstract void init();
  
  public void refresh() {
  }
  
  /**
   * sendForward passes this view's attributes to the target, while sendRedirect passes none. Both
   * resolve on the calling thread and only record the view, so a controller must be set, and the
   * caller reads the result through getView.
   */
  protected void sendForward(String link) {
    ZalmerioView view = controller.getZalmerioView(link, getAttributes());
    setForwardView(view);
  }
  
  protected void sendRedirect(String link) {
    ZalmerioView view = controller.getZalmerioView(link);
    setForwardView(view);
  }
  
  public ZalmerioView getView() {
    // Follows the chain recursively: if A forwards to B and B forwards to C, A.getView() returns
    // C. A cycle of forwards would recurse without end.
    return forwardView == null ? this : forwardView.getView();
  }
  
  protected ZalmerioView getForwardView() {
    return forwardView;
  }
  
  protected void setForwardView(ZalmerioView forwardView) {
    this.forwardView = forwardView;
  }
      
  /**
   * Walks up the Swing hierarchy to the nearest enclosing ZalmerioView. Returns null when there is
   * none.
   */
  public zalmerio.app.common.ZalmerioView getParentView() {
    java.awt.Container parent = getParent();
    while(parent != null && !(parent instanceof zalmerio.app.common.ZalmerioView)){
      parent = parent.getParent();
    }
    if(parent != null) {
      parent = (zalmerio.app.common.ZalmerioView)parent;
    }
    else {
      parent = null;
    }
    return (zalmerio.app.common.ZalmerioView)parent;
  }
  
  /**
   * The model is created on the first error, so isError is false until something is added.
   */
  protected void addError(String error) {
    if (ermod == null) {
      ermod = new zalmerio.eye.error.ErrorModel();
    }
    ermod.addError(error);
  }
  
  protected zalmerio.eye.error.ErrorModel getErrorModel() {
    return ermod;
  }
  
  protected boolean isError() {
    return ermod != null && ermod.getErrorCount() > 0; 
  }
  
  /**
   * Ensures a model exists, so the error page receives a non-null object even when no error was
   * added. This variant only records the forward view; redirectToError goes through the worker and
   * the parent view instead.
   */
  public void sendRedirectToError() {
    if (ermod == null) {
      ermod = new zalmerio.eye.error.ErrorModel();
    }
    sendRedirectToError(getErrorModel());  
  }
  
  public void sendRedirectToError(zalmerio.eye.error.ErrorModel err) {
    setGlobalAttribute("ERROR_OBJ", err);
    sendRedirect("/logeye/common/errorpage.jsp");
  }
    
  public void redirectToError() {
    if (ermod == null) {
      ermod = new zalmerio.eye.error.ErrorModel();
    }
    redirectToError(getErrorModel());  
  }
  
  public void redirectToError(zalmerio.eye.error.ErrorModel err) {
    setGlobalAttribute("ERROR_OBJ", err);    
    redirect("/logeye/common/errorpage.jsp");
  }
  
  public void redirect(String link) {
    redirect(link, false);
  }
  
  /**
   * The anonymous field carries the resolved view from update to updateFinished. Without a
   * controller, the view stays null, no redirect happens, and only the inherited updateFinished
   * runs.
   */
  public void redirect(final String link, final boolean setAttributes) {
    createUpdateWorker(new DefaultDataUpdater(this) {
      ZalmerioView view = null; 
      public void update() {
        if (controller != null) {
          if (setAttributes) {
            view = controller.getZalmerioView(link, getAttributes());
          }
          else {
            view = controller.getZalmerioView(link);
          }
        }
      }
      public void updateFinished() {
        if (view != null) { 
          redirectView(view);
        }
        super.updateFinished();
      }
    });
  }
  
  /**
   * This does nothing unless there is an enclosing ZalmerioView and a target name is set. The parent
   * then places the view under that name.
   */
  public void redirectView(zalmerio.app.common.ZalmerioView newView) {
    // Passes the new view to the parent's two-argument redirectView under this view's target name.
    // The base version of that method does nothing, so only containers that override it place the
    // view.
    zalmerio.app.common.ZalmerioView parentView = getParentView();
    if (parentView != null && getTargetView() != null) {
      parentView.redirectView(getTargetView(), newView);
    } 
  }
  
  /**
   * Resolves synchronously on the calling thread, unlike redirect, and needs a controller. A null
   * result is ignored.
   */
  public void redirectView(String target, String link) {
    ZalmerioView view = controller.getZalmerioView(link); 
    if (view != null) {
      redirectView(target, view);
    }
  }

  public void redirectView(String target, zalmerio.app.common.ZalmerioView newView) {}
  
  public String getTargetView() {
    return targetView;
  }
    
  public void setTargetView(String targetView) {
    this.targetView = targetView;
  }
  
  public String getLink() {
    return link;
  }
  
  public void setLink(String link) {
    this.link = link;
  }
  
  protected String buildMessageURL(String message, String title, String forward, boolean refresh) {
    return buildMessageURL(message, title, forward, refresh, -1);
  }
  
  /**
   * A negative linksType omits LINKS_TYPE. Values are concatenated as given, with no encoding. For
   * example, "Saved", "Done", a null forward and refresh true give
   * "/logeye/common/message.jsp?Message=Saved&HeaderTitle=Done&DoRefresh=true".
   */
  protected String buildMessageURL(String message, String title, String forward, boolean refresh, int linksType) {
    String str = "/logeye/common/message.jsp?Message="+message;
    if (title != null) str +="&HeaderTitle="+title;
    if (forward != null) str += "&ForwardURL="+forward;
    if (refresh) str += "&DoRefresh=true";
    if (linksType >= 0) str += "&LINKS_TYPE="+linksType;
    return str;
  }
    
  protected void redirectToMessage(String message, String title, String forward, boolean refresh) {
      redirect(buildMessageURL(message, title,forward,refresh));
  }
  
  protected void sendRedirectToMessage(String message, String title, String forward, boolean refresh) {
    sendRedirect(buildMessageURL(message,title,forward,refresh));
  }
    
  protected void createUpdateWorker(final zalmerio.app.util.DataUpdater listener) {
    // A newer request interrupts the running worker, so a view runs at most one update it still
    // tracks.
    if (worker != null) {
      worker.interrupt();
    }
    worker = new SwingWorker() {
      public Object construct() {
        // updateStarted is queued for the event thread with invokeLater, so it may run after
        // update has already begun.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            listener.updateStarted();
          }
        });
        listener.update();
        return null;
      }
      public void finished() {
        // The reference is cleared before the listener runs, so a redirect started from
        // updateFinished does not interrupt a worker that has already ended.
        worker = null;
        listener.updateFinished();
      }
    };  
    worker.start();
  }
  
  /**
   * Both history hooks do nothing by default; subclasses override them to save and restore extra
   * state.
   */
  public Object getHistoryExtraInfo() {
    return null;
  }
  
  public void updateViewFromHistoryExtraInfo(Object obj){}
  
  /**
   * Inner class bound to its view. An activated link whose description starts with "/", such as
   * "/logeye/common/message.jsp", is redirected inside the application, and any other link opens
   * in the external browser. Links with a null URL are ignored, and exceptions are swallowed.
   */
  public class LinkListener implements HyperlinkListener {      
    public void hyperlinkUpdate(HyperlinkEvent evt) {
      try {
        if (evt.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
          URL url = evt.getURL();
          if (url !=null) {
            String urlPath = evt.getDescription();
            if (urlPath != null && urlPath.startsWith("/")) {
              redirect(urlPath);
            }
            else {
              BrowserControl.displayURL(url.toString());
            }
          }
        }
      }
      catch(Exception e) {
      }
    }
  }
}
