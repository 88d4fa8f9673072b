/*
 * Lists the seven kinds of plugin subpart that a PluginSubpartMetadata can be typed as.
 */
package zalmerio.eye.plugin;

public enum PluginSubtypes {
	Sender, Listener, DataSource, ComplexFunction, AnomalyFunction, FlowComponent, DataForwarder;
}
