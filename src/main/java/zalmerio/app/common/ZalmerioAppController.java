/*
 * Turns link strings into views and places a top view into the application frame. A link is a view
 * path with an optional query part; the path is looked up in the application configuration to get
 * a class name, the class is instantiated, given the link, this controller, the parsed query
 * properties and any attributes, and then initialized. Unmapped paths fall back to the view mapped
 * as empty. The general properties given at construction serve getGeneralProperty, and the current
 * top view serves history navigation.
 */
package zalmerio.app.common;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import zalmerio.app.ui.AbstractLinkListener;
import zalmerio.config.ClassResourceManager;

public class ZalmerioAppController {
    public static final String TOP_VIEW_PROPERTY = "topView";

    protected JFrame topFrame;
    protected ZalmerioTopView topView;

    protected Properties generalProp;

    public ZalmerioAppController(JFrame topFrame, Properties generalProp) {
        this.topFrame = topFrame;
        this.generalProp = generalProp;
    }

    /**
     * Replaces the frame's whole content and menu bar with the new top view; the result is cast to
     * ZalmerioTopView, so the link must map to a top view class.
     */
    public void setTopView(String link) {

        topView = (ZalmerioTopView) getZalmerioView(link);
        if (topView != null) {
            // The frame's content is emptied before the new view is added, and validate runs
            // before repaint so the new layout is computed before drawing.
            topView.setPreferredSize(new Dimension(1000, 600));
            topFrame.getContentPane().removeAll();
            topFrame.getContentPane().add(topView);
            topFrame.setJMenuBar(topView.createMenuBar());
            topFrame.validate();
            topFrame.repaint();
        }

    }
    
    public ZalmerioTopView getTopView(){
    	return topView;
    }

    public String getGeneralProperty(String key) {
        return generalProp.getProperty(key);
    }

    private JPanel createEmptyPanel() {
        return new JPanel();
    }

    public ZalmerioView getZalmerioView(String link) {
        return getZalmerioView(link, null);
    }

    public ZalmerioView getZalmerioView(String link, HashMap attributes) {
        return getZalmerioView(createLinkInfo(link), true, attributes);
    }

    public ZalmerioView getZalmerioView(LinkInfo info) {
        return getZalmerioView(info, true);
    }

    private ZalmerioView getZalmerioView(LinkInfo info, boolean doInit) {
    	return getZalmerioView(info, doInit, null);
    }
    private ZalmerioView getZalmerioView(LinkInfo info, boolean doInit, HashMap attributes) {

        // getViewClass gives null when the path has no mapping, which leads to the fallback below.
        String viewName = ZalmerioAppConfiguration.getInstance().getViewClass(info.viewPath);

        ZalmerioView view = (viewName == null ? null : (ZalmerioView) ClassResourceManager
                .createObject(viewName));

        if (view != null) {
            view.setLink(info.link);
            view.setController(this);
            view.setProperties(info.properties);
            if(attributes != null){
            	view.setAttributes(attributes);
            }
            if (doInit) {
                // After init, the view's getView result is returned in its place, so callers get
                // whatever the view chooses to expose.
                view.init();
                view = view.getView();
            }
            return view;
        } else if ("empty".equals(info.viewPath)) {
            // If "empty" itself cannot be created, there is nothing further to fall back to.
            return null;
        } else {
            // Any other unmapped path falls back to the "empty" view.
            return getZalmerioView("empty");
        }
    }

    public LinkInfo createLinkInfo(String link) {
        LinkInfo info = new LinkInfo();
        info.link = link;
        int index = link.indexOf("?");
        // Only a question mark after the first character splits the link: /logs/view?id=5 gives
        // path /logs/view and property id=5, while a link starting with ? is used whole as the
        // path.
        if (index > 0) {
            info.viewPath = link.substring(0, index);
            info.properties = createProperties(link.substring(index + 1, link.length()));
        } else {
            info.viewPath = link;
            info.properties = new Properties();
        }

        return info;
    }

    public ActionListener createTopLinkListener() {
        return new AbstractLinkListener() {
            // Each link this listener receives replaces the frame's top view.
            public void goLink(String link) {
                setTopView(link);

            }
        };

    }

    public static Properties createProperties(String parameters) {
        Properties prop = new Properties();

        StringTokenizer tokens = new StringTokenizer(parameters, "&");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // The pair is split at the first equals sign, so a value may itself contain one;
            // tokens with no name before an equals sign are skipped, and a repeated name keeps its
            // last value.
            int index = token.indexOf("=");
            if (index > 0) {
                String name = token.substring(0, index);
                String value = token.substring(index + 1, token.length());
                prop.setProperty(name, value);
            }
        }

        return prop;
    }

    public void goHistory(int count) {
        if (topView != null)
            topView.goHistory(count);

    }

    public void goHelp(String location) {
        String url = "/logeye/help/helpIndex.htm";
        // With a location of intro the help link becomes
        // /logeye/help/helpIndex.htm?Location=intro.
        if (location != null)
            url = url + "?" + ZalmerioAppConstants.HELP_LOCATION + "=" + location;

        getZalmerioView(url);
    }

    static class LinkInfo {
        String link;
        String viewPath;
        Properties properties;
    }
}
