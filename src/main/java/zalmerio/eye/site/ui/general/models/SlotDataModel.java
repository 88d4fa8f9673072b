/*
 * Data model whose type its constructor fixes to "slot".
 */
package zalmerio.eye.site.ui.general.models;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;

public class SlotDataModel extends ZalmeRioDataModel
{
	
	public SlotDataModel(){
		this.type = "slot";
	}
}
