/*
 * Hands out node ids as strings: a counter shared by all trees gives "0", "1", "2" in call order,
 * and the root always gets "-1".
 */
package zalmerio.eye.shredder.impl.optimize.tree;

import java.util.concurrent.atomic.AtomicInteger;

public class NodeIdGenerator {

    private static final AtomicInteger atomicInteger = new AtomicInteger(0);
    private static final NodeIdGenerator instance = new NodeIdGenerator();

    private NodeIdGenerator() {

    }

    public static NodeIdGenerator getInstance() {
        return instance;
    }

    public String next() {
        return String.valueOf(atomicInteger.getAndAdd(1));
    }

    public String getRootId() {
        return "-1";
    }
}
