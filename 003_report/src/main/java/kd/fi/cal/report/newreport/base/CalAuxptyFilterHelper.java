/*
 * Drives the auxiliary-property sub-entry "auxentry" on report filter forms. Each row's value type
 * decides which of its three value cells can be edited. Changing a row's property clears that
 * row's values, and clicking the base-property cell opens a picker whose result is written back as
 * joined names and ids. When a query is built, the rows become a list of auxiliary-property ids.
 * Each row queries one of two value tables, limited to the ids earlier rows returned, and the
 * result is stored in the report query parameters under "auxptyFilter", with "auxptyEntryEmpty"
 * set when no row has a property. buildAuxptyFilter and filterAuxpty read those items back to
 * filter a report DataSet. The same helpers save the rows as plain maps and rebuild them, either
 * from those maps or from the values stored for one auxiliary-property id.
 */
package kd.fi.cal.report.newreport.base;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 *  辅助属性条件辅助类
 */
public class CalAuxptyFilterHelper {

    /**
     *  基础属性 辅助属性选择界面
     */
    public static final String IM_AUXPTYBASE = "im_auxptybase";
    /**
     *  辅助属性值(基础资料)
     */
    public static final String FLEXAUXPROP_BD = "bd_flexauxprop_bd";
    /**
     *  辅助属性值(手工输入)
     */
    public static final String FLEXAUXPROP_TXT = "bd_flexauxprop_txt";
    /**
     *  辅助属性设置子单据体
     */
    public static final String AUXENTRY = "auxentry";
    /**
     *  辅助属性定义
     */
    public static final String AUXPROPERTY = "auxproperty";
    /**
     *  辅助资料(基础资料)
     */
    public static final String AUXDETAILBD = "auxdetailbd";
    /**
     *  辅助属性值(基础属性)
     */
    public static final String AUXDETAILBASEBD = "auxdetailbasebd";
    /**
     * 辅助属性值ID(基础属性)
     */
    public static final String AUXDETAILBASEBDID = "auxdetailbasebdid";
    /**
     *  辅助属性值(手工输入)
     */
    public static final String AUXDETAILTXT = "auxdetailtxt";
    /**
     * 基础资料分录ID
     */
    public static final String F_BASEDATAID = "fbasedataid";

    /**
     * 设置辅助属性单元格可编辑
     */
    public static void setAuxEntryEnable(IDataModel model, IFormView view) {
       // 设置可编辑情况
        int rowCount = model.getEntryRowCount(AUXENTRY);
        // At most one of the three value cells is enabled per row. Hand input enables the text
        // cell, assist data enables the multi-select cell, and any other value type enables the
        // base-property cell. A row without a property definition gets all three disabled.
        for (int index = 0; index < rowCount; index++) {
            Boolean auxdetailtxtEnable = false;
            Boolean  auxdetailbdEnale = false;
            Boolean auxdetailbasebdEnale = false;
            DynamicObject auxproperty = (DynamicObject)model.getValue(AUXPROPERTY, index);
            if (null != auxproperty) {
                String valuetype = (String) auxproperty.get("valuetype");
                if (CalAuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(valuetype)) {
                    auxdetailtxtEnable = true;
                } else if (CalAuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(valuetype)) {
                    auxdetailbdEnale = true;
                } else {
                    auxdetailbasebdEnale = true;
                }
            }
            // All three flags are applied on every row, so a cell that was enabled before is
            // disabled again once its property is cleared or changes type.
            view.setEnable(auxdetailbdEnale, index, AUXDETAILBD);
            view.setEnable(auxdetailbasebdEnale, index, AUXDETAILBASEBD);
            view.setEnable(auxdetailtxtEnable, index, AUXDETAILTXT);

        }
    }

