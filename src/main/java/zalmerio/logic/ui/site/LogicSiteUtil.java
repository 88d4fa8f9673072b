package zalmerio.logic.ui.site;

/**
 * site utility
 */
public class LogicSiteUtil{

	
}
