// Stand-in for the host platform's kd.bplat report engine: runs a new-style report from its configuration.
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/**
 * Runs a new-style report (configuration: see ReportConf): query.getQueryParam, setupCtx, modifyBlocks,
 * handleBigtableCols; each source block is read through an OrmInput (its mapped columns, the filters dataFs, commonFs,
 * userFs and fixedFs), completed to the big table's columns and run through its own transforms; the blocks are
 * unioned, transFormAfterUnion, beforeGroupData, each group plan groups by its keys summing its quantity columns,
 * transFormAfterGroup; the data is committed and read as a DataSet, transformResult, buildShowColumn.
 * Filters in report-column names are turned into source paths through the block's map (the first segment of each
 * property). The big table keeps the configured columns named by handleBigtableCols, the show/sum keys and the
 * quantity columns, and every column a block maps that is not a configured one.
 */
public final class ReportEngine {
    private ReportEngine() {
    }

    /** The result rows (read once) and the columns to show. */
    public record Result(DataSet data, List<AbstractReportColumn> columns) {
    }

    public static Result run(String formId, ReportQueryParam param) {
        ReportConf conf = ReportConf.load(formId);
        AbstractReportQuery query = conf.getQueryClass() == null ? new AbstractReportQuery() { }
                : newInstance(conf.getQueryClass());
        query.setQueryParam(param);
        ReportDataCtx ctx = new ReportDataCtx(conf, query.getQueryParam(), AlgoX.createSession(formId));
        IReportDataHandle handle = newInstance(conf.getHandleClass());
        handle.setupCtx(ctx);
        handle.modifyBlocks(conf.getSrcBlockConf(), ctx);
        Set<String> keep = new HashSet<>();
        handle.handleBigtableCols(keep, ctx);
        keep.addAll(ctx.getShowKeyCols());
        keep.addAll(ctx.getShowQtyCols());
        if (ctx.getSumKeyCols() != null) {
            keep.addAll(ctx.getSumKeyCols());
        }
        DataSetX data = readBlocks(formId, ctx, keep);
        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        data = transform(data, afterUnion);
        handle.beforeGroupData(ctx);
        data = group(ctx, data);
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        data = transform(data, afterGroup);

        DataSetOutput output = new DataSetOutput(data.getRowMeta());
        data.output(output);
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        DataSet result = ctx.getCurrentJob().readDataSet(output.getId());
        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform t : resultTransforms) {
            result = t.doTransform(result);
        }
        return new Result(result, handle.buildShowColumn(showColumns(ctx, result), ctx));
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** Reads every block into the big table's shape, runs its transforms and unions the blocks in order. */
    private static DataSetX readBlocks(String formId, ReportDataCtx ctx, Set<String> keep) {
        List<SrcBlockConf> blocks = ctx.getReportConf().getSrcBlockConf();
        if (blocks.isEmpty()) {
            throw new IllegalStateException("Report " + formId + " has no source block");
        }
        Map<String, BigTableColConf> configured = new LinkedHashMap<>();
        ctx.getReportConf().getBigTableColConf().forEach(c -> configured.putIfAbsent(c.getCol(), c));
        Map<String, DataType> types = new LinkedHashMap<>();
        configured.values().stream().filter(c -> keep.contains(c.getCol())).forEach(c -> types.put(c.getCol(), c.getDataType()));
        List<DataSetX> read = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            Set<String> mapped = new LinkedHashSet<>(block.getRepoColFullSrcColMap().keySet());
            mapped.addAll(block.getRepoColSrcColMap().keySet());
            StringJoiner select = new StringJoiner(",");
            for (String col : mapped) {
                if (!configured.containsKey(col) || keep.contains(col)) {
                    select.add(sourceOf(block, col) + " as " + col);
                }
            }
            List<QFilter> filters = new ArrayList<>();
            if (block.getDataFs() != null) {
                filters.add(block.getDataFs());
            }
            List<QFilter> reportFilters = new ArrayList<>(Arrays.asList(ctx.getCommonFs(), block.getUserFs()));
            if (ctx.getFixedFs() != null) {
                reportFilters.addAll(ctx.getFixedFs());
            }
            reportFilters.stream().filter(Objects::nonNull).forEach(f -> filters.add(toSource(f, block)));
            DataSetX x = ctx.getCurrentJob().fromInput(new OrmInput(formId, block.getSrcEntity(), select.toString(),
                    filters.toArray(new QFilter[0])));
            for (Field f : x.getRowMeta().getFields()) {
                if (types.get(f.getName()) == null) {
                    types.put(f.getName(), f.getDataType());
                }
            }
            read.add(x);
        }
        types.replaceAll((col, type) -> type != null ? type : configured.containsKey(col)
                && "B".equals(configured.get(col).getCalType()) ? DataType.BigDecimalType : DataType.StringType);
        List<DataSetX> done = new ArrayList<>();
        for (int i = 0; i < read.size(); i++) {
            DataSetX x = complete(read.get(i), types, blocks.get(i).getDefVals());
            done.add(transform(x.select(types.keySet().toArray(new String[0])), blocks.get(i).getDataTransform()));
        }
        // The block transforms may change the columns: align all blocks on the columns of any of them.
        Map<String, DataType> all = new LinkedHashMap<>();
        done.forEach(x -> Arrays.stream(x.getRowMeta().getFields()).forEach(f -> all.putIfAbsent(f.getName(), f.getDataType())));
        String[] names = all.keySet().toArray(new String[0]);
        DataSetX union = null;
        for (int i = 0; i < done.size(); i++) {
            DataSetX x = complete(done.get(i), all, blocks.get(i).getDefVals()).select(names);
            union = union == null ? x : union.union(x);
        }
        return union;
    }

    private static String sourceOf(SrcBlockConf block, String col) {
        String full = block.getRepoColFullSrcColMap().get(col);
        return full != null ? full : block.getRepoColSrcColMap().get(col);
    }

    /** A copy of the filter whose properties start with the block's source path instead of a report column. */
    private static QFilter toSource(QFilter filter, SrcBlockConf block) {
        QFilter copy = filter.copy();
        List<QFilter> parts = new ArrayList<>(List.of(copy));
        copy.getNests(true).forEach(n -> parts.add(n.getFilter()));
        for (QFilter part : parts) {
            String property = part.getProperty();
            if (property == null) {
                continue;
            }
            int dot = property.indexOf('.');
            String head = dot < 0 ? property : property.substring(0, dot);
            String path = sourceOf(block, head);
            if (path != null && path.matches("[\\w.]+")) {
                part.__setProperty(path + property.substring(head.length()));
            }
        }
        return copy;
    }

    /** Adds the columns the data lacks, with the block's default value or the type's empty value. */
    private static DataSetX complete(DataSetX x, Map<String, DataType> types, Map<String, Object> defVals) {
        Set<String> has = new HashSet<>(Arrays.asList(x.getRowMeta().getFieldNames()));
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        types.forEach((col, type) -> {
            if (!has.contains(col)) {
                fields.add(new Field(col, type));
                values.add(value(defVals == null ? null : defVals.get(col), type));
            }
        });
        return fields.isEmpty() ? x : x.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    private static Object value(Object v, DataType type) {
        boolean none = v == null || "".equals(v);
        if (DataType.BigDecimalType.equals(type)) {
            return none ? BigDecimal.ZERO : new BigDecimal(v.toString());
        } else if (DataType.LongType.equals(type)) {
            return none ? 0L : Long.valueOf(new BigDecimal(v.toString()).longValue());
        } else if (DataType.IntegerType.equals(type)) {
            return none ? 0 : Integer.valueOf(new BigDecimal(v.toString()).intValue());
        } else if (DataType.BooleanType.equals(type)) {
            return !none && Boolean.parseBoolean(v.toString());
        } else if (DataType.StringType.equals(type)) {
            return none ? "" : v.toString();
        }
        return none ? null : v;
    }

    private static DataSetX transform(DataSetX data, List<IDataXTransform> transforms) {
        for (IDataXTransform t : transforms) {
            data = t.doTransform(data);
        }
        return data;
    }

    /**
     * Applies the group plans in order: group by the plan's keys, sum its quantity columns (names that are not columns
     * of the data are skipped); the computed (C) columns the grouping drops come back empty for later transforms.
     */
    private static DataSetX group(ReportDataCtx ctx, DataSetX data) {
        if (ctx.getGroupPlans() == null) {
            return data;
        }
        for (GroupPlan plan : ctx.getGroupPlans()) {
            if (plan == null) {
                continue;
            }
            Set<String> has = new HashSet<>(Arrays.asList(data.getRowMeta().getFieldNames()));
            Map<String, DataType> computed = new LinkedHashMap<>();
            for (BigTableColConf c : ctx.getReportConf().getBigTableColConf()) {
                if ("C".equals(c.getCalType()) && has.contains(c.getCol())) {
                    computed.put(c.getCol(), data.getRowMeta().getField(c.getCol()).getDataType());
                }
            }
            String[] keys = plan.getKeyCols().stream().filter(has::contains).toArray(String[]::new);
            GroupbyDataSetX grouped = data.groupBy(keys);
            for (String qty : plan.getQtyCols()) {
                if (has.contains(qty) && !plan.getKeyCols().contains(qty)) {
                    grouped = grouped.sum(qty);
                }
            }
            data = complete(grouped, computed, null);
        }
        return data;
    }

    /** The configured columns in the result that are show keys, quantity columns or computed columns. */
    private static List<AbstractReportColumn> showColumns(ReportDataCtx ctx, DataSet result) {
        Set<String> has = new HashSet<>(Arrays.asList(result.getRowMeta().getFieldNames()));
        Set<String> shown = new HashSet<>(ctx.getShowKeyCols());
        shown.addAll(ctx.getShowQtyCols());
        List<AbstractReportColumn> cols = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (BigTableColConf c : ctx.getReportConf().getBigTableColConf()) {
            if (has.contains(c.getCol()) && seen.add(c.getCol())
                    && (shown.contains(c.getCol()) || "C".equals(c.getCalType()))) {
                cols.add(c.toReportColumn());
            }
        }
        return cols;
    }
}
