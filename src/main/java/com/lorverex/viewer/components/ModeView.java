package com.lorverex.viewer.components;

/**
 * The preview's view modes, in the spinner's order.
 */
public enum ModeView {
    SLIDES("Slides"),
    LIST("List"),
    DETAIL("Details");

    private final String label;

    ModeView(String label) {
        this.label = label;
    }

    /**
     * The position in the enum, which PreviewActivity stores and restores.
     */
    public int getId() {
        return ordinal();
    }

    /**
     * The label the spinner shows.
     */
    @Override
    public String toString() {
        return label;
    }
}