    /**
     * 获取辅助属性项关联的辅助属性值集合
     *
     * @return List <Object> 辅助属性值集合, null:辅助属性未设置过滤条件
     */
    public static List<Object> getAuxptyIds(IDataModel model) {
        int rowCount = model.getEntryRowCount(AUXENTRY);
        // Stays null until a row with a property is queried, so a null result means no row
        // contributed a condition, while an empty list means rows were set but matched nothing.
        List<Object> auxptyIds = null;
        for (int index = 0; index < rowCount; index++) {
            // Assist-data and base-property rows both query the base-data value table; only hand
            // input switches to the text value table.
            String auxEntity = FLEXAUXPROP_BD;
            DynamicObject auxproperty = (DynamicObject)model.getValue(AUXPROPERTY, index);
            if (null == auxproperty) {
                continue;
            }
            //flexfield 辅助属性编码 valuetype  辅助属性对应的值类型
            String flexfield = (String) auxproperty.get("flexfield");
            String valuetype = (String) auxproperty.get("valuetype");
            //hg 辅助属性内码 auxpropval 为辅助属性
            QFilter qFilter = new QFilter("auxproptype", "=", flexfield);
            if (CalAuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(valuetype)) {
                auxEntity = FLEXAUXPROP_TXT;
                // The text is trimmed first, so text made only of spaces leaves just the
                // property-code condition.
                String auxdetailtxt =((String) model.getValue(AUXDETAILTXT, index)).trim();
                if (!auxdetailtxt.isEmpty()) {
                    qFilter.and("auxpropval", "=", auxdetailtxt);
                }
            } else if (CalAuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(valuetype)) {
                DynamicObjectCollection auxdetailbd = (DynamicObjectCollection) model.getValue(AUXDETAILBD, index);
                if (!auxdetailbd.isEmpty()) {
                    Set<Object> ids = new HashSet<>(16);
                    for (int i = 0; i < auxdetailbd.size(); i++) {
                        DynamicObject auxdetail = auxdetailbd.get(i);
                        // The element's property at position 2 is collected as the selected value
                        // key for the "in" condition.
                        Object pkid = auxdetail.get(2);
                        ids.add(pkid);
                    }
                    qFilter.and("auxpropval", "in", ids);
                }
            } else {
                // 基础属性
                String auxdetailBaseId =(String) model.getValue(AUXDETAILBASEBDID, index);
                if (null != auxdetailBaseId && !auxdetailBaseId.isEmpty()) {
                    Set<Object> ids = new HashSet<>(16);
                    // The ids are held as one semicolon-joined string, as written by
                    // handleClosedCallBack. For example "101;205" becomes {101, 205}, empty parts
                    // are skipped, and a non-numeric part makes Long.valueOf throw.
                    String[] split = auxdetailBaseId.split(";");
                    for (String id : split) {
                        if (!id.isEmpty()) {
                            ids.add(Long.valueOf(id));
                        }
                    }
                    qFilter.and("auxpropval", "in", ids);
                }
            }
            // Rows combine with AND: each later query is limited to the hg ids found so far. If
            // row 1 yields {7, 9} and row 2 alone would match {9, 12}, row 2 returns {9}.
            if (auxptyIds != null) {
                qFilter.and("hg", "in", auxptyIds);
            }
            auxptyIds = getAuxptyIds(auxEntity, qFilter);
            // Once the intersection is empty, no later row can add ids, so the remaining rows are
            // skipped and the empty list is returned.
            if (auxptyIds.isEmpty()) {
                return auxptyIds;
            }
        }
        return auxptyIds;
    }

    /**
     *  取辅助属性过滤条件
     * @param queryParam  查询参数
     * @param model  数据模型
     * @return 辅助属性过滤条件
     */
    public static List<QFilter> getAuxptyFilter(ReportQueryParam queryParam, IDataModel model) {
        List<Object> ids = getAuxptyIds(model);
        List<QFilter> fs = new ArrayList<>(4);
        // There are three outcomes. Null ids with a query parameter set the auxptyEntryEmpty flag
        // and return null. An empty list returns null without the flag. Otherwise one "auxpty in
        // ids" filter is returned. Null ids with a null queryParam fall through to an empty list.
        if (ids == null) {
            if(queryParam != null) {
                queryParam.getFilter().addFilterItem("auxptyEntryEmpty", true);
                return null;
            }
        } else {
            if (ids.isEmpty()) {
                return null;
            }
            fs.add(new QFilter("auxpty", "in", ids));
        }
        return fs;
    }


    /**
     * Collects the hg column of every row matching the filter, in row order, without removing
     * repeats.
     */
    private static List<Object> getAuxptyIds(String auxEntity, QFilter qFilter) {
        List<Object> auxptyIds = new ArrayList<>(16);
        //  根据辅助属性值，查询ID
        DataSet dataSet = QueryServiceHelper.queryDataSet("AuxptyFilterHelper", auxEntity, "hg,auxpropval", qFilter.toArray() ,null);
        for (Row row : dataSet) {
            Object id = row.get("hg");
            auxptyIds.add(id);
        }
        return auxptyIds;
    }

