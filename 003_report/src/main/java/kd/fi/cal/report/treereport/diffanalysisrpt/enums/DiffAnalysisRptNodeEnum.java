/*
 * Defines the fixed set of row nodes in the difference analysis tree report, each pairing a short
 * code with a display label loaded from the fi-cal-report resources. The codes run from A (期初)
 * through B (receipts), C (库存累计) and D (issues) to E (期末结存). Each sub-node's code extends its
 * parent's code by one character, so B21 sits under B2, which sits under B. Labels are resolved
 * once, when the enum class initialises, by the private static loaders the constants call. getEnum
 * and getEnumDesc map a code back to its constant or label by a linear scan.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * D2A and D5A carry an empty label, so getEnumDesc returns "" for them just as it does for an
 * unknown code, and the two cases cannot be told apart by label alone.
 */
public enum DiffAnalysisRptNodeEnum {

    /**
     * 期初
     */
    PERIODBEGIN("A",getPeriodBegin()),

    /**
     * (本期)收入
     */
    PERIODIN("B",getPeriodIn()),

    /**
     * (本期)收入- 采购
     */
    PERIODIN_PURIN("B1",getPeriodInPurIn()),

    /**
     * (本期)收入- 调入
     */
    PERIODIN_TRANSIN("B2",getPeriodInTransIn()),

    /**
     * (本期)收入- 调入- 组织内调拨
     */
    PERIODIN_TRANSIN_SAMEORG("B21",getPeriodInTransInSameOrg()),

    /**
     * (本期)收入- 调入- 跨组织调拨
     */
    PERIODIN_TRANSIN_CROSSORG("B22",getPeriodInTransInCrossOrg()),

    /**
     * (本期)收入- 生产
     */
    PERIODIN_PRODUCE("B3",getPeriodInProduceIn()),

    /**
     * (本期)收入- 其他入
     */
    PERIODIN_OTHERIN("B4",getPeriodInOtherIn()),

    /**
     * (本期)收入- 特殊入
     */
    PERIODIN_SPECIALIN("B5",getPeriodInSpecialIn()),

    /**
     * 库存累计
     */
    PERIODACCRUE("C",getPeriodAccrue()),

    /**
     * (本期)发出
     */
    PERIODOUT("D",getPeriodOut()),

    /**
     * (本期)发出 - 销售出
     */
    PERIODOUT_SALEOUT("D1",getPeriodOutSaleOut()),

    /**
     * (本期)发出 - 销售出 - 跟踪号
     */
    PERIODOUT_SALEOUT_TRACKNUM("D1A",getPeriodOutSaleOutTracknum()),

    /**
     * (本期)发出 - 生产
     */
    PERIODOUT_PRODUCEOUT("D2",getPeriodOutProduceOut()),
    /**
     * (本期)发出 - 生产，物料+跟踪号过滤
     */
    PERIODOUT_PERIODOUT_MATTRACK("D2A",""),

    /**
     * (本期)发出 - 生产 - 无工单
     */
    PERIODOUT_PERIODOUT_MATTRACK_NULL("D2B",getPeriodOutProduceOutNullOrder()),
    /**
     * (本期)发出 - 成本中心领料
     */
    PERIODOUT_COSTCENTER("D3",getPeriodOutCostCenter()),
    /**
     * (本期)发出 - 成本中心领料 - 成本中心
     */
    PERIODOUT_COSTCENTER_CENTERNUM("D3A",getPeriodOutCostCenterNum()),

    /**
     * (本期)发出 - 调出
     */
    PERIODOUT_TRANSOUT("D4",getPeriodOutTransOut()),

    /**
     * (本期)发出 - 调出 - 组织内
     */
    PERIODOUT_TRANSOUT_SAMEORG("D4A",getPeriodOutTransOutSameOrg()),

    /**
     * (本期)发出 - 调出 - 跨组织
     */
    PERIODOUT_TRANSOUT_CROSSORG("D4B",getPeriodOutTransCrossSameOrg()),
    /**
     * (本期)发出 - WIP生产
     */
    PERIODOUT_WIP("D5",getPeriodOutWIP()),

    /**
     * (本期)发出 - WIP生产，物料+跟踪号过滤
     */
    PERIODOUT_WIP_MATTRACK("D5A",""),

    /**
     * (本期)发出 - 其他出
     */
    PERIODOUT_OTHER("D6",getPeriodOutOther()),

    /**
     * 期末结存
     */
    PERIODEND("E",getPeriodEnd())
    ;

    private static String getPeriodBegin(){
        return ResManager.loadKDString("期初","DiffAnalysisNodeEnum_1","fi-cal-report");
    }

    private static String getPeriodIn(){
        return ResManager.loadKDString("本期收入","DiffAnalysisNodeEnum_2","fi-cal-report");
    }

    private static String getPeriodInPurIn(){
        return ResManager.loadKDString("采购","DiffAnalysisNodeEnum_3","fi-cal-report");
    }

    private static String getPeriodInTransIn(){
        return ResManager.loadKDString("调入","DiffAnalysisNodeEnum_4","fi-cal-report");
    }

    /**
     * Same text as getPeriodOutTransOutSameOrg but under its own key, so the receipt-side and
     * issue-side nodes can be translated independently.
     */
    private static String getPeriodInTransInSameOrg(){
        return ResManager.loadKDString("组织内调拨","DiffAnalysisNodeEnum_5","fi-cal-report");
    }

