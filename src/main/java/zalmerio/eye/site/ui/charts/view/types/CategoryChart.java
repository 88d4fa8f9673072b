package zalmerio.eye.site.ui.charts.view.types;

/**
 * XY chart whose x axis is an axis of named categories (bar and heat map charts of category
 * models).
 */
public class CategoryChart extends XYChart
{
}
