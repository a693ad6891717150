// Stand-in for the host platform's kd.bos.form.plugin.IFormPlugin: not the platform itself, only the members this project calls.
package kd.bos.form.plugin;

/** A form plug-in, as the host sees it. */
public interface IFormPlugin {
}
