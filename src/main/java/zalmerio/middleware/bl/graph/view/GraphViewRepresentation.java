/*
 * Implements the one-argument buildViewFromModel by delegating with a null query, so subclasses
 * supply only the two-argument form.
 */
package zalmerio.middleware.bl.graph.view;

import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public abstract class GraphViewRepresentation implements ViewRepresentation {

    @Override
    public ZalmerioView buildViewFromModel(Object model) {
        return buildViewFromModel(model, null);
    }

}
