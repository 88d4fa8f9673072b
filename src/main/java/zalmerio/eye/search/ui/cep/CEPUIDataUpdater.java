/*
 * Base for updaters that read a complex-events search result: it keeps the model only when the
 * result handed in is of that type.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.updaters.AbstractUIDataUpdater;

/**
 * 
 * CEP data updater update CEP sources , using the source model
 */
public abstract class CEPUIDataUpdater extends AbstractUIDataUpdater {

	protected SearchResultComplexEventsModel model = null;

	public SearchResultComplexEventsModel getModel() {
		return model;
	}

	public void setModel(SearchResultComplexEventsModel model) {
		this.model = model;
	}

	@Override
	public void setResultDataModel(SearchResultDataModel resultDataModel) {
		// Other result types are ignored, leaving the previous model, or null, in place, so
		// subclasses check model before use.
		if (resultDataModel instanceof SearchResultComplexEventsModel) {
			setModel((SearchResultComplexEventsModel) resultDataModel);
		}
	}

}
