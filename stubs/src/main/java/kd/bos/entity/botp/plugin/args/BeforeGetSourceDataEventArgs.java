// Stand-in of the host platform: the event before the conversion reads the source rows.
package kd.bos.entity.botp.plugin.args;

public class BeforeGetSourceDataEventArgs {
}
