/*
 * Chart axis that keeps an ordered list of category labels; addCategory appends one label, while
 * setCategoriesNames replaces the whole list that getCategoriesNames returns.
 */
package zalmerio.eye.site.ui.charts.view.axis;

import java.util.ArrayList;

public class CategoriesChartAxis extends ZalmeRioChartAxis
{
	protected ArrayList categoriesNames = new ArrayList();

	public CategoriesChartAxis(){}
	
	public CategoriesChartAxis(String name)
	{
		super(name);
	}
	
	public void addCategory(String category)
	{
		categoriesNames.add(category);
	}

	public ArrayList getCategoriesNames() {
		return categoriesNames;
	}

	public void setCategoriesNames(ArrayList categoriesNames) {
		this.categoriesNames = categoriesNames;
	}
	
	
	
}
