// Stand-in of the host platform: the edit control of a multi-basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
