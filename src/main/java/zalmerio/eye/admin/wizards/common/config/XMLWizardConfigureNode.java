/*
 * Configuration node for XML pattern infos. Its log browser update builds an XMLLogBrowserBuilder
 * from the info's name, description, directory, file name pattern, element tag and pattern, and
 * stores the builder's manager as the node's value.
 */
package zalmerio.eye.admin.wizards.common.config;

import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;

/**
 * Description:  Common API for creating and configuring wizard
 */

public class XMLWizardConfigureNode extends WizardConfigureNode {

    public XMLWizardConfigureNode(WizardConfigurationXMLPatternInfo info) {
        super(info);
    }



    protected void updateLogBrowser()throws Exception{
        if (info != null){
            try{
                 WizardConfigurationXMLPatternInfo xmlInfo = (WizardConfigurationXMLPatternInfo) info;
                 XMLLogBrowserBuilder builder = new XMLLogBrowserBuilder();
                 builder.setName(info.getName());
                 builder.setLogDescription(info.getDescription());
                 builder.setLogsDirectory(info.getFileDir());
                 builder.setLogsFileNamePattern(info.getFileNamePattern());
                 builder.setTagName(xmlInfo.getElementTagName());
                 builder.buildElementsPatternInfo(xmlInfo.getPattern(),true);
                 builder.updateBuilder();
                 setValue(builder.getLogBrowserManager());
                }
                catch(Exception e){
                    e.printStackTrace();
                }
        }
    }



}
