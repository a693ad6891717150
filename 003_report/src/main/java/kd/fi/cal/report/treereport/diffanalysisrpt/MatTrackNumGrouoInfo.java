/*
 * Bundles material and tracking-number ids, their id-to-number lookups and a list of
 * tracking-number filter strings, so that one object can carry them together. The fields are
 * package-private, so code in this package can read or replace them without going through the
 * accessors.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.util.List;
import java.util.Map;

/**
* @Description: 物料跟踪号分组信息
*/
public class MatTrackNumGrouoInfo {

    //物料idList
    List<Long> matIdList;
    //跟踪号idList
    List<Long> trackIdList;
    //物料id与物料编号映射关系
    Map<Long, String> matIdAndNumMap;
    //跟踪号id与跟踪号编号映射关系
    Map<Long, String> trackIdAndNumMap;
    //用于存贮跟踪号过滤变量List
    List<String> filterStringList;

    /**
     * Returns the stored list itself, not a copy, and returns null until setMatIdList has been
     * called.
     */
    public List<Long> getMatIdList() {
        return matIdList;
    }

    public void setMatIdList(List<Long> matIdList) {
        this.matIdList = matIdList;
    }

    public List<Long> getTrackIdList() {
        return trackIdList;
    }

    public void setTrackIdList(List<Long> trackIdList) {
        this.trackIdList = trackIdList;
    }

    public Map<Long, String> getMatIdAndNumMap() {
        return matIdAndNumMap;
    }

    public void setMatIdAndNumMap(Map<Long, String> matIdAndNumMap) {
        this.matIdAndNumMap = matIdAndNumMap;
    }

    /**
     * A track id that is missing from the map gets null from get, so any code that renders a
     * number needs a fallback.
     */
    public Map<Long, String> getTrackIdAndNumMap() {
        return trackIdAndNumMap;
    }

    public void setTrackIdAndNumMap(Map<Long, String> trackIdAndNumMap) {
        this.trackIdAndNumMap = trackIdAndNumMap;
    }

    public List<String> getFilterStringList() {
        return filterStringList;
    }

    /**
     * Keeps the caller's list reference as is, so later additions by the caller show up here.
     */
    public void setFilterStringList(List<String> filterStringList) {
        this.filterStringList = filterStringList;
    }
}
