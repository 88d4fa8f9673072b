/*
 * Parser whose operation comes from a plugin that PluginManager looks up by PluginKey. init
 * fetches the plugin operation once to learn its name, which becomes the lowercased operation
 * constant. createObject then fetches it again for each parsed term and ignores the class key.
 */
package zalmerio.eye.search.query.parser;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.plugin.PluginSearchComputationOperation;

public class PluginComplexQueryOperationParser extends DefaultComplexQueryOperationParser {

	protected PluginKey pluginKey = null;

	
	
	
	public PluginComplexQueryOperationParser() {
		
	}

	public PluginComplexQueryOperationParser(PluginKey pluginKey) {
		
		this.pluginKey = pluginKey;
	}


	
	/**
	 * Returns true only when a key is set, the plugin is found and its name is non-empty;
	 * lowercasing matters because checkForOperation compares against the lowercased term.
	 */
	public boolean init() {
		boolean result = false;

		if (pluginKey != null) {
			PluginSearchComputationOperation operation;

			operation = createPluginOperation();

			if (operation != null) {
				operationConstant = operation.getPluginOperation().getName();

				if ((operationConstant != null) && (operationConstant.length() > 0)) {
					operationConstant = operationConstant.toLowerCase();
					result = true;
				}
			}
		}

		return result;
	}
	
	@Override
	protected SearchComputationOperation createObject(String classKey) {
		return createPluginOperation();
	}

	/**
	 * A missing plugin is printed and gives null, which makes createOperation, and so
	 * parseOperation, return null.
	 */
	protected PluginSearchComputationOperation createPluginOperation() {
		try {
			return PluginManager.getInstance().getComplexFunctionByKey(pluginKey);
		} catch (PluginNotFoundException e) {
			
			e.printStackTrace();
		}
		return null;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

}
