/*
 * Checks cost accounts and prices the initial accounting bills synchronised from business bills,
 * and filters purchase write-off records before costing. verifyCostAccount vets an owner's cost
 * accounts before an initial bill is built. handleInitBillStdCost then fills price, amount, cost
 * difference and cost-element sub-entries on the built bills, using getInitExchangeRateMap when
 * the business currency differs from the local currency. checkBillsSync keeps only write-off
 * records whose bill entry matches a calculation rule, and drops those already costed through
 * removeHasWfIds. Failures are gathered per bill in a caller-owned errMap, and callers also pass
 * the lookup caches that these methods fill and reuse across calls.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * All members are static and the class keeps no state of its own; every map it reads or fills
 * belongs to the caller and may be reused between calls.
 */
public class SynBizBillHelper {

    /**
     * 校验成本账簿
     * @param costAccColl 根据货主获取到的成本账簿集合
     * @param ownerId 货主id
     * @param billId 单据id
     * @param ownerMap
     * @param AccEndInitMap
     * @param idSet
     * @param errMap
     * @param costAcc2StartPeriod 账簿启用期间信息缓存
     * @param billentry 单据分录
     * @return
     */
    public static boolean verifyCostAccount(DynamicObjectCollection costAccColl, long ownerId, long billId, Map<Long, DynamicObject> ownerMap, Map<Long, Boolean> AccEndInitMap, Set<Long> idSet, Map<Long, SynBillErrInfo>
            errMap, Map<Long, DynamicObject> costAcc2StartPeriod, DynamicObject billentry) {
        // Returns true only when the owner has at least one cost account and every account passes
        // three checks in order: it has not finished initialisation, it has a start period, and
        // the entry's business time is before that period's begin date. At the first failure it
        // writes one error of type "3" for billId, removes billId from idSet, stops checking and
        // returns false.
        DynamicObject owner;
        Date bookdate;
        String content;
        String msg;
        // An owner with no cost account fails at once; the owner is loaded from cache only when
        // ownerMap lacks it, and is then stored so later bills of the same owner can reuse it.
        if (costAccColl.isEmpty()) {
            owner = ownerMap.get(ownerId);
            if (owner == null) {
                owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
            }

            content = String.format(ResManager.loadKDString("货主【%1$s】没有找到可用的成本账簿", "SynBizBillHelper_14", "fi-cal-common", new Object[0]),
                    owner == null ? "" : owner.getString("name"));
            msg = content;
            errMap.put(billId, new SynBillErrInfo("3", msg));
            ownerMap.put(ownerId, owner);
            idSet.remove(billId);
            return false;
        } else {
            boolean isEndInit = false;
            boolean bizDateVerify = true;

            for (DynamicObject costAcc : costAccColl) {
                long costAccId = costAcc.getLong("id");
                // AccEndInitMap caches the end-of-initialisation flag per cost account, so
                // PeriodHelper is asked once per account for as long as the caller keeps the map.
                if (AccEndInitMap.get(costAccId) == null) {
                    isEndInit = PeriodHelper.isEndInit(costAcc.getLong("id"));
                    AccEndInitMap.put(costAccId, isEndInit);
                } else {
                    isEndInit = AccEndInitMap.get(costAccId);
                }

                // A cost account that has already finished initialisation cannot take initial
                // bills, so the bill fails and the remaining accounts are not checked.
                if (isEndInit) {
                    msg = String.format(ResManager.loadKDString("成本账簿【%1$s（%2$s）】已结束初始化，同步生成初始核算单失败。", "SynBizBillHelper_18", "fi-cal-common", new Object[0]), costAcc.getString("number"), costAcc.getString("name"));
                    errMap.put(billId, new SynBillErrInfo("3", msg));
                    idSet.remove(billId);
                    break;
                } else {
                    // Start periods are cached per cost account, but only once found; an account
                    // with no start period is looked up again for each bill that uses it.
                    DynamicObject startPeriod = costAcc2StartPeriod.get(costAccId);
                    if (startPeriod == null) {
                        startPeriod = PeriodHelper.getStartPeriod(costAccId);
                        if (startPeriod == null) {
                            msg = String.format(ResManager.loadKDString("成本账簿【%1$s（%2$s）】未设置启用期间，请先在核算期间设置中进行设置。", "SynBizBillHelper_19", "fi-cal-common", new Object[0]), costAcc.getString("number"), costAcc.getString("name"));
                            errMap.put(billId, new SynBillErrInfo("3", msg));
                            idSet.remove(billId);
                            bizDateVerify = false;
                            break;
                        }

                        costAcc2StartPeriod.put(costAccId, startPeriod);
                    }

                    bookdate = startPeriod.getDate("begindate");
                    // before() is strict, so a business time equal to the period's begin date also
                    // fails; only dates earlier than the begin date pass.
                    if (!billentry.getDate("biztime").before(bookdate)) {
                        msg = String.format(ResManager.loadKDString("单据业务日期必须小于成本账簿【%1$s（%2$s）】启用期间的开始日期【%3$s】，同步生成初始核算单失败。", "SynBizBillHelper_20", "fi-cal-common", new Object[0]), costAcc.getString("number"), costAcc.getString("name"), new SimpleDateFormat("yyyy-MM-dd").format(bookdate));
                        errMap.put(billId, new SynBillErrInfo("3", msg));
                        idSet.remove(billId);
                        bizDateVerify = false;
                        break;
                    }
                }
            }

            // isEndInit holds the flag of the last account checked, and the loop breaks as soon as
            // it is true, so a true value means that account failed.
            if (!isEndInit && bizDateVerify) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * 处理初始化单据标准成本
     * @param billarr
     * @param costAcc2Std 成本账簿计算方式
     * @param errMap
     * @param billCurrencyMap 单据id与原币id的map
     * @param calBillExratetableMap 导入生成汇率表的map
     */
    public static void handleInitBillStdCost(DynamicObject[] billarr, Map<Long, CostAccountInfo> costAcc2Std, Map<Long, SynBillErrInfo> errMap, Map<Long, Long> billCurrencyMap, Map<Long, Long> calBillExratetableMap) {
        // 初始化单集合
        int billSize = billarr.length;
        // Splits the bills by whether their cost account calculates by cost element, then prices
        // every entry of each group from standard cost or from the entry's own amount. costAcc2Std
        // is filled here and left for the caller to reuse. Errors are keyed by bizbillid, and a
        // bill whose business bill already has an error is skipped.
        Set<DynamicObject> calByCostEleInfos = new HashSet<>(billSize); // 按要素计算
        Set<DynamicObject> unCalByCostEleInfos = new HashSet<>(billSize); // 不按要素计算
        Set<Long> costAccIdSet = new HashSet<>(16);  // 成本账簿id集合
        // This set only decides whether the standard cost details need to be queried at all; the
        // query itself is driven by the whole bill array.
        Set<Long> stdMaterialIdSet = new HashSet<>(billSize); // 存储需要标准成本的物料, 也就是需要查询标准成本的成本核算范围
        for (DynamicObject bill : billarr) {
            costAccIdSet.add(bill.getLong("costaccount_id"));
        }
        // 查询成本账簿上成本方式
        DynamicObjectCollection costAccColl = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,costtype,costtype.name,enablestandardcost",
                new QFilter[]{new QFilter("id", "in", costAccIdSet)});
        for (DynamicObject costAcc : costAccColl) {
            long costAccId = costAcc.getLong("id");
            boolean isEnableStd = costAcc.getBoolean("enablestandardcost");
            // Each cost account's standard-cost flag, element flag and cost type are read once and
            // shared by all bills of that account.
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccId);
            CostAccountInfo accInfo = new CostAccountInfo(isEnableStd, calByCostElement, costAcc.getLong("costtype"), costAcc.getString("costtype.name"));
            costAcc2Std.put(costAccId, accInfo);
        }
        for (DynamicObject bill : billarr) {
            long costAccId = bill.getLong("costaccount_id");
            CostAccountInfo accInfo = costAcc2Std.get(costAccId);
            // An entry needs standard cost when its cost account enables standard cost, or,
            // failing that, when the entry's own account type is standard cost.
            boolean isEnableStd = accInfo.isEnableStd();
            boolean calByCostElement = accInfo.isCalBySubElement();
            if (calByCostElement) {
                calByCostEleInfos.add(bill);
            } else {
                unCalByCostEleInfos.add(bill);
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                long materialId = entry.getLong("material_id");
                // 物料分录行的成本计算方式
                // 若成本账簿的计算方式是执行标准, 所有的物料分录都需要标准成本, 存在错误会抛出
                if (isEnableStd) {
                    stdMaterialIdSet.add(materialId);
                } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                    // 否则继续判断物料分录行的计算方式, 计算方式=执行标准, 需要标准成本, 存在错误会抛出
                    stdMaterialIdSet.add(materialId);
                }
            }
        }

