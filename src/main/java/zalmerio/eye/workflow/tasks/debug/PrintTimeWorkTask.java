/*
 * Workflow debug task that prints the time elapsed since a matching start mark. It reads a Long
 * millisecond timestamp from the runtime field mapper under the configured name, or
 * "printTimeTask" when no name is set. It subtracts that from the current time and prints the
 * difference converted to the configured unit and formatted. It pairs with StartPrintTime, which
 * stores that timestamp under the same key.
 */
package zalmerio.eye.workflow.tasks.debug;

import java.text.DecimalFormat;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class PrintTimeWorkTask extends ZalmerioWorkTask {

	public static final String NAME_ATT = "name";
	public static final String UNIT_ATT = "unit";
	public static final String UNIT_FORMAT_ATT = "format";

	protected String name;
	protected String unit;
	protected DecimalFormat format = new DecimalFormat("##.##");

	@Override
	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		Long start = (Long) runtime.getFieldMapper().get(name == null ? "printTimeTask" : name);
		// With no start mark stored, nothing is printed; a stored value that is not a Long fails
		// the cast above.
		if (start != null) {
			long diff = System.currentTimeMillis() - start;
			String message = "Finish execute " + (name == null ? "task" : name) + " in " + getUnitFormat(diff) + " " + unit;
			System.out.println(message);
		}
	}

	/**
	 * Example: 90000 ms with unit "min" gives 90000/1000/60 = 1.5, formatted as "1.5"; an
	 * unrecognised unit such as the default "ms" leaves the milliseconds unchanged.
	 */
	protected String getUnitFormat(long time) {
		double d = time;
		if(this.unit.equalsIgnoreCase("sec")) {
			d = d/1000;
		} else if(this.unit.equalsIgnoreCase("min")) {
			d = (d/1000)/60;
		} else if(this.unit.equalsIgnoreCase("hour")) {
			d = (d/1000)/60/60;
		} else if(this.unit.equalsIgnoreCase("day")) {
			d = (d/1000)/60/60/24;
		}
		return this.format.format(d);
	}
	
	@Override
	public String getTagName() {
		return "PrintTime";
	}
	
	@Override
	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		this.name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		// When the attribute is absent the unit is "ms", which getUnitFormat passes through
		// without conversion.
		this.unit = XMLUtil.getAttribute(elem, UNIT_ATT, "ms");
		String formatStr = XMLUtil.getAttribute(elem, UNIT_FORMAT_ATT, null);
		if(formatStr != null) {
			this.format = new DecimalFormat(formatStr);
		}
	}

}
