/*
 * Turns a query into a JSON view. createView calls update, which gets a view object from
 * generateView, serializes it with Jackson and reparses the text into a json-simple object.
 * generateView runs a fixed sequence of hooks on one instance: createDefaultView, then
 * updateBasic, then updateData. Subclasses override these hooks to shape the view and read the
 * shared models array.
 */
package zalmerio.eye.site.ui.general.view;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.site.ui.charts.view.ChartConfiguration;
import zalmerio.eye.site.ui.charts.view.ChartUIOption;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;
import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioView;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;

public class DefaultZalmeRioGeneralViewBuilder extends ZalmeRioGeneralViewBuilder {

	/**
	 * Data models set from outside; a null or empty array makes getModel return null.
	 */
	protected ZalmeRioDataModel[] models;

	public DefaultZalmeRioGeneralViewBuilder() {
		super();
	}

	@Override
	public ZalmeRioGeneralView createView(ZalmeRioGeneralViewQuery query) {
		JSONObject object = update(query);
		ZalmeRioGeneralView result = new ZalmeRioGeneralView();
		result.setJson(object);
		return result;
	}

	/**
	 * Returns an empty object when no view is produced, but null when serialization fails or
	 * yields an empty string, so callers see two different outcomes.
	 */
	protected JSONObject update(ZalmeRioGeneralViewQuery query) {
		ZalmeRioView view = generateView(query);
		if (view != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				String str = mapper.writeValueAsString(view);
				if (str != null && str.length() > 0) {
					JSONParser parser = new JSONParser();
					return (JSONObject) parser.parse(str);
				}
			} catch (Exception e) {
				log.error("Failed to convert General View to json " + this, e);
			}
		} else {
			return new JSONObject();
		}
		return null;
	}

	@Override
	public ZalmeRioView generateView(ZalmeRioGeneralViewQuery query) {
		// Order matters: both update hooks mutate the instance that createDefaultView supplies.
		DefaultZalmeRioView defView = createDefaultView(query);
		updateBasic(query, defView);
		updateData(query, defView);
		return defView;
	}

	protected DefaultZalmeRioView createDefaultView(ZalmeRioGeneralViewQuery query) {
		return new DefaultZalmeRioView();
	}

	protected void updateBasic(ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView) {

	}

	protected void updateData(ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView) {

	}

	public ZalmeRioDataModel[] getModels() {
		return models;
	}

	public void setModels(ZalmeRioDataModel[] models) {
		this.models = models;
	}

	public ZalmeRioDataModel getModel() {
		if (models == null || models.length <= 0) {
			return null;
		}
		return models[0];
	}

	/**
	 * Looks up the UI option for key in the "highcharts" chart configuration and returns its JSON
	 * form, or null if the configuration, the option or its JSON is absent.
	 */
	protected JSONObject getJsonFromConfiguration(String key) {
		ChartConfiguration highChartsConf = ZalmeRioWidgetsManager.getIntsance().getChartConfiguration("highcharts");
		if (highChartsConf != null) {
			ChartUIOption chartUIOption = highChartsConf.getChartUIOption(key);
			if (chartUIOption != null) {
				JSONObject uiOptionJsonObj = chartUIOption.toJsonObject(null);
				if (uiOptionJsonObj != null) {
					return uiOptionJsonObj;
				}
			}
		}
		return null;
	}

}
