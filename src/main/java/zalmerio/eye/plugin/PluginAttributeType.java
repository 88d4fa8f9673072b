package zalmerio.eye.plugin;

/**
 * holds different types of plugin resources that represent an attribute that contains a custom class object
 */
public enum PluginAttributeType {
   /** Attribute containing custom sender class */
   senders,
   /** Attribute containing custom listener class */
   listeners,
   /** Attribute containing custom adaptable data source  class */
   datasources,
   /** Attribute containing custom complex selector function  class */
   complexfunctions,
   /** Attribute containing custom anomaly function class */
   anomalyfunctions,
   /** Attribute containing a single custom sender class */
   sender,
   /** Attribute containing a single custom listener class */
   listener,
   /** Attribute containing custom flow model component class */
   flowComponents,
   /** Attribute containing custom data forwarder module class */
   dataForwarders,
   /** Attribute containing custom metadata validator class */
   validators
}