    /**
     *  设置辅助属性值
     * @param dataModel 表格插件数据模型
     * @param auxentry 辅助属性设置值
     * @param view 报表控件
     */
    public static void setAuxEntry(IDataModel dataModel,DynamicObjectCollection auxentry, IReportView view) {
        // Writes saved row i onto model row i, so the model must already hold at least
        // auxentry.size() rows; loadOtherEntryFilter creates them first. A saved row whose
        // property is null is skipped entirely, leaving its model row unchanged and its enable
        // state as it was.
        for (int i = 0; i < auxentry.size(); i++) {
            Boolean auxdetailtxtEnable = false;
            Boolean  auxdetailbdEnale = false;
            Boolean auxdetailbasebdEnale = false;
            DynamicObject entry = auxentry.get(i);
            DynamicObject auxproperty = (DynamicObject) entry.get("auxproperty");
            if (null != auxproperty) {
                String valuetype = (String) auxproperty.get("valuetype");
                if (CalAuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(valuetype)) {
                    auxdetailtxtEnable = true;
                } else if (CalAuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(valuetype)) {
                    auxdetailbdEnale = true;
                } else {
                    auxdetailbasebdEnale = true;
                }
                dataModel.setValue(AUXPROPERTY, auxproperty.getPkValue(),i);
                DynamicObjectCollection auxdetailbd = (DynamicObjectCollection) entry.get(AUXDETAILBD);
                // An empty or missing multi-select collection is not written, so the model cell
                // keeps whatever it already held.
                if (null != auxdetailbd && auxdetailbd.size() > 0) {
                    dataModel.setValue(AUXDETAILBD, auxdetailbd,i);
                }
                String auxdetailtxt = (String) entry.get(AUXDETAILTXT);
                dataModel.setValue(AUXDETAILTXT, auxdetailtxt,i);
                view.setEnable(auxdetailbdEnale, i, AUXDETAILBD);
                view.setEnable(auxdetailtxtEnable, i, AUXDETAILTXT);
                // The base-property display name and its id string are copied together, so the
                // text shown and the ids used by getAuxptyIds stay paired.
                dataModel.setValue(AUXDETAILBASEBD, entry.get(AUXDETAILBASEBD),i);
                dataModel.setValue(AUXDETAILBASEBDID, entry.get("auxdetailbasebdid"),i);
                view.setEnable(auxdetailbasebdEnale, i, AUXDETAILBASEBD );
            }

        }
    }

    /**
     *  将辅助属性过滤条件，放入paramReportQueryParam
     * @param queryParam 参数集合
     * @param model 数据模型
     */
    public static void addAuxptyFilter(ReportQueryParam queryParam, IDataModel model) {
        // When no row has a property, this stores null under auxptyFilter next to the
        // auxptyEntryEmpty flag. When rows match nothing, it stores null without the flag;
        // buildAuxptyFilter tells the two apart by that flag.
        List<QFilter> auxptyFilter = getAuxptyFilter(queryParam, model);
        queryParam.getFilter().addFilterItem("auxptyFilter", auxptyFilter);
    }


    /**
     * 从方案新增中，加载其他分录条件，
     */
    public static void loadOtherEntryFilter(DynamicObject scheme, IDataModel model, IReportView view) {
        DynamicObjectCollection auxentry = scheme.getDynamicObjectCollection(AUXENTRY);
        // A scheme without aux rows leaves the current entry as it is instead of clearing it.
        if (auxentry.size() == 0) {
            return;
        }
        // Old rows are removed and exactly as many new rows are created as the scheme holds, so
        // setAuxEntry can fill them by the saved rows' positions.
        model.deleteEntryData(AUXENTRY);
        model.batchCreateNewEntryRow(AUXENTRY, auxentry.size());
        setAuxEntry(model, auxentry, view);
    }

    /**
     * 重新设置其他分录值
     */
    public static void setOtherEntryFilter(IDataModel model, IReportView view) {
        // Passes the model's own rows back through setAuxEntry, which rewrites the same values and
        // recomputes each row's enable state.
        DynamicObjectCollection auxentry = model.getEntryEntity(AUXENTRY);
        setAuxEntry(model, auxentry, view);
    }


