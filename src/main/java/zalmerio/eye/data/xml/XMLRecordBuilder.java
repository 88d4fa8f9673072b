/*
 * Turns values read from a configured XML data source into LogRecords, stepping forward or
 * backward through that source. Configuration is read from the child elements DataSource,
 * ElementPatternsParser and DataPatternTransformer, and getConfiguration writes them back the same
 * way. Each fetched DOM Element is split into columns by the patterns parser. The parser's own
 * transformer then runs, given the source header and a per-record query, followed by the
 * builder-wide transformer, which may widen the row. A fetched String becomes a one-column
 * unparsed record instead. Records can only be built once a data source and a parser are set;
 * otherwise the build methods fail.
 */
package zalmerio.eye.data.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class XMLRecordBuilder extends LinearRecordBuilder{

	/**
	 * Source of log results; getLinearDataSource also exposes it as the builder's linear data
	 * source.
	 */
	protected XMLElementDataSource ds;
	/**
	 * Splits each Element into a column array; any transformer it carries runs per record before
	 * the builder-wide one.
	 */
	protected ElementPatternsParser parser;
	/**
	 * Builder-wide transformer applied to every parsed row after the parser's transformer, and
	 * able to add extra columns.
	 */
	protected DataPatternTransformer transformer;
	
	@Override
	public void setConfiguration(Element elem){
		// Delegates with a newly constructed LbmRequest, so data sources configured this way get a
		// default request.
		setConfiguration(elem, new LbmRequest());
	}
	
	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest){
		// Base settings are read first from the same element, through the superclass's
		// one-argument overload.
		super.setConfiguration(elem);
		
		//DataSource
		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if(dataElem != null){
			// The data source class is looked up by its classKey attribute in the DATA_SOURCE
			// group; an object that is not an XMLElementDataSource makes the cast throw.
			XMLElementDataSource lds = (XMLElementDataSource)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE", 
					dataElem.getAttribute("classKey"));
			if(lds != null){
				lds.setConfiguration(dataElem, lbmRequest);
				setDataSource(lds);
			}
			
			else{
				// A class that cannot be created leaves any existing data source in place and is
				// only logged.
				log.error("Can't find xml data source for element " + dataElem);
			}
		}
		
		//Data Pattern Parser
		Element e = XMLUtil.getFirstElementByTagName(elem, "ElementPatternsParser");
		if(e != null){
			ElementPatternsParser parser = new ElementPatternsParser();
			parser.setConfiguration(e);
			setElementPatternsParser(parser);
		}
		
		//Transformer
		Element tranElem = XMLUtil.getFirstElementByTagName(elem, "DataPatternTransformer");
		if(tranElem != null){
			// The transformer class is chosen from the element itself via Configurator, then
			// configured from that same element.
			DataPatternTransformer tran = 
				(DataPatternTransformer)Configurator.createInstance(tranElem);
			tran.setConfiguration(tranElem);
			setTransformer(tran);
		}
	}
	
	@Override
	public Element getConfiguration(Document doc){
		// Children are appended in the order data source, parser, transformer; parts that are
		// unset, or that produce no element, are left out.
		Element elem = super.getConfiguration(doc);
		if(ds != null){
			Element dsElem = ds.getConfiguration(doc);
			if(dsElem != null){
				elem.appendChild(dsElem);
			}
		}
		
		if(parser != null){
			Element parserElem = parser.getConfiguration(doc);
			if(parserElem != null){
				elem.appendChild(parserElem);
			}
		}
		
		if(transformer != null){
			elem.appendChild(transformer.getConfiguration(doc));
		}
			
		return elem;
	}
	
	public void setDataSource(XMLElementDataSource ds){
		this.ds = ds;
	}
	
	public XMLElementDataSource getDataSource(){
		return ds;
	}
	
	public void setElementPatternsParser(ElementPatternsParser parser){
		this.parser = parser;
		// Each newly set parser gets an empty default data object; passing null throws after the
		// field has already been replaced.
		this.parser.setDefaultDataObject("");
	}
	
	public ElementPatternsParser getElementPatternsParser(){
		return parser;
	}
	
	@Override
	public Record buildNextRecord(){
		try{
			//Retrieve Element from the data source
			LogDataSourceResult result = ds.nextLogResult();
			if(result == null) return null;
			Object value = result.getValue();
			// Element values are parsed, a String becomes a one-column unparsed record, and any
			// other value or null yields null.
			if(value== null || !(value instanceof Element)) {
				if(value == null || !(value instanceof String)){
					return null;
				}else {
					return createUnparsedRecord(result, (String) value);
				}
			}
			Element e = (Element)value;
			//Parse and Transform Element
			Object[] data = parser.parseForElementPattern(e);
			if(data != null && parser.getTransformer() != null){
				// The query carries the mask flag, the source and the data reference, so the
				// parser's transformer can act per record.
				DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
				transformerQuery.setMaskData(isMaskData());
				transformerQuery.setSource(getSource());
				transformerQuery.setDataRef(result.getDataReference());
				//data transformation
				data = parser.getTransformer().transformDataPattern(data, result.getHeader(), transformerQuery);
			}
			
			// The builder-wide transformer runs after the parser's own; both are skipped when
			// parsing returned null.
			data = transformGlobalData(data);
			//Create Record
			Record rec = createRecord(result, data);
			if(rec != null && isAddOrigDataToResult()) {
				// XML results supply their serialized element text as original data; other results
				// store the Element object.
				if(result instanceof XMLLogDataSourceResult) {
					rec.setOriginalData(((XMLLogDataSourceResult)result).getElementString());
				}
				else {
					rec.setOriginalData(e);
				}				
			}
			return rec;
		}catch(Exception e){
			log.error("Failed to buildNextRecord", e);
		}
		return null;
	}
	
	@Override
	public LinearDataSource getLinearDataSource() {
		return ds;
	}
	
	@Override
	public Record buildPrevRecord(){
		try{
			//Retrieve Element from the data source
			LogDataSourceResult result = ds.prevLogResult();
			if(result == null) return null;
			Object value = result.getValue();
			if(value== null || !(value instanceof Element)) {
				if(value == null || !(value instanceof String)){
					return null;
				}else {
					return createUnparsedRecord(result, (String) value);
				}
			}
			Element e = (Element)value;
			//Parse and Transform Element
			Object[] data = parser.parseForElementPattern(e);
			if(data != null && parser.getTransformer() != null){
				DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
				transformerQuery.setMaskData(isMaskData());
				transformerQuery.setSource(getSource());
				transformerQuery.setDataRef(result.getDataReference());
				//data transformation
				data = parser.getTransformer().transformDataPattern(data, result.getHeader(), transformerQuery);
			}
			
			data = transformGlobalData(data);
			//Create Record
			Record rec = createRecord(result, data);
			// Unlike buildNextRecord(), the Element object itself is always stored as original
			// data here.
			if(rec != null && isAddOrigDataToResult())
				rec.setOriginalData(e);
			return rec;
		}catch(Exception e){
			log.error("Failed to buildPrevRecord", e);
		}
		return null;
	}
	
	@Override
	public Record buildRecordFromStringData(String str){
		if(str == null) return null;
		// The string is parsed into an Element and handed to the object path.
		return buildRecordFromData(XMLUtil.parseString(str));		
	}
	
	@Override
	public Record buildRecordFromData(Object obj){
		// Input that is not an Element throws ClassCastException.
		return buildRecordFromElement((Element)obj);
	}
	
	public Record buildRecordFromElement(Element e){
		if(e == null) return null;
		Object[] data = parser.parseForElementPattern(e);
		if(data != null && parser.getTransformer() != null){
			// Outside a data source there is no header or query, so the transformer's one-argument
			// form is used.
			data = parser.getTransformer().transformDataPattern(data);
		}
		data = transformGlobalData(data);
		Record rec = new LogRecord(data);
		// Original data is stored regardless of isAddOrigDataToResult, and the record carries no
		// position info from a source.
		if(rec != null) 
			rec.setOriginalData(e);
		return rec;
	}
	
	/**
	 * Copies the source position info (data reference, line number, percent, source id) onto the
	 * new record.
	 */
	protected LogRecord createRecord(LogDataSourceResult result, Object[] data){
		LogRecord rec = new LogRecord(data);
		rec.setDataReference(result.getDataReference());
		rec.setLineNumber(result.getLineNumber());
		rec.setPercent(result.getPercent());
		rec.setSourceID(result.getID());	
		return rec;
	}
	
	protected LogRecord createUnparsedRecord(LogDataSourceResult result, String elemStr){
		Object[] data = new Object[]{elemStr};
		LogRecord rec = createRecord(result, data);
		// Special type 2 marks a record that holds the raw element string instead of parsed
		// columns.
		rec.setSpecialType(2);
		return rec;
	}
	
	/**
	 * Follows the same steps as buildNextRecord(), but passes fds to the data source's
	 * nextLogResult and always stores the Element as original data.
	 */
	public Record buildNextRecord(LogDataSource fds){
		try{
			//Retrieve Element from the data source
			LogDataSourceResult result = ds.nextLogResult(fds);
			if(result == null) return null;
			Object value = result.getValue();
			if(value== null || !(value instanceof Element)) {
				if(value == null || !(value instanceof String)){
					return null;
				}else {
					return createUnparsedRecord(result, (String) value);
				}
			}
			Element e = (Element)value;
			//Parse and Transform Element
			Object[] data = parser.parseForElementPattern(e);
			if(data != null && parser.getTransformer() != null){
				DataPatternTransformerQuery transformerQuery = new DataPatternTransformerQuery();
				transformerQuery.setMaskData(isMaskData());
				transformerQuery.setSource(getSource());
				transformerQuery.setDataRef(result.getDataReference());
				//data transformation
				data = parser.getTransformer().transformDataPattern(data, result.getHeader(), transformerQuery);
			}
			
			data = transformGlobalData(data);
			//Create Record
			Record rec = createRecord(result, data);
			if(rec != null && isAddOrigDataToResult())
				rec.setOriginalData(e);
			return rec;
		}catch(Exception e){
			log.error("Failed to buildNextRecord", e);
		}
		return null;
	}
	
	/**
	 * Widens the row before transforming when the transformer declares extra columns. For example,
	 * 4 parsed columns with getExtraColumns() = 2 give a 6-slot array, with slots 0-3 copied and
	 * 4-5 null. The transformer's return value is ignored, so only changes it makes inside the
	 * array reach the record; null data or no transformer returns the input unchanged.
	 */
	protected Object[] transformGlobalData(Object[] data){
		if(data != null && transformer != null){
			int extraCols = transformer.getExtraColumns();
			if(extraCols > 0){
				Object[] newData = new Object[data.length + extraCols];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}
			transformer.transformDataPattern(data);
		}
		return data;
	}
	
	public DataPatternTransformer getTransformer(){
		return transformer;
	}

	public void setTransformer(DataPatternTransformer transformer){
		this.transformer = transformer;
	}
}
