// Stand-in of the host platform: the edit control of a date field, with its earliest and latest day.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.standin.Values;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        log("min date " + key + " = " + Values.format(date));
    }

    public void setMaxDate(Date date) {
        log("max date " + key + " = " + Values.format(date));
    }
}
