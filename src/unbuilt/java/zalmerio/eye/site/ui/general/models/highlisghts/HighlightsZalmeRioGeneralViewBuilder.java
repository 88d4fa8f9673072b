/*
 * Runs the base view update first, then copies the highlight model's color, label, value, display
 * text, unit and symbol into a HighlightsViewData and sets it as the view's data. The cast
 * requires the builder's model to be a HighlightsDataModel. A null model leaves the view as the
 * base update left it.
 */
package zalmerio.eye.site.ui.general.models.highlisghts;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;

public class HighlightsZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
	@Override
	protected void updateData( ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView )
	{
		super.updateData( query, defView );
		
		HighlightsDataModel model = (HighlightsDataModel) this.getModel();
		if( model == null )
			return;
		
		HighlightsViewData data = new HighlightsViewData();
		data.setColor( model.getColor() );
		data.setLabel( model.getLabel() );
		data.setDisplayValue( model.getDisplayValue() );
		data.setValue( model.getValue() );
		data.setUnit( model.getUnit() );
		data.setSymbol( model.getSymbol() );
		
		defView.setData( data );
	}
	
}
