// Stand-in for the host platform's kd.bos.xdb.hint.ShardingHintContext: not the platform itself, only the members this project calls.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext create(String p0, ShardingHintCondition... p1) {
        throw new UnsupportedOperationException("ShardingHintContext.create");
    }
    public static ShardingHintContext createAndSet(String p0, HintCondition... p1) {
        throw new UnsupportedOperationException("ShardingHintContext.createAndSet");
    }
    public void set() {
        throw new UnsupportedOperationException("ShardingHintContext.set");
    }
    public void close() {
        throw new UnsupportedOperationException("ShardingHintContext.close");
    }
    public static class ShardingHintCondition {
        public ShardingHintCondition(String p0, FilterType p1, Object p2) {
        }
    }
}
