/*
 * A plain holder filled through setters; type can be set but has no getter, so only itemId and
 * title are read back.
 */
package com.elnemex.components;

/**
 * One row of a BlockAlert: the id passed back to the listener, the label shown and a type.
 */
public class BlockItem {

    private int itemId;
    private String title;
    private int type;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
