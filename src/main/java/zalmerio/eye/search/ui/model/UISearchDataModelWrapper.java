package zalmerio.eye.search.ui.model;

/**
 * UI data model class.
 */
public class UISearchDataModelWrapper
{

}
