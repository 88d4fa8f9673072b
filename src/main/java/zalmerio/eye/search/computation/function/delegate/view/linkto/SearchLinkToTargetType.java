/*
 * Lists the destinations a search result link can target, each paired with a fixed tooltip string
 * returned by getTooltipText.
 */
package zalmerio.eye.search.computation.function.delegate.view.linkto;

public enum SearchLinkToTargetType
{

    Dashboard("View in Dashboard"),
    Search("View in Search"),
    Analytics("View in Analytics"),
    Url("Open URL");

    private String tooltipText;

    SearchLinkToTargetType(String tooltipText)
    {
        this.tooltipText = tooltipText;
    }

    public String getTooltipText()
    {
        return tooltipText;
    }
}