    /**
     * 值改变时更新辅助资料值，以及设置辅助资料项可编辑
     *
     * @param newValue 辅助属性
     * @param rowIndex 辅助属性行号
     */
    public static void handleAuxpropertyChangeEvent(Object newValue, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        // 辅助属性
        BasedataEdit auxBasedata = (BasedataEdit) view.getControl(AUXPROPERTY);
        // Batch fill is turned off on the property picker, so each selection arrives as a single
        // value for this row.
        auxBasedata.setF7BatchFill(false);
         Boolean auxdetailtxtEnable = false;
         Boolean  auxdetailbdEnale = false;
        Boolean auxdetailbasebdEnale = false;
        // With no property every flag is still false, so all three value cells are disabled, and
        // then every value and the base-property id are cleared.
        if (null == newValue) {
            view.setEnable(auxdetailtxtEnable, rowIndex, AUXDETAILBD);
            view.setEnable(auxdetailbdEnale, rowIndex, AUXDETAILTXT);
            view.setEnable(auxdetailbdEnale, rowIndex, AUXDETAILBASEBD);
            model.setValue(AUXDETAILBD, null,rowIndex);
            model.setValue(AUXDETAILBASEBD, null,rowIndex);
            model.setValue(AUXDETAILBASEBDID, null,rowIndex);
            model.setValue(AUXDETAILTXT, null,rowIndex);
        } else {
            DynamicObject auxproperty =  (DynamicObject) newValue;
            String valuetype = auxproperty.getString("valuetype");
            if (CalAuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(valuetype)) {
                auxdetailtxtEnable = true;
            } else if (CalAuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(valuetype)) {
                auxdetailbdEnale = true;
            } else {
                auxdetailbasebdEnale = true;
            }
            view.setEnable(auxdetailbdEnale, rowIndex, AUXDETAILBD);
            view.setEnable(auxdetailtxtEnable, rowIndex, AUXDETAILTXT);
            view.setEnable(auxdetailbasebdEnale, rowIndex, AUXDETAILBASEBD);
            // Whatever the new type, the old values and the base-property id are cleared, so a
            // value picked for the previous property never carries over to the new one.
            model.setValue(AUXDETAILBD, null, rowIndex);
            model.setValue(AUXDETAILTXT, null, rowIndex);
            model.setValue(AUXDETAILBASEBD, null, rowIndex);
            model.setValue(AUXDETAILBASEBDID, null, rowIndex);
        }

    }

