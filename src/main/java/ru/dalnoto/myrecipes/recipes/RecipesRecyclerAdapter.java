/*
 * Binds a list of recipe items, each carrying a JSON object, to rows of a RecyclerView. The layout
 * manager calls onCreateViewHolder to inflate a row and cache its child views in a ViewHolder. It
 * then calls onBindViewHolder to fill those views from the JSON of the item at that position: two
 * images load asynchronously through Picasso, text fields are set from named keys, the favourite
 * flag picks a star drawable, and the duration picks one of two text styles. The dataset list is
 * shared with callers through the getter and setter, and updateAdapterData tells the view to
 * recount and rebind after the list changes.
 */
package ru.dalnoto.myrecipes.recipes;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONException;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.Utility;

/**
 * There is a single view type, and each row maps to the entry of mDataset at the same position.
 */
public class RecipesRecyclerAdapter extends RecyclerView.Adapter<RecipesRecyclerAdapter.ViewHolder> {

    private final static String CLASS_NAME = "RECIPE_RECYCLER_ADAPTER";

    /**
     * Looks up each child view once, by id, when the row is inflated, so binding does not repeat
     * findViewById for every bind; a field is null if the layout has no view with that id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgRecipePhoto; // Фото рецепта
        public TextView txtRecipeName; // Наименование рецепта
        public TextView txtMessagesCount; // Кол-во сообщений
        public TextView txtColories; // Калории
        public TextView txtLike; // Лайк
        public TextView txtDislike; // Дизлайк
        public ImageView iconFavority; // Избранное
        public ImageView imgAuthor; // Аватар автора
        public TextView txtAuthor;  // Имя автора
        public TextView txtRecipeDur;  // Время приготовления

        public ViewHolder(View v) {
            super(v);

            imgRecipePhoto = (ImageView) v.findViewById(R.id.imgPhoto);
            txtRecipeName = (TextView) v.findViewById(R.id.recipe_name);
            txtMessagesCount = (TextView) v.findViewById(R.id.txtMessagesCount);
            txtColories = (TextView) v.findViewById(R.id.txtColories);
            txtLike = (TextView) v.findViewById(R.id.txtLike);
            txtDislike = (TextView) v.findViewById(R.id.txtDislike);
            iconFavority = (ImageView) v.findViewById(R.id.iconFavority);
            imgAuthor = (ImageView) v.findViewById(R.id.imgAuthor);
            txtAuthor = (TextView) v.findViewById(R.id.txtAuthor);
            txtRecipeDur = (TextView) v.findViewById(R.id.txtRecipeDur);

       }
    }

    /**
     * Held by reference, so changes a caller makes to the same list show up at the next count or
     * bind; a null list makes getItemCount and onBindViewHolder throw.
     */
    private ArrayList<MyListItem> mDataset;

public ArrayList<MyListItem> getmDataset() {
    return mDataset;
}

/**
 * Replacing the list does not notify the view; call updateAdapterData afterwards so rows are
 * redrawn.
 */
public void setmDataset(ArrayList<MyListItem> mDataset) {
    this.mDataset = mDataset;
}

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecipesRecyclerAdapter(ArrayList<MyListItem> dataset) {
            mDataset = dataset;
            }

// Create new views (invoked by the layout manager)
@Override
public ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
        // create a new view
        ViewHolder vh = null;
        // Any exception during inflation is printed and swallowed, and vh stays null, so null is
        // what gets returned in that case.
        try {
          // attachToRoot is false: parent supplies only the layout params, and the RecyclerView
          // adds the row itself when it is shown.
          View v = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.tab_cats_recipes_row, parent, false);

          vh = new ViewHolder(v);

        } catch (Exception e) {
          e.printStackTrace();
        }

        return vh;
        }

