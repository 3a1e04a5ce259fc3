package com.melredex.melredex.model;

import com.melredex.melredex.R;

/**
 * Each constant ties a numeric id to a display name, a drawable and two color resources.
 */
public enum Category {
    ALL(1, "All", R.drawable.category_all, R.color.category_all_background, R.color.category_all_text),
    BASKETBALL(2, "Basketball", R.drawable.category_basketball, R.color.category_basketball_background, R.color.category_basketball_text),
    FOOTBALL(3, "Football", R.drawable.category_football, R.color.category_football_background, R.color.category_football_text),
    BASEBALL(4, "Baseball", R.drawable.category_baseball, R.color.category_baseball_background, R.color.category_baseball_text),
    SOCCER(5, "Soccer", R.drawable.category_soccer, R.color.category_soccer_background, R.color.category_soccer_text);

    private final int id;
    private final String name;
    /**
     * The image and both colors are Android resource ids, not color or pixel values, and need
     * resolving through a Context.
     */
    private final int image;
    private final int backgroundColor;
    private final int textColor;

    Category(int id, String name, int image, int backgroundColor, int textColor) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    /**
     * Scans values() in declaration order and returns the first constant with this id. An id
     * matching none, such as 0 or 6, returns null, so callers must check for it.
     */
    public static Category getCategory(int id) {
        for (Category category : values()) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
