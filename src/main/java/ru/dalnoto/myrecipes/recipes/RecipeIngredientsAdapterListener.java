/*
 * Callback through which the ingredient adapter reports a checkbox tap and its row position.
 */
package ru.dalnoto.myrecipes.recipes;

import android.view.View;

public interface RecipeIngredientsAdapterListener {
    public void onClick(View v, int position);
}
