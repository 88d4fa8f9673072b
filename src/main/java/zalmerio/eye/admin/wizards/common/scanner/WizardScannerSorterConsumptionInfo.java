/*
 * Consumption info that carries a WizardNodesSorter, created new for each instance and replaceable
 * through its setter.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class WizardScannerSorterConsumptionInfo extends ResourceConsumptionInfo{
	protected WizardNodesSorter sorter = new WizardNodesSorter();
	
	public WizardNodesSorter getSorter() {
		return sorter;
	}

	public void setSorter(WizardNodesSorter sorter) {
		this.sorter = sorter;
	}

}
