package ru.dalnoto.myrecipes.search;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * The nested list of the search filters. It measures itself to the full height of its rows, since
 * the outer list would otherwise give it the height of one row.
 */
public class SecondLevelExpandableListView extends ExpandableListView {

    /**
     * Only the Context constructor exists, so this view is built in code and cannot be inflated
     * from XML.
     */
    public SecondLevelExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, as AT_MOST, lets the list take all it needs.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
