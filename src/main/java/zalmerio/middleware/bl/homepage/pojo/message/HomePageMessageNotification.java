/*
 * Abstract base for home page notifications; each subclass reports its kind through getType.
 */
package zalmerio.middleware.bl.homepage.pojo.message;

import zalmerio.middleware.bl.homepage.pojo.enums.HomePageMessageType;

public abstract class HomePageMessageNotification {

    public abstract HomePageMessageType getType();
}
