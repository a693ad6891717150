// Stand-in for the host platform's kd.bplat.scmc.report.conf.BigTableColConf: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.conf;

import kd.bos.algo.DataType;

public class BigTableColConf {
    public BigTableColConf() {
    }
    public String getCalType() {
        throw new UnsupportedOperationException("BigTableColConf.getCalType");
    }
    public void setCalType(String p0) {
        throw new UnsupportedOperationException("BigTableColConf.setCalType");
    }
    public void setCol(String p0) {
        throw new UnsupportedOperationException("BigTableColConf.setCol");
    }
    public void setDataType(DataType p0) {
        throw new UnsupportedOperationException("BigTableColConf.setDataType");
    }
}