    /**
     * 设置基础属性
     */
    private static void bindAuxValueSource(DynamicObject auxproperty, IDataModel model, Object id, int index) {
        // Reads the value-source entity number from the property and loads the record with this id
        // from cache. The property must have a value source and the record must exist, since both
        // are dereferenced. Its name goes to the display cell and the raw id to the id cell.
        String bdSouNumber = auxproperty.getDynamicObject("valuesource").getString("number");
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bdSouNumber, idFilter.toArray());
        model.setValue(AUXDETAILBASEBD, dynamicObject.get("name"), index);
        model.setValue(AUXDETAILBASEBDID, id, index);
    }
    /**
     * 辅助资料选择前事件
     *
     * @param showParameter    listShowParameter
     * @param view             视图
     */
    public static void beforeAuxpropertydetail(ListShowParameter showParameter, IFormView view) {
        String bdSouNumber = "";
        long assTypeId = 0;
        // Works on the entry's current row, so that row must be the one whose picker is opening.
        int rowIndex = view.getModel().getEntryCurrentRowIndex(AUXENTRY);
        DynamicObject auxproperty =  (DynamicObject) view.getModel().getValue(AUXPROPERTY,rowIndex);
        if (null == auxproperty) {
            view.showErrorNotification(ResManager.loadKDString("请先选择辅助属性定义", "InvAccRptBeforeF7Select_0", "scmc-im-formplugin", new Object[0]));
            return;
        }
        // A base-data property lists its own value-source entity without a group filter. Any other
        // type lists assist-data details restricted to the property's assist type group.
        if (CalAuxPtyValueTypeEnum.BASEDATA.getValue().equals(auxproperty.getString("valuetype"))) {
            bdSouNumber = auxproperty.getDynamicObject("valuesource").getString("number");
        } else {
            bdSouNumber = "bos_assistantdata_detail";
            DynamicObject assistanttype = auxproperty.getDynamicObject("assistanttype");
            if (assistanttype == null) {
                // Without an assist type, the method returns before any filter is set on the
                // picker.
                return;
            }
            assTypeId = assistanttype.getLong("id");
        }
        Set<QFilter> qfilterset = new HashSet<QFilter>();
        // assTypeId stays 0 on the base-data path, so no group condition is added there.
        if (assTypeId > 0) {
            QFilter qfilter = new QFilter("group", "=", assTypeId);
            qfilterset.add(qfilter);
        }
        // Every matching id is loaded and passed to the picker as one "id in" filter; when nothing
        // matches, the in-list is empty.
        DynamicObject[] apValueDOArray = BusinessDataServiceHelper.load(bdSouNumber, "id", qfilterset.toArray(new QFilter[]{}));
        List<Long> idList = new ArrayList<>(16);
        for (DynamicObject data : apValueDOArray) {
            idList.add((Long) data.getPkValue());
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList));
    }

    /**
     * Limits the property picker to the entries of the flex group whose form id is bd_flexauxprop.
     * The group is found in bos_flex, and its entry ids are read from T_BAS_FLEX_PROPERTY on the
     * sys route; that group record must exist.
     */
    public static void beforeAuxProperty(ListShowParameter showParameter) {
        // 获取辅助属性组ID
        QFilter filter = new QFilter("formid", "=", "bd_flexauxprop");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_flex", "id", filter.toArray());
        // 获取该辅助属性组下的辅助属性
        String sql = "SELECT FENTRYID FROM T_BAS_FLEX_PROPERTY WHERE FID = " + dynamicObject.getPkValue();
        DataSet dataSet = DB.queryDataSet("", new DBRoute("sys"), sql);
        List<Long> idList = new ArrayList<>(16);
        for (Row row : dataSet) {
            idList.add((Long) row.get("FENTRYID"));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList));
    }

    /**
     *  生成辅助属性过滤条件
     * @param queryParam 查询参数集合
     * @return 辅助属性过滤条件
     */
    public static List<QFilter> buildAuxptyFilter(ReportQueryParam queryParam) {
        List<QFilter> auxptyFilter;
        // Reads back the items that addAuxptyFilter stored on the query parameter.
        Boolean auxptyEntryEmpty = queryParam.getFilter().getBoolean("auxptyEntryEmpty");
        // 分录行都为空
        if (auxptyEntryEmpty) {
            return null;
        } else {
            // 分录值有录入，但是输入的辅助属性值，未匹配到值，直接构造一个一定为假的条件。
            FilterItemInfo filterItemInfo = queryParam.getFilter().getFilterItem("auxptyFilter");
            // If no auxptyFilter item was stored at all, the report is not filtered by auxiliary
            // property either.
            if (filterItemInfo == null) {
                return null;
            }
            auxptyFilter = (List<QFilter>) filterItemInfo.getValue();
            if(null == auxptyFilter) {
                // A stored null without the empty flag means rows were set but matched no id, so a
                // constant condition replaces it and the report returns no rows.
                QFilter filter = new QFilter("'1'", "!=","1");
                auxptyFilter = new ArrayList<>(2);
                auxptyFilter.add(filter);
            }
            return auxptyFilter;
        }

    }

    /**
     * 用条件过滤辅助属性
     */
    public static DataSet filterAuxpty(DataSet billSet, ReportQueryParam paramReportQueryParam) {
        List<QFilter> auxptyFilter = buildAuxptyFilter(paramReportQueryParam);
        // Each QFilter is rendered to its string form and joined with " and " into one expression,
        // so filters A and B give "A and B". A null or empty list returns billSet unchanged, and
        // billSet must carry the fields the filters name, such as auxpty.
        if (null != auxptyFilter && !auxptyFilter.isEmpty()) {
            StringBuilder auxptyFilterString = new StringBuilder();
            for (QFilter filter : auxptyFilter) {
                if (auxptyFilterString.length() != 0) {
                    auxptyFilterString.append(" and ");
                }
                auxptyFilterString.append(filter.toString());
            }
            billSet = billSet.filter(auxptyFilterString.toString());
        }
        return billSet;
    }

    /**
     * 根据辅助属性Id，绑定分录
     * @param auxptyId 辅助属性ID
     * @param model 模型
     */
    public static void bindAuxptyEntryById(Object auxptyId, IDataModel model, IFormView view) {
        if (null == auxptyId) {
            return;
        }
        Map<String, Object> valueMap;
        // An AlgoException from the value queries is shown as the unsupported hand-input Chinese
        // text case, and the entry is left as it was.
        try {
            valueMap = getValueMapByAuxptyId(auxptyId);
        } catch (AlgoException e) {
            // 暂不支持手工输入中文文本的辅助属性值
            view.showErrorNotification(ResManager.loadKDString("暂不支持辅助属性手工输入中文文本",
                    "AuxptyFilterHelper_2", "scmc-im-business"));
            return ;
        }

        // The entry is rebuilt with one row per property code found for this id.
        model.deleteEntryData(AUXENTRY);
        model.batchCreateNewEntryRow(AUXENTRY, valueMap.size());
        bindAuxptyEntry(valueMap, model, view);
    }

    /**
     * 根据辅助属性ID获取具体数值集合
     * @param auxptyId 辅助属性ID
     * @return 具体数值集合
     */
    private static Map<String, Object> getValueMapByAuxptyId(Object auxptyId) {
        Map<String, Object> valueMap = new HashMap<>(2);
        // Queries the base-data value table first and then the text value table. Since put
        // overwrites, a code found in both keeps the text value, and several rows with the same
        // code keep the last one read.
        QFilter idFilter = new QFilter("hg", "=", auxptyId);
        // 基础资料
        putAuxptyValueMap(FLEXAUXPROP_BD, idFilter, valueMap);

        // 手输录入
        putAuxptyValueMap(FLEXAUXPROP_TXT, idFilter, valueMap);
        return valueMap;
    }

    private static void putAuxptyValueMap(String entityName, QFilter idFilter, Map<String, Object> valueMap) {
        DataSet dbDataSet = QueryServiceHelper.queryDataSet("AuxptyFilterHelper", entityName,
                "auxpropval,auxproptype", idFilter.toArray(), null);
        for (Row row : dbDataSet) {
            Object value = row.get("auxpropval");
            String dbFlexField = row.getString("auxproptype");
            valueMap.put(dbFlexField, value);
        }
    }

    private static void bindAuxptyEntry(Map<String, Object> valueMap, IDataModel model, IFormView view) {
        int index = 0;
        // Rows are filled in HashMap iteration order, so their order is not tied to how the values
        // were stored.
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String flexField = entry.getKey();
            QFilter filter = new QFilter("flexfield", "=", flexField);
            // Every code must resolve to a bd_auxproperty record, because the cached result is
            // used without a null check.
            DynamicObject auxproperty = BusinessDataServiceHelper.loadSingleFromCache("bd_auxproperty", "valuesource,valuetype", filter.toArray());
            model.setValue("auxproperty", auxproperty.getPkValue(), index);
            Object value = entry.getValue();
            if (CalAuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(auxproperty.getString("valuetype"))) {
                // An assist-data value is wrapped in a one-element array because the multi-select
                // cell takes several values.
                model.setValue(AUXDETAILBD, new Object[]{value}, index);
            } else if (CalAuxPtyValueTypeEnum.BASEDATA.getValue().equals(auxproperty.getString("valuetype"))) {
                bindAuxValueSource(auxproperty, model, value, index);
            } else {
                model.setValue(AUXDETAILTXT, value, index);
            }
            index++;
        }
        // Once all values are written, enable states are recomputed for every row.
        setAuxEntryEnable(model, view);
    }

    public static void showAuxBaseForm(String key, int index, IFormView view, IDataModel model, IFormPlugin plugin) {
        // The row must already have a property. If its value source is missing, or that entity has
        // neither a number nor a name field, an error is shown and no form opens.
        DynamicObject auxproperty = (DynamicObject)model.getValue(AUXPROPERTY, index);
        DynamicObject valueSource = auxproperty.getDynamicObject("valuesource");

        if (null == valueSource) {
            view.showErrorNotification(ResManager.loadKDString("当前辅助属性定义未维护值来源",
                    "AuxptyFilterHelper_0", "scmc-im-business"));
            return ;
        }
        // 值来源需包含编码或名称字段
        String bdSouNumber = valueSource.getString("number");
        boolean existNumber = CalMetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(bdSouNumber), "number");
        boolean existName = CalMetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(bdSouNumber), "name");
        if (!existNumber && !existName) {
            view.showErrorNotification(ResManager.loadKDString("当前辅助属性定义基础资料值来源未维护编码和名称",
                    "AuxptyFilterHelper_1", "scmc-im-report"));
            return ;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IM_AUXPTYBASE);
        // The clicked field key is both the target key and the close callback's action id, and
        // closedCallBack matches that id to route the result.
        parameter.getOpenStyle().setTargetKey(key);
        // The formId custom parameter tells the picker form which value-source entity to list.
        parameter.setCustomParam("formId",bdSouNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCaption(auxproperty.getDynamicObject("valuesource").getString("name"));
        parameter.setCloseCallBack(new CloseCallBack(plugin,key));// 关闭后回调当前插件
        view.showForm(parameter);
    }


    /**
     * 基础属性值清空时同步清空ID
     */
    public static void handleAuxdetailBdChagneEvent(Object newValue, int rowIndex, IDataModel model) {
        // Only an emptied name string clears the id. The id is set without a row index, so
        // rowIndex is not used here.
        if (newValue == null) {
            return ;
        }
        String auxdetailbasebd = (String)newValue;
        if (auxdetailbasebd.isEmpty()) {
            model.setValue("auxdetailbasebdid", "");
        }

    }

    public static void handleClosedCallBack(Object returnDataObj, IDataModel model, String clickIndex) {
        // Only a map whose operateType is "btnok" is written back; any other return data leaves
        // the row unchanged. Names and ids are joined with ";", so ids ["101","205"] become
        // "101;205", the format getAuxptyIds later splits. clickIndex is the row index as text.
        if (returnDataObj instanceof Map) {
            Map<String,Object> returnData = (Map<String,Object>)returnDataObj;
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                List<String> idList = (List<String>)returnData.get("idList");
                List<String> nameList = (List<String>)returnData.get("nameList");
                model.setValue(AUXDETAILBASEBD, String.join(";", nameList), Integer.parseInt(clickIndex));
                model.setValue("auxdetailbasebdid", String.join(";", idList), Integer.parseInt(clickIndex));
            }
        }
    }

    /**
     * 获取辅助属性条件信息.
     */
    public static List<Map<String, Object>> getAuxptyInfos(IDataModel model) {
        // Turns each row into a map of plain values: the property key, the base-property name and
        // id strings, the text, and the multi-select ids as a JSON array string such as "[11,12]".
        // buildDetailAuxptyEntry and buildDiffDetailAuxptyEntry read these maps back.
        DynamicObjectCollection entry = model.getEntryEntity(AUXENTRY);
        List<Map<String, Object>> infos = new ArrayList<>(entry.size());
        Map<String, Object> info = null;
        DynamicObject auxproperty = null;
        for (DynamicObject row : entry) {
            info = new HashMap<>(8);
            auxproperty = row.getDynamicObject(AUXPROPERTY);
            info.put(AUXPROPERTY, auxproperty == null ? null : auxproperty.getPkValue());
            info.put(AUXDETAILBASEBD, row.getString(AUXDETAILBASEBD));
            info.put(AUXDETAILBASEBDID, row.getString(AUXDETAILBASEBDID));
            info.put(AUXDETAILTXT, row.getString(AUXDETAILTXT));
            List<Object> baseDataIds = getBaseDataIds(row.getDynamicObjectCollection(AUXDETAILBD));
            // getBaseDataIds never returns null, so a row with no selection stores "[]" rather
            // than null.
            info.put(AUXDETAILBD, baseDataIds == null ? null : JSON.toJSONString(baseDataIds));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Takes the primary key of each element's fbasedataid object; a null collection gives an empty
     * list.
     */
    private static <T>  List<T> getBaseDataIds(DynamicObjectCollection dys) {
        List<T> ids = new ArrayList<>(20);
        if (dys == null) {
            return ids;
        }

        for (DynamicObject dy : dys) {
            ids.add((T)dy.getDynamicObject(F_BASEDATAID).getPkValue());
        }
        return ids;
    }

    /**
     * 收发明细表，保存的辅助属性条件，再打开时构建.
     */
    public static void buildDetailAuxptyEntry(StockDetailRptParam param, IDataModel model, IReportView view) {
        Long auxptyId = param.getAuxptyId();
        List<Map<String, Object>> auxptyInfos = param.getAuxptyInfos();

        // The entry is cleared first, so with neither a saved id nor saved infos the restored
        // entry has no rows.
        model.deleteEntryData(AUXENTRY);
        // A saved auxptyId wins over saved infos. A value of 0 adds an "assist is null" row to the
        // report condition and leaves the entry empty; any other value reloads the rows from that
        // id.
        if (auxptyId != null) {
            if (auxptyId == 0) {
                buildDetailAuxptyNullFs(param);
            } else {
                bindAuxptyEntryById(auxptyId, model, view);
            }
        } else if (auxptyInfos != null && auxptyInfos.size() > 0) {
            // Rows are created in one batch and filled through the returned indexes, in the order
            // of the saved list.
            int[] idxs =  model.batchCreateNewEntryRow(AUXENTRY, auxptyInfos.size());
            int i = 0;
            Object value = null;
            for (Map<String, Object> infos : auxptyInfos) {
                int idx = idxs[i++];
                for (Map.Entry<String, Object> info : infos.entrySet()) {
                    value = info.getValue();
                    if (AUXDETAILBD.equals(info.getKey()) && value != null) {
                        // The multi-select value was saved as a JSON string, so it is parsed back
                        // into an array of Longs for setValue.
                        value = JSON.parseArray((String)value, Long.class).toArray();
                    }

                    // Any other list value is also turned into an array before it is set.
                    if (value instanceof List) {
                        value = ((List)value).toArray();
                    }
                    // Each saved map key is used as the entry field name, so it must match a field
                    // of auxentry.
                    model.setValue(info.getKey(), value, idx);
                }
            }
        }

    }

    /**
     * 无辅助属性的情况下，直接过滤辅助属性字段为空.
     */
    private static void buildDetailAuxptyNullFs(StockDetailRptParam param) {
        // The row is added to the report parameter's own condition, not to the entry, so it
        // filters the assist field directly.
        FilterCondition condition = param.getCondition();
        SimpleFilterRow filterRow = new SimpleFilterRow();
        filterRow.setFieldName("assist");
        filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
        condition.addFilterRow(filterRow);
    }

    /**
     * 无辅助属性的情况下，直接过滤辅助属性字段为空.
     */
    private static void buildDiffDetailAuxptyNullFs(StockDiffDetailReportParam param) {
        // Same as buildDetailAuxptyNullFs, but applied to the difference detail report's
        // condition.
        FilterCondition condition = param.getCondition();
        SimpleFilterRow filterRow = new SimpleFilterRow();
        filterRow.setFieldName("assist");
        filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
        condition.addFilterRow(filterRow);
    }

    /**
     * 差异收发明细表，保存的辅助属性条件，再打开时构建.
     */
    public static void buildDiffDetailAuxptyEntry(StockDiffDetailReportParam param, IDataModel model, IReportView view) {
        // Same restore rules as buildDetailAuxptyEntry, applied to the difference detail report
        // parameter.
        Long auxptyId = param.getAuxptyId();
        List<Map<String, Object>> auxptyInfos = param.getAuxptyInfos();

        model.deleteEntryData(AUXENTRY);
        if (auxptyId != null) {
            if (auxptyId == 0) {
                buildDiffDetailAuxptyNullFs(param);
            } else {
                bindAuxptyEntryById(auxptyId, model, view);
            }
        } else if (auxptyInfos != null && auxptyInfos.size() > 0) {
            int[] idxs =  model.batchCreateNewEntryRow(AUXENTRY, auxptyInfos.size());
            int i = 0;
            Object value = null;
            for (Map<String, Object> infos : auxptyInfos) {
                int idx = idxs[i++];
                for (Map.Entry<String, Object> info : infos.entrySet()) {
                    value = info.getValue();
                    if (AUXDETAILBD.equals(info.getKey()) && value != null) {
                        value = JSON.parseArray((String)value, Long.class).toArray();
                    }
                    if (value instanceof List) {
                        value = ((List)value).toArray();
                    }
                    model.setValue(info.getKey(), value, idx);
                }
            }
        }

    }

    public static void click(EventObject evt, IFormPlugin plugin, IReportView view) {
        Object source = evt.getSource();
        // Only a click on the base-property text cell opens the picker, and it acts on the entry's
        // current row.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            if (AUXDETAILBASEBD.equals(key)) {
                int idx = view.getModel().getEntryCurrentRowIndex(AUXENTRY);
                showAuxBaseForm(key, idx, view, view.getModel(), plugin);
            }
        }
    }

    public static void closedCallBack(ClosedCallBackEvent evt, IReportView view) {
        String actionId = evt.getActionId();
        Object returnDataObj = evt.getReturnData();
        // The action id equals the field key set as the callback id in showAuxBaseForm, so only
        // the base-property picker's close is handled.
        switch (actionId) {
            case AUXDETAILBASEBD:
                int idx = view.getModel().getEntryCurrentRowIndex(AUXENTRY);
                // The current row index is passed as text to match handleClosedCallBack's
                // clickIndex parameter.
                handleClosedCallBack(returnDataObj, view.getModel(), idx + "");
                break;

            default :break;
        }

    }

    public static void addAuxdetailbasebdRegister(Object form) {
        // The base-property cell needs a click listener so that click receives its events; a form
        // that is not an AbstractFormPlugin is ignored.
        if (form instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) form).addClickListeners(AUXDETAILBASEBD);
        }
    }

    /**
     * Copies each named entry's rows from the model into the form's data entity under the same
     * key. A null array does nothing.
     */
    public static void saveEntryFilter(IFormView view, String...entrys) {
        // 将分录数据写回数据包
        if (entrys == null) {
            return ;
        }
        DynamicObject data = view.getModel().getDataEntity();
        for (String entry : entrys) {
            data.set(entry, view.getModel().getEntryEntity(entry));
        }
    }

}
