/*
 * A UIResponse whose data map of JSON nodes starts empty rather than null, so entries can be added
 * at once.
 */
package zalmerio.middleware.rest.resources.pojo;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.search.executers.pojo.UIResponse;

public class ProxyResponse extends UIResponse<Map<String, ObjectNode>>{
public ProxyResponse() {
	data=new HashMap<>();
}
}
