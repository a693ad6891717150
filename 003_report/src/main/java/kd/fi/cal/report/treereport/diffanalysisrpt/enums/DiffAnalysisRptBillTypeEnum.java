/*
 * Enumerates the bill-type codes used by the difference analysis report and pairs each lowercase
 * code string with a display label loaded from the fi-cal-report resources. The labels are fetched
 * once, when the enum class initialises, through the private static loaders that the constants
 * call. getEnum and getEnumDesc map a code back to its constant or label by a linear scan.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DiffAnalysisRptBillTypeEnum {

    BALANCE_IN("balance_in",getBalanceIN()),
    INITBILL("initbill", getInitBill()),
    DIFF_CALUPDATE("diff_calupdate", getDiffCalUpdate()),
    DIFF_NOSHARE("diff_noshare", getDiffNoShare()),
    ORDERBILL("orderbill", getOrderBill()),
    WIPBILL("wipbill" , getWIPBill());

    private static String getBalanceIN(){
        return ResManager.loadKDString("余额转入","DiffAnalysisRptBillTypeEnum_0","fi-cal-report");
    }

    private static String getInitBill(){
        return ResManager.loadKDString("初始核算单","DiffAnalysisRptBillTypeEnum_1","fi-cal-report");
    }

    /**
     * The label text itself contains the parentheses, as does the one for DIFF_NOSHARE, so they
     * appear wherever desc is shown.
     */
    private static String getDiffCalUpdate(){
        return ResManager.loadKDString("(卷算成本更新)","DiffAnalysisRptBillTypeEnum_2","fi-cal-report");
    }

    private static String getDiffNoShare(){
        return ResManager.loadKDString("(未分摊差异)","DiffAnalysisRptBillTypeEnum_3","fi-cal-report");
    }

    private static String getOrderBill(){
        return ResManager.loadKDString("在制工单未消耗","DiffAnalysisRptBillTypeEnum_4","fi-cal-report");
    }

    private static String getWIPBill(){
        return ResManager.loadKDString("WIP在制工单","DiffAnalysisRptBillTypeEnum_5","fi-cal-report");
    }

    private String value;

    private String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Enum constructors are implicitly private, and value and desc have no setters, so each
     * constant's pair is fixed once initialised.
     */
    DiffAnalysisRptBillTypeEnum(String value, String desc){
        this.value = value;
        this.desc = desc;
    }

    /**
     * The match is exact and case-sensitive, and equals is called on the constant's value, so a
     * null argument simply finds nothing. For example, getEnum("wipbill") gives WIPBILL while
     * getEnum("WIPBILL") gives null.
     */
    public static DiffAnalysisRptBillTypeEnum getEnum(String value){
        for (DiffAnalysisRptBillTypeEnum e: DiffAnalysisRptBillTypeEnum.values()) {
            if(e.getValue().equals(value)){
                return e;
            }
        }
        return null;
    }

    /**
     * Returns "" rather than null when no constant matches, so the result can be displayed or
     * concatenated without a null check.
     */
    public static String getEnumDesc(String value){
        for (DiffAnalysisRptBillTypeEnum e: DiffAnalysisRptBillTypeEnum.values()) {
            if(e.getValue().equals(value)){
                return e.getDesc();
            }
        }
        return "";
    }
}
