/*
 * Builds an inventory receipt-issue detail report that shows one material at a time and lets the
 * user page through every material that qualifies under the current filters. On a filter-driven
 * query, beforeQuery asks getBalMaterialDycs for the qualifying materials. That method combines
 * balance-table rows (through getBalFilter and filterQtyAndAmount) with materials posted on cost
 * records and cost adjustment bills (through getCostRecordAndAdjustFilter), and beforeQuery caches
 * the comma-joined ids, the current id and its index in the page cache. Paging clicks set
 * queryType and isQueryByFilter and trigger a refresh, so beforeQuery moves the index instead of
 * rebuilding the list, and afterQuery then sets the paging buttons and header fields from the
 * cached values. Pickers are narrowed by earlier filter fields, property changes clear or align
 * dependent fields, and printing reruns the report asynchronously for the current material or all
 * cached ones.
 */
package kd.fi.cal.report.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.PrintHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Acts as the BeforeF7SelectListener for its own pickers, so every picker named in
 * registerListener is routed through beforeF7Select below.
 */
public class StockDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Paging direction read by beforeQuery; the shown code assigns it only in beforeItemClick, to
     * "first", "previous", "next" or "last", and it stays null until a paging button is clicked.
     * While it is null, a non-filter query keeps the cached current material.
     */
    private String queryType = null;
    /**
     * Tells beforeQuery whether to rebuild the material list from the filters (true) or reuse the
     * cached list (false). beforeItemClick sets it back to true on every toolbar click and to
     * false only for the four paging buttons and refresh.
     */
    private boolean isQueryByFilter = true;

    private final static Log logger = LogFactory.getLog(StockDetailRptFormPlugin.class);
    /**
     * Read once when the plugin is created; it selects cal_bal or cal_balance, and the matching
     * field names, in every balance query of this class.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Created lazily by getMaterialCategoryToMaterialIds from the arguments of its first call and
     * reused afterwards. Later calls therefore get the ids computed for the first cost account,
     * owners and categories.
     */
    private MaterialCategoryHelper materialCategoryHelper = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the toolbarap items reach beforeItemClick and itemClick below.
        this.addItemClickListeners("toolbarap");
        ReportList report = this.getControl("reportlistap");
        // Attaches beforeF7Select to each listed picker; addF7Listener skips names that have no
        // matching control.
        this.addF7Listener(this, "calorg", "costaccount", "mulcalrange", "mulowner", "mulstorageorg", "mulwarehouse",
                "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner","materialgroupstandard",
                "mulmaterialgroup", "materialto","multracknum");
        // Only clicks on the billno column are handled; other hyperlink columns do nothing here.
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Filter fields that other fields depend on reset or align those fields here, so the
        // values left in the form stay inside the lists the pickers in beforeF7Select would offer.
        // For example, changing the storage org clears the warehouses, and changing the warehouses
        // clears the locations.
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {//物料
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("calorg".equals(key)) {//核算组织
            ReportUtil.calOrgChanged(this.getModel());
        } else if ("mulstorageorg".equals(key)) {//库存组织
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {//仓库
            warehouseChanged();
        } else if ("startperiod".equals(key)) {//期间
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {//期间
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        }else if("mulwarehsgroup".equals(key)){
            ReportUtil.warehsgroupChanged(this.getModel());
        }else if("materialgroupstandard".equals(key)){//物料分组方案
            ReportUtil.materialGroupStdChanged(this.getModel());
        }else if("mulmaterialgroup".equals(key)){//物料分组
            ReportUtil.materialGroupChanged(this.getModel());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each branch installs a list filter on the picker about to open, computed from fields
        // already filled in. For example, the cost account picker lists only books of the chosen
        // accounting org, and the period pickers list only periods allowed by the chosen cost
        // account.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {//核算组织
            beforeF7Select4Calorg(e);
        } else if ("costaccount".equals(key)) {//成本账簿
            beforeF7Select4CostAccount(e);
        }  else if ("mulcalrange".equals(key)) {//核算范围
            beforeF7Select4MulCalrange(e);
        } else if ("mulstorageorg".equals(key)) {//库存组织
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {//仓库
            ReportUtil.beforeF7Select4Warehouse(e, this.getModel());
        }  else if ("mullocation".equals(key)) {//库位
            beforeF7Select4Location(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {//期间
            beforeF7Select4Period(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {//物料
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        }  else if ("mulowner".equals(key)) {//货主
            ReportUtil.beforeF7Select4Mulcalorgowner(e, this.getModel());
        } else if ("ownerto".equals(key)) {//货主
            ReportUtil.beforeF7Select4ownerto(e, this.getModel());
        }else if("materialgroupstandard".equals(key)) { //物料分组方案
            ReportUtil.beforeMaterialgroupstandard(e,this.getModel());
        }else if("mulmaterialgroup".equals(key)) {//物料分组
            ReportUtil.beforeF7SelectMaterialGroup(e, this.getModel());
        }else if("multracknum".equals(key)) {
        	ReportUtil.beforeF7Select4MulTrackNum(e,this.getModel());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Reset first so that any toolbar item not handled below leaves the next query
        // filter-driven, which makes beforeQuery rebuild the material list.
        isQueryByFilter = true;
        // Each paging button records its direction, marks the query as paging and invokes refresh.
        // That refresh reaches beforeQuery, which turns the direction into a new index in the
        // cached material list.
        if ("bar_first".equals(key)) {
            queryType = "first";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_previous".equals(key)) {
            queryType = "previous";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_next".equals(key)) {
            queryType = "next";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_last".equals(key)) {
            queryType = "last";
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_viewbill".equals(key)) {
            viewBill();
        } else if ("refresh".equals(key)) {
            isQueryByFilter = false;
        }
    }

    /**
     * 隐藏物料信息面板和打印按钮
     */
    private void hideMaterialInfoAndPrintButton() {
        // The showpartition flag switches the flexpanelap9 panel, the print preview item and all
        // four paging buttons together. Paging and per-material printing are therefore offered
        // only in the one-material-at-a-time layout. The cast requires the field to hold a
        // non-null Boolean.
        boolean showPartition = (boolean) this.getModel().getValue("showpartition");
        if (showPartition) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap9"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"printview"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_previous"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_next"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_first"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"bar_last"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap9"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"printview"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_previous"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_next"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_first"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_last"});
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        Boolean showPartition = this.getModel().getDataEntity().getBoolean("showpartition");
        // The material descriptive columns listed here are unhidden as ordinary grid columns only
        // when showpartition is off. When it is on they are left as created, and
        // hideMaterialInfoAndPrintButton shows the flexpanelap9 panel instead.
        List<String> complexColumns = new ArrayList<>(16);//需要放到复杂报表头中的字段

        complexColumns.add("head_materialnumber");
        complexColumns.add("head_materialname");
        complexColumns.add("head_baseunit");
        complexColumns.add("head_model");
        complexColumns.add("head_group");
        complexColumns.add("materialcategory");
        complexColumns.add("materialcategoryname");

        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!showPartition) {
                    if (complexColumns.contains(key)) {
                        // Only setHide(false) is ever applied. Columns outside the list, and every
                        // column when showpartition is on, keep the hide state the column creation
                        // gave them.
                        reportColumn.setHide(false);
                    }
                }
            }
        }
        complexColumns.clear();
        // Runs after the columns are built, so panel and button visibility follow the current
        // showpartition value each time the grid is recreated.
        this.hideMaterialInfoAndPrintButton();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // Print preview branches on showpartition. Without it, the standard printpreview operation
        // prints the whole grid; with it, printOperation("single") prints only the material
        // currently shown.
        if ("printview".equals(key)) {//打印预览
            boolean showPartition = (boolean) this.getModel().getValue("showpartition");// 判断是否显示物料信息
            if (!showPartition) {
                // 如果不显示物料信息，则调用标准打印
                this.getView().invokeOperation("printpreview");
            } else {
                // The "single" flag makes getExportAllView print just the cached current material
                // id.
                this.printOperation("single");
            }
        } else if ("printbar".equals(key)) {// 打印预览-打印所有
            // Prints every material in the cached comma-joined list by passing "all" to
            // printOperation.
            this.printOperation("all");
        }
    }

    /**
     * 打印操作方法
     *
     * @param allFlag 是否是打印所有
     */
    private void printOperation(String allFlag) {
        // Exceptions from any step are caught at the end, logged and reported as a possible page
        // timeout, rather than propagating out of the click handler.
        try {
            long jobStartTime = System.currentTimeMillis();
            // 权限校验
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The print permission check compares the accounting org's masterid with the orgs for
            // which the user holds the given permission item on this form. It blocks only when the
            // user lacks all-org permission, the returned list is non-null and the list does not
            // contain the id. With no accounting org selected, the id is 0.
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, this.getView()
                    .getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();
            Object calOrg = getModel().getValue("calorg") == null ? null : getModel().getValue("calorg");
            Long id = calOrg == null ? 0 : ((DynamicObject) calOrg).getLong("masterid");
            if (!hasAll && hasPermOrgs != null && !hasPermOrgs.contains(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("请分配打印权限", "StockDetailRptFormPlugin_2",
                        "fi-cal-report", new Object[0]));
                return;
            }
            // getExportAllView returns null when beforeQuery has not cached any material ids yet,
            // which is reported as nothing to print. Otherwise it has already submitted an
            // asynchronous query for the chosen ids.
            ReportView rptFormView = (ReportView) this.getExportAllView(allFlag);
            if (rptFormView == null) {
                this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据", "StockDetailRptFormPlugin_3",
                        "fi-cal-report", new Object[0]));
                return;
            }
            // The report list model is put into the thread cache under "stockDetailRptPrinter"
            // before printing. Its row count decides whether there is anything to print.
            ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
            ThreadCache.put("stockDetailRptPrinter", listModel);
            int rowCount = listModel.getRowCount();
            if (rowCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据", "StockDetailRptFormPlugin_3",
                        "fi-cal-report", new Object[0]));
                return;
            }
            // 获取默认打印模板id
            String formId = "cal_stockdetailrpt";
            // A default template for cal_stockdetailrpt must exist. The user's saved print
            // setting, read as a JSON map, can then override it through its templateid entry. For
            // example, a setting of {"templateid":"T1"} prints with T1, while no saved setting or
            // an empty templateid prints with the default id.
            Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请设置打印默认模板", "StockDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
                return;
            }

            String printName = formId + "_printsetting";
            String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), printName);
            Map<String, String> printSetting = null;
            // The saved setting is deserialized only when non-empty; a null map means the user has
            // no override.
            if (!StringUtils.isEmpty(curPrintPattern)) {
                printSetting = SerializationUtils.fromJsonString(curPrintPattern, Map.class);
            }
            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4",
                        "fi-cal-report", new Object[0]));
                return;
            }
            String templeteId =
                    (printSetting == null || StringUtils.isEmpty(printSetting.get("templateid"))) ? (defaultTemplateId == null ? null
                            : defaultTemplateId.toString()) : printSetting.get("templateid");
            if (StringUtils.isEmpty(templeteId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4",
                        "fi-cal-report", new Object[0]));
                return;
            }

            // The template id is first looked up as print metadata. When none is found, the print
            // service renders a PrintWork holding one report-type task for the list model's page,
            // in the request's language and with the form's page number type.
            PrintMetadata pMeta = (PrintMetadata) MetadataDao.readMeta(templeteId, MetaCategory.Form);
            if (pMeta == null) {
                PrintWork work = new PrintWork();
                String pageId = listModel.getPageId();
                work.setPageId(pageId);
                work.setPrintLang(RequestContext.get().getLang().getLangTag());
                PrintTask task = new PrintTask();
                task.setTplId(templeteId);
                task.setPageId(pageId);
                task.setFormId("cal_stockdetailrpt");
                task.setPrintType("report");
                List<PrintTask> tasks = new ArrayList<>(16);
                tasks.add(task);
                work.setTaskList(tasks);
                work.setPageNumType(PrintHelper.getPageNumType(formId));
                PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                // The download address is built from the domain context URL, the returned task id
                // and the id of the first attachment, then opened in the browser.
                String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
                url = String.format(url, prtAttach.getTaskId(), prtAttach.getAttachDetail().get(0).getAttachId());
                this.getView().openUrl(url);
            } else {
                // The first logged timing covers the permission check, template lookup and query
                // submission; the second covers PDF creation.
                long cur = System.currentTimeMillis();
                long printJob = (cur - jobStartTime);
                logger.info("------------------printJob----------------" + printJob
                        + "-------------------------------------");
                // With print metadata found, a report data provider for the report view's page is
                // given the view's query parameters and turned into a PDF URL. Nothing is opened
                // when that URL is blank.
                String pageId = rptFormView.getPageId();
                ReportDataProvider provider = PrintHelper.createReportDataProvider(pageId, formId, pMeta);
                provider.setQueryParam(rptFormView.getQueryParam());
                String pdfUrl = PrintServiceHelper.createPdfUrl(pageId, "cal_stockdetailrpt", pMeta.getKey(), null,
                        provider);
                long printJob1 = (System.currentTimeMillis() - cur);
                logger.info("------------------printJob1----------------" + printJob1
                        + "-------------------------------------");
                if (!kd.bos.dataentity.utils.StringUtils.isBlank(pdfUrl)) {
                    // 打开下载对话框
                    IFormView mainView = getView().getMainView();
                    // Without a main view, the PDF URL is opened directly. Otherwise a form built
                    // from the URL is shown in the parent view, and sendFormAction sends the
                    // queued actions to that parent view.
                    if (mainView == null) {
                        this.getView().openUrl(pdfUrl);
                    } else {
                        FormShowParameter parm = PrintHelper.buildParameter(pdfUrl);
                        this.getView().getParentView().showForm(parm);
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
            }

        } catch (Exception e) {
            // Logged with the exception so the cause stays available while the user only sees the
            // timeout tip.
            logger.error("StockDetailRptFormPlugin printOperation", e);
            // 界面可能超时了，请试着点下刷新按钮
            this.getView().showTipNotification(ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮", "StockDetailRptFormPlugin_6",
                    "fi-cal-report", new Object[0]));
        }
    }

    /**
     * Chooses which material ids to print from the page cache, both entries being written by
     * beforeQuery: "all" takes the comma-joined list, and any other flag takes only the current
     * id.
     */
    public IFormView getExportAllView(String flag) {
        // 获取报表参数信息
        ReportQueryParam queryParam = this.getQueryParam();
        ReportList reportList = this.getControl("reportlistap");

        //如果展示按钮是全部，获取全部物料，反之就只获取当前物料
        String materialIds;
        if ("all".equals(flag)) {
            materialIds = this.getPageCache().get("materialIds");
        } else {
            materialIds = this.getPageCache().get("currentMateiralId");
        }

        //如果没有查询之前点打印的情况
        if (materialIds == null) {
            // A null cache value means no query has run on this page yet, so nothing is queried
            // and the caller reports that there is no data.
            return null;
        }
        // The chosen ids travel to the report query through the thread cache under
        // "self_print_value". The asynchronous query itself is submitted with a null material
        // argument, and the report list's view is returned to the caller.
        ThreadCache.put("self_print_value", materialIds);
        this.asyncQuery(queryParam, reportList, null);
        return reportList.getView();

    }

    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {
        // The query parameters are stored in the report cache under this page's id, and the report
        // model gets the same page id before the task is submitted, so the model and the cache
        // entry share one page id.
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, materialIds);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query. The checks run in order: required fields, then
        // permission for the accounting org, then period order, and only then the framework's own
        // check.
        DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (calorg == null || costAccount == null || startPeriod == null || endPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockDetailRptFormPlugin_0",
                    "fi-cal-report", new Object[0]));
            return false;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        boolean flag = PermissionHelper.orgPermVerify(userId, "cal_stockdetailrpt", "47150e89000000ac", calorg.getLong("id"));
        if (!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                    "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));

            return false;
        }

        // Periods compare as periodyear*100+periodnumber. For example, year 10 period 12 gives
        // 1012 and year 11 period 1 gives 1101, so the later period compares higher as long as
        // period numbers stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "StockDetailRptFormPlugin_1",
                    "fi-cal-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The list is rebuilt on the page's first query (no "firstQuery" entry yet) or whenever
        // the query comes from the filter panel; paging and plain refresh reuse the cached list.
        String firstQuery = this.getPageCache().get("firstQuery");
        if (StringUtils.isEmpty(firstQuery) || this.isQueryByFilter) {
            StringBuilder materialIdStr = new StringBuilder();
            DynamicObjectCollection balCol = getBalMaterialDycs(queryParam);
            // With no qualifying material, the current id and the index are both set to -1, and
            // the "materialIds" cache entry is not written. afterQuery reads -1 to disable all
            // paging buttons and clear the material header fields.
            if (balCol.size() == 0) {//如果没有期初余额表数据
                String currentMateiralId = String.valueOf(-1L);
                this.setMaterialFilter(queryParam, currentMateiralId, "currentMateiralId");
                this.getPageCache().put("currentMateiralId", currentMateiralId);
                this.getPageCache().put("firstQuery", "false");
                this.getPageCache().put("index", "-1");
                return;
            }
            // getBalMaterialDycs returns rows sorted by material number, and the set keeps only
            // the first occurrence of each id. The joined string therefore keeps that order
            // without duplicates; for example, rows for ids 7, 3, 7 give "7,3,".
            Set<String> idSet = new HashSet<>(balCol.size());
            for (DynamicObject balInfo : balCol) {
                String id = String.valueOf(balInfo.getLong("material.id"));
                if (idSet.add(id)) {
                    materialIdStr.append(id).append(',');
                }
            }

            // The first row's material becomes current at index 0. The trailing comma is then cut
            // off, so "7,3," is cached as "7,3".
            String currentMateiralId = String.valueOf(balCol.get(0).getLong("material.id"));
            this.getPageCache().put("materialIds", materialIdStr.substring(0, materialIdStr.length() - 1));
            this.getPageCache().put("firstQuery", "false");
            this.getPageCache().put("index", "0");
            this.getPageCache().put("currentMateiralId", currentMateiralId);
            String materialIds = this.getPageCache().get("materialIds");
            // Both values reach the report's data query as filter items; setMaterialFilter decides
            // whether an existing item is overwritten.
            this.setMaterialFilter(queryParam, currentMateiralId, "currentMateiralId");
            this.setMaterialFilter(queryParam, materialIds, "materialIds");
            return;
        }

        // Both values are taken from the page cache unchanged, so a non-paging refresh reruns the
        // query for the same material.
        if (this.queryType == null) {// 刷新时沿用当前物料
            String currentMateiralId = this.getPageCache().get("currentMateiralId");
            String materialIds = this.getPageCache().get("materialIds");
            this.setMaterialFilter(queryParam, currentMateiralId, "currentMateiralId");
            this.setMaterialFilter(queryParam, materialIds, "materialIds");
        } else {
            // Paging moves the index inside the cached list. With "7,3,9" and index 1, "next"
            // gives 2 (material 9), "previous" gives 0 (material 7), "first" gives 0 and "last"
            // gives 2. Staying inside the array relies on afterQuery disabling first/previous at
            // index 0 and last/next at the final index.
            String index = this.getPageCache().get("index");
            String materialIds = this.getPageCache().get("materialIds");
            String[] materialIdArray = materialIds.split(",");
            int indexInt = 0;
            if ("first".equals(queryType)) {
                indexInt = 0;
            } else if ("previous".equals(queryType)) {
                indexInt = Integer.parseInt(index) - 1;
            } else if ("next".equals(queryType)) {
                indexInt = Integer.parseInt(index) + 1;
            } else if ("last".equals(queryType)) {
                indexInt = materialIdArray.length - 1;
            }
            // The new index and id are cached before the query runs, so afterQuery and printing
            // see the material now shown.
            String currentMateiralId = materialIdArray[indexInt];
            this.getPageCache().put("index", String.valueOf(indexInt));
            this.getPageCache().put("currentMateiralId", currentMateiralId);

            //设定翻页的过滤
            this.setMaterialFilter(queryParam, currentMateiralId, "currentMateiralId");
            this.setMaterialFilter(queryParam, materialIds, "materialIds");
        }
    }

    /**
     * A filter item that is missing is added with the given value. An existing item is
     * overwritten, except "materialIds", whose existing value is left as it is.
     */
    private void setMaterialFilter(ReportQueryParam queryParam, String filterValue, String filterName) {
        if (queryParam.getFilter().getFilterItem(filterName) != null) {
            if (!"materialIds".equals(filterName)) {
                queryParam.getFilter().getFilterItem(filterName).setValue(filterValue);
            }
        } else {
            queryParam.getFilter().addFilterItem(filterName, filterValue);
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The index cached by beforeQuery drives the paging buttons: -1 disables all four, index 0
        // disables first and previous, and the final index disables last and next. With a single
        // material, index 0 is also the final index, so all four end up disabled.
        String index = this.getPageCache().get("index");
        int indexInt = Integer.parseInt(index);
        if (indexInt == -1) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_first", "bar_previous", "bar_last", "bar_next"});
        } else {
            String materialIds = this.getPageCache().get("materialIds");
            String[] materialIdArray = materialIds.split(",");
            if (indexInt == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_first", "bar_previous"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"bar_first", "bar_previous"});
            }

            if (indexInt == materialIdArray.length - 1) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_last", "bar_next"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"bar_last", "bar_next"});
            }
        }
        // Copies the selected cost account into its header field for display.
        this.getModel().setValue("head_costaccount", this.getModel().getValue("costaccount"));

        //如果有没有期初余额表，物料和物料实体为空，因为空的话物料标准模块查不出数据
        if (String.valueOf(-1).equals(this.getPageCache().get("currentMateiralId"))) {
            this.getModel().setValue("head_material", null);
            this.getModel().setValue("head_materialcategory", null);
        } else {
            // The header material takes the cached id string. The material category is looked up
            // for that material under the selected accounting org, which verifyQuery requires
            // before any query runs.
            this.getModel().setValue("head_material", this.getPageCache().get("currentMateiralId"));
            Long orgid = ((DynamicObject) this.getModel().getValue("calorg")).getLong("id");
            Long materialid = Long.valueOf(this.getPageCache().get("currentMateiralId"));
            this.getModel().setValue("head_materialcategory", MaterialCategoryHelper.getMaterialCategory(orgid, materialid));
        }
        // The header period reads as the start period's name, a hyphen and the end period's name.
        this.getModel().setValue("head_period", ((DynamicObject) this.getModel().getValue("startperiod")).getString("name")
                + "-" + ((DynamicObject) this.getModel().getValue("endperiod")).getString("name"));
    }

    /**
     * 设置库位控件过滤
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // The default filter on id -1 makes the picker list nothing until at least one warehouse
        // is chosen. With warehouses chosen, their ids are read from each multi-select row's
        // fbasedataid object and replaced by all their location ids from SCMHelper.
        DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set set = new HashSet();
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 设置库存组织控件过滤
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        // Uses the same -1 default, so no storage org is offered without an accounting org.
        // Otherwise only the storage orgs that OrgHelper maps to that accounting org are listed.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 设置货主控件过滤
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        // Owners are limited to those AccountingSysHelper returns for the selected cost account,
        // and none are offered without one.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 设置核算范围控件过滤
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        // Only calculation ranges whose costaccount is the selected cost account are offered, and
        // none without one.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = new QFilter("costaccount", "=", costAccount.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 成本账簿
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        // Only cost accounts whose calorg is the selected accounting org are offered, and none
        // without one.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 核算组织
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // The accounting org picker is limited to orgs for which the user holds the given
        // permission item on this report. When PermissionHelper returns null, the picker is left
        // unfiltered and only a log line is written.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockdetailrpt", "47150e89000000ac");
        if (list != null) {
            logger.info("List 不为null,存货收发存明细表-核算组织List: " + list + " size: " + list.size());
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            logger.info("List为null,存货收发存明细表-核算组织");
        }
    }

    /**
     * 设置期间控件过滤
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // PeriodHelper derives the allowed periods from the cost account. A null filter aborts the
        // picker with a business exception telling the user the cost account has no enabled
        // period.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report",
                    new Object[0]);
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 获取单据相关的过滤条件
     */
    private QFilter getCostRecordAndAdjustFilter(ReportQueryParam queryParam, String tableName) {
        // Builds the posted-document filter from the same filter fields as getBalFilter, reading
        // fields through an entry prefix: "entry." for cal_costrecord, "entryentity." for
        // cal_costadjustbill and none for any other name. The cost account must be set, since its
        // primary key starts the filter. Each multi-select field adds an "in" condition over its
        // selected primary keys only when its collection is non-null.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        DynamicObjectCollection filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        DynamicObjectCollection filter_mulcalrange = filterInfo
                .getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection filter_storageOrg = filterInfo
                .getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = filterInfo
                .getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo
                .getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = filterInfo
                .getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        DynamicObjectCollection filter_mulMaterialCategory = filterInfo
                .getDynamicObjectCollection("mulmatcategory");

        String filter_mulaccounttype = filterInfo.getString("mulaccounttype");
        String[] filter_lot = null;
        String lotnumber = filterInfo.getString("lotnumber");
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        if (StringUtils.isNotEmpty(lotnumber)) {
            filter_lot = lotnumber.split(";");
        }

        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");//项目
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");//库存状态

        String prefix = "";
        if ("cal_costrecord".equals(tableName)) {
            prefix = "entry.";
        } else if ("cal_costadjustbill".equals(tableName)) {
            prefix = "entryentity.";
        }
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());

        if (filter_owner != null) {
            Set<Object> set = new HashSet<>(filter_owner.size());
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and(prefix.concat("owner"), "in", set);
        }

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet<Object>(filter_storageOrg.size());
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            // The storage org is matched on the header of cal_costrecord but on the entry of
            // cal_costadjustbill, so it uses its own prefix.
            String sp_prefix = "";
            if ("cal_costadjustbill".equals(tableName)) {
                sp_prefix = "entryentity.";
            }
            q.and(sp_prefix.concat("storageorgunit"), "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and(prefix.concat("warehouse.group"), "in", warehsGroupSet);
        }

        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<Object>(filter_warehouse.size());
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and(prefix.concat("warehouse"), "in", set);
        }

        if (filter_location != null) {
            Set<Object> set = new HashSet<Object>(filter_location.size());
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and(prefix.concat("location"), "in", set);
        }

        // Lot numbers are typed as one string separated by semicolons, so "L1;L2" filters on both
        // lots.
        if (filter_lot != null) {
            q.and(prefix.concat("lot"), "in", filter_lot);
        }

        if (filter_project != null) {
            Set<Object> set = new HashSet<Object>(filter_project.size());
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());

            }
            q.and(prefix.concat("project"), "in", set);
        }

        if (filter_invType != null) {
            Set<Object> set = new HashSet<Object>(filter_invType.size());
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());

            }
            q.and(prefix.concat("invtype"), "in", set);
        }

        if (filter_invStatus != null) {
            Set<Object> set = new HashSet<Object>(filter_invStatus.size());
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and(prefix.concat("invstatus"), "in", set);
        }

        // More than one selected material becomes an "in" list. Otherwise the first selected
        // material's number is a lower bound, and materialto supplies the upper bound. For
        // example, "M010" and "M050" keep material numbers from M010 to M050 inclusive.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<Object>(filter_materialFrom.size());
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and(prefix.concat("material"), "in", set);
            } else {
                q.and(prefix.concat("material.number"), ">=", filter_materialFrom.get(0).getString("number"));
            }
        }

        if (filter_materialTo != null) {
            q.and(prefix.concat("material.number"), "<=", filter_materialTo.getString("number"));
        }
        //物料分类
        if (filter_mulMaterialCategory != null) {
            // Materials of the chosen material categories come from the shared
            // MaterialCategoryHelper, which is built on first use.
            Set<Long> materialIds = getMaterialCategoryToMaterialIds(costAccount, filter_owner, filter_mulMaterialCategory);
            q.and(prefix.concat("material"), "in", materialIds);
        }

        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<Object>(filter_mulcalrange.size());
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and(prefix.concat("calrange"), "in", set);
        }

        // 核算类型过滤数据
        if (StringUtils.isNotEmpty(filter_mulaccounttype)) {
            // Account types arrive comma-joined, and empty pieces are dropped. So "A,,B" filters
            // on A and B, while a string of only commas adds no condition.
            Set<String> accounttypes = new HashSet(16);
            for (String s : filter_mulaccounttype.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and(prefix.concat("accounttype"), "in", accounttypes);
            }
        }

        return q;
    }

    /**
     * 获取余额表相关的过滤条件
     */
    private QFilter getBalFilter(ReportQueryParam queryParam) {
        // Builds the balance-table filter from the same filter fields as
        // getCostRecordAndAdjustFilter, but on unprefixed balance fields, storageorgunit included.
        // Keeping the two in step makes balance rows and posted documents select materials by the
        // same conditions.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        DynamicObjectCollection filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        DynamicObjectCollection filter_mulcalrange = filterInfo
                .getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection filter_storageOrg = filterInfo
                .getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = filterInfo
                .getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo
                .getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = filterInfo
                .getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        DynamicObjectCollection filter_mulMaterialCategory = filterInfo
                .getDynamicObjectCollection("mulmatcategory");

        String filter_mulaccounttype = filterInfo.getString("mulaccounttype");
        String[] filter_lot = null;
        String lotnumber = filterInfo.getString("lotnumber");
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        if (StringUtils.isNotEmpty(lotnumber)) {
            filter_lot = lotnumber.split(";");
        }

        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");//项目
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");

        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());

        if (filter_owner != null) {
            Set<Object> set = new HashSet<>(filter_owner.size());
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("owner", "in", set);
        }

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet<Object>(filter_storageOrg.size());
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }

        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<Object>(filter_warehouse.size());
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }

        if (filter_location != null) {
            Set<Object> set = new HashSet<Object>(filter_location.size());
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }

        if (filter_lot != null) {
            q.and("lot", "in", filter_lot);
        }

        if (filter_project != null) {
            Set<Object> set = new HashSet<Object>(filter_project.size());
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());

            }
            q.and("project", "in", set);
        }

        if (filter_invType != null) {
            Set<Object> set = new HashSet<Object>(filter_invType.size());
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());

            }
            q.and("invtype", "in", set);
        }

        if (filter_invStatus != null) {
            Set<Object> set = new HashSet<Object>(filter_invStatus.size());
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", "in", set);
        }

        // Follows the same material rule as the document filter: several materials form an "in"
        // list, while a single one becomes the lower bound of a number range closed by materialto.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<Object>(filter_materialFrom.size());
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("material", "in", set);
            } else {
                q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }

        if (filter_materialTo != null) {
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        }

        //物料分类
        if (filter_mulMaterialCategory != null) {
            Set<Long> materialIds = getMaterialCategoryToMaterialIds(costAccount, filter_owner, filter_mulMaterialCategory);
            q.and("material", "in", materialIds);
        }

        if (filter_mulcalrange != null) {
            Set<Object> set = new HashSet<Object>(filter_mulcalrange.size());
            for (DynamicObject dynamicObject : filter_mulcalrange) {
                set.add(dynamicObject.getPkValue());
            }
            q.and("calrange", "in", set);
        }

        // 核算类型过滤数据
        if (StringUtils.isNotEmpty(filter_mulaccounttype)) {
            Set<String> accounttypes = new HashSet(16);
            for (String s : filter_mulaccounttype.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    accounttypes.add(s);
                }
            }
            if (!accounttypes.isEmpty()) {
                q.and("accounttype", "in", accounttypes);
            }
        }

        return q;
    }

    /**
     * 获取物料ID,按物料分类添加ID
     *
     * @param costAccount           成本账簿
     * @param filter_owner          货主
     * @param filter_mulMaterialCategory 物料分类
     * @return materialIds 物料ID
     */
    private Set<Long> getMaterialCategoryToMaterialIds(DynamicObject costAccount, DynamicObjectCollection filter_owner, DynamicObjectCollection filter_mulMaterialCategory) {
        // The helper is built only on the first call, from that call's cost account, owners and
        // categories; every call returns that helper's material ids.
        if (materialCategoryHelper == null) {
            DynamicObjectCollection costacconts = new DynamicObjectCollection();
            costacconts.add(costAccount);
            materialCategoryHelper = new MaterialCategoryHelper(costacconts, filter_owner, filter_mulMaterialCategory);
        }
        return materialCategoryHelper.getMaterialIds();
    }
    /**
     * 单据号超链接点击，打开对应单据
     */
    private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        // A bill id of "0" marks a row with no source document, so nothing opens. Otherwise the
        // row's bizentityobject names the form, which opens in view status in a new main tab.
        DynamicObject row = evt.getRowData();
        String billId = row.getString("billid");
        if ("0".equals(billId)) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        String bizEntityObject = row.getString("bizentityobject");
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);

    }

    /**
     * 查看业务单据
     *
     */
    private void viewBill() {

    }

    /**
     * Keeps start <= end after the end period changes: when the new end precedes the start, the
     * start is moved to the end period. The comparison uses the same year*100+number form as
     * verifyQuery.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Mirrors endPeriodChanged: a start period later than the end pushes the end period up to the
     * start.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    /**
     * 成本账簿改变的处理
     */
    private void costAccountChanged() {
        // Owner and calculation range selections depend on the cost account, so they are cleared
        // first whatever the new value.
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        getModel().setValue("mulcalrange", null);
        getModel().setValue("mulowner", null);
        getModel().setValue("mulsupplierownerfrom", null);
        getModel().setValue("mulcustomerownerfrom", null);

        // Without a cost account, the currency and both periods are cleared.
        if (costAccount == null) {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        } else {
            // The local currency comes from the cost account's calculation policy; the first row
            // of the query is read directly, so that policy row must exist.
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                    new QFilter[] {
                            new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});

            getModel().setValue("localcurrency", coll.get(0).get("currency"));
            // Both periods default to the cost account's current period, or are cleared when
            // PeriodHelper finds none.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            getModel().setValue("startperiod", period == null ? period : period.getPkValue());
            getModel().setValue("endperiod", period == null ? period : period.getPkValue());
        }
    }

    /**
     * 仓库发生改变
     */
    private void warehouseChanged() {
        // Clears the chosen locations whenever the warehouses change, since the location picker
        // lists locations of the chosen warehouses.
        this.getModel().setValue("mullocation", null);
    }

    /**
     * 库存组织发生改变
     */
    private void storageOrgChanged() {
        // Clears the chosen warehouses whenever the storage org changes, so none chosen under the
        // previous org stay selected.
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * Registers the listener on each named control that exists on the form; names without a
     * control are skipped silently.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;

        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New forms get a default accounting org derived from the user's current org; a null or 0
        // id leaves the filters empty.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdetailrpt");
        if (calOrgId != null && calOrgId != 0L) {
            this.getModel().setValue("calorg", calOrgId);
            // When that org has a cost account, the account is set and costAccountChanged is
            // called directly to fill the currency and periods.
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount.getLong("id"));
                costAccountChanged();
            }
        }
        //设置仅显示未启用货主类型的隐藏
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "calorg");
    }

    /**
     * Codes A to D map to =, <>, > and < against zero on the summed period-end quantity. For
     * example, "C" keeps only materials whose periodendqty is above 0. A null or empty code
     * returns the data set unchanged.
     */
    private DataSet filterByQtyCondition(DataSet balDs, String qtyShowCondition) {
        if (StringUtils.isNotEmpty(qtyShowCondition)) {
            String sign = "";

            if ("A".equals(qtyShowCondition)) {
                sign = "=";
            } else if ("B".equals(qtyShowCondition)) {
                sign = "<>";
            } else if ("C".equals(qtyShowCondition)) {
                sign = ">";
            } else if ("D".equals(qtyShowCondition)) {
                sign = "<";
            }
            balDs = balDs.filter("periodendqty " + sign + " 0");
        }
        return balDs;
    }

    /**
     * Applies the same code mapping as filterByQtyCondition to periodendactualcost.
     */
    private DataSet filterByAmountCondition(DataSet balDs, String amountShowCondition) {
        if (StringUtils.isNotEmpty(amountShowCondition)) {
            String sign = "";

            if ("A".equals(amountShowCondition)) {
                sign = "=";
            } else if ("B".equals(amountShowCondition)) {
                sign = "<>";
            } else if ("C".equals(amountShowCondition)) {
                sign = ">";
            } else if ("D".equals(amountShowCondition)) {
                sign = "<";
            }
            balDs = balDs.filter("periodendactualcost " + sign + " 0");
        }
        return balDs;
    }

    /***
     * @param queryParam
     * description: 获取期初余额表的数据,根据查询的期间判断之前的物料id有没有期初数据，如果没有，就便利那期间的物料id，剔除没有期初数据的id
     **/
    private DynamicObjectCollection getBalMaterialDycs(ReportQueryParam queryParam) {
        // Both periods and the cost account must be present in the query filter. Their period
        // numbers bound the balance rows, and their begin and end dates bound the book dates of
        // posted documents.
        DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
        DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
        DynamicObject costAccount = queryParam.getFilter().getDynamicObject("costaccount");
        Long costAccountId = costAccount.getLong("id");
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        Date filter_startDate = startPeriod.getDate("begindate");
        Date filter_endDate = endPeriod.getDate("enddate");
        String balEntity = "cal_balance";//余额表实体，启用新余额模型时为cal_bal

        if (isNewBalance) {
            balEntity = "cal_bal";
        }

        DynamicObjectCollection materials = null;
        // When noshowzeroinout is on, only materials posted on documents in the date range are
        // kept, and their balance rows are read for the end period.
        if (queryParam.getFilter().getBoolean("noshowzeroinout")) {//只取期间内有收发的物料
            Set<Long> inOutMaterialIds = getInOutMaterialIds(queryParam, filter_startDate, filter_endDate);

            //期间内有收发的物料在结束期间的余额
            QFilter q = new QFilter("material.id", "in", inOutMaterialIds);
            // The period and endperiod pair selects balance rows with period <= N < endperiod,
            // where N is the end period number, that is, rows whose range covers N.
            q.and("period", "<=", endPeriodNumber);
            q.and("endperiod", ">", endPeriodNumber);
            QFilter q1 = new QFilter("costaccount", "=", costAccountId);
            QFilter[] qFilters = new QFilter[] {q, q1};
            return filterQtyAndAmount(qFilters, queryParam);
        } else {
            //余额表中满足过滤条件的物料
            DynamicObjectCollection materialBal = QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {getBalFilter(queryParam)});
            // Otherwise, the candidate materials are those with any balance row matching the
            // filter fields.
            Set<Long> materialIds = new HashSet(materialBal.size());
            for (DynamicObject material : materialBal) {
                Long materialId = material.getLong("material.id");
                materialIds.add(materialId);
            }

            // 在日期范围内有收发的物料id
            Set<Long> inOutMaterialIds = getInOutMaterialIds(queryParam, filter_startDate, filter_endDate);
            // Candidates without postings in the range are kept only if a balance row with period
            // < start <= endperiod has a nonzero closing quantity or cost; the two balance models
            // name these columns differently.
            Set<Long> lastHasBalMaterialIds = new HashSet(materialIds);//lastHasBalMaterialIds 为期间内无收发的物料id
            lastHasBalMaterialIds.removeAll(inOutMaterialIds);
            QFilter qNotInOut = new QFilter("material.id", "in", lastHasBalMaterialIds);
            qNotInOut.and("period", "<", startPeriodNumber);
            qNotInOut.and("endperiod", ">=", startPeriodNumber);
            // 结存不为0
            if (isNewBalance) {
                qNotInOut.and(QFilter.of("baseqty_bal <> 0 or actualcost_bal <> 0", new Object[0]));
            } else {
                qNotInOut.and(QFilter.of("periodendqty <> 0 or periodendactualcost <> 0", new Object[0]));
            }
            materials = QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {qNotInOut, getBalFilter(queryParam)});
            Set<Long> validMaterialIds = new HashSet(inOutMaterialIds.size());
            for (DynamicObject material : materials) {
                Long materialId = material.getLong("material.id");
                validMaterialIds.add(materialId);
            }
            // 期初不为0

            QFilter qbegin = QFilter.of("period != 0", new Object[0]).and("period", "<=",
                    Integer.valueOf(startPeriodNumber));
            // Materials with a nonzero opening quantity or cost are added too, from rows with a
            // period up to the start period or from period 0 rows. This query is restricted only
            // by the filter fields, not by the candidate set.
            if (isNewBalance) {
                qbegin.and(QFilter.of("baseqty <> 0 or actualcost <> 0 ", new Object[0]));
                qbegin.or(QFilter.of("period = 0", new Object[0]).and(
                        QFilter.of("baseqty <> 0 or actualcost <> 0 ", new Object[0])));
            } else {
                qbegin.and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ", new Object[0]));
                qbegin.or(QFilter.of("period = 0", new Object[0]).and(
                        QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ", new Object[0])));
            }
            materials = QueryServiceHelper.query(balEntity, "material.id", new QFilter[] {qbegin, getBalFilter(queryParam)});
            for (DynamicObject material : materials) {
                Long materialId = material.getLong("material.id");
                validMaterialIds.add(materialId);
            }

            // Every material posted in the range is added regardless of its balance. The final set
            // is thus postings, plus candidates with nonzero balances at the start, plus nonzero
            // openings.
            validMaterialIds.addAll(inOutMaterialIds);

            // The final set is read at the end period as in the first branch, and
            // filterQtyAndAmount sums, filters and orders it.
            QFilter q = new QFilter("material.id", "in", validMaterialIds);
            q.and("period", "<=", endPeriodNumber);
            q.and("endperiod", ">", endPeriodNumber);
            QFilter[] qFilters = new QFilter[] {q, new QFilter("costaccount", "=", costAccountId)};
            return filterQtyAndAmount(qFilters, queryParam);
        }
    }

    /**
     * @param qFilters
     * @param queryParam
     * description: 获取满足条件的余额表汇总数据
     **/
    private DynamicObjectCollection filterQtyAndAmount(QFilter[] qFilters, ReportQueryParam queryParam) {
        // The new model's cal_bal columns are renamed to the cal_balance names, so everything
        // after this branch works on one set of field names.
        DataSet balDs = null;
        if (isNewBalance) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", CalBalanceModelHelper.getDimFields(true) + ",material.id,material.number," +
                    "baseqty_in as periodinqty," +
                    "actualcost_in as periodinactualcost," +
                    "baseqty_out as periodissueqty," +
                    "actualcost_out as periodissueactualcost," +
                    "baseqty_bal as periodendqty," +
                    "actualcost_bal as periodendactualcost", qFilters, null);
            // New-model rows are first grouped by the dimension fields plus material, taking the
            // max of each quantity column and the sum of each cost column, before the per-material
            // grouping below.
            balDs = dataSet.groupBy((CalBalanceModelHelper.getDimFields(false) + ",material.id,material.number").split(","))
                    .max("periodinqty")
                    .sum("periodinactualcost")
                    .max("periodissueqty")
                    .sum("periodissueactualcost")
                    .max("periodendqty")
                    .sum("periodendactualcost").finish().orderBy(new String[] {"material.number"});
        } else {
            // The old model reads the same columns directly from cal_balance, ordered by material
            // number.
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "material.id,material.number,periodinqty,periodinactualcost," +
                    "periodissueqty,periodissueactualcost,periodendqty,periodendactualcost", qFilters, "material.number");
        }
        FilterInfo filterInfo = queryParam.getFilter();
        //处理按物料分类归集过滤
        DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        // Material grouping counts as absent when no group standard is chosen and no group is
        // selected; ReportUtil builds the classified material data set from that flag and the
        // standard.
        DynamicObjectCollection filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        boolean notShowMaterialGroup = materialgroupstandard == null && (filter_materialgroupfrom == null
                || filter_materialgroupfrom.size() < 1);
        DataSet materialGroupDs = ReportUtil.getClassifiedMaterialDataSet(filterInfo, notShowMaterialGroup, materialgroupstandard);
        // May replace balDs with its join to the classified materials; see filterByMaterialGroup.
        balDs = filterByMaterialGroup(balDs,materialGroupDs);


        // Rows are summed per material, so the show conditions apply to each material's totals
        // over all dimensions. For example, two warehouses with period-end quantities 5 and -5 sum
        // to 0, which condition "B" (<>) removes.
        DataSet balFilterQtyAmountDs = balDs.groupBy(new String[] {"material.id", "material.number"}).sum("periodinqty").sum("periodinactualcost")
                .sum("periodissueqty").sum("periodissueactualcost").sum("periodendqty").sum("periodendactualcost").finish();
        balFilterQtyAmountDs = filterByQtyCondition(balFilterQtyAmountDs, queryParam.getFilter().getString("qtyshowcondition"));
        balFilterQtyAmountDs = filterByAmountCondition(balFilterQtyAmountDs,
                queryParam.getFilter().getString("amountshowcondition"));

        // Sorting by material number fixes the order in which beforeQuery caches the materials,
        // and so the paging order.
        balFilterQtyAmountDs = balFilterQtyAmountDs.orderBy(new String[] {"material.number"});
        // Converted to a plain collection so beforeQuery can read material.id from each row and
        // take the first row as the current material.
        return ORM.create().toPlainDynamicObjectCollection(balFilterQtyAmountDs);

    }

    /***
     * @param balDs
     * @param materialGroupDs
     * description: 物料分类过滤
     **/
    private DataSet filterByMaterialGroup(DataSet balDs, DataSet materialGroupDs) {
        // The emptiness check runs on a copy, so balDs itself is still available for the join.
        // When balDs or the group data set is empty, or the group data set is null, balDs is
        // returned as it was.
        if(!balDs.copy().isEmpty() && materialGroupDs!=null && !materialGroupDs.isEmpty()){
            // Matches material.id against the group data set's material field and keeps every
            // balance field plus the group column.
            return balDs.join(materialGroupDs).on("material.id","material")
                    .select(balDs.getRowMeta().getFieldNames(),new String[]{"group"}).finish();
        }
        return balDs;
    }

    /**
     * Collects the ids of materials posted in the date range from two sources and returns their
     * union. Both queries also apply getCostRecordAndAdjustFilter, so the same filter fields hold
     * as for balances.
     */
    private Set<Long> getInOutMaterialIds(ReportQueryParam queryParam, Date filter_startDate, Date filter_endDate) {
        Set<Long> recordAndAdjustMaterialIds = new HashSet<>(16);

        // Cost records count only when not split-created, not initial bills, booked within the
        // dates, in bill status C, and of a business type outside the list from
        // CommonSettingHelper.getNotUpdBalBizType.
        QFilter costRecordQ = new QFilter("issplitcreate", "=", false);
        costRecordQ.and("isinitbill", "=", false);
        costRecordQ.and("bookdate", ">=", filter_startDate);
        costRecordQ.and("bookdate", "<=", filter_endDate);
        costRecordQ.and("billstatus", "=", "C");
        costRecordQ.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.material",
                new QFilter[] {costRecordQ, getCostRecordAndAdjustFilter(queryParam, "cal_costrecord")}, null);

        // Adjustment bills only need bill status C and a book date within the range.
        QFilter costAjustQ = new QFilter("billstatus", "=", "C");
        costAjustQ.and("bookdate", ">=", filter_startDate);
        costAjustQ.and("bookdate", "<=", filter_endDate);

        DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "entryentity.material", new QFilter[] {costAjustQ, this.getCostRecordAndAdjustFilter(queryParam, "cal_costadjustbill")}, null);
        // Rows of both data sets are read here, and a material appearing on several documents is
        // stored once in the set.
        for (Row row : costRecordDataSet) {
            recordAndAdjustMaterialIds.add(row.getLong("entry.material"));
        }
        for (Row row : costAdjustDataSet) {
            recordAndAdjustMaterialIds.add(row.getLong("entryentity.material"));
        }
        return recordAndAdjustMaterialIds;
    }

}
