/*
 * Complex notification with message and links whose only change is reporting the LICENSE type, so
 * callers can tell license notices apart.
 */
package zalmerio.middleware.bl.homepage.pojo.message;

import zalmerio.middleware.bl.homepage.pojo.enums.HomePageMessageType;

public class HomePageLicenseMessageNotification extends HomePageComplexMessageNotification {

    public HomePageLicenseMessageNotification() {
    }

    public HomePageLicenseMessageNotification(String message) {
        super(message);
    }

    @Override
    public HomePageMessageType getType() {
        return HomePageMessageType.LICENSE;
    }
}
