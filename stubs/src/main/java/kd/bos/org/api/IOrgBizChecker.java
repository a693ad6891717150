// Stand-in for the host platform's kd.bos.org.api.IOrgBizChecker: not the platform itself, only the members this project calls.
package kd.bos.org.api;


public interface IOrgBizChecker {
    String checkBizClear(long p0);
}