        // 需要获取到标准成本的成本核算范围, 也就是从标准成本表中, 需要过滤出来的核算对象
        int initMapSize = stdMaterialIdSet.size();
        Map<Long, String> materialMap = new HashMap<>(initMapSize);
        Map<String, List<MaterialCostInfo>> costInfoMap = new HashMap<>(initMapSize); // 标准成本表明细信息map
        // When no entry needs standard cost the detail query is skipped and costInfoMap stays
        // empty.
        if (!stdMaterialIdSet.isEmpty()) {
            costInfoMap = InitCalBillHelper.queryCostInfo(billarr);
        }

        // Maps each bill id to a cost type picked from the bill's dates, cost account and
        // organisations. In both branches below, a bill missing from this map is never reported
        // for missing standard cost.
        Map<Long, Long> bill2CostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(billarr,
                new String[]{"bizdate","costaccount","calorg","storageorgunit","bookdate"},1);

        Set<Long> costTypeIds = new HashSet<>(16);

        for (Map.Entry<Long, Long> entry: bill2CostTypeMap.entrySet()){
            costTypeIds.add(entry.getValue());
        }

        // The cost type records supply the number and name shown in the missing-standard-cost
        // message.
        Map<Long,DynamicObject>  costTypeInfos = CostTypeHelper.getCostTypeInfos(costTypeIds);

