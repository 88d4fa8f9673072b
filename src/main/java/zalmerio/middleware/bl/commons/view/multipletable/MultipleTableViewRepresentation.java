/*
 * Builds MultipleTableView instances by reusing the table representation's row filling. It
 * replaces header setup so that headers come only from a multi-table model configuration, which
 * also yields the left and right header sets. createTableView applies headers before actions, so
 * colsInfo and the id slot are ready before buildViewFromModel loads rows into the view.
 */
package zalmerio.middleware.bl.commons.view.multipletable;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.commons.configuration.ModelConfiguration;
import zalmerio.middleware.bl.commons.configuration.MultiTableModelConfiguration;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.view.common.ObjectFieldInfo;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableViewRepresentation;

public class MultipleTableViewRepresentation extends TableViewRepresentation {

	/**
	 * Same flow as the inherited method, with a MultipleTableView as the result. Any exception is
	 * logged and gives a null view, including a model that is not a ListDataModel or a
	 * configuration that is not a MultiTableModelConfiguration.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		try{
			MultipleTableView view = createTableView();
			if(view != null && colsInfo != null){
				updateDataFromModel(view, (ListDataModel) model, query);
			}
			return view;
		}catch(Exception e){
			log.error("Failed to build table view model representation", e);
			return null;
		}
		
	}
	
	@Override
	public ViewType getViewType() {	
		return ViewType.Multitable;
	}
	
	/**
	 * Unlike the inherited version, this does not copy subType onto the view.
	 */
	@Override
	protected MultipleTableView createTableView() throws Exception {
		MultipleTableView result = createDefaultTableView();
		updateHeaders(result);
		updateActions(result);
		return result;
	}
	
	@Override
	protected MultipleTableView createDefaultTableView() {
		return new MultipleTableView();
	}
	
	/**
	 * Reads headers only through the configuration key, with no fallback to headers set on this
	 * representation. Columns built here get no field info, so their cells get no UI preferences,
	 * and configured values are not read.
	 */
	protected void updateHeaders(MultipleTableView result)
			throws Exception {
		if(modelConfKey != null && modelConfKey.length() > 0){
			ModelConfiguration modelConf = getModelConfiguration();
			if(modelConf != null){
				MultiTableModelConfiguration conf = (MultiTableModelConfiguration) modelConf;
				Header[] headers = modelConf.getHeaders();
				if(headers != null){
					result.setHeaders(headers);

					this.colsInfo = new ColumnInfo[headers.length];
					isColsInit = false;
					for(int i = 0; i < headers.length; i++){
						this.colsInfo[i] = new ColumnInfo();
						this.colsInfo[i].fieldValue = headers[i].getFieldName();
						if(headers[i].getHeaderType() != null && ! headers[i].getHeaderType().isEmpty())
							this.colsInfo[i].isRowValue = true;
					}
				}
				// A configured id field replaces the id slot and forces the getters to be looked
				// up again on the next data load.
				if(modelConf.getIdFieldName() != null && modelConf.getIdFieldName().length() > 0){
					this.fieldsInfo[0] = new ObjectFieldInfo();
					this.fieldsInfo[0].setFieldName(modelConf.getIdFieldName());
					isColsInit = false;
				}
	
				// Left and right headers are stored on the view only. They add no columns and play
				// no part in row building.
				Header[] left = conf.getLeftHeaders();
				if(left != null){
					result.setLeftHeaders(left);
				}
				
				Header[] right = conf.getRightHeaders();
				if(right != null){
					result.setRightHeaders(right);
				}
			}
		}
	}
}
