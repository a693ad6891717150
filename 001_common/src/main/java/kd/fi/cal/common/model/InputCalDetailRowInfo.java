package kd.fi.cal.common.model;

/**
 * One detail row of the inbound summary costing, passed around as JSON.
 */
public class InputCalDetailRowInfo {

    /** cost record id */
    private Long id;
    /** material id */
    private Long material;
    /** bill type number */
    private String billTypeNum;

    /**
     * The ids are boxed, so a row parsed from JSON without a field holds null, not 0.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    /**
     * This holds the bill type's number, not its id.
     */
    public String getBillTypeNum() {
        return billTypeNum;
    }

    public void setBillTypeNum(String billTypeNum) {
        this.billTypeNum = billTypeNum;
    }
}
