// Stand-in for the host platform's kd.bplat.scmc.report.conf.ReportConf: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.conf;

import java.util.*;

public class ReportConf {
    public void setSrcBlockConf(List<SrcBlockConf> p0) {
        throw new UnsupportedOperationException("ReportConf.setSrcBlockConf");
    }
    public List<BigTableColConf> getBigTableColConf() {
        throw new UnsupportedOperationException("ReportConf.getBigTableColConf");
    }
}