    private static String getPeriodInTransInCrossOrg(){
        return ResManager.loadKDString("跨组织调拨","DiffAnalysisNodeEnum_6","fi-cal-report");
    }

    private static String getPeriodInProduceIn(){
        return ResManager.loadKDString("生产","DiffAnalysisNodeEnum_7","fi-cal-report");
    }

    private static String getPeriodInOtherIn(){
        return ResManager.loadKDString("其他入","DiffAnalysisNodeEnum_8","fi-cal-report");
    }

    private static String getPeriodInSpecialIn(){
        return ResManager.loadKDString("特殊入","DiffAnalysisNodeEnum_9","fi-cal-report");
    }

    private static String getPeriodAccrue(){
        return ResManager.loadKDString("库存累计","DiffAnalysisNodeEnum_10","fi-cal-report");
    }

    private static String getPeriodOut(){
        return ResManager.loadKDString("本期发出","DiffAnalysisNodeEnum_11","fi-cal-report");
    }

    private static String getPeriodOutSaleOut(){
        return ResManager.loadKDString("销售出","DiffAnalysisNodeEnum_12","fi-cal-report");
    }

    /**
     * Label for D1A, the level below sales issues.
     */
    private static String getPeriodOutSaleOutTracknum(){
        return ResManager.loadKDString("跟踪号","DiffAnalysisNodeEnum_13","fi-cal-report");
    }

    /**
     * Same text as getPeriodInProduceIn but under a separate key, so B3 and D2 can carry different
     * translations.
     */
    private static String getPeriodOutProduceOut(){
        return ResManager.loadKDString("生产","DiffAnalysisNodeEnum_14","fi-cal-report");
    }

    private static String getPeriodOutCostCenter(){
        return ResManager.loadKDString("成本中心领料","DiffAnalysisNodeEnum_15","fi-cal-report");
    }

    /**
     * Unlike the other labels, this one holds two positional placeholders, %1$s for the cost
     * centre code and %2$s for its name, so showing it takes a formatting step such as
     * String.format(desc, code, name).
     */
    private static String getPeriodOutCostCenterNum(){
        return ResManager.loadKDString("成本中心编码：%1$s 名称：%2$s","DiffAnalysisNodeEnum_16","fi-cal-report");
    }

    private static String getPeriodOutTransOut(){
        return ResManager.loadKDString("调出","DiffAnalysisNodeEnum_17","fi-cal-report");
    }

    private static String getPeriodOutTransOutSameOrg(){
        return ResManager.loadKDString("组织内调拨","DiffAnalysisNodeEnum_18","fi-cal-report");
    }

    private static String getPeriodOutTransCrossSameOrg(){
        return ResManager.loadKDString("跨组织调拨","DiffAnalysisNodeEnum_19","fi-cal-report");
    }

    private static String getPeriodOutWIP(){
        return ResManager.loadKDString("WIP生产","DiffAnalysisNodeEnum_20","fi-cal-report");
    }

    private static String getPeriodOutOther(){
        return ResManager.loadKDString("其他出","DiffAnalysisNodeEnum_21","fi-cal-report");
    }

    /**
     * Uses its own resource key, separate from getPeriodOutOther and getPeriodOutProduceOutNullOrder,
     * so each resolves to its own translated text.
     */
    private static String getPeriodEnd(){
        return ResManager.loadKDString("期末结存","DiffAnalysisRptNodeEnum_periodEnd","fi-cal-report");
    }

    private static String getPeriodOutProduceOutNullOrder(){
        return ResManager.loadKDString("无工单","DiffAnalysisRptNodeEnum_nullOrder","fi-cal-report");
    }

    /**
     * The node code, such as "B21", that getEnum and getEnumDesc match against.
     */
    private String value;

    private String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The label is computed by the loader call in each constant's declaration before this
     * constructor runs, and it has no setter, so it stays fixed for the life of the class.
     */
    DiffAnalysisRptNodeEnum(String value, String desc){
        this.value = value;
        this.desc = desc;
    }

    /**
     * Matches the code exactly and case-sensitively, in declaration order. Because equals is
     * called on the argument, value must be non-null. For example, getEnum("D4B") returns
     * PERIODOUT_TRANSOUT_CROSSORG, while getEnum("d4b") returns null.
     */
    public static DiffAnalysisRptNodeEnum getEnum(String value){
        for (DiffAnalysisRptNodeEnum e: DiffAnalysisRptNodeEnum.values()) {
            if(value.equals(e.getValue())){
                return e;
            }
        }
        // Reached only when no constant has the given code, so callers must handle null.
        return null;
    }

    /**
     * Runs the same scan as getEnum but returns the label, with the same non-null requirement on
     * value. For example, getEnumDesc("E") gives the closing-balance text.
     */
    public static String getEnumDesc(String value){
        for (DiffAnalysisRptNodeEnum e: DiffAnalysisRptNodeEnum.values()) {
            if(value.equals(e.getValue())){
                return e.getDesc();
            }
        }
        // An unknown code yields "" instead of null, the same result as the unlabelled D2A and
        // D5A.
        return "";
    }
}
