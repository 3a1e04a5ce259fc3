/*
 * Adapter that shows each Category as a list row with its name and image. Row views are reused,
 * and findViewById runs only once per inflated row.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melredex.melredex.R;
import com.melredex.melredex.model.Category;

import java.util.ArrayList;

public class CategoryList extends ArrayAdapter<Category> {

    private final Activity context;

    CategoryList(Activity context, ArrayList<Category> categories) {
        super(context, 0, categories);
        this.context = context;
    }

    private static class ViewHolder {
        private TextView title;
        private ImageView icon;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // getItem reads from the list passed to the constructor; the code below assumes it is
        // non-null.
        Category category = getItem(position);

        // create the view being assigned
        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled one, and its views are cached in a
        // ViewHolder stored as the tag.
        if (convertView == null) {

            LayoutInflater inflater = context.getLayoutInflater();

            convertView = inflater.inflate(R.layout.category_list_item, parent, false );

            viewHolder = new ViewHolder();

            // category title / name
            viewHolder.title = convertView.findViewById(R.id.category_title);

            // category image
            viewHolder.icon = convertView.findViewById(R.id.category_icon);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both fields are set on every call, so a recycled row never shows the previous category.
        viewHolder.title.setText(category.getName());
        viewHolder.icon.setImageResource(category.getImage());
        return convertView;
    }

}
