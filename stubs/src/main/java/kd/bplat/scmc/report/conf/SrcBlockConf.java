// Stand-in for the host platform's kd.bplat.scmc.report.conf.SrcBlockConf: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.conf;

import java.util.*;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * A source block: one query of srcEntity into the report's big table. Each report column c it maps is selected as
 * {@code repoColFullSrcColMap[c] as c} (the ORM path or a constant expression; without a full path,
 * repoColSrcColMap[c]); report columns it lacks take defVals[c], else the type's empty value. The maps, the default
 * values and the transform list are mutable and never null on a new block; the setters share the map given.
 */
public class SrcBlockConf {
    private String srcEntity;
    private String type;
    private Map<String,String> repoColSrcColMap = new LinkedHashMap<>();
    private Map<String,String> repoColFullSrcColMap = new LinkedHashMap<>();
    private Map<String,Object> defVals = new LinkedHashMap<>();
    private final List<IDataXTransform> dataTransform = new ArrayList<>();
    private QFilter dataFs;
    private QFilter userFs;

    public SrcBlockConf() {
    }
    /** Filter in source-entity paths. */
    public QFilter getDataFs() {
        return dataFs;
    }
    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }
    /** Transforms run on this block's data, in order, before the union. */
    public List<IDataXTransform> getDataTransform() {
        return dataTransform;
    }
    public Map<String,Object> getDefVals() {
        return defVals;
    }
    public void setDefVals(Map<String,Object> defVals) {
        this.defVals = defVals;
    }
    public Map<String,String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }
    public void setRepoColFullSrcColMap(Map<String,String> repoColFullSrcColMap) {
        this.repoColFullSrcColMap = repoColFullSrcColMap;
    }
    public Map<String,String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }
    public void setRepoColSrcColMap(Map<String,String> repoColSrcColMap) {
        this.repoColSrcColMap = repoColSrcColMap;
    }
    public String getSrcEntity() {
        return srcEntity;
    }
    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }
    /** The configured block type; carried along, nothing reads it. */
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    /** The union keeps every row of every block, which is what all callers ask for; there is no matching step. */
    public void setAllowNotMatch(boolean allowNotMatch) {
    }
    /** Filter in report-column names (the user's common filter for this block). */
    public QFilter getUserFs() {
        return userFs;
    }
    public void setUserFs(QFilter userFs) {
        this.userFs = userFs;
    }
}
