package com.lorverex.viewer.sidenavigation;

import com.lorverex.viewer.JNILayer;

/**
 * One row of the side menu: a layer (with its JNILayer) or a view, or a group header.
 */
public class SideNavigationItem {

    private String text;
    /**
     * A drawable resource id; -1 means no icon.
     */
    private int icon = -1;
    private int id;
    private int nestingLevel;
    private boolean headerStatus;
    private boolean visibility;
    private JNILayer jniObject;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNestingLevel() {
        return nestingLevel;
    }

    public void setNestingLevel(int nestingLevel) {
        this.nestingLevel = nestingLevel;
    }

    public boolean getHeaderStatus() {
        return headerStatus;
    }

    public void setHeaderStatus(boolean headerStatus) {
        this.headerStatus = headerStatus;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public JNILayer getJniObject() {
        return jniObject;
    }

    public void setJniObject(JNILayer jniObject) {
        this.jniObject = jniObject;
    }

    /**
     * True for a layer without child layers, and for an item that holds no layer.
     */
    public boolean isEndPoint() {
        return jniObject == null || jniObject.getChildLayers().length == 0;
    }
}
