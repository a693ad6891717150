// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.IDataXTransform: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX p0);
}
