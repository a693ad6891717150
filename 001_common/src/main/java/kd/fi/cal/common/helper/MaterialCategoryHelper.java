/*
 * Looks up which material category each material belongs to, per organization, for cost
 * accounting. It calls the bd MaterialCategoryService once and keeps the results in Algo cached
 * datasets, storing only their cache ids as fields. The two constructors choose the lookup
 * direction: one passes category ids and gets org→category→materials, the other passes material
 * ids and gets org→material→category. Both also cache the distinct material ids. getParamMap,
 * which both run, fills calorgIds, ownerIds and owner2calOrgIdMap, and getMaterialCategoryDataSet
 * later reads these to emit rows. Readers rebuild their maps from the cache on every call, and
 * close removes whichever caches were created.
 */
package kd.fi.cal.common.helper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 物料分类辅助类
 * <p>查询结果缓存在算法缓存数据集中，使用完毕后需调用{@link #close()}释放</p>
 */
public class MaterialCategoryHelper implements Serializable {

    private static final long serialVersionUID = -6742004376648861252L;

    /**
     * Set only by the category-based constructor and null otherwise; getMaterialCategoryDataSet
     * inverts this map when the other cache id is empty.
     */
    private String cache_org2Category2MaterialidMap_id;    //map<orgid,map<categoryid, set<materialid>>>
    /**
     * Set only by the material-based constructor; getOrg2Material2Category returns null when it is
     * empty.
     */
    private String cache_org2Material2CategoryMap_id;    //<orgid, <materialid, categoryid>>
    /**
     * Accounting org ids taken from the cost accounts in getParamMap; these are the row keys when
     * getMaterialCategoryDataSet runs with onlyCalOrg true.
     */
    private Set<Long> calorgIds = new HashSet<>(16);
    /**
     * Owner ids, either loaded from the given ids or derived from each cost account through
     * AccountingSysHelper.getOwners.
     */
    private Set<Long> ownerIds = new HashSet<>(16);
    /**
     * For each owner, the accounting orgs it is paired with when rows are built per owner.
     */
    private Map<Long, Set<Long>> owner2calOrgIdMap= new HashMap<>(16);  //<owner，calOrgIds>
    /**
     * Set by both constructors to the distinct material ids found in the service result.
     */
    private String cache_materialIds_id;

    /**
     * 构建物料分类辅助类，目标数据为物料
     */
    public static MaterialCategoryHelper getMaterialCategoryHelperByMat(Set<Long> costAccountIds, Set<Long> ownerIds, Set<Long> matIds){
        // Null or empty id sets skip the query and give empty collections, so the constructor
        // always receives non-null collections from these factories.
        DynamicObjectCollection costAccounts = getAcctDycs(costAccountIds);
        DynamicObjectCollection owners = getOwnerDycs(ownerIds);
        return new MaterialCategoryHelper(costAccounts, owners, matIds);
    }

    /**
     * 构建物料分类辅助类，目标数据为物料分类
     */
    public static MaterialCategoryHelper getMaterialCategoryHelperByMatCat(Set<Long> costAccountIds, Set<Long> ownerIds, Set<Long> mulMatCategoryIds){
        DynamicObjectCollection costAccounts = getAcctDycs(costAccountIds);
        DynamicObjectCollection owners = getOwnerDycs(ownerIds);
        // An empty category id set makes the constructor send null as the value for every org key
        // in the service parameters.
        DynamicObjectCollection mulMaterialCategory = getMatCatDycs(mulMatCategoryIds);
        MaterialCategoryHelper materialCategoryHelper = new MaterialCategoryHelper(costAccounts, owners, mulMaterialCategory);
        return materialCategoryHelper;
    }

    /**
     * Loads only the id field. A null or empty id set skips the query and returns an empty
     * collection rather than null.
     */
    private static DynamicObjectCollection getMatCatDycs(Set<Long> mulMatCategoryIds) {
        DynamicObjectCollection mulMaterialCategory = new DynamicObjectCollection();
        DynamicObject[] mulMatCatDycs = new DynamicObject[0];
        if (mulMatCategoryIds != null && mulMatCategoryIds.size() > 0) {
            QFilter matCatIdsF = new QFilter("id", "in", mulMatCategoryIds);
            mulMatCatDycs = BusinessDataServiceHelper.load("bd_materialcategory", "id", matCatIdsF.toArray());
        }
        mulMaterialCategory.addAll(Arrays.asList(mulMatCatDycs));
        return mulMaterialCategory;
    }

    /**
     * An empty result here makes getParamMap derive owners from the cost accounts instead.
     */
    private static DynamicObjectCollection getOwnerDycs(Set<Long> ownerIds) {
        DynamicObjectCollection owners = new DynamicObjectCollection();
        DynamicObject[] ownerDycs = new DynamicObject[0];
        if (ownerIds != null && ownerIds.size() > 0) {
            QFilter ownerIdsF = new QFilter("id", "in", ownerIds);
            ownerDycs = BusinessDataServiceHelper.load("bos_org", "id", ownerIdsF.toArray());
        }
        owners.addAll(Arrays.asList(ownerDycs));
        return owners;
    }

    /**
     * Selects the calorg field, which getParamMap dereferences for every account; a null or empty
     * id set returns an empty collection.
     */
    private static DynamicObjectCollection getAcctDycs(Set<Long> costAccountIds) {
        DynamicObject[] acctDycs = new DynamicObject[0];
        if (costAccountIds != null && costAccountIds.size() > 0) {
            QFilter acctIdsF = new QFilter("id", "in", costAccountIds);
            acctDycs = BusinessDataServiceHelper.load("cal_bd_costaccount", "calorg", acctIdsF.toArray());
        }
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        costAccounts.addAll(Arrays.asList(acctDycs));
        return costAccounts;
    }

    public MaterialCategoryHelper(DynamicObjectCollection costAccounts,
                                  DynamicObjectCollection owners,
                                  DynamicObjectCollection mulMaterialCategory) {
        // Stays null when no categories are given, and that null is what every params entry then
        // maps to.
        Set<Long> categoryIds = null;
        if (mulMaterialCategory != null && mulMaterialCategory.size() > 0) {
            categoryIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : mulMaterialCategory) {
                categoryIds.add(dynamicObject.getLong("id"));
            }
        }

        Map<Long, Set<Long>> params = getParamMap(costAccounts, owners, categoryIds);

        // The service result is read directly below without a null check, so a null return fails
        // with a NullPointerException.
        Map<Long, Map<Long, Set<Long>>> org2Category2MaterialidMap = (Map<Long, Map<Long, Set<Long>>>) DispatchServiceHelper.invokeBizService("bd",
                "bd", "MaterialCategoryService", "getMaterialByOrgAndMaterialCategory",
                new Object[]{params});
        // Only this cache is created here, so cache_org2Material2CategoryMap_id stays null and
        // readers fall back to inverting this map.
        cache_org2Category2MaterialidMap_id = this.create_org2Category2Material_CacheDataSet(org2Category2MaterialidMap);
        Set<Long> materialids = new HashSet<>(16);
        // Union of the material sets across every org and category, deduplicated by the HashSet.
        for (Map<Long, Set<Long>> map : org2Category2MaterialidMap.values()) {
            for (Set<Long> value : map.values()) {
                materialids.addAll(value);
            }
        }
        cache_materialIds_id = this.create_materialididCacheDataSet(materialids);
    }

    /**
     * 构建查询参数，组织和对应组织的维度，目标用途维度必须全排列
     */
    private Map<Long, Set<Long>> getParamMap(DynamicObjectCollection costAccounts, DynamicObjectCollection owners, Set<Long> categoryIds) {
        // Each org key, whether a cost account's org or an owner, maps to the same shared value
        // set. The method also adds to the instance fields, so a second call on one instance would
        // accumulate into them.
        Map<Long, Set<Long>> params = new HashMap<>(16);
        for (DynamicObject costAccount : costAccounts) {
            Long calOrgid = costAccount.getDynamicObject("calorg").getLong("id");
            calorgIds.add(calOrgid);
            // 通过成本中心获得物料分类
            params.put(calOrgid, categoryIds);
        }

        // With no owners given, each cost account's owners come from
        // AccountingSysHelper.getOwners. An owner shared by several accounts collects all their
        // orgs. Example: accounts with orgs 10 and 20 that both return owner 5 give
        // owner2calOrgIdMap {5: {10, 20}}.
        if (owners==null || owners.size()==0){
            for (DynamicObject costAccount : costAccounts) {
                for (Long id : AccountingSysHelper.getOwners(costAccount.getLong("id"))) {
                    ownerIds.add(id);
                    Set<Long> orgids = owner2calOrgIdMap.computeIfAbsent(id, k -> new HashSet<>(16));
                    orgids.add(costAccount.getDynamicObject("calorg").getLong("id"));
                    // 没有目标用途的成本中心，需要组织和目标用途进行全排列
                    params.put(id, categoryIds);
                }
            }
        }else {
            for (DynamicObject dynamicObject : owners) {
                // Rows from a multi-basedata field wrap the org in fbasedataid. Unwrapping makes
                // the id read below the org's id rather than the entry row's id.
                if (dynamicObject.getDataEntityType().getProperties().containsKey("fbasedataid")){
                    dynamicObject = dynamicObject.getDynamicObject("fbasedataid");
                }
                long ownerid = dynamicObject.getLong("id");
                ownerIds.add(ownerid);
                // 通过目标用途获得物料分类
                params.put(ownerid, categoryIds);
                // In this branch the orgs come from AccountingSysHelper.getCalOrgIds, not from the
                // cost accounts. put replaces any earlier set if an owner appears twice.
                Long[] calorgid = AccountingSysHelper.getCalOrgIds(ownerid);
                owner2calOrgIdMap.put(ownerid, new HashSet<Long>(Arrays.asList(calorgid)));
            }
        }
        return params;
    }

    /**
     * 构造函数
     *
     * @param costAccounts 成本核算实例
     * @param owners 目标用途维度实例 若为空，则查询目标维度将全排列
     * @param materialIdContainer 物料
     */
    public MaterialCategoryHelper(DynamicObjectCollection costAccounts,
                                  DynamicObjectCollection owners,
                                  Set<Long> materialIdContainer
    ) {
        // Here the third argument carries material ids, not category ids, so every org key maps to
        // the requested materials. A null container is passed on as null values.
        Map<Long, Set<Long>> params = getParamMap(costAccounts, owners, materialIdContainer);
        Map<Long, Map<Long, Long>> org2Material2CategoryMap =
                (Map<Long, Map<Long, Long>>) DispatchServiceHelper.invokeBizService(
                        "bd",
                        "bd",
                        "MaterialCategoryService",
                        "getMaterialCategoryByOrgAndMaterial",
                        new Object[]{params});
        // Only the material→category cache is created, so cache_org2Category2MaterialidMap_id
        // remains null for this instance.
        cache_org2Material2CategoryMap_id = this.create_org2Material2Category_CacheDataSet(org2Material2CategoryMap);
        Set<Long> materialids = new HashSet<>(16);
        // Materials come from the keys of the service result, so a requested material that appears
        // under no org is left out of the material cache.
        for (Map<Long, Long> map : org2Material2CategoryMap.values()) {
            materialids.addAll(map.keySet());
        }
        cache_materialIds_id = this.create_materialididCacheDataSet(materialids);
    }

    /**
     * 获取各核算主体下的物料信息
     * @param onlyCalOrg 是否仅仅关注核算主体
     */
    public DataSet getMaterialCategoryDataSet(boolean onlyCalOrg){
        // Prefers the material→category cache. For a category-based instance that id is empty, so
        // the category→materials cache is inverted instead.
        Map<Long, Map<Long, Long>> org2Material2CategoryMap = null;
        if (!StringUtils.isEmpty(cache_org2Material2CategoryMap_id)){
            DataSet org2Material2CategoryMapDataSet = Algo.getCacheDataSet(cache_org2Material2CategoryMap_id).toDataSet(Algo.create(this.getClass().getName()), false);
            org2Material2CategoryMap = create_org2Material2CategoryMap(org2Material2CategoryMapDataSet);
        }
        if (org2Material2CategoryMap==null){
            org2Material2CategoryMap = this.getOrg2Material2CategoryMap();
        }

        RowMeta rowMeta = new RowMeta(new Field[]{new Field("calorg",DateType.LongType),
                new Field("owner",DateType.LongType),
                new Field("material",DateType.LongType),
                new Field("materialcategory",DateType.LongType)});
        DataSetBuilder materialCategoryBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        // Every material gets a row for each org (onlyCalOrg) or each owner-and-org pair, even
        // when no category is found and the category column is null.
        for (Long materialid : getMaterialIds()) {
            if (onlyCalOrg){
                // In this mode the calorg and owner columns both hold the org id.
                for (Long calorgId : calorgIds) {
                    // A cost account's org with no result from the service has no entry in the
                    // map and yields a null category.
                    Long categoryid = org2Material2CategoryMap.getOrDefault(calorgId, new HashMap<>()).get(materialid);
                    materialCategoryBuilder.append(new Object[]{calorgId, calorgId, materialid,categoryid});
                }
            }else {
                // The owner's own mapping wins and the org's mapping is the fallback. Example: for
                // material 7, owner 5 mapping it to 100 and org 10 to 200 gives row (10, 5, 7,
                // 100); with no owner entry the row is (10, 5, 7, 200).
                for (Long ownerId : ownerIds) {
                    // Each id in ownerIds gets an owner2calOrgIdMap entry in both branches of
                    // getParamMap, so this lookup has a set to iterate.
                    for (Long calorgId : owner2calOrgIdMap.get(ownerId)) {
                        Long categoryid = org2Material2CategoryMap.getOrDefault(ownerId, new HashMap<>()).get(materialid);
                        if (categoryid == null){
                            categoryid = org2Material2CategoryMap.getOrDefault(calorgId, new HashMap<>()).get(materialid);
                        }
                        materialCategoryBuilder.append(new Object[]{calorgId, ownerId, materialid,categoryid});
                    }
                }
            }
        }
        return materialCategoryBuilder.build();
    }

    /**
     * Unlike getMaterialCategoryDataSet, this does not fall back to inverting the other cache, so
     * it returns null for a category-based instance.
     */
    public Map<Long, Map<Long, Long>> getOrg2Material2Category(){
        Map<Long, Map<Long, Long>> org2Material2CategoryMap = null;
        if (!StringUtils.isEmpty(cache_org2Material2CategoryMap_id)){
            DataSet org2Material2CategoryMapDataSet = Algo.getCacheDataSet(cache_org2Material2CategoryMap_id).toDataSet(Algo.create(this.getClass().getName()), false);
            org2Material2CategoryMap = create_org2Material2CategoryMap(org2Material2CategoryMapDataSet);
        }
        return org2Material2CategoryMap;
    }

    /**
     * 通过cache_org2Category2MaterialidMap_id获取org2Material2CategoryMap
     */
    private Map<Long, Map<Long, Long>> getOrg2Material2CategoryMap() {
        // If one org lists a material under two categories, the category iterated last wins, and
        // which one that is depends on HashMap order.
        Map<Long, Map<Long, Long>> org2Material2CategoryMap= new HashMap<>(16);
        DataSet org2Category2MaterialidMapDataSet = Algo.getCacheDataSet(cache_org2Category2MaterialidMap_id).toDataSet(Algo.create(this.getClass().getName()), false);
        Map<Long, Map<Long, Set<Long>>> org2Category2MaterialidMap = create_org2Category2MaterialMap(org2Category2MaterialidMapDataSet);
        for (Map.Entry<Long, Map<Long, Set<Long>>> longMapEntry : org2Category2MaterialidMap.entrySet()) {
            Long orgid = longMapEntry.getKey();
            Map<Long, Set<Long>> category2MaterialMap = longMapEntry.getValue();
            Map<Long, Long> material2CategoryMap = org2Material2CategoryMap.computeIfAbsent(orgid, k -> new HashMap<>());
            for (Map.Entry<Long, Set<Long>> longSetEntry : category2MaterialMap.entrySet()) {
                Long categoryId = longSetEntry.getKey();
                Set<Long> materialids = longSetEntry.getValue();
                for (Long materialid : materialids) {
                    material2CategoryMap.put(materialid, categoryId);
                }
            }
        }
        return org2Material2CategoryMap;
    }

    /**
     * 获得所有物料
     */
    public Set<Long> getMaterialIds(){
        // Builds a new set from the cache on each call, and returns null when the cache id is
        // empty.
        Set<Long> materialids = null;
        if (!StringUtils.isEmpty(cache_materialIds_id)){
            DataSet materialidDataSet = Algo.getCacheDataSet(cache_materialIds_id).toDataSet(Algo.create(this.getClass().getName()), false);
            materialids = create_materialididSet(materialidDataSet);
        }
        return materialids;
    }

    /**
     * Standalone lookup that uses no instance state or cache. Returns null when the service has no
     * entry for the org or no category for the material.
     */
    public static Long getMaterialCategory(Long calorgId, Long materialId){
        Map<Long, Set<Long>> params = new HashMap<>(16);
        Set<Long> materialids = new HashSet<>(4);
        materialids.add(materialId);
        params.put(calorgId, materialids);
        Map<Long, Map<Long, Long>> resMap = (Map<Long, Map<Long, Long>>) DispatchServiceHelper
                .invokeBizService("bd", "bd", "MaterialCategoryService",
                        "getMaterialCategoryByOrgAndMaterial", new Object[]{params});
        Map<Long, Long> map = resMap.get(calorgId);
        if (map == null){
            return null;
        }
        return map.get(materialId);
    }


    /**
     * @param org2Category2Material map<orgid, map<categoryid, set<materialid>>>
     */
    private String create_org2Category2Material_CacheDataSet(Map<Long, Map<Long, Set<Long>>> org2Category2Material) {
        // One row per (org, category, material) triple. An org or category with an empty inner
        // collection produces no row, so it does not come back when the map is rebuilt.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("calorg",DateType.LongType),
                new Field("materialcategory",DateType.LongType),
                new Field("material",DateType.LongType)});

        DataSetBuilder org2Category2MaterialBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : org2Category2Material.entrySet()) {
            Long calorgid = entry.getKey();
            for (Map.Entry<Long, Set<Long>> sentry : entry.getValue().entrySet()) {
                Long materialcategoryid = sentry.getKey();
                for (Long materialid : sentry.getValue()) {
                    org2Category2MaterialBuilder.append(new Object[]{calorgid, materialcategoryid, materialid});
                }
            }
        }
        DataSet dataSet = org2Category2MaterialBuilder.build();
        // Cache lifetime in seconds is read from a DB parameter. A missing or non-positive value
        // falls back to 3600 seconds.
        Integer timeout = CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_CATEGORY_TIMEOUT);
        if (timeout == null || timeout <= 0){
            timeout = 60 * 60;
        }
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return cacheId;
    }

    /**
     * putIfAbsent followed by get keeps a single inner map per org and a single set per category
     * as rows accumulate.
     */
    private Map<Long, Map<Long, Set<Long>>> create_org2Category2MaterialMap(DataSet dataSet) {
        Map<Long, Map<Long, Set<Long>>> map = new HashMap<>();
        for (Row row : dataSet) {
            Long calorg = row.getLong("calorg");
            Long materialcategory = row.getLong("materialcategory");
            Long material = row.getLong("material");
            map.putIfAbsent(calorg, new HashMap<>());
            Map<Long, Set<Long>> smap = map.get(calorg);
            smap.putIfAbsent(materialcategory, new HashSet<>());
            Set<Long> set = smap.get(materialcategory);
            set.add(material);
        }
        return map;
    }


    /**
     * One row per org and material, carrying that material's category.
     */
    private String create_org2Material2Category_CacheDataSet(Map<Long, Map<Long, Long>> org2Material2Category) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("calorg",DateType.LongType),
                new Field("material",DateType.LongType),
                new Field("materialcategory",DateType.LongType)});

        DataSetBuilder org2Material2CategoryBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Map<Long, Long>> entry : org2Material2Category.entrySet()) {
            Long calorgid = entry.getKey();
            for (Map.Entry<Long, Long> sentry : entry.getValue().entrySet()) {
                Long materialid = sentry.getKey();
                Long materialcategoryid = sentry.getValue();
                org2Material2CategoryBuilder.append(new Object[]{calorgid, materialid, materialcategoryid});
            }
        }
        DataSet dataSet = org2Material2CategoryBuilder.build();
        // Same timeout rule as the category cache: a missing or non-positive parameter becomes
        // 3600 seconds.
        Integer timeout = CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_CATEGORY_TIMEOUT);
        if (timeout == null || timeout <= 0){
            timeout = 60 * 60;
        }
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return cacheId;
    }

    /**
     * If rows repeat an org-material pair, put keeps the category from the last row read.
     */
    private Map<Long, Map<Long, Long>> create_org2Material2CategoryMap(DataSet dataSet) {
        Map<Long, Map<Long, Long>> map = new HashMap<>();
        for (Row row : dataSet) {
            Long calorg = row.getLong("calorg");
            Long material = row.getLong("material");
            Long materialcategory = row.getLong("materialcategory");
            map.putIfAbsent(calorg, new HashMap<>());
            Map<Long, Long> smap = map.get(calorg);
            smap.put(material, materialcategory);
        }
        return map;
    }

    /**
     * Single-column dataset of material ids, cached with the same timeout rule.
     */
    private String create_materialididCacheDataSet(Set<Long> materialids) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("material",DateType.LongType)});
        DataSetBuilder materialididBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        materialids.stream().forEach(materialid -> materialididBuilder.append(new Object[]{materialid}));
        DataSet dataSet = materialididBuilder.build();
        Integer timeout = CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_CATEGORY_TIMEOUT);
        if (timeout == null || timeout <= 0){
            timeout = 60 * 60;
        }
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return cacheId;
    }

    /**
     * Returns a new mutable set, so callers may change it without affecting the cached rows.
     */
    private Set<Long> create_materialididSet(DataSet data) {
        Set<Long> ids = new HashSet<>();
        for (Row row : data) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    /**
     * Removes each cache this instance created; the ids a constructor never set are empty and
     * skipped. After this, the readers look up cache ids that have been removed.
     */
    public void close(){
        if (!StringUtils.isEmpty(cache_org2Category2MaterialidMap_id)){
            Algo.removeCacheDataSet(cache_org2Category2MaterialidMap_id);
        }
        if (!StringUtils.isEmpty(cache_org2Material2CategoryMap_id)){
            Algo.removeCacheDataSet(cache_org2Material2CategoryMap_id);
        }
        if (!StringUtils.isEmpty(cache_materialIds_id)){
            Algo.removeCacheDataSet(cache_materialIds_id);
        }
    }
}
