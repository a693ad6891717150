/*
 * Sets up the transfer detail report's data pipeline for the shared report framework. setupCtx
 * reads the TransDtlRptParam and its three bill filter ranges from the context. modifyBlocks then
 * rebuilds the source blocks: it adds entry id, sequence and fid column mappings, and splits each
 * supported bill block into one block per filter range. The same parameter object is handed to the
 * voucher join, material-account grouping, material category and ordering transforms. The other
 * methods read rptParam, so setupCtx has to run before them.
 */
package kd.fi.cal.report.newreport.transdtlrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptHelper;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;
import kd.fi.cal.report.newreport.transdtlrpt.transform.BolckDataXTransform;
import kd.fi.cal.report.newreport.transdtlrpt.transform.DoOrderTransfrom;
import kd.fi.cal.report.newreport.transdtlrpt.transform.GroupMatAccountTransform;
import kd.fi.cal.report.newreport.transdtlrpt.transform.JoinVoucherDataTransform;

public class TransDtlRptHandle implements IReportDataHandle {

    /**
     * Set in setupCtx and passed to the voucher join, grouping, ordering and material category
     * transforms.
     */
    private TransDtlRptParam rptParam;
    /**
     * Filter ranges for each bill type. A non-empty set yields one source block per filter in
     * modifyBlocks; a null or empty set yields a single block.
     */
    private Set<QFilter> filterRange_recordBill;
    private Set<QFilter> filterRange_adjustBill;
    private Set<QFilter> filterRange_diffBill;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        // The cast expects the value stored under TransDtlRptParam's class name to be that type;
        // anything else throws ClassCastException.
        this.rptParam = (TransDtlRptParam) ctx.getParam(TransDtlRptParam.class.getName());
        this.filterRange_recordBill = rptParam.getFilterRange_recordBill();
        this.filterRange_adjustBill = rptParam.getFilterRange_adjustBill();
        this.filterRange_diffBill = rptParam.getFilterRange_diffBill();
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Collects the rebuilt blocks, which replace the configured list at the end. A block whose
        // entity is not one of the three bill types is left out of the report.
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            String srcEntity = blockConf.getSrcEntity();
            // Runs for every block, including those dropped below, and edits the template's column
            // maps before addBlockConf reads them.
            setMoreBlockField(srcEntity, blockConf);
            if (srcEntity.equals("cal_costrecord_subentity")) {
                addBlockConfByRange(filterRange_recordBill, "cal_costrecord_subentity", blockConf, resultBlocks, ctx);
            } else if (srcEntity.equals("cal_costadjust_subentity")) {
                addBlockConfByRange(filterRange_adjustBill, "cal_costadjust_subentity", blockConf, resultBlocks, ctx);
            } else if (srcEntity.equals("cal_stdcostdiffbill")) {
                addBlockConfByRange(filterRange_diffBill, "cal_stdcostdiffbill", blockConf, resultBlocks, ctx);
            }
        }
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Adds the big-table columns whose calculation type is A, B or C to the column filter. The
        // filter is a set, so a column found in more than one group counts once.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), conf -> "A".equals(conf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), conf -> "B".equals(conf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), conf -> "C".equals(conf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);

    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Listed before GroupMatAccountTransform, which filters on the glvoucherid and
        // newvoucherindex columns carried by the join output.
        transCollector.add(new JoinVoucherDataTransform(rptParam, ctx));
        transCollector.add(new GroupMatAccountTransform(rptParam));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DoOrderTransfrom(rptParam));
        rptParam.closeMaterialCategory();
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, rptParam));
    }
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);
    }


    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Only ReportColumn entries are checked; other column types pass through unchanged. For
        // example, a column keyed billno or glvoucher becomes a hyperlink, while one keyed
        // material does not.
        for (AbstractReportColumn col : cols){
            if (col instanceof ReportColumn){
                ReportColumn rptCol = (ReportColumn)col;
                String colKey = rptCol.getFieldKey();
                Set<String> linkFieldSet = new HashSet<>(16);
                linkFieldSet.add("billno");
                linkFieldSet.add("billnumber");
                linkFieldSet.add("fivouchernum");
                linkFieldSet.add("carryovervouchernum");
                linkFieldSet.add("tempvouchernum");
                linkFieldSet.add("dischargevouchernum");
                linkFieldSet.add("feevouchernum");
                linkFieldSet.add("glvoucher");
                if (linkFieldSet.contains(colKey)){
                    rptCol.setHyperlink(true);
                }
            }
        }
        TransDtlRptHelper.createHideColumns(cols);
        return cols;
    }
    /**
     * Adds nothing when entityNum is not among the query objects chosen in rptParam. Otherwise the
     * helper's base filter for that bill type is combined with each range: three ranges turn the
     * template into three blocks, and no ranges give one block filtered by the base filter alone.
     */
    private void addBlockConfByRange(Set<QFilter> filterRanges, String entityNum, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
        if (!rptParam.getQueryObjects().contains(entityNum)) {
            return;
        }
        QFilter billQ = TransDtlRptHelper.getBaseFilter(rptParam, entityNum);
        if (filterRanges != null && !filterRanges.isEmpty()) {
            for (QFilter q : filterRanges) {
                // A fresh copy of the base filter is ANDed in for each range, so every block's
                // filter holds its own instance of it.
                q = q.and(billQ.copy());
                addBlockConf(q, blockConf, resultBlocks, ctx);
            }
        } else {
            addBlockConf(billQ, blockConf, resultBlocks, ctx);
        }
    }

    /**
     * Builds a new block from the template's default values, column maps, entity and type,
     * filtered by q plus the template's data filter. The block is then appended to resultBlocks.
     */
    private void addBlockConf(QFilter q, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        // The template's data filter is ANDed with the given filter.
        QFilter uniondataFs = blockConf.getDataFs();
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }
        srcBlockConf.setDataFs(q);

        // The block-level row transform is added only when the new block returns a transform list.
        List<IDataXTransform> dataTransForm = srcBlockConf.getDataTransform();
        if (dataTransForm != null) {
            dataTransForm.add(new BolckDataXTransform());
        }

        srcBlockConf.setAllowNotMatch(true);

        resultBlocks.add(srcBlockConf);
    }

    /**
     * Adds three columns to the block's maps: entryid, entryseq and fid. Each is keyed by its own
     * name in the short map and points to a source path in the full map. Cost records use entry.id
     * and entry.seq, while cost adjustments and standard cost diff bills use entryentity.id and
     * entryentity.seq. fid always maps to id.
     */
    private void setMoreBlockField(String entityNum, SrcBlockConf blockConf) {
        String entryIdName = "entry.id";
        String entrySeqName = "entry.seq";
        if ("cal_costadjust_subentity".equals(entityNum) || "cal_stdcostdiffbill".equals(entityNum)) {
            entryIdName = "entryentity.id";
            entrySeqName = "entryentity.seq";
        }

        // Both maps must already exist on the block. Each put goes into the map the getter
        // returns, and that map is then set back.
        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("entryid", "entryid");
        blockConf.setRepoColSrcColMap(srcColMap);

        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("entryid", entryIdName);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("entryseq", "entryseq");
        blockConf.setRepoColSrcColMap(srcColMap);

        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("entryseq", entrySeqName);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("fid", "fid");
        blockConf.setRepoColSrcColMap(srcColMap);

        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("fid", "id");
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        // Only these two bill types also map bizentityobject, read from the entry's
        // invbizentityobject.
        if ("cal_costadjust_subentity".equals(entityNum) || "cal_stdcostdiffbill".equals(entityNum)) {
            srcColMap = blockConf.getRepoColSrcColMap();
            srcColMap.put("bizentityobject", "bizentityobject");
            blockConf.setRepoColSrcColMap(srcColMap);

            repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("bizentityobject", "entryentity.invbizentityobject");
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        }
    }
}
