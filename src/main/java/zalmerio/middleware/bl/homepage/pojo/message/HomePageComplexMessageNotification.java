/*
 * Message notification that adds a list of links to the simple message text and reports the
 * COMPLEX type. The license notification builds on it.
 */
package zalmerio.middleware.bl.homepage.pojo.message;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.homepage.pojo.enums.HomePageMessageType;

public class HomePageComplexMessageNotification extends HomePageSimpleMessageNotification {

    /**
     * Starts as an empty list so addLink works on a new instance; after setLinks(null), addLink
     * throws NullPointerException.
     */
    protected List<HomePageMessageLink> links = new ArrayList<HomePageMessageLink>();

    public HomePageComplexMessageNotification() {
    }

    public HomePageComplexMessageNotification(String message) {
        super(message);
    }

    @Override
    public HomePageMessageType getType() {
        return HomePageMessageType.COMPLEX;
    }

    public List<HomePageMessageLink> getLinks() {
        return links;
    }

    public void setLinks(List<HomePageMessageLink> links) {
        this.links = links;
    }

    public void addLink(HomePageMessageLink link) {
        links.add(link);
    }
}
