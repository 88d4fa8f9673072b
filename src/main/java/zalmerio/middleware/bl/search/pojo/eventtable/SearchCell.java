/*
 * Holds one cell's content as an ordered list of strings plus named lists of CellItemMeta; the add
 * methods append to these collections and create them when a setter left them null.
 */
package zalmerio.middleware.bl.search.pojo.eventtable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCell implements Serializable {

    private static final long serialVersionUID = -8440137259795177682L;

    private Map<String, List<CellItemMeta>> meta;
    private List<String> data;

    public SearchCell() {
        meta = new HashMap<>();
        data = new ArrayList<>();
    }

    public Map<String, List<CellItemMeta>> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, List<CellItemMeta>> meta) {
        this.meta = meta;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    /**
     * Groups items per key in call order: addMeta("a", x) then addMeta("a", y) leaves meta with
     * key "a" mapped to [x, y].
     */
    public void addMeta(String key, CellItemMeta item) {
        if(meta == null) meta = new HashMap<>();
        if(!meta.containsKey(key)) {
            meta.put(key, new ArrayList<>());
        }

        meta.get(key).add(item);
    }

    public void addData(String data) {
        if(this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(data);
    }
}
