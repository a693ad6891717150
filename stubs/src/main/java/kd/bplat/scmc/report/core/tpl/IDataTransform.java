// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.IDataTransform: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

/** One step on the report's committed result DataSet; lists run in order. */
public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}
