package zalmerio.middleware.bl.homepage.pojo.message;

import zalmerio.middleware.bl.homepage.pojo.enums.HomePageLinkType;

/**
 * A link of a home page message: what it points to (a UI function name, an address or a mailto
 * address, by type), the name and image shown for it.
 */
public class HomePageMessageLink {

    protected String link;
    protected String name;
    protected String image;
    protected HomePageLinkType type;

    public HomePageMessageLink() {
    }

    public HomePageMessageLink(String link, String name, String image, HomePageLinkType type) {
        this.link = link;
        this.name = name;
        this.image = image;
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public HomePageLinkType getType() {
        return type;
    }

    public void setType(HomePageLinkType type) {
        this.type = type;
    }
}
