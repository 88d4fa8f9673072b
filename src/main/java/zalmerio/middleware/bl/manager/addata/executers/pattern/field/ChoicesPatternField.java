/*
 * Pattern field for choice and priority converters. It keeps their choices as one ';'-joined
 * string and hands that string on as main data when writing back to a converter.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.ChoiceZalmerioConverter;
import zalmerio.eye.admin.converters.PriorityZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class ChoicesPatternField extends SimplePatternField {

	/**
	 * choices separated by ';'
	 */
	private String choices;

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		super.updateFromConverter(converter);

		String[] choicsArr = null;

		if (converter instanceof ChoiceZalmerioConverter) {
			ChoiceZalmerioConverter choiceConverter = ((ChoiceZalmerioConverter) converter);
			choicsArr = choiceConverter.getChoices();
		} else if (converter instanceof PriorityZalmerioConverter) {
			PriorityZalmerioConverter prrtyConverter = ((PriorityZalmerioConverter) converter);
			choicsArr = prrtyConverter.getChoices();
		}

		// Each choice is followed by ';', including the last: {"INFO","WARN"} becomes
		// "INFO;WARN;". When the converter is neither a choice nor a priority converter, choices
		// keeps its previous value.
		if (choicsArr != null) {
			StringBuilder sb = new StringBuilder();
			for (String coreChoice : choicsArr) {

				sb.append(coreChoice + ";");
			}

			choices = sb.toString();
		}

	}

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		setMainData(choices);
		super.updateConverter(converter);
	}

	public String getChoices() {
		return choices;
	}

	public void setChoices(String choices) {
		this.choices = choices;
	}

}
