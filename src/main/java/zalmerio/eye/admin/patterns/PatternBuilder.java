/*
 * Builds a textual pattern from a chain of converters. init walks the chain, creates a field
 * builder for each converter type known to the shared PatternFieldConfiguration, and keeps the
 * non-block builders in order, each with an optional flag. The editing methods then change that
 * list by index. updatePattern refreshes each field, and getPatternAsString joins their patterns,
 * wrapping each run of optional fields in block markers.
 */
package zalmerio.eye.admin.patterns;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.Configurator;

public class PatternBuilder implements Cloneable{
	
	static Logger log = Logger.getLogger(PatternBuilder.class);

	/** The set of column builders. */
	protected List fieldBuilders = null;

	/** The contaner of the patterns configuration */
	protected PatternFieldConfiguration filedsConfiguration;

	/** The current field builder*/
	protected FieldBuilder currBuilder = null;

	/** The identifier of the builder*/
	protected String  id;
	
	/** The pattern suggestion handler*/
	protected PatternSuggestionHandler pattSuggestionHandler;
	
	/**
	 * Column indexes, held as strings, that isFieldInBlock checks; the three-argument constructor
	 * replaces this empty set with the caller's set.
	 */
	protected HashSet blockBuildersIndexs = new HashSet();
	
	public String getId() {
		return id;
	}

	public void setId(String lid) {
		id = lid;
	}


	/**
	 * Default constructor;
	 * Creates the patterns configuration.
	 */
	public PatternBuilder(){

		// The id is the creation time in milliseconds, so two builders made within the same
		// millisecond get the same id.
		id = "ID_" + String.valueOf(System.currentTimeMillis()); 
		this.filedsConfiguration = PatternFieldConfiguration.getInstance();
		this.fieldBuilders = new LinkedList();
		this.pattSuggestionHandler = new PatternSuggestionHandler();
	}

	/**
	 * @param id
	 * @param patternSuggestionHandler
	 * @param blockFieldsIndex
	 */
	public PatternBuilder(String id,PatternSuggestionHandler patternSuggestionHandler,HashSet blockFieldsIndex){
		// Unlike the default constructor, no id is generated here, and the handler and block index
		// set are stored as given rather than created.
		this.id = id;
		this.filedsConfiguration = PatternFieldConfiguration.getInstance();
		this.fieldBuilders = new LinkedList();	
		this.pattSuggestionHandler = patternSuggestionHandler; 
		this.blockBuildersIndexs = blockFieldsIndex;
	}
	
	
	/**
	 * Creates a field builder for each converter in the chain.
	 * Block builders are not added; they mark the fields after them as optional.
	 * @param head
	 */
	public void init(ZalmerioConverter head) {

		// With no chain the list becomes null: getFieldBuilder and duplicateFieldBuilder then
		// return null, remove and insert do nothing, and addFieldBuilder starts a new list.
		if(head == null){
			fieldBuilders = null;
		}
		else{

			String type = "";
			
			// isInBlock carries over from one converter to the next: a block builder sets it from
			// isStartBlock, and each later non-block builder copies it as its optional flag.
			boolean isInBlock = false;
			FieldBuilder builder = null;
			ZalmerioConverter converter;
			while(head != null){
				
				converter = head;
				type = head.getType();

				Element el = filedsConfiguration.getFieldBuilderByType(type);
				// Converter types with no configured builder, or whose builder can't be
				// instantiated, are skipped and leave no gap in the list.
				if(el == null){
					head = converter.getNext();
					continue;
				}
				Object obj = Configurator.createInstance(el);

				if(obj == null){
					head = converter.getNext();
					continue;
				}
				builder = (FieldBuilder)obj;
				builder.setConfiguration(el);
				
				builder.setName("");
	
				
				if(builder != null){	
					builder.update(converter);		
					// Block builders are never added to the list; for converters A, start block,
					// B, end block, C the list is A, B, C, and only B is optional.
					if(builder instanceof BlockFieldBuilder){
						BlockFieldBuilder blc = (BlockFieldBuilder)builder;
						isInBlock = blc.isStartBlock;
						
						builder.setOptional(isInBlock);
					}
					else{
							builder.setOptional(isInBlock);
							fieldBuilders.add(builder);
					}	
				}

				head = converter.getNext();
			}
		}
	}
	public void updatePattern(){
		
		FieldBuilder field;
		for(int i=0; fieldBuilders != null && i < fieldBuilders.size(); i++){
			field = (FieldBuilder)fieldBuilders.get(i);
			field.updatePattern();			
		}
	}