// Replace the contents of a view (invoked by the layout manager)
@Override
public void onBindViewHolder(final ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

      MyListItem item = mDataset.get(position);

      // getString and getInt throw JSONException for a missing key, which ends binding at that
      // point; views set before it keep their new values, and the rest keep whatever the recycled
      // row last showed.
      try {

        // Параметры экрана
        Configuration config = holder.imgRecipePhoto.getContext().getResources().getConfiguration();
        float pc = (config.densityDpi / 160);
        int screenWidthPx = (int)(pc * config.smallestScreenWidthDp);

        int halfScreenWidthPx = (int)(pc * (config.smallestScreenWidthDp / 2));

        String imgurl = item.getJson().getString("imgUrl");
        Picasso picasso = Picasso.with(holder.imgRecipePhoto.getContext());

        // fit() waits until the ImageView is measured and scales the image to its size, and
        // centerCrop fills it by cropping the overflow; the same drawable stands in while loading
        // and after a failure.
        picasso
            .load(imgurl)
            .fit()
            .centerCrop()
            .placeholder(R.drawable.no_connection)
            .error(R.drawable.no_connection)
            .into(holder.imgRecipePhoto, new Callback() {
              // Success needs no action; only failures are logged.
              @Override
              public void onSuccess() {}

              @Override
              public void onError() {
                Log.d(CLASS_NAME, "Picasso imgRecipePhoto error");
              }
            });


        // Фотка автора - начало

        String avatarUrl = item.getJson().getString("avatar");
        picasso = Picasso.with(holder.imgAuthor.getContext());
        // Same request shape as the photo, plus a circular crop; distinct placeholder and error
        // drawables make a loading avatar look different from a failed one.
        picasso
            .load(avatarUrl)
            .fit()
            .centerCrop()
            .transform(new CropCircleTransformation())
            .placeholder(R.drawable.alert)
            .error(R.drawable.avatar3)
            .into(holder.imgAuthor);

        // Фотка автора - конец

        holder.txtRecipeName.setText(item.getJson().getString("title"));
        // getString also accepts numeric JSON values and turns them into text, so counts stored as
        // numbers display as-is.
        holder.txtMessagesCount.setText(item.getJson().getString("commentCount"));
        holder.txtColories.setText(item.getJson().getString("caloric"));
        holder.txtLike.setText(item.getJson().getString("rlike"));
        holder.txtDislike.setText(item.getJson().getString("rdislike"));

        // Only a value of exactly 1 gives the filled star; any other integer gives the outline.
        // getInt also accepts numeric strings such as "1".
        int id_favority = (item.getJson().getInt("fav") == 1) ? R.drawable.star : R.drawable.star_outline;
        holder.iconFavority.setImageResource(id_favority);

        holder.txtAuthor.setText(item.getJson().getString("author"));

        int dur = item.getJson().getInt("duration");
        holder.txtRecipeDur.setText(Utility.minutesToSring(dur));

        // Durations over 60 minutes get a bottom padding, a smaller text size and tighter line
        // spacing; shorter ones get the row layout's back, as the row may be recycled.
        if (dur > 60) {
          Context ctx = holder.txtRecipeDur.getContext();

          float padding = ctx.getResources().getDimension(R.dimen.rec_list_dur2line_padding);
          // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, because getDimension
          // already gave pixels; the padding is just the dimension resource in px.
          padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, padding, ctx.getResources().getDisplayMetrics());

          holder.txtRecipeDur.setPadding(0, 0, 0, (int)padding);

          // The size is given in px because getDimension has already scaled the resource to the
          // screen.
          holder.txtRecipeDur.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.rec_list_dur2line));
          // Adds -7sp of line spacing converted to px, pulling the two lines together; at a scaled
          // density of 2.0 that is -14px. The multiplier of 1 leaves normal spacing otherwise
          // unchanged.
          holder.txtRecipeDur.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -7, ctx.getResources().getDisplayMetrics()), 1f);
        } else {
          holder.txtRecipeDur.setPadding(0, 0, 0, 0);
          holder.txtRecipeDur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          holder.txtRecipeDur.setLineSpacing(0, 1f);
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }

}

// Return the size of your dataset (invoked by the layout manager)
@Override
public int getItemCount() {
        // Count comes straight from the shared list, so it reflects any change the caller made to
        // it.
        return mDataset.size();
        }

    /**
     * notifyDataSetChanged makes the view recount items and rebind every visible row, without
     * per-item change animations.
     */
    public void updateAdapterData() {
      notifyDataSetChanged();
    }



}
