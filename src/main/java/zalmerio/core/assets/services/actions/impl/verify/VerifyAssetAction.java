/*
 * Runs verify on each selected asset that implements Verifiable and collects the outcome in the
 * response. Assets that pass are listed as updated. When verify throws, its message is appended to
 * the response's errors and the response is marked failed. Assets that are not Verifiable are
 * ignored.
 */
package zalmerio.core.assets.services.actions.impl.verify;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.services.actions.impl.BaseAssetAction;

public class VerifyAssetAction<A extends Asset<?>> extends BaseAssetAction<A> {

    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, A asset) {
        if (asset != null) {
            // Built fresh for each asset with its no-argument constructor; nothing from the action
            // request is copied into it.
            VerifyRequest verifyRequest = new VerifyRequest();
            if(asset instanceof Verifiable verifiable){
                try {
                    VerifyResponse verifyResponse = verifiable.verify(verifyRequest);
                    // A false result adds nothing: no update, no error message, and the success
                    // flag is left as it was.
                    if(verifyResponse.isSuccess()){
                        response.getUpdatedAssets().add(asset);
                        if (response.getErrorMessages() == null || response.getErrorMessages().isEmpty()) {
                            response.setSuccess(true);
                        }
                    }
                }catch (Exception e){
                    // Each failure is added to earlier error messages, and a later success does
                    // not set success back to true.
                    List<String> errorMessages = new ArrayList<>();
                    // Copies the earlier messages into a new list so that the response holds a
                    // list it can keep growing.
                    if (response.getErrorMessages() != null) {
                        errorMessages.addAll(response.getErrorMessages());
                    }
                    // The exception's message may be null and is added as it is.
                    errorMessages.add(e.getMessage());
                    response.setErrorMessages(errorMessages);
                    response.setSuccess(false);
                }
            }
        }
    }

}