	public String getPatternAsString() {
		
		StringBuffer result = new StringBuffer();
		FieldBuilder field;
		
		// openBlock is true while a start marker has been written but not yet its end marker.
		boolean openBlock = false;
		for(int i=0; fieldBuilders != null && i < fieldBuilders.size(); i++){

			field = (FieldBuilder)fieldBuilders.get(i);
			
			if (field != null) {
				
				// For fields A, B (optional), C (optional), D the output is A, the start marker,
				// B, C, the end marker, then D; one start marker covers a whole run of optional
				// fields.
				if (field.isOptional()){
					if (!openBlock){
						result.append("{block,start,emptiness=true}");
						openBlock = true;
					}
				}
				else{
					if (openBlock){
						result.append("{block,end,emptiness=true}");						
						openBlock = false;
					}
				}
				
				result.append(field.getZalmerioPattern());			
			}
		}
		
		// Closes a block left open when the last field is optional, so the markers always come in
		// pairs.
		if (openBlock){
			result.append("{block,end,emptiness=true}");			
		}
		
		return result.toString();
	}

	public FieldBuilder createFieldBuilder(String type) {


		try{
			// Returns null rather than throwing for an empty type, an unconfigured type, a failed
			// instantiation or any exception, which is logged.
			if(type == null || type.length() == 0){
				return null;
			}
			Element el = filedsConfiguration.getFieldBuilderByType(type);
			if(el == null){
				return null;
			}
			Object obj = Configurator.createInstance(el);

			if(obj == null){
				return null;
			}
			FieldBuilder res = (FieldBuilder)obj;
			res.setConfiguration(el);

			return res;
		}
		catch(Exception e){
			log.error("Failed to create new field builder from type " + type, e);}
		return null;
	}
	public void addFieldBuilder(FieldBuilder builder) {
		if(fieldBuilders == null){
			fieldBuilders = new LinkedList();	
		}
		fieldBuilders.add(builder);
	}
	public void removeFieldBuilder(int index) {
		if(fieldBuilders == null){
			return;	
		}
		// The index must be within the list's bounds, or the list's remove throws.
		fieldBuilders.remove(index);
		
	}
	public void insertFieldBuilder(int index, FieldBuilder builder) {
		if(fieldBuilders == null){
			return;	
		}
		// An index equal to or beyond the size is ignored, so this can't append; addFieldBuilder
		// does that.
		if(index > fieldBuilders.size()-1){
			return;
		}
		fieldBuilders.add(index, builder);
	}
	
	public FieldBuilder getFieldBuilder(int index) {
		if(fieldBuilders == null){
			return null;	
		}
		return (FieldBuilder)fieldBuilders.get(index);
	}
	
	public FieldBuilder duplicateFieldBuilder(int index) {
		if(fieldBuilders == null){
			return null;	
		}
		FieldBuilder newBuilder = (FieldBuilder)fieldBuilders.get(index);
		if(newBuilder == null){
			return null;
		}
		// The result is a fresh builder of the same type, made from configuration; it does not
		// copy the existing builder's settings and is not added to the list.
		newBuilder = createFieldBuilder(newBuilder.getType());
		
		return newBuilder;
	}

	public List getFieldBuilders() {
		// Returns the list itself, so a caller's changes to it change this builder.
		return fieldBuilders;
	}

	public void setFieldBuilders(List list) {
		fieldBuilders = list;
	}

	public Object clone(){
	return null;
	}

	public PatternSuggestionHandler getPattSuggestionHandler() {
		return pattSuggestionHandler;
	}

	public void setPattSuggestionHandler(PatternSuggestionHandler handler) {
		pattSuggestionHandler = handler;
	}
	
	private boolean isFieldInBlock(ZalmerioConverter converter){
		
		if(converter == null){
			return false;
		}
		String colIndex = String.valueOf(converter.getColumnIndex());
		return blockBuildersIndexs.contains(colIndex);		
	}

	public HashSet getBlockBuildersIndexs() {
		return blockBuildersIndexs;
	}

	public void setBlockBuildersIndexs(HashSet set) {
		blockBuildersIndexs = set;
	}

}
