// Stand-in of the host platform: the event before the conversion builds the condition of the source rows.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildRowConditionEventArgs {
}
