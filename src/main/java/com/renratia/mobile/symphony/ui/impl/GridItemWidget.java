package com.renratia.mobile.symphony.ui.impl;

import android.annotation.SuppressLint;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;

/**
 * A widget class that contains links to the title and image widgets used by grid items.
 */
@SuppressLint("ResourceAsColor")
public class GridItemWidget {

    private TextView m_name;
    private String m_id;
    private ImageView m_image;
    private int m_position;

    /**
     * Initializes a new instance of the GridItemWidget class.
     * @param id    The id of the item.
     * @param name  The title TextView.
     * @param image The image widget.
     */
    public GridItemWidget(String id, TextView name, ImageView image) {

        // A non-empty id is required because equality and adapter lookups compare ids.
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("id");
        }
        if (name == null) {
            throw new IllegalArgumentException("name");
        }
        if (image == null) {
            throw new IllegalArgumentException("image");
        }

        // This constructor sets position 0 and leaves the title background untouched; only the
        // positional constructor resets it to normal.
        m_position = 0;
        m_id = id;
        m_name = name;
        m_image = image;
    }

    /**
     * Initializes a new instance of the GridItemWidget class.
     * @param id       The id of the item.
     * @param name     The title TextView.
     * @param image    The image widget.
     * @param position The position of the item in the collection.
     */
    public GridItemWidget(String id, TextView name, ImageView image, int position) {
        this(id, name, image);

        // -1 is accepted here, while setPosition rejects it, so a position of -1 can only come
        // from construction.
        if (position < -1) {
            throw new IllegalArgumentException("position");
        }

        m_position = position;
        normal();
    }

    /**
     * Gets the image widget.
     * @return The image widget.
     */
    public ImageView getImage() {
        return m_image;
    }

    /**
     * Gets the item's title.
     * @return The item's title.
     */
    public TextView getName() {
        return m_name;
    }

    /**
     * Gets the id of the item.
     * @return The id of the item.
     */
    public String getId() {
        return m_id;
    }

    /**
     * Gets the position of the item in the grid.
     * @return The item's position in the grid.
     */
    public int getPosition() {
        return m_position;
    }

    /**
     * Sets the id of the item.
     * @param value The id of the item.
     */
    public void setId(String value) {

        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("id");
        }

        m_id = value;
    }

    /**
     * Sets the position of the item in the grid.
     * @param value The new position of the item in the grid.
     */
    public void setPosition(int value) {

        if (value <= -1) {
            throw new IllegalArgumentException("position");
        }

        m_position = value;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GridItemWidget)) {
            return false;
        }

        // Two widgets are equal when their ids match, whatever their views or position.
        return getId().equals(((GridItemWidget) obj).getId());
    }

    @Override
    public int hashCode() {
        // Equal widgets have equal ids, so they hash alike.
        return getId().hashCode();
    }

    /**
     * Sets the item as having an error.
     */
    public void error() {
        setTitleBackgroundColor(R.color.errorTitleBackground);
    }

    /**
     * Sets the item as having a warning.
     */
    public void warning() {
        setTitleBackgroundColor(R.color.warningTitleBackground);
    }

    /**
     * Sets the item back to normal.
     */
    public void normal() {
        setTitleBackgroundColor(R.color.titleBackground);
    }

    /**
     * Sets the title's background color.
     * @param id The color id.
     */
    private void setTitleBackgroundColor(int id) {
        // The argument is a color resource id, applied as the title's background resource.
        getName().setBackgroundResource(id);
    }
}
