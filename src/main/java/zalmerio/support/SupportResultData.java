package zalmerio.support;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data held by a support result, renderable as xml and html.
 */
public interface SupportResultData extends Serializable
{
    /**
     * May return null; callers append the element only when it is not null.
     */
    public abstract Element getAsXml(Document doc);
    public abstract String toHtml();
}
