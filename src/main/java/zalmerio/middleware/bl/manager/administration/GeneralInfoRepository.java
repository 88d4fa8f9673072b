/*
 * Exposes a cached GeneralInformation model that records whether web security is enabled. Each
 * filter call refreshes it with the current user name and whether the request's session has
 * expired. initialize builds the model and filter writes into that same instance, so initialize
 * must run before filter.
 */
package zalmerio.middleware.bl.manager.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.List;

import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.pojo.GeneralInformation;
import zalmerio.middleware.common.ZalmeRioResponse;

public class GeneralInfoRepository extends ModelRepository<GeneralInformation> {

    private static final String GENERAL_INFO_CACHE_KEY = "gnrlInfo";
    public static final String USER_ENV_PARAMETER = "UserEnvironment";

    private WebSecurityManager mngr;

    public GeneralInfoRepository(UserData userData) {
        super(userData, GENERAL_INFO_CACHE_KEY);
    }

    @Override
    public void initialize() throws Exception {
        model = buildModel();
    }

    @Override
    public GeneralInformation buildModel() throws Exception {
        mngr = WebSecurityManager.getInstance();
        model = new GeneralInformation(mngr.isSecurityEnabled());
        return model;
    }

    @Override
    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        // The same model object is mutated and returned, so callers that share it see the latest
        // session state and user name.
        boolean res = isSessionExpired(query);
        model.setSessionExpired(res);
        model.setUserName(getUserContext().getUserName());
        return model;
    }

    /**
     * The session counts as expired when there is no session, no UserEnvironment attribute, or a
     * null or empty JWT token, while a null query counts as not expired. The query's request must
     * be an HttpServletRequest, or the cast fails.
     */
    private boolean isSessionExpired(LoadingQuery query) {
        boolean res = false;

        if (query != null) {
            HttpServletRequest req = (HttpServletRequest) query.getRequest();
            // getSession(false) does not create a new session, so a missing one is reported as
            // expired.
            HttpSession session = req.getSession(false);
            if(session!=null) {
                UserEnvironment result = (UserEnvironment) session.getAttribute(USER_ENV_PARAMETER);
                if(result!=null) {
                    if(result.getJwtToken()==null || result.getJwtToken().length()==0){
                        res = true;
                    }
                }else{
                    res = true;
                }
            }else{
                res = true;
            }
        }
        return res;
    }
}
