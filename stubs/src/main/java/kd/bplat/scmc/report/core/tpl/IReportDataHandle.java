// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.IReportDataHandle: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import java.util.*;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * A new-style report's data callbacks. ReportEngine makes one instance per run and calls, in this order: setupCtx,
 * modifyBlocks, handleBigtableCols, (source blocks are read and unioned) transFormAfterUnion, beforeGroupData,
 * (grouping) transFormAfterGroup, (the data is committed) transformResult, buildShowColumn.
 */
public interface IReportDataHandle {
    /** Fills the context: show/sum key columns, quantity columns, fixed filters, parameters. */
    void setupCtx(ReportDataCtx ctx);

    /** Changes the configured source blocks (or replaces them through ctx.getReportConf().setSrcBlockConf). */
    void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx);

    /** Adds the big-table columns to keep; configured columns left out of the set are not read. */
    void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx);

    /** Adds the transforms that run on the union of the blocks; none by default. */
    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** Sets the group plans (ctx.setGroupPlans); none means no grouping. */
    void beforeGroupData(ReportDataCtx ctx);

    /** Adds the transforms that run on the grouped data; none by default. */
    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** Adds the transforms that run on the committed result DataSet. */
    void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx);

    /** Returns the columns to show, built from the report's columns that are in the result. */
    List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx);
}
