package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

/**
 * The areas of a sand box; components keep their run state in DEFAULT.
 */
public enum SandBoxContextDataInfo {
	DEFAULT
}
