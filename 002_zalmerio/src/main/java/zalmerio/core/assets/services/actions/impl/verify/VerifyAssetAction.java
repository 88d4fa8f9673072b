package zalmerio.core.assets.services.actions.impl.verify;

import java.util.Collections;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.actions.AssetActionRequest;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.services.actions.impl.BaseAssetAction;

public class VerifyAssetAction<A extends Asset<?>> extends BaseAssetAction<A> {

    @Override
    protected void execute(AssetActionRequest<A> request, AssetActionResponse<A> response, A asset) {
        if (asset != null) {
            VerifyRequest verifyRequest = new VerifyRequest();
            // Assets that do not implement Verifiable are skipped and leave the response
            // untouched.
            if(asset instanceof Verifiable verifiable){
                try {
                    VerifyResponse verifyResponse = verifiable.verify(verifyRequest);
                    // A failed verification without an exception leaves success unchanged and the
                    // asset unlisted.
                    if(verifyResponse.isSuccess()){
                        response.getUpdatedAssets().add(asset);
                        response.setSuccess(true);
                    }
                }catch (Exception e){
                    // Each failure replaces earlier error messages, so with several assets only
                    // the last exception's message remains, and a later success may set success
                    // back to true.
                    response.setErrorMessages(Collections.singletonList(e.getMessage()));
                    response.setSuccess(false);
                }
            }
        }
    }

}
