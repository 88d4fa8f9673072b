/*
 * Builds a small JSON object that greets the configured name and reports the current time, once as
 * ISO-8601 text and once as epoch milliseconds, and returns it as the executer's process result.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class TimeBEExecuter extends BEExecuter {

    private String name;


    @Override
    protected Object executeProcess() throws Exception {
        ObjectNode node = new ObjectMapper().createObjectNode();
        // If setName was never called, name is null and string concatenation yields the greeting
        // "hello null".
        node.put("greeting", "hello " + name);
        // Each time field makes its own Instant.now() call, so the text values and the epoch value
        // can differ by a few milliseconds.
        node.put("timeAsString", Instant.now().toString());
        node.put("timeAsString2", Instant.now().toString());
        node.put("timeAsEpoch", Instant.now().toEpochMilli());
        return node;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
