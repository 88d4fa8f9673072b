/*
 * Looks up the requesting user's data through the user environment once, when constructed, and
 * clears that user's cache when asked.
 */
package zalmerio.middleware.bl.manager.settings;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.UserData;

public class ClearCacheRepository
{
    private UserData userData;

    public ClearCacheRepository(HttpServletRequest request)
    {
        // The user data is resolved here, so clearCache acts on the user of this request and not
        // on any later one.
        userData = UserEnvironment.getUserEnvironment(request).getUserData();
    }

    public void clearCache()
    {
        userData.clearCache();
    }
}
