// Stand-in for the host platform's kd.bplat.scmc.report.core.tpl.IDataXTransform: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

/** One step on the report's DataSetX (a source block, the union or the grouped data); lists run in order. */
public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
