/*
 * Response whose data payload starts as an empty HashMap, so JSON objects can be added by key
 * straight away.
 */
package zalmerio.middleware.rest.resources.trix.pojo;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.search.executers.trix.pojo.UIResponse;

public class ProxyResponse extends UIResponse<Map<String, ObjectNode>> {

    public ProxyResponse(){
        this.data = new HashMap<>();
    }
}
