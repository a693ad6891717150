/*
 * Runs a row-by-row map over the data set. The map is given the current row meta and the
 * combo-item list from the constructor, and the output layout is whatever that map produces.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.entity.ValueMapItem;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.StdcostDiffSelectsFieldUnionMapFunction;

public class StdcostDiffSelectsFieldUnionDataxTransform implements IDataXTransform {

    /**
     * Held unchanged from construction and passed to the map on every call.
     */
    private List<ValueMapItem> propComboItems;

    public StdcostDiffSelectsFieldUnionDataxTransform(List<ValueMapItem> propComboItems) {
        this.propComboItems = propComboItems;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //按照字段属性处理每一行
        srcData = srcData.map(new StdcostDiffSelectsFieldUnionMapFunction(srcData.getRowMeta(), propComboItems));

        return srcData;
    }
}
