// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.IDataTransform: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet p0);
}
