/*
 * Holds a list of option strings with the chosen one; both public fields stay null until the
 * constructor sets them.
 */
package com.meltadex.note.sss.splus.models;

import java.util.List;

public class SupportedValues {
    public List<String> values=null;
    public String selected_value=null;

    public SupportedValues(List<String> values, String selected_value) {
        this.values = values;
        this.selected_value = selected_value;
    }
}
