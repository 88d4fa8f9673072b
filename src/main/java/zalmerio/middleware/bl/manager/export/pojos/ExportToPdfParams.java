package zalmerio.middleware.bl.manager.export.pojos;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

/**
 * Input for exporting a search to PDF: the size of the client window the page is laid out for
 * (null when not given) and the config of the search to export.
 */
public class ExportToPdfParams {

    protected Integer windowWidth;
    protected Integer windowHeight;
    protected SearchConfigWrapper config;

    public Integer getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(Integer windowWidth) {
        this.windowWidth = windowWidth;
    }

    public Integer getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(Integer windowHeight) {
        this.windowHeight = windowHeight;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }
}
