// Stand-in for the host platform's kd.bos.xdb.hint.ShardingHintContext: not the platform itself, only the members this project calls.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Hints that let sharded tables be read by shard. The stand-in's tables are not sharded, so the context only holds
 * its values; {@link #set()} and {@link #close()} change nothing that a query sees.
 */
public class ShardingHintContext implements AutoCloseable {
    final String entity;
    final Object[] conditions;

    private ShardingHintContext(String entity, Object[] conditions) {
        this.entity = entity;
        this.conditions = conditions;
    }

    public static ShardingHintContext create(String entity, ShardingHintCondition... conditions) {
        return new ShardingHintContext(entity, conditions);
    }

    public static ShardingHintContext createAndSet(String entity, HintCondition... conditions) {
        ShardingHintContext ctx = new ShardingHintContext(entity, conditions);
        ctx.set();
        return ctx;
    }

    public void set() {
    }

    public void close() {
    }

    /** A hint on one field: the values (a collection) a statement touches. */
    public static class ShardingHintCondition {
        final String field;
        final FilterType type;
        final Object value;

        public ShardingHintCondition(String field, FilterType type, Object value) {
            this.field = field;
            this.type = type;
            this.value = value;
        }
    }
}
