/*
 * Models one node of the report's row tree, holding its own id and parent id, a type and group
 * flag, an optional summary row with its metadata, and child nodes plus leaf rows with their
 * metadata. Because sonRowGroup holds nodes of this same type, a caller can nest groups to any
 * depth. The bean only stores what it is given: it links no parents, computes no sums and checks
 * no metadata against its rows.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description: 差异分析表行组类
 */
public class DiffAnalysisRptRowGroup {

    private String pid;
    private String rowId;
    private String rowType;
    /**
     * An int flag rather than a boolean, so it starts at 0 when not set.
     */
    private int isGroupNode;
    private Row groupSumRow;
    private RowMeta sumRowMeta;
    /**
     * This self-referencing list is what makes the type a tree; it and sonRows start as null, so
     * code walking the tree has to check for null as well as for empty.
     */
    private List<DiffAnalysisRptRowGroup> sonRowGroup;
    private RowMeta sonRowMeta;
    private List<Row> sonRows;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public int getIsGroupNode() {
        return isGroupNode;
    }

    public void setIsGroupNode(int isGroupNode) {
        this.isGroupNode = isGroupNode;
    }

    public Row getGroupSumRow() {
        return groupSumRow;
    }

    public void setGroupSumRow(Row groupSumRow) {
        this.groupSumRow = groupSumRow;
    }

    public List<Row> getSonRows() {
        return sonRows;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up in this node.
     */
    public void setSonRows(List<Row> sonRows) {
        this.sonRows = sonRows;
    }

    public RowMeta getSumRowMeta() {
        return sumRowMeta;
    }

    public void setSumRowMeta(RowMeta sumRowMeta) {
        this.sumRowMeta = sumRowMeta;
    }

    public RowMeta getSonRowMeta() {
        return sonRowMeta;
    }

    public void setSonRowMeta(RowMeta sonRowMeta) {
        this.sonRowMeta = sonRowMeta;
    }

    public List<DiffAnalysisRptRowGroup> getSonRowGroup() {
        return sonRowGroup;
    }

    public void setSonRowGroup(List<DiffAnalysisRptRowGroup> sonRowGroup) {
        this.sonRowGroup = sonRowGroup;
    }
}
