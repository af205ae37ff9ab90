// Stand-in of the host platform: a form plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
