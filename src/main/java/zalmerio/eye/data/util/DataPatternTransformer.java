/*
 * Abstract base for configurable transformers that rewrite a parsed data row. The richer
 * transformDataPattern overloads fall through to the one-argument abstract form, so a subclass
 * needs to implement only that one and override the others when it needs the header or the query.
 */
package zalmerio.eye.data.util;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.util.Configurator;

public abstract class  DataPatternTransformer extends Configurator{

	public static final String DATA_PATTERN_TRANSFORMER_TAG = "DataPatternTransformer";

	@Override
	public String getTagName() {
		return DATA_PATTERN_TRANSFORMER_TAG;
	}
	
	public int getExtraColumns(){
		return 0;
	}
	
	public abstract Object[] transformDataPattern(Object [] data);
	
	/**
	 * Ignores the header by default and delegates to the one-argument form.
	 */
	public Object[] transformDataPattern(Object [] data, LogDataSourceHeader header){
		return transformDataPattern(data);
	}
	
	/**
	 * Ignores the query by default and delegates to the header form, which in turn reaches the
	 * abstract method.
	 */
	public Object[] transformDataPattern(Object [] data, LogDataSourceHeader header, DataPatternTransformerQuery query){
		return transformDataPattern(data,header);
	}
	
	/**
	 * Unparsed rows pass through unchanged unless a subclass overrides this.
	 */
	public Object[] transformUnparsedDataPattern(Object [] data, LogDataSourceHeader header, DataPatternTransformerQuery query){
		return data;
	}
	
	public void addTransformerToList(List list){
		if(list != null){
			list.add(this);
		}
	}
	
	public boolean isUseable(DataPatternTransformerQuery query){
		return true;
	}
	
	/*Should reset any state dependent info before next query */
	public void reset(){	}
	
	/**
	 * Drops the request and applies only the element configuration.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		setConfiguration(elem);
	}
	
	public boolean isAllowDataPatternUpdate(){
		return false;
	}
	
}
