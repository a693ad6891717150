// Stand-in for the host platform's kd.bos.ext.fi.gl.autoclose.ICloseService: not the platform itself, only the members this project calls.
package kd.bos.ext.fi.gl.autoclose;


public interface ICloseService {
    CloseResult closePeriod(CloseContext p0);
}
