// Stand-in of the host platform: the edit control of a date range (a start and an end field).
package kd.bos.form.field;

public class DateRangeEdit extends DateEdit {
}
