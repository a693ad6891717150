/*
 * Reduces each group to the first row its iterator yields, dropping the rest, with the output
 * schema given by the constructor.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 *
 * 聚合，每组只保留第一行
 */
public class CollectTop1GroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    public CollectTop1GroupFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // Calls next() without hasNext(), so each group must hold at least one row.
        RowX firstRowX = iterator.next();
        collector.collect(firstRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
