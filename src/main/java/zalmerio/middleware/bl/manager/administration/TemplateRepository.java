/*
 * Holds the user's and the system's templates as PlainModelType arrays under the keys user and
 * system, built for the user context by a new TemplateManager. filter returns one flat list:
 * either both groups with user templates first, or only the group named by a String request. Each
 * entry in the list is marked selected by its id.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.common.ZalmeRioResponse;

public class TemplateRepository extends ModelRepository<Map<String,PlainModelType[]>>{

    private static final String CACHE_KEY = "templatesCache";
    private final Logger log = Logger.getLogger(TemplateRepository.class);
    private static final String USER_KEY = "user";
    private static final String SYSTEM_KEY = "system";

    public TemplateRepository(UserData userData) {
        super(userData, CACHE_KEY);
    }

    @Override
    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        List<PlainModelType> result = new ArrayList<>();
        // Slots 0 and 1 hold up to two groups to flatten; only slot 0 is filled when a type is
        // requested.
        PlainModelType[][] flatModel = new PlainModelType[2][];
        if(query!=null && query.getRequest() instanceof String){
            String type = (String)query.getRequest();
            // The request is lowercased before the lookup, so "System" matches the system key. An
            // unknown type marks the response as failed with status 400, and an empty list is
            // returned.
            if(model.containsKey(type.toLowerCase())){
                flatModel[0] = model.get(type.toLowerCase());
            }else{
                log.error("Requested templates type is not found");
                response.setErrorMessage("Requested templates type is not found");
                response.setSuccess(false);
                response.setHttpStatusCode(400);
            }
        }else {
            flatModel[0] = model.get(USER_KEY);
            flatModel[1] = model.get(SYSTEM_KEY);
        }

        for(int i=0;i<2;i++){
            if(flatModel[i]!=null) {
                // The entries are the cached objects, so the selected flag set here stays in the
                // model until the next filter call.
                for (PlainModelType modelType : flatModel[i]) {
                    if (runFilters(filters, modelType.getId())) {
                        modelType.setSelected(true);
                    } else {
                        modelType.setSelected(false);
                    }
                    result.add(modelType);
                }
            }
        }

        return result;
    }

    @Override
    public Map<String,PlainModelType[]> buildModel() throws Exception {
        Map<String,PlainModelType[]> result = new HashMap<>();

        TemplateManager mngr = new TemplateManager();
        Template[] userTemplates = mngr.getAllUserTemplates(userData.getUserContext());
        Template[] systemTemplates = mngr.getAllSystemTemplates(userData.getUserContext());

        result.put(SYSTEM_KEY,convertModel(systemTemplates));
        result.put(USER_KEY,convertModel(userTemplates));

        return result;
    }

    private PlainModelType[] convertModel(Template[] templates) {
        // Keeps the input order, one entry per template; templates must not be null.
        PlainModelType[] result = new PlainModelType[templates.length];
        for(int i=0;i<templates.length;i++) {
            result[i] = new PlainModelType(templates[i].getId(),templates[i].getName(),templates[i].getDescription(),templates[i].getType());
        }
        return result;
    }
}
