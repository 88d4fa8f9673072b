package zalmerio.eye.util;

import java.util.Map;

/**
 * Object that holds a result of string-only parse
 * of an html file.
 */
public class HTMLParseResult {

    protected String html;
    /**
     * Keys are Integer cid numbers matching the "cid:N" references in html. Values are the
     * resource paths they replaced.
     */
    protected Map cidMap;

    /**
     * Default constructor
     */
    public HTMLParseResult() {

    }

    /**
     * Constructor with String and Map parameters
     *
     * @param html
     * @param cidMap
     */
    public HTMLParseResult(String html, Map cidMap) {
        this.html = html;
        this.cidMap = cidMap;
    }


    public Map getCidMap() {
        return cidMap;
    }

    public void setCidMap(Map cidMap) {
        this.cidMap = cidMap;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

}
