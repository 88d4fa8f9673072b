/*
 * Keeps one start-or-end flag for a block field and rebuilds the pattern string from it whenever
 * configuration, a converter or a form map changes that flag. Every path writes the same form,
 * "{block,start,emptiness=true}" or "{block,end,emptiness=true}", so the flag alone decides the
 * pattern.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.BlockZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class BlockFieldBuilder extends FieldBuilder {
	public static final String TYPE = "block";
	/**
	 * Defaults to true, so a field that gets no converter or map input is treated as a start
	 * block.
	 */
	protected boolean isStartBlock = true;

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
		// This method reads no flag from elem, so the pattern reflects whatever isStartBlock holds
		// at this point (true for a new instance).
		zalmerioPattern = "{" + TYPE + "," + (isStartBlock ? "start" : "end") + ",emptiness=true}";
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("type", getType());

		// These keys name the block builder and converter, so a saved block field reloads as a
		// block field.
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.BlockFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.BlockZalmerioConverter");

		return elem;
	}

	@Override
	public void update(ZalmerioConverter converter) {
		super.update(converter);

		// Only a BlockZalmerioConverter carries the start/end flag; any other converter leaves
		// isStartBlock as it was.
		if (converter instanceof BlockZalmerioConverter) {
			BlockZalmerioConverter blockZalmerioConverter = (BlockZalmerioConverter) converter;
			this.isStartBlock = blockZalmerioConverter.isStartBlocking();
		}

		// Rebuilt after the instanceof check so the pattern matches the flag whether or not the
		// converter changed it.
		zalmerioPattern = "{" + TYPE + "," + (isStartBlock ? "start" : "end") + ",emptiness=true}";
	}

	@Override
	public void updatePattern() {
		zalmerioPattern = "{" + TYPE + "," + (isStartBlock ? "start" : "end") + ",emptiness=true}";
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);

		if (pattInfoMap != null && !pattInfoMap.isEmpty()) {

			if (pattInfoMap.containsKey("isStartBlock")) {
				String[] values = (String[]) pattInfoMap.get("isStartBlock");
				// Only the exact text "start" sets the flag; a missing or empty value, "end", or a
				// different case such as "Start" all make it an end block.
				String _isStartBlock = (values != null && values.length != 0) ? values[0] : "";
				this.isStartBlock = _isStartBlock != null && _isStartBlock.equals("start") ? true : false;
			}
			// Runs for any non-empty map, even one without an isStartBlock key, so the pattern is
			// refreshed after the superclass update.
			updatePattern();
		}

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isStartBlock() {
		return isStartBlock;
	}

	public void setStartBlock(boolean isStartBlock) {
		this.isStartBlock = isStartBlock;
	}

	@Override
	public String getName() {
		// The display name shows which side of the block this is: "<Opt." opens it and "Opt.>"
		// closes it.
		return isStartBlock ? "<Opt." : "Opt.>";
	}

}
