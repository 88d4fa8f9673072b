/*
 * Notification holding only a text message and reporting the SIMPLE type; the complex and license
 * notifications build on it.
 */
package zalmerio.middleware.bl.homepage.pojo.message;

import zalmerio.middleware.bl.homepage.pojo.enums.HomePageMessageType;

public class HomePageSimpleMessageNotification extends HomePageMessageNotification {

    protected String message;

    /**
     * Leaves message null for callers that set it later.
     */
    public HomePageSimpleMessageNotification() {
    }

    public HomePageSimpleMessageNotification(String message) {
        setMessage(message);
    }

    @Override
    public HomePageMessageType getType() {
        return HomePageMessageType.SIMPLE;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
