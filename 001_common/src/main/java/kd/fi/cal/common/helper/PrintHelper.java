package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Printing of the costing reports: the form's default print template (platform print template
 * list bos_formprinttpl: formid, printtplid, isdefault), the user's print setting of the form
 * (user setting "formid_printsetting", a JSON map) and the preview of a printed file.
 */
public class PrintHelper {

    /** Platform form that previews a printed file given by its url. */
    private static final String PREVIEW_FORM = "bos_printpreview";

    private PrintHelper() {
    }

    /** Id of the form's default print template, or null when it has none. */
    public static Object getDefaultTemplateId(String formId) {
        // Only templates flagged as default are considered. When there is none, the result is
        // null.
        QFilter filter = new QFilter("formid", QCP.equals, formId);
        filter.and("isdefault", QCP.equals, Boolean.TRUE);
        DynamicObject tpl = QueryServiceHelper.queryOne("bos_formprinttpl", "printtplid", filter.toArray());
        return tpl == null ? null : tpl.getString("printtplid");
    }

    /** Page numbering the user chose in the form's print setting (key pagenumtype), or null for the default. */
    @SuppressWarnings("unchecked")
    public static String getPageNumType(String formId) {
        // The setting belongs to the current user and is stored under the form id plus
        // "_printsetting". For example, form "abc" reads "abc_printsetting".
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                formId + "_printsetting");
        // With no stored setting, null is returned to select the default numbering.
        if (StringUtils.isEmpty(setting)) {
            return null;
        }
        Map<String, Object> printSetting = SerializationUtils.fromJsonString(setting, Map.class);
        // A setting without pagenumtype also gives null. A non-string value is returned as its
        // text.
        Object pageNumType = printSetting == null ? null : printSetting.get("pagenumtype");
        return pageNumType == null ? null : pageNumType.toString();
    }

    /**
     * Data provider printing the report page with the template; the caller gives it the page's
     * query parameter, from which it reads the rows.
     */
    public static ReportDataProvider createReportDataProvider(String pageId, String formId, PrintMetadata printMeta) {
        return new ReportDataProvider();
    }

    /** Opens the preview of a printed file in a new tab of the main page. */
    public static FormShowParameter buildParameter(String url) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PREVIEW_FORM);
        // The preview form receives the file through its custom parameter "url".
        parameter.setCustomParam("url", url);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
