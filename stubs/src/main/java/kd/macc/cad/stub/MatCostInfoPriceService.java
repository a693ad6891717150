// Stands in for the cost management application's (macc/cad) MatCostInfoPriceService: only the methods the project calls.
package kd.macc.cad.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Material standard costs: audited (status C), enabled (enable 1) cad_matcostinfo rows (costtype, material, matversion,
 * auxpty, effectdate, expdate) carry one price line per cost element (entryentity: element, subelement,
 * standardcost). Requests name the dimensions with the calling application's fields: mversion and assist.
 */
public class MatCostInfoPriceService {
    /** Request dimension field and the cad_matcostinfo field it matches. */
    private static final String[][] DIMENSIONS = {{"mversion", "matversion"}, {"assist", "auxpty"}};

    /**
     * Standard costs of request rows (uniqueID, invorg, date, material, dimension values) of one org and cost account:
     * uniqueID as text -> price lines (matcostinfoid, costtype, material, effectdate, expdate, element, subelement,
     * standardcost). The cost types are those the calling application ({@code appNum}: entity appNum_bd_costtypeorg)
     * assigns to the org and cost account, in status {@code bizStatus}, valid at the row's date; assignments to the
     * row's inventory org win over ones without an inventory org. Per cost type, of the cost infos valid at the date
     * (effectdate included, expdate excluded) whose dimensions equal the row's or are left 0, the one matching most
     * dimensions wins, then the latest effective one. Rows without a price are left out.
     */
    public Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long calOrgId,
            Long costAccountId, String bizStatus, String appNum) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        QFilter typeFilter = new QFilter("calorg", "=", calOrgId).and(new QFilter("costaccount", "=", costAccountId))
                .and(new QFilter("bizstatus", "=", bizStatus));
        DynamicObjectCollection typeOrgs = QueryServiceHelper.query(appNum + "_bd_costtypeorg",
                "costtype,storageorgunit,effectdate,invaliddate", typeFilter.toArray());
        Set<Long> costTypes = new HashSet<>(16);
        typeOrgs.forEach(row -> costTypes.add(row.getLong("costtype")));
        Set<Long> materials = new HashSet<>(16);
        params.forEach(param -> materials.add(toLong(param.get("material"))));
        if (costTypes.isEmpty() || materials.isEmpty()) {
            return result;
        }
        QFilter infoFilter = new QFilter("costtype", "in", costTypes).and(new QFilter("material", "in", materials))
                .and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        Map<Long, List<DynamicObject>> linesByInfo = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "id,costtype,material,matversion,auxpty,"
                + "effectdate,expdate,entryentity.id as lineid,entryentity.element as element,"
                + "entryentity.subelement as subelement,entryentity.standardcost as standardcost", infoFilter.toArray())) {
            List<DynamicObject> lines = linesByInfo.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(4));
            if (row.getLong("lineid") != 0L) {
                lines.add(row);
            }
        }
        for (Map<String, Object> param : params) {
            Date date = (Date) param.get("date");
            long material = toLong(param.get("material"));
            Set<Long> rowTypes = costTypesAt(typeOrgs, date, toLong(param.get("invorg")));
            Map<Long, List<DynamicObject>> best = new HashMap<>(4);
            Map<Long, Integer> bestScore = new HashMap<>(4);
            for (List<DynamicObject> lines : linesByInfo.values()) {
                if (lines.isEmpty()) {
                    continue;
                }
                DynamicObject info = lines.get(0);
                long type = info.getLong("costtype");
                int score = score(info, param);
                if (info.getLong("material") != material || !rowTypes.contains(type) || score < 0
                        || !validAt(info.getDate("effectdate"), info.getDate("expdate"), date)) {
                    continue;
                }
                Integer current = bestScore.get(type);
                if (current == null || score > current || score == current
                        && info.getDate("effectdate").after(best.get(type).get(0).getDate("effectdate"))) {
                    best.put(type, lines);
                    bestScore.put(type, score);
                }
            }
            List<Map<String, Object>> prices = new ArrayList<>(8);
            for (List<DynamicObject> lines : best.values()) {
                for (DynamicObject line : lines) {
                    Map<String, Object> price = new HashMap<>(16);
                    price.put("matcostinfoid", line.getLong("id"));
                    price.put("costtype", line.getLong("costtype"));
                    price.put("material", line.getLong("material"));
                    price.put("effectdate", line.getDate("effectdate"));
                    price.put("expdate", line.getDate("expdate"));
                    price.put("element", line.getLong("element"));
                    price.put("subelement", line.getLong("subelement"));
                    price.put("standardcost", line.getBigDecimal("standardcost"));
                    prices.add(price);
                }
            }
            if (!prices.isEmpty()) {
                result.put(String.valueOf(param.get("uniqueID")), prices);
            }
        }
        return result;
    }

    /**
     * Material id -> the dimensions (request field names, comma separated, "" for none) by which the cost type's
     * audited, enabled cost infos of the material are kept: those holding a non-zero value on some row. Materials
     * without cost info are left out.
     */
    public Map<Long, String> getMaterialDimension(Long costTypeId, List<Long> materialIds) {
        Map<Long, Set<String>> dimensions = new HashMap<>(16);
        QFilter filter = new QFilter("costtype", "=", costTypeId).and(new QFilter("material", "in", materialIds))
                .and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "material,matversion,auxpty", filter.toArray())) {
            Set<String> names = dimensions.computeIfAbsent(row.getLong("material"), k -> new LinkedHashSet<>(4));
            for (String[] dimension : DIMENSIONS) {
                if (row.getLong(dimension[1]) != 0L) {
                    names.add(dimension[0]);
                }
            }
        }
        Map<Long, String> result = new HashMap<>(16);
        dimensions.forEach((material, names) -> result.put(material, String.join(",", names)));
        return result;
    }

    /** Cost types assigned at the date to the inventory org, or else to no inventory org. */
    private static Set<Long> costTypesAt(DynamicObjectCollection typeOrgs, Date date, long invOrg) {
        Set<Long> own = new HashSet<>(4);
        Set<Long> shared = new HashSet<>(4);
        for (DynamicObject row : typeOrgs) {
            long storageOrg = row.getLong("storageorgunit");
            if (validAt(row.getDate("effectdate"), row.getDate("invaliddate"), date) && (storageOrg == invOrg || storageOrg == 0L)) {
                (storageOrg == 0L ? shared : own).add(row.getLong("costtype"));
            }
        }
        return own.isEmpty() ? shared : own;
    }

    /** Dimensions of the cost info equal to the request's (absent: 0); -1 when one differs and is not 0. */
    private static int score(DynamicObject info, Map<String, Object> param) {
        int score = 0;
        for (String[] dimension : DIMENSIONS) {
            long value = info.getLong(dimension[1]);
            if (value != 0L) {
                if (value != toLong(param.get(dimension[0]))) {
                    return -1;
                }
                score++;
            }
        }
        return score;
    }

    private static boolean validAt(Date from, Date to, Date date) {
        return (from == null || !from.after(date)) && (to == null || to.after(date));
    }

    /** An id given as a number or text; null or empty text is 0. */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
