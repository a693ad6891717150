// Stand-in for the host platform's kd.bplat.scmc.report.conf.SrcBlockConf: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.conf;

import java.util.*;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SrcBlockConf {
    public SrcBlockConf() {
    }
    public QFilter getDataFs() {
        throw new UnsupportedOperationException("SrcBlockConf.getDataFs");
    }
    public void setDataFs(QFilter p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setDataFs");
    }
    public List<IDataXTransform> getDataTransform() {
        throw new UnsupportedOperationException("SrcBlockConf.getDataTransform");
    }
    public Map<String,Object> getDefVals() {
        throw new UnsupportedOperationException("SrcBlockConf.getDefVals");
    }
    public void setDefVals(Map<String,Object> p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setDefVals");
    }
    public Map<String,String> getRepoColFullSrcColMap() {
        throw new UnsupportedOperationException("SrcBlockConf.getRepoColFullSrcColMap");
    }
    public void setRepoColFullSrcColMap(Map<String,String> p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setRepoColFullSrcColMap");
    }
    public Map<String,String> getRepoColSrcColMap() {
        throw new UnsupportedOperationException("SrcBlockConf.getRepoColSrcColMap");
    }
    public void setRepoColSrcColMap(Map<String,String> p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setRepoColSrcColMap");
    }
    public String getSrcEntity() {
        throw new UnsupportedOperationException("SrcBlockConf.getSrcEntity");
    }
    public void setSrcEntity(String p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setSrcEntity");
    }
    public String getType() {
        throw new UnsupportedOperationException("SrcBlockConf.getType");
    }
    public void setType(String p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setType");
    }
    public void setAllowNotMatch(boolean p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setAllowNotMatch");
    }
    public void setUserFs(QFilter p0) {
        throw new UnsupportedOperationException("SrcBlockConf.setUserFs");
    }
}
