// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.IReportDataHandle: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import java.util.*;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {
    default void setupCtx(ReportDataCtx p0) {
        throw new UnsupportedOperationException("IReportDataHandle.setupCtx");
    }
    default void modifyBlocks(List<SrcBlockConf> p0, ReportDataCtx p1) {
        throw new UnsupportedOperationException("IReportDataHandle.modifyBlocks");
    }
    default void beforeGroupData(ReportDataCtx p0) {
        throw new UnsupportedOperationException("IReportDataHandle.beforeGroupData");
    }
    default void handleBigtableCols(Set<String> p0, ReportDataCtx p1) {
        throw new UnsupportedOperationException("IReportDataHandle.handleBigtableCols");
    }
    default void transFormAfterUnion(List<IDataXTransform> p0, ReportDataCtx p1) {
        throw new UnsupportedOperationException("IReportDataHandle.transFormAfterUnion");
    }
    default void transFormAfterGroup(List<IDataXTransform> p0, ReportDataCtx p1) {
        throw new UnsupportedOperationException("IReportDataHandle.transFormAfterGroup");
    }
    default void transformResult(List<IDataTransform> p0, ReportDataCtx p1) {
        throw new UnsupportedOperationException("IReportDataHandle.transformResult");
    }
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> p0, ReportDataCtx p1) {
        throw new UnsupportedOperationException("IReportDataHandle.buildShowColumn");
    }
}
