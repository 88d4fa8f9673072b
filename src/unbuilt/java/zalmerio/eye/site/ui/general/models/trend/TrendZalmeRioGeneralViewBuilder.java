/*
 * Runs the base view update, then copies the TrendDataModel's label, value, color, unit, display
 * text and symbol into a TrendViewData. Each compare model becomes a TrendCompareViewData in the
 * same order, carrying the time texts, percent, value, diff, group, filters and selected time
 * text. The cast requires the builder's model to be a TrendDataModel. A null model leaves the view
 * as the base update left it.
 */
package zalmerio.eye.site.ui.general.models.trend;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;

public class TrendZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
	@Override
	protected void updateData( ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView )
	{
		super.updateData( query, defView );
		
		TrendDataModel model = (TrendDataModel) this.getModel();
		if( model == null )
			return;
		
		TrendViewData data = new TrendViewData();
		data.setLabel( model.getLabel() );
		data.setValue( model.getValue() );
		data.setColor( model.getColor() );
		data.setUnit( model.getUnit() );
		data.setDisplayValue( model.getDisplayValue() );
		data.setSymbol( model.getSymbol() );
		
		
		// A null compare array becomes an empty one, so the view data always carries an array.
		TrendCompareDataModel[] compareModels = model.getCompareModels();
		if( compareModels != null )
		{
			TrendCompareViewData[] viewCompareArr = new TrendCompareViewData[ compareModels.length ];
					
			for( int i = 0;i < compareModels.length;i++ )
			{
				TrendCompareDataModel compareModel = compareModels[ i ];
				TrendCompareViewData compareView = new TrendCompareViewData();
				// Index i here matches index i in the model's array, so the order of compares is
				// kept.
				compareView.setTimeKey( compareModel.getTimeKey() );
				compareView.setTimeText( compareModel.getTimeText() );
				compareView.setTimeDesc( compareModel.getTimeDesc() );
				compareView.setPercent( compareModel.getPercent() );
				compareView.setPercentValue( compareModel.getPercentValue() );
				compareView.setValue( compareModel.getValue() );
				compareView.setValueText( compareModel.getValueText() );
				compareView.setDiff( compareModel.getDiff() );
				compareView.setDiffText( compareModel.getDiffText() );
				compareView.setGroup( compareModel.getGroup() );
				compareView.setFilters( compareModel.getFilters() );
				
				compareView.setSelectedTimeText( compareModel.getSelectedTimeText() );
				
				viewCompareArr[ i ] = compareView;
			}
			
			data.setCompareViews( viewCompareArr );
		}
		else
		{
			data.setCompareViews( new TrendCompareViewData[ 0 ] );
		}
		
		defView.setData( data );
	}
	
}
