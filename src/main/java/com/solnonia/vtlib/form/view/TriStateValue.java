package com.solnonia.vtlib.form.view;

public enum TriStateValue {

    /**
     * Each state is represented by a text value.
     */
    NEUTRAL(""),
    NA("n/a"),
    // our check mark actually yields the boolean "true", so be sure to store that!
    PASSED("true"),
    // our "x" mark actually yields the boolean "false", so be sure to store that too!
    DEFECTIVE("false");

    private String text;

    TriStateValue(String text) {
        this.text = text;
    }

    public String getText() { return this.text; }

    /**
     * @throws IllegalArgumentException if text is invalid
     */
    public static TriStateValue fromText(String text) throws IllegalArgumentException {

        // Matching ignores case, so "N/A" gives NA and "TRUE" gives PASSED. Null matches nothing
        // and so throws.
        for (TriStateValue value : TriStateValue.values()) {
            if (value.getText().equalsIgnoreCase(text)) {
                return value;
            }
        }

        throw new IllegalArgumentException(text + " is not a valid value for TriStateValue.");
    }
}
