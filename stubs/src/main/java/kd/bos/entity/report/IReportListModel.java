// Stand-in for the host platform's kd.bos.entity.report.IReportListModel: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    default DynamicObject getRowData(int p0) {
        throw new UnsupportedOperationException("IReportListModel.getRowData");
    }
}
