package kd.fi.cal.mservice.api;

/**
 * Checks whether an org may give up its costing function.
 */
public interface CalOrgBizChecker {
    /**
     * Answers with a string for the given org id.
     */
    String checkBizClear(long orgId);
}
