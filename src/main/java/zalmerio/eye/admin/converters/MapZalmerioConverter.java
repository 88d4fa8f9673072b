/*
 * Fills a column through a ZalmerioMessageMapping, which can be keyed by another column
 * (refIndex). setData parses the text into a reference column, data columns and a mapping
 * configuration with an optional resource prefix. getDataTransformer passes the mapping, this
 * column, the reference column and the data column list to StringMapDataTransformer. mappingMap
 * gives short aliases for mapping classes.
 */
package zalmerio.eye.admin.converters;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.StringMapDataTransformer;
import zalmerio.eye.data.util.transformers.mapping.DefaultMessageMapping;
import zalmerio.eye.data.util.transformers.mapping.ZalmerioMessageMapping;
import zalmerio.eye.util.ZalmerioUtil;

public class MapZalmerioConverter extends ZalmerioConverter {
    public static final String COLS_NAMES_KEY = "colsNames";
    public static final String DATA_COLS_KEY = "dataCols";
    /**
     * Aliases "file", "env" and "custom" map to mapping class names. createMessageMapping treats
     * any other key as a class name in its own right.
     */
    protected static HashMap mappingMap = new HashMap();	

    static {
        mappingMap.put("file", "zalmerio.eye.data.util.transformers.mapping.FileMessageMapping");
        mappingMap.put("env", "zalmerio.eye.data.util.transformers.mapping.EnvironmentVariablesMessageMapping");
        mappingMap.put("custom", "zalmerio.eye.data.util.transformers.mapping.DefaultMessageMapping");
    }
	protected ZalmerioMessageMapping messageMapping;
	protected String dataColsStr;
		
	public MapZalmerioConverter() {
		super();
	}
	
	public MapZalmerioConverter(ZalmerioMessageMapping messageMapping, int refIndex) {
		super();
		this.messageMapping = messageMapping;
		this.refIndex = refIndex;
	}
	
	public void setData(String data) {
        setDataPattern(data);
		// A leading quote causes both the first and the last character to be dropped.
		if (data.startsWith("'")) {
		    data = data.substring(1, data.length() - 1);	
		}
        
        //parse ref
		int index = data.indexOf(",");
		// The reference part is parsed only when a comma appears after position 0. If an "=" is
		// also present, the text is read as properties. Otherwise it has the positional form
		// "ref[;cols],rest".
		if (index > 0) {
			int index1 = data.indexOf("=");
			if (index1 > 0) {
				data = updateBasicData(data);
                updateRefIndex();
                String value = prop.getProperty(DATA_COLS_KEY);
                if (value != null && value.length() > 0) {
                    dataColsStr = value;
                    dataColsStr = ZalmerioUtil.replaceAll(dataColsStr, ":", ",");
                }
			} else {
				String str = data.substring(0, index).trim();
                int refColIndex = str.indexOf(";");
                String refStr = str;
                if (refColIndex >=0) {
                    refStr = str.substring(0, refColIndex);
                }
                // Example: "2;3:4,file:x" gives refIndex 1 (the 1-based 2 is lowered by one),
                // dataColsStr "3,4" and data "file:x". A ref of 0 stays 0. A ref that fails to
                // parse leaves refIndex at -1 and data unchanged.
                this.refIndex = -1;
				try {
					if (refStr.trim().length() > 0) {
						refIndex = Integer.parseInt(refStr);
						if (refIndex > 0) {
							refIndex--;
						}
                        if (refColIndex >= 0) {
                            dataColsStr = str.substring(refColIndex + 1);
                            dataColsStr = ZalmerioUtil.replaceAll(dataColsStr, ":", ",");
                        }
					}
					data = data.substring(index + 1);
				} catch (Exception e) {
				}
			}
		}

        //parse resource
		data = data.trim();
		index = data.indexOf(":");
        int index2 = data.indexOf("=");
		// A resource prefix is taken only when ":" comes before any "=". For example, "file:/a"
		// selects the "file" mapping with configuration "/a". Otherwise the whole text configures
		// a DefaultMessageMapping.
		if (index > 0 && (index2 == -1 || index < index2)) {
			String key = data.substring(0, index).trim();
            messageMapping = createMessageMapping(key); 
            if (messageMapping == null) {
                // A mapping that cannot be created stops setData with an exception, whereas the
                // verify failures below are ignored.
                throw new IllegalArgumentException("Wrong resource " + key);  
            }
			data = data.substring(index + 1).trim();
		} else {
			messageMapping = new DefaultMessageMapping(); 
		}
		messageMapping.setConfiguration(data);
        try {
            messageMapping.verify();
        } catch (Exception e) {
            //nothing
        }
	}
    
    public static ZalmerioMessageMapping createMessageMapping(String key) {
        String mappingClass = (String) mappingMap.get(key);
        if (mappingClass == null) {
            mappingClass = key;
        } 
        return (ZalmerioMessageMapping) ClassResourceManager.createObject(mappingClass);
    }
	
	public MaskColumn getMaskColumn() {
		StringMask mask = new StringMask();
        updateColumnName(mask);
		return mask;
	}
	
	public String getPattern() {
		updateRefIndex();
		// When the value is looked up from a different column, this converter adds no placeholder
		// of its own.
		if (refIndex != -1 && refIndex != column_index) {
			return "";
		}
        
        int index = column_index;
		return "{" + index + "}";
	}

	public String getType() {
		return "map";
	}

	public DataPatternTransformer getDataTransformer() {
        String cols = dataColsStr;
		// With a reference column, the colsNames property (names separated by ":") is turned into
		// comma-joined column indexes of the converters with those names. Names that are not found
		// are skipped, and the result replaces dataColsStr.
		if (refIndex >= 0) {
			String value = prop.getProperty(COLS_NAMES_KEY);
			if (value != null && value.length() > 0) {
                StringBuffer buffer = new StringBuffer();
                String[] names = value.split(":");
                for (int i = 0; i < names.length; i++) {
                    ZalmerioConverter conv = findConverterByName(names[i]);
                    if (conv != null) {
                        if (buffer.length() > 0) {
                            buffer.append(",");
                        }
                        buffer.append(conv.getColumnIndex());
                    }
                }
                cols = buffer.toString();
			}			
		} 

		return new StringMapDataTransformer(messageMapping, getColumnIndex(), getRefIndex(), cols);
	}
	
	
}
