/*
 * Stores a date with a count and formats the date once, at construction, with the shared "dd MMMM"
 * pattern, e.g. "05 March", so each later getFormatted call returns that stored text.
 */
package com.elrivik.image_editor.font;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateLabel {

    protected Date date;

    protected int count;

    public DateLabel(Date date, int count) {
        this.date = date;
        this.count = count;
        formatted = dateFormat.format(this.date);
    }

    public String getFormatted() {
        return formatted;
    }

    public int getCount() {
        return count;
    }


    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

    protected String formatted;

}
