package kd.fi.cal.common.constant;

/**
 * Keys of the costing's db parameters, read with CalDbParamServiceHelper.
 */
public class CalDbParamConstant {

    /** Expiry in seconds of the redis lock held by the new fee share. */
    public static final String NEW_FEESHARE_REDISLOCK_EXPIRETIME = "new_feeshare_redislock_expiretime";
    /** Fee share records handled per batch by the new fee share. */
    public static final String NEW_FEESHARE_BATCHSIZE = "new_feeshare_batchsize";
    /** Ids per "in" query. */
    public static final String QUERY_IN_SPRITSIZE = "query_in_spritsize";
    /** Entries per call when asking for standard costs. */
    public static final String COMMON_SPLITBATCHNUM = "common_splitbatchnum";
    /** Rows per cost update notice event. */
    public static final String COST_UPDATE_NOTICE_BATCHSIZE = "cost_update_notice_batchsize";
    /** Above this many sale-out rows only one overall notice is sent. */
    public static final String COST_UPDATE_NOTICE_OPENDETAIL_COUNT = "cost_update_notice_opendetail_count";
    /** Seconds a cached material category data set lives. */
    public static final String MATERIAL_CATEGORY_TIMEOUT = "material_category_timeout";

    /**
     * This class holds keys only and cannot be instantiated. Changing a key string means values
     * already stored under the old key are no longer found.
     */
    private CalDbParamConstant() {
    }
}
