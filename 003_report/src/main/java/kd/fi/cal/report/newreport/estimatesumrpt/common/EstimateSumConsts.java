/*
 * Holds the data block flags used to tag report rows and the localized captions of the estimate
 * sum report. Each caption getter loads its text from the fi-cal-report resources on every call.
 * The matching LocaleString field keeps the text loaded once when the class is initialized.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class EstimateSumConsts {
	//数据块标识
    public static final String  BLOCK_PERIOD_OUT ="periodOut";
    public static final String BLOCK_PERIOD_WF = "periodWF";
    public static final String BLOCK_PERIOD_INIT = "periodInit";
    public static final String BLOCK_BEFORE_PD_OUT = "beforePDOut";
    public static final String BLOCK_BEFORE_PD_WF = "beforePDWF";
    
    public static final String BLOCK_ADJUSTBILL = "adjustbill";
    //基本单位
    public static final String getLocale_baseUnit(){
    	 return ResManager.loadKDString("基本单位","SalesEstimateGroupQueryPlugin_0", "fi-cal-report", new Object[0]);
    }
    /**
     * The field is built once at class initialization from the getter's result, so later calls to
     * the getter can return text this field does not reflect.
     */
    public static final LocaleString BASEUNIT_NAME=new LocaleString(getLocale_baseUnit());
    //期初
    public static final String getLocal_beforeperiod(){
    	return ResManager.loadKDString("期初","SalesEstimateGroupQueryPlugin_1", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString BEFORE_PERIOD_NAME=new LocaleString(getLocal_beforeperiod());
    //出库
    public static final String getLocal_periodOut(){
    	return ResManager.loadKDString("出库","SalesEstimateGroupQueryPlugin_2", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString PERIOD_OUT_NAME=new LocaleString(getLocal_periodOut());
    //入库
    public static final String getLocal_periodIn(){
    	return ResManager.loadKDString("入库","SalesEstimateGroupQueryPlugin_10", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString PERIOD_IN_NAME=new LocaleString(getLocal_periodIn());
    //已核销
    public static final String getLocal_periodWriteoff(){
    	return ResManager.loadKDString("已核销","SalesEstimateGroupQueryPlugin_3", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString PERIOD_WF_NAME=new LocaleString(getLocal_periodWriteoff());
    //未核销
    public static final String getLocal_periodNotWriteoff(){
    	return ResManager.loadKDString("未核销","SalesEstimateGroupQueryPlugin_4", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString PERIOD_NOTWF_NAME=new LocaleString(getLocal_periodNotWriteoff());
  //结存
    public static final String getLocal_periodEnd(){
    	return ResManager.loadKDString("结存","SalesEstimateGroupQueryPlugin_5", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString PERIOD_END_NAME=new LocaleString(getLocal_periodEnd());
    //数量
    public static final String getLocale_qty(){
    	return ResManager.loadKDString("数量","SalesEstimateGroupQueryPlugin_6", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString QTY_NAME=new LocaleString(getLocale_qty());
    //单价
    public static final String getLocale_price(){
    	return ResManager.loadKDString("单价","SalesEstimateGroupQueryPlugin_7", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString PRICE_NAME =new LocaleString(getLocale_price());
    //金额
    public static final String getLocale_amount(){
    	return ResManager.loadKDString("金额","SalesEstimateGroupQueryPlugin_8", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString AMOUNT_NAME =new LocaleString(getLocale_amount());
    
    //币别
    public static final String getLocale_currency(){
    	return ResManager.loadKDString("币别","SalesEstimateGroupQueryPlugin_9", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString locale_currency =new LocaleString(getLocale_currency());
    
    /**
     * This is a fixed width value, not loaded from resources, so it is identical in every
     * language.
     */
    public static final LocaleString WIDTH =new LocaleString("100px");
    
    //物料分类
    public static final String getlocal_group(){
    	// Its key uses a different prefix from the other captions; both groups of keys must stay
    	// as they are for their texts to load.
    	return ResManager.loadKDString("物料分类","SaleEstimateSumConsts_0", "fi-cal-report", new Object[0]);
    }
    public static final LocaleString GROUP_NAME =new LocaleString(getlocal_group());
}
