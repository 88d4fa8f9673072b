/*
 * Wraps a list of home page links, stored and returned as given, null included.
 */
package zalmerio.middleware.bl.homepage.pojo;

import java.util.List;

public class HomePageQuickLinks {

    protected List<HomePageLink> links;

    public List<HomePageLink> getLinks() {
        return links;
    }

    public void setLinks(List<HomePageLink> links) {
        this.links = links;
    }

}
