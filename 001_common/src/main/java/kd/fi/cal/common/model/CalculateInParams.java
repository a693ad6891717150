package kd.fi.cal.common.model;

/**
 * One gather group of the inbound summary costing.
 */
public class CalculateInParams {

    /** Key of the gather group; the detail rows of the group are kept under it. */
    private String gatherID;

    public String getGatherID() {
        return gatherID;
    }

    /**
     * The key is stored as given, and null is not rejected.
     */
    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }
}
