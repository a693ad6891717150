package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small helpers shared by the costing.
 */
public class CommonUtils {

    /** Rows or ids per batch of a split (one statement or transaction per batch). */
    private static final int SPLIT_SIZE = 5000;

    private CommonUtils() {
    }

    /** The costing's database route. */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }

    /** Drops leading and trailing commas, e.g. ",A,B," gives "A,B". */
    public static String trimComma(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        // Only commas at the ends are removed; inner commas stay, so "A,,B" is unchanged.
        while (begin < end && str.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(begin, end);
    }

    /**
     * Select list of the given fields on an entity: a header field as itself, an entry field by its
     * path, e.g. "entryentity.material as material". Fields the entity does not have are left out.
     */
    public static String getSelectFieldByEntity(String entityNumber, String[] fields) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder select = new StringBuilder();
        for (String field : fields) {
            // The prefix is empty, so a header field comes back as its bare name and needs no
            // alias.
            String path = findFieldPath(mainType, field, "");
            if (path != null) {
                select.append(path);
                // An entry field is aliased back to its bare name, so the result column keeps the
                // name asked for.
                if (!path.equals(field)) {
                    select.append(" as ").append(field);
                }
                select.append(',');
            }
        }
        // This drops the comma after the last field. If no field is found, nothing is selected.
        return trimComma(select.toString());
    }

    /** Path of a field on this level, else in its entries (depth first), or null. */
    private static String findFieldPath(IDataEntityType type, String field, String prefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            // Header fields are checked before entries, so a name found on both levels resolves to
            // the header.
            if (!(property instanceof EntryProp) && field.equals(property.getName())) {
                return prefix + field;
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                // Entries nest, so the path grows by the entry name and a dot per level, e.g.
                // "entryentity.subentryentity.qty".
                String path = findFieldPath(((EntryProp) property).getItemType(), field,
                        prefix + property.getName() + '.');
                if (path != null) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Separator of the material groups' long numbers (the delimiter of bd_materialgroup's parent
     * field), as a pattern for String.split.
     */
    public static String getMaterialGroupSplit() {
        // The delimiter is quoted because split takes a regex, and an unquoted "." would match
        // every character.
        return Pattern.quote(getMaterialGroupDelimiter());
    }

    /**
     * Materials (bd_materialgroupdetail of the classification standard) in the groups with these
     * long numbers or in their subgroups.
     */
    public static Set<Long> getMaterialIdsByMatGroups(Set<String> groupLongNumbers, long standardId) {
        String delimiter = getMaterialGroupDelimiter();
        // IN matches the groups themselves. The LIKE below matches their subgroups.
        QFilter groupFilter = new QFilter("group.longnumber", QCP.in, groupLongNumbers);
        for (String longNumber : groupLongNumbers) {
            // This matches the long number plus the delimiter; with "." as the delimiter, "01"
            // also takes "01.02" but not "010".
            groupFilter.or(new QFilter("group.longnumber", QCP.like, longNumber + delimiter + "%"));
        }
        // Rows are limited to the given classification standard, and the group match is ANDed with
        // it.
        QFilter filter = new QFilter("standard", QCP.equals, standardId);
        filter.and(groupFilter);
        // A set, so a material in several matched groups is returned once.
        Set<Long> materialIds = new HashSet<>(64);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", filter.toArray())) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }

    private static String getMaterialGroupDelimiter() {
        // This is read from the metadata on each call.
        DynamicProperty parent = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        return parent instanceof ParentBasedataProp ? ((ParentBasedataProp) parent).getLongNumberDLM() : "";
    }

    /** Message of an exception cut to at most maxLength characters (for log fields). */
    public static String getLogMessage(Exception e, int maxLength) {
        // When the exception has no message, this falls back to toString, so the result is never
        // null.
        String msg = e.getMessage() == null ? e.toString() : e.getMessage();
        // maxLength counts UTF-16 chars, not bytes.
        return msg.length() > maxLength ? msg.substring(0, maxLength) : msg;
    }

    /** Splits batch parameter rows into lists of at most SPLIT_SIZE rows. */
    public static List<List<Object[]>> getSplitList(List<Object[]> params) {
        // For example, 12001 rows give lists of 5000, 5000 and 2001, and no rows give no lists.
        List<List<Object[]>> result = new ArrayList<>(params.size() / SPLIT_SIZE + 1);
        for (int from = 0; from < params.size(); from += SPLIT_SIZE) {
            // Each batch is copied out of subList, so later changes to params do not reach the
            // batch lists.
            result.add(new ArrayList<>(params.subList(from, Math.min(from + SPLIT_SIZE, params.size()))));
        }
        return result;
    }

    /** Splits ids into sets of at most SPLIT_SIZE ids. */
    public static List<Set<Long>> getSplitList(Set<Long> ids) {
        // An empty set gives an empty list.
        return split(ids);
    }

    /** Splits objects into sets of at most SPLIT_SIZE objects. */
    public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> objects) {
        return split(objects);
    }

    /** Whether a collection is null or empty. */
    public static boolean isNull4List(DynamicObjectCollection list) {
        return list == null || list.isEmpty();
    }

    private static <T> List<Set<T>> split(Collection<T> items) {
        // Batches follow the iteration order of items, and for a HashSet that is not the insertion
        // order.
        List<Set<T>> result = new ArrayList<>(items.size() / SPLIT_SIZE + 1);
        Set<T> batch = null;
        for (T item : items) {
            // A new batch starts once the current one holds SPLIT_SIZE items.
            if (batch == null || batch.size() >= SPLIT_SIZE) {
                // Each set is sized to the smaller of the total and SPLIT_SIZE, so small inputs
                // get small sets.
                batch = new HashSet<>(Math.min(items.size(), SPLIT_SIZE));
                result.add(batch);
            }
            batch.add(item);
        }
        return result;
    }
}