        // 获取单据精度信息，减少查询次数
        Map<Long, Integer> currencyMap = new HashMap<>(8);
        // Each missing material is wrapped by tag with a trailing comma, and the last comma is cut
        // off before formatting s; for example, materials M1 and M2 build "【M1】,【M2】," and the
        // message shows "【M1】,【M2】".
        String s = ResManager.loadKDString("物料：%1$s，没有维护成本类型为【%2$s】的物料成本信息。","SynBizBillHelper_21",
                "fi-cal-common",new Object[0]);

        String tag = ResManager.loadKDString("【%1$s】,","SynBizBillHelper_22",
                "fi-cal-common",new Object[0]);


        // 按要素计算的情况
        if (!calByCostEleInfos.isEmpty()) {
            // 初始化核算单可用的核算要素
            List<Long[]> costElementList = CostElementHelper.getAllCostEle4InitBill();
            // Declared outside the bill loop, so it is only replaced for bills whose business
            // currency differs from the local currency.
            Map<String, Object> exchangeRateMap = null;
            // 遍历按要素计算的单据
            for (DynamicObject bill : calByCostEleInfos) {
                long bizbillid = bill.getLong("bizbillid");
                // 判断该业务单据是否以及生成了报错
                if (errMap.containsKey(bizbillid)) {
                    continue;
                }
                long currencyId = bill.getLong("localcurrency");
                Integer amtprecision = getAmtprecision(currencyMap, currencyId);
                long bizCurrencyId = billCurrencyMap.get(bizbillid);
                // When the business bill's currency equals the bill's local currency no conversion
                // is needed; otherwise the rate map is fetched and may throw KDBizException when
                // no rate can be found.
                boolean currencyTag;
                // 本位币相同不需要计算
                if (currencyId == bizCurrencyId) {
                    currencyTag = true;
                } else {
                    // 需要计算外币时，获取到map信息
                    exchangeRateMap = getInitExchangeRateMap(currencyId, bizCurrencyId, calBillExratetableMap, bill);
                    currencyTag = false;
                }

                long costAccId = bill.getLong("costaccount_id");
                CostAccountInfo accInfo = costAcc2Std.get(costAccId);

                // 判断是否可以取到成本类型
                if(bill2CostTypeMap.get(bill.getLong("id")) == null){
                    // A bill without a cost type is left unpriced and gets no error here.
                    continue;
                }

                // 成本账簿的标准成本计算方式
                boolean enableStd = accInfo.isEnableStd();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

                StringBuilder matNumbers = new StringBuilder();

                for (DynamicObject entry : entrys) {
                    long materialId = entry.getLong("material_id");
                    // 分录行的计算方式满足标准成本情况, 走标准成本明细表取值
                    if (InitCalBillHelper.isStd(enableStd, entry.getString("accounttype"))) {
                        // isStd decides per entry from the account's standard flag and the entry's
                        // account type. Standard entries take element-wise standard cost, and the
                        // others keep their own amount spread over the cost elements.
                        List<MaterialCostInfo> costInfList = InitCalBillHelper.getStdCostInfFromMap(costInfoMap, entry);
                        // A null list means the material has no standard cost for this entry; its
                        // number is cached in materialMap so each material is queried once for the
                        // whole call.
                        if (costInfList == null) {
                            // 如果没有取到多期期初（没有标准成本), 写入报错
                            String matNum = materialMap.get(materialId);
                            if (matNum == null) {
                                // 缓存中没有存储物料的编码, 需要进行查询并存储到缓存中
                                DynamicObject materialDyn = QueryServiceHelper.queryOne("bd_material", "id, number", new QFilter[]{new QFilter("id", "=", materialId)});
                                matNum = materialDyn.getString("number");
                                materialMap.put(materialId, matNum);
                            }

                            // The material is listed only when the bill's cost type record exists,
                            // because the error message needs that record's number and name.
                            if(bill2CostTypeMap.get(bill.getLong("id")) == null){
                                continue;
                            }

                            if(costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))) == null){
                                continue;
                            }
                            // A missing entry gets no sub-entries; the loop goes on so that every
                            // missing material of the bill ends up in one message.
                            matNumbers.append(String.format(tag,String.join(",", matNum)));

                            continue;
                        }
                        // 根据核算采购单上要素, 找到对应要素的标准成本做赋值
                        InitCalBillHelper.setSynSubEntry4StdEntry(costInfList, amtprecision, entry, costElementList, currencyTag, exchangeRateMap);
                    } else {
                        // Entries not on standard cost are converted and split over the cost
                        // elements from their own amount.
                        InitCalBillHelper.setSynSubEntry4NotStdCalByEle(entry, costElementList, amtprecision, currencyTag, exchangeRateMap);
                    }
                }

                // 本次单据有没有取到数据的物料
                if (matNumbers.length() > 0) {
                    // One error per bill lists all its materials without standard cost, followed
                    // by the cost type as "number [name]".
                    String costTypeName = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("name");
                    String costTypeNum = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("number");

                    errMap.put(bill.getLong("bizbillid"),
                            new SynBillErrInfo("3",
                                    String.format(s, matNumbers.substring(0, matNumbers.length() - 1),costTypeNum + " [" + costTypeName + "]")));
                }
            }
        }

        // 不按要素计算的情况
        if (!unCalByCostEleInfos.isEmpty()) {
            // 遍历不按要素计算的单据
            for (DynamicObject bill : unCalByCostEleInfos) {
                // Same skip as the element branch: a business bill that already has an error is
                // not priced again.
                long bizbillid = bill.getLong("bizbillid");
                // 判断该业务单据是否以及生成了报错
                if (errMap.containsKey(bizbillid)) {
                    continue;
                }
                long costAccId = bill.getLong("costaccount_id");
                CostAccountInfo accInfo = costAcc2Std.get(costAccId);
                boolean enableStd = accInfo.isEnableStd();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                long currencyId = bill.getLong("localcurrency");
                Map<String, Object> exchangeRateMap = null;
                // The business bill's currency decides, as above, whether amounts must be
                // converted to the local currency through the rate map.
                long bizCurrencyId = billCurrencyMap.get(bizbillid);

                Integer amtprecision = getAmtprecision(currencyMap, currencyId);
                boolean currencyTag;
                // 需要计算外币时，获取到map信息
                if (currencyId == bizCurrencyId) {
                    // 本位币相同不需要计算
                    currencyTag = true;
                } else {
                    exchangeRateMap = getInitExchangeRateMap(currencyId, bizCurrencyId, calBillExratetableMap, bill);
                    currencyTag = false;
                }

                StringBuilder matNumbers = new StringBuilder();
                for (DynamicObject entry : entrys) {
                    long materialId = entry.getLong("material_id");
                    // resultAmount starts as the entry's actual amount in the business bill's
                    // currency.
                    BigDecimal resultAmount = entry.getBigDecimal("amount");
                    // The default material elements receive the entry amount, because entries in
                    // this branch are not split by cost element.
                    Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
                    BigDecimal qty = entry.getBigDecimal("baseqty");
                    // 不按要素计算的需要判断每个分录行的计算方式
                    if (enableStd || AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                        // 物料分录行的计算方式 满足标准成本的, 走标准成本明细表取值
                        List<MaterialCostInfo> costInfos = InitCalBillHelper.getStdCostInfFromMap(costInfoMap, entry);
                        // Same handling as the element branch: the material number is cached and
                        // listed, and the entry is skipped.
                        if (costInfos == null) {
                            // 如果没有取到多期期初（没有标准成本), 写入报错
                            String matNum = materialMap.get(materialId);
                            if (matNum == null) {
                                DynamicObject materialDyn = QueryServiceHelper.queryOne("bd_material", "id, number", new QFilter[]{new QFilter("id", "=", materialId)});
                                matNum = materialDyn.getString("number");
                                materialMap.put(materialId, matNum);
                            }

                            if(bill2CostTypeMap.get(bill.getLong("id")) == null){
                                continue;
                            }

                            if(costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))) == null){
                                continue;
                            }
                            matNumbers.append(String.format(tag,String.join(",", matNum)));

                            continue;
                        }

                        // 拼接核算采购单核算要素上的标准成本(全部的核算要素都是物料类型)
                        Map<Long, BigDecimal> subEle4StdCost = new HashMap<>(8);
                        // Costs are keyed by sub-element id, so a repeated sub-element keeps only
                        // its last cost. The unit standard price is the sum of the non-null costs;
                        // for example, 3.5 and 1.25 give 4.75.
                        for (MaterialCostInfo costInfo : costInfos) {
                            subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());
                        }
                        // 单据物料的标准成本
                        BigDecimal stdPrice = BigDecimal.ZERO;
                        for (BigDecimal standardcost : subEle4StdCost.values()) {
                            if (standardcost != null) {
                                stdPrice = stdPrice.add(standardcost);
                            }
                        }

                        // 外币分录的单价需要转为本位币的单价（单价不能乘以数量来得出分录金额，因为金额的精度可能导致错误，单价只为了展示，不属于计算）
                        entry.set("price", stdPrice.setScale(10, RoundingMode.HALF_UP));

                        // With zero quantity the amount stays zero and amount, costdiff and
                        // createtype are not set; the elements still get a zero amount.
                        BigDecimal amount = BigDecimal.ZERO;
                        // 单据标准成本的金额 = 标准成本 * 数量
                        if (qty.compareTo(BigDecimal.ZERO) != 0) {
                            // For example, a standard price of 4.75, a quantity of 3 and a
                            // precision of 2 give an amount of 14.25; an actual amount of 15.00
                            // then leaves a cost difference of 0.75.
                            amount = stdPrice.multiply(qty).setScale(amtprecision, RoundingMode.HALF_UP);
                            entry.set("amount", amount);
                            // 计算存货差异 = 单据实际成本金额 - 单据标准成本金额
                            if (!currencyTag) {
                                // The actual amount is first converted to the local currency so
                                // that both sides of the difference use the same currency.
                                resultAmount = InitCalBillHelper.getResultAmount(resultAmount, amtprecision, exchangeRateMap);
                            }
                            entry.set("costdiff", (resultAmount.subtract(amount)).setScale(amtprecision, RoundingMode.HALF_UP));
                            // 结算选项
                            entry.set("createtype", CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue());
                        }
                        // 生成分录对应的核算要素集合(因为当前是物料分录不按要素核算, 这里核算要素上的金额等于分录金额, 且要素最多只有一个, 多生成的没有金额)
                        // ***不按要素核算情况下, 当前的核算要素加的用于存储核算采购单上分录金额***
                        InitCalBillHelper.setSubEntry4NotCalByEle(entry, defaultElements, amount);
                    } else {
                        // 处理核算要素  //***不按要素核算情况下, 当前的核算要素加的用于存储核算采购单上分录金额***
                        if (!currencyTag && qty.compareTo(BigDecimal.ZERO) != 0) {
                            // 非本位币需要转为本位币金额
                            resultAmount = InitCalBillHelper.getResultAmount(resultAmount, amtprecision, exchangeRateMap);
                            // Conversion only happens when quantity is non-zero; with zero
                            // quantity the unconverted amount is passed on to the element
                            // sub-entries.
                            entry.set("amount", resultAmount);
                        }
                        // 外币分录的单价需要转为本位币的单价（单价不能乘以数量来得出分录金额，因为金额的精度可能导致错误，单价只为了展示，不属于计算）
                        if (qty.compareTo(BigDecimal.ZERO) != 0) {
                            // The price is amount divided by quantity at ten decimals; for
                            // example, 10.00 over 3 gives 3.3333333333.
                            entry.set("price", resultAmount.divide(qty, 10, RoundingMode.HALF_UP));
                        }
                        InitCalBillHelper.setSubEntry4NotCalByEle(entry, defaultElements, resultAmount);
                    }
                }

                // 本次单据有没有取到数据的物料
                if (matNumbers.length() > 0) {
                    // One error per bill, in the same format as the element branch.
                    String costTypeName = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("name");
                    String costTypeNum = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("number");

                    errMap.put(bill.getLong("bizbillid"),
                            new SynBillErrInfo("3",
                                    String.format(s, matNumbers.substring(0, matNumbers.length() - 1),costTypeNum + " [" + costTypeName + "]")));
                }
            }
        }
    }


    /**
     * 核销时，如果采购订单下游单据可发起核算，需要剔除该下游单据核销，以免重复核算（默认需要剔除）
     * @param writeOffInfos 核销信息
     * @return
     */
    public static DynamicObject[] checkBillsSync(DynamicObject[] writeOffInfos) {
        // Uses isCalCharge false, so write-off records that already have a cost record are
        // removed.
        return checkBillsSync(writeOffInfos,false);
    }

    // 核销时，如果采购订单下游单据可发起核算，需要剔除该下游单据核销，以免重复核算（默认需要剔除）
    public static DynamicObject[] checkBillsSync(DynamicObject[] writeOffInfos,boolean isCalCharge) {
        // Keeps each write-off record whose bill entry matches a calculation rule of its bill type
        // and, unless isCalCharge is true, whose id has no cost record yet. The records are
        // gathered in a HashSet, so the returned array does not keep the input order.
        Map<String, Set<Long>> writeOffBillTypeMap = new HashMap<>(writeOffInfos.length);
        Set<Object> wfIds = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        String key;
        Set<Long> purIdSet;
        for (DynamicObject writeOffInfo : writeOffInfos) {
            Long purID = writeOffInfo.getLong("billid");
            Object wfId = writeOffInfo.get("id");
            wfIds.add(wfId);
            bizBillIds.add(purID);
            // 单据类型有可能不止一种, 所以map里面下层是根据单据类型分类, 下层的set里面放的是单据对应的id
            String bizObjectNumber = writeOffInfo.getString("billtype");
            // Bill ids are grouped by bill type, because each type has its own calculation rules
            // and entity to query.
            purIdSet = writeOffBillTypeMap.get(bizObjectNumber);
            if (purIdSet != null) {
                purIdSet.add(purID);
            } else {
                purIdSet = new HashSet<>(16);
                purIdSet.add(purID);
            }
            writeOffBillTypeMap.put(bizObjectNumber, purIdSet);
        }

        Set<String> legalPurIdSet = getValitePurId(writeOffBillTypeMap);
        Set<DynamicObject> writeOffInfoSet = new HashSet<>(legalPurIdSet.size());
        // When no bill entry matches a rule an empty array is returned, and removeHasWfIds is not
        // run, so no log rows are updated.
        if (legalPurIdSet.isEmpty()) {
            return writeOffInfoSet.toArray(new DynamicObject[0]);
        }

        Set<Long> hasWfIds = new HashSet<>(16);
        // With isCalCharge true the cost-record check is skipped and hasWfIds stays empty.
        if (!isCalCharge) {
            hasWfIds = removeHasWfIds(wfIds, bizBillIds);
        }

        Iterator<DynamicObject> writeOffInfoit = Arrays.asList(writeOffInfos).iterator();
        while (writeOffInfoit.hasNext()) {
            DynamicObject writeOffInfo = writeOffInfoit.next();
            Long purID = writeOffInfo.getLong("billid");
            Long purEntryId =  writeOffInfo.getLong("billentryid");
            // The key must match the "id_entryid" form built in getValitePurId; for example, bill
            // 101 with entry 2002 gives "101_2002".
            key = purID + "_" +purEntryId;
            if (legalPurIdSet.contains(key) && !hasWfIds.contains(writeOffInfo.getLong("id"))) {
                writeOffInfoSet.add(writeOffInfo);
            }
        }

        return writeOffInfoSet.toArray(new DynamicObject[0]);
    }


    /**
     * 如果业务单据下游核销记录已被计算出成本记录，则这条核销记录就不应该再处理，否则可能会重复计算。
     * 如果当前被核销记录已经展开拆单，则不能剔除待处理核销记录集合。
     * @param billIds 核销记录ID集合
     * @param bizBillIds 业务单据ID集合
     * @return
     */
    public static Set<Long> removeHasWfIds(Set<Object> billIds, Set<Long> bizBillIds) {
        // Finds cost records whose entry write-off id is in billIds and whose bizbillid is in
        // bizBillIds, removes those write-off ids from billIds (the caller's set is changed), and
        // returns them. If either set is empty it returns an empty set without querying.
        if(!billIds.isEmpty() && !bizBillIds.isEmpty()){
            Set<Long> hasWfIds = new HashSet<>(16);
            QFilter cosRecFilter = new QFilter("entry.writeoffid", "in", billIds);
            cosRecFilter.and("bizbillid","in",bizBillIds);
            DataSet cosRecDs = QueryServiceHelper.queryDataSet(SynBizBillHelper.class.getName(),"cal_costrecord","entry.writeoffid as writeoffid",
                    cosRecFilter.toArray(),null);
            // Each cost record row yields one write-off id; a set keeps every id once even when
            // several records share it.
            for (Row row:cosRecDs){
                hasWfIds.add(row.getLong("writeoffid"));
            }
            billIds.removeAll(hasWfIds);
            ArrayList<Long> hasWfIdList = new ArrayList(hasWfIds);
            // The found ids are sorted before they form the IN list of the log update.
            Collections.sort(hasWfIdList);
            if(hasWfIdList.size()>0){

                String msg = ResManager.loadKDString("核销记录已拆单", "PurWriteOffServiceProcess_4", "fi-cal-business", new Object[0]);
                SqlBuilder builder = new SqlBuilder();
                // Business log rows whose fbizbillid is one of the found write-off ids get status
                // '5', the split message in flog and flog_tag, fisclose '0' and a blank
                // calculation status.
                String format = "update t_cal_businesslog set fsuccess = '5',flog='%1$s',flog_tag='%1$s',fisclose='0',fcalstatus=' ' where ";
                builder.append(String.format(format,msg));
                builder.appendIn("fbizbillid", hasWfIdList.toArray());
                // requiresNew runs the update in its own transaction, apart from any transaction
                // the caller has open.
                try (TXHandle txHandle = TX.requiresNew()) {
                    DB.execute(new DBRoute("cal"), builder);
                }
            }
            return hasWfIds;
        }
        return new HashSet(0);
    }

    /**
     * Builds the set of "billid_entryid" keys that pass at least one calculation rule of their
     * bill type. Each rule runs its own query over the group's ids, and the keys from all rules
     * are merged. A bill type with no rules adds no keys, so its write-offs are all dropped.
     */
    private static Set<String> getValitePurId(Map<String, Set<Long>> writeOffBillTypeMap) {
        Set<String> legalPurIdSet = new HashSet<>(writeOffBillTypeMap.size());
        if (writeOffBillTypeMap.size() < 1) {
            return legalPurIdSet;
        } else {
            Iterator<Map.Entry<String, Set<Long>>> entries = writeOffBillTypeMap.entrySet().iterator();
            String bizObjectNumber = null;
            Set<Long> purIdSet = null;

            while(entries.hasNext()) {
                Map.Entry<String, Set<Long>> entry = entries.next();
                bizObjectNumber = entry.getKey();
                purIdSet = entry.getValue();
                // 业务单据的实体类型
                MainEntityType bizbillentitytype = EntityMetadataCache.getDataEntityType(bizObjectNumber);
                // 查询计算规则
                Collection<DynamicObject> rules = CalBillRuleHelper.getCalBillRules(bizObjectNumber);
                if (rules.isEmpty()) {
                    continue;
                }

                // 兼容新定义单据分录标识（如：采购单.ID、采购申请单.ID、采购订单.ID...）
                String entryName =SCMHelper.getEntryKey(bizObjectNumber)+".id";
                for (DynamicObject rule : rules) {

                    String filter = rule.getString("filter_tag");
                    QFilter[] qs = null;
                    if (StringUtils.isNotEmpty(filter)) {
                        // A rule's JSON filter is turned into a QFilter against the bill's entity
                        // type and ANDed with the id condition; a rule without a filter matches
                        // every entry of the given bills.
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                        FilterBuilder filterBuilder = new FilterBuilder(bizbillentitytype, filterCondition);
                        filterBuilder.buildFilter();
                        // 返回查询语句
                        List<QFilter> list = new ArrayList(16);
                        QFilter qf = filterBuilder.getQFilter();
                        list.add(qf);
                        qf = new QFilter("id", "in", purIdSet);
                        list.add(qf);
                        qs = list.toArray(new QFilter[0]);
                    } else {
                        qs = new QFilter[]{new QFilter("id", "in", purIdSet)};
                    }

                    // The query selects the header id and the entry id, so a bill with three
                    // matching entries adds three keys.
                    DynamicObjectCollection bizBills = QueryServiceHelper.query(bizObjectNumber, "id,"+entryName, qs);

                    if (bizBills != null && !bizBills.isEmpty()) {
                        Iterator bizBillIterator = bizBills.iterator();

                        while (bizBillIterator.hasNext()) {
                            DynamicObject bizBill = (DynamicObject) bizBillIterator.next();
                            Long purID = bizBill.getLong("id");
                            Long purEntryId =  bizBill.getLong(entryName);
                            legalPurIdSet.add(purID + "_" + purEntryId);
                        }
                    }
                }
            }

            return legalPurIdSet;
        }
    }


    /**
     * 获取初始核算单的汇率信息
     *
     * @param currencyId
     * @param bizCurrencyId
     * @param calBillExratetableMap 汇率表缓存map
     * @param bill 核算单
     * @return
     */
    public static Map<String, Object> getInitExchangeRateMap(long currencyId, long bizCurrencyId, Map<Long, Long> calBillExratetableMap, DynamicObject bill) {
        // Looks up the rate from the business currency to the local currency at the bill's book
        // date, using the rate table recorded for this bill in calBillExratetableMap. When no
        // direct rate exists, two cross rates through currency 6 are added to the map under
        // exchangeRateTargetUSD and exchangeRatesourceUSD. KDBizException is thrown when neither
        // route works.
        long id = bill.getLong("id");
        Date bookdate = bill.getDate("bookdate");
        Long exratetable = calBillExratetableMap.get(id);
        // 物料的本位币与单据的本位币不是一种货币, 需要计算汇率, 并存入map
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(bizCurrencyId, currencyId, exratetable, bookdate);
        // quoteType from the direct lookup is reused for both cross-rate lookups, so all rates
        // share one quotation method.
        Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
        BigDecimal exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
        // A zero business currency forces the rate to one and skips the cross-rate search; only
        // the local variable changes, not the returned map.
        if (bizCurrencyId == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        if (exchangeRate == null) {
            DynamicObject bizCurrency = BusinessDataServiceHelper.loadSingleFromCache(bizCurrencyId, "bd_currency");
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            String bizCurrencyName = bizCurrency.getString("name");
            String currencyName = currency.getString("name");

            // When either currency is currency 6 itself no cross route exists, so the direct
            // failure is reported at once.
            if (bizCurrencyId == 6 || currencyId == 6) {
                String content = String.format(ResManager.loadKDString("单据本位币【%1$s】与成本账簿本位币【%2$s】没有汇率关系，请先维护汇率表再重新执行", "SynBizBillHelper_15", "fi-cal-common", new Object[0]), bizCurrencyName, currencyName);
                throw new KDBizException(content);
            }
            BigDecimal exchangeRateTargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(bizCurrencyId, 6, exratetable, bookdate, quoteType);
            BigDecimal exchangeRatesourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6, currencyId, exratetable, bookdate, quoteType);
            // The business-to-6 leg is checked first, so when both legs are missing the message
            // names the business currency's missing rate.
            if (exchangeRateTargetUSD == null) {
                String content = String.format(ResManager.loadKDString("单据本位币【%1$s】与成本账簿本位币【%2$s】没有汇率关系，并且单据本位币【%3$s】与【美元】没有汇率关系，请先维护汇率表再重新执行", "SynBizBillHelper_16", "fi-cal-common", new Object[0]), bizCurrencyName, currencyName, bizCurrencyName);
                throw new KDBizException(content);
            }else if (exchangeRatesourceUSD == null) {
                String content = String.format(ResManager.loadKDString("单据本位币【%1$s】与成本账簿本位币【%2$s】没有汇率关系，并且【美元】与成本账簿本位币【%3$s】没有汇率关系，请先维护汇率表再重新执行", "SynBizBillHelper_17", "fi-cal-common", new Object[0]), bizCurrencyName, currencyName, currencyName);
                throw new KDBizException(content);
            }
            exchangeRateMap.put("exchangeRateTargetUSD", exchangeRateTargetUSD);
            exchangeRateMap.put("exchangeRatesourceUSD", exchangeRatesourceUSD);

        }
        return exchangeRateMap;
    }


    /**
     * 获取精度
     *
     * @param currencyMap
     * @param currencyId
     * @return
     */
    private static Integer getAmtprecision(Map<Long, Integer> currencyMap, long currencyId) {
        // Precision is cached per currency in the caller's map, so each currency is queried once
        // per handleInitBillStdCost call.
        Integer amtprecision = currencyMap.get(currencyId);
        if (amtprecision == null) {
            DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("id", "=", currencyId)});
            amtprecision = currencyDyn.getInt("amtprecision");
            currencyMap.put(currencyId, amtprecision);
        }
        return amtprecision;
    }
}
