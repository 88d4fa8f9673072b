/*
 * Fixed text in a pattern: it has no mask column, and its pattern is the stored text with quotes
 * doubled and each "{" wrapped in quotes, so the brace is not read as a placeholder.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.ZalmerioUtil;

public class LiteralZalmerioConverter extends ZalmerioConverter {
    protected String name;

    public LiteralZalmerioConverter() {
        this("");
    }

    public LiteralZalmerioConverter(String _name) {
        super();
        setName(_name);
    }

    protected void setNextColumnIndex() {
        // A literal takes no column, so the next converter receives this converter's index
        // unchanged.
        next.setColumnIndex(column_index);
    }

    public String getPattern() {
        return name;
    }

    public void setData(String data) {
        // Null or empty data leaves the existing text as it is.
        if (data != null && data.length() > 0) {
            setName(data);
        }
    }
    
    protected void setName(String _name) {
        this.name = _name;
        if (name != null) {
            try {
                // Quotes are doubled before braces are wrapped, so the quotes added around "{" are
                // not doubled. For example, "it's {x}" becomes "it''s '{'x}".
                this.name = ZalmerioUtil.replaceAll(this.name, "'", "''");
                this.name = ZalmerioUtil.replaceAll(this.name, "{", "'{'");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getZalmerioPattern() {
        return name;
    }

    public String getType() {
        return "literal";
    }
    
    public MaskColumn getMaskColumn() {
        return null;
    }
}
