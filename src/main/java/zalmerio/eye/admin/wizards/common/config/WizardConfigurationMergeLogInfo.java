/*
 * Merge-log settings without a parser, so getParsers and getHeadConverter yield empty arrays.
 */
package zalmerio.eye.admin.wizards.common.config;

import zalmerio.eye.admin.parsers.ZalmerioParser;

public class WizardConfigurationMergeLogInfo extends WizardConfigurationDataInfo {

    @Override
    public ZalmerioParser getParser() {
        return null;
    }
}
