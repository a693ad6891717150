// Stand-in for the host platform's kd.bos.entity.report.IReportListModel: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a report list shows. */
public interface IReportListModel {
    DynamicObject getRowData(int row);
}
