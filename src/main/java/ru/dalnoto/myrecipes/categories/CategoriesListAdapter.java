/*
 * Feeds a two-level ExpandableListView from a list of group items and a map from each group item
 * to its child items. Both levels are found by position: the group object at a position in
 * expListTitle is the key into expListDetail. Group rows show the title, a child-count suffix, an
 * expand or collapse indicator, and an open icon. That icon carries the item as its tag and sends
 * clicks to the fragment passed to setParentFragment, so that call must come before rows are
 * built. Child rows show only the title and count.
 */
package ru.dalnoto.myrecipes.categories;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

public class CategoriesListAdapter extends BaseExpandableListAdapter {

    /**
     * Receives clicks on each group's open icon; stays null until setParentFragment is called.
     */
    private CategoriesListFragment fragment;
    private Context context;
    /**
     * Group items in display order; the group position from the list view indexes this list.
     */
    private List<MyListItem> expListTitle;
    /**
     * Child lists keyed by the same objects held in expListTitle; both collections are kept by
     * reference, not copied.
     */
    private HashMap<MyListItem, List<MyListItem>> expListDetail;

    public void setParentFragment(CategoriesListFragment fragment) {
        this.fragment = fragment;
    }

    public CategoriesListAdapter(Context context, List<MyListItem> expListTitle,
                                 HashMap<MyListItem, List<MyListItem>> expListDetail) {
        this.context = context;
        this.expListTitle = expListTitle;
        this.expListDetail = expListDetail;
    }

    @Override
    public Object getChild(int listPosition, int expListPosition) {
        Log.d("CATS LIST ADAPTER", "call getChild listPosition:" + listPosition + " expListPosition:" + expListPosition);
        // Resolves the group object first, then the child by index; a group with no map entry
        // makes get return null and this throws.
        return this.expListDetail.get(this.expListTitle.get(listPosition)).get(expListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        Log.d("CATS LIST ADAPTER", "call getChildId listPosition:" + listPosition + " expandedListPosition:" + expandedListPosition);
        // The id is the child's index within its group, so children of different groups share ids.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d("CATS LIST ADAPTER", "call getChildView listPosition:" + listPosition + " expandedListPosition:" + expandedListPosition);
        MyListItem item = (MyListItem) getChild(listPosition, expandedListPosition);
        String expListTitle = item.getTitle();
        // Inflates only when the list view offers no recycled row; otherwise the old row is
        // refilled below.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_list_item, null);
        }
        // A child reporting 3 subcategories titled "Soups" shows "Soups (3)"; with 0 the bare
        // title is kept.
        if(item.getChildsCount() > 0) expListTitle += " (" + item.getChildsCount() + ")";
        TextView expListTextView = convertView.findViewById(R.id.expandedListItem);
        expListTextView.setText(expListTitle);
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        Log.d("CATS LIST ADAPTER", "call getChildrenCount listPosition:" + listPosition);
        return this.expListDetail.get(this.expListTitle.get(listPosition))
                .size();
    }

    @Override
    public MyListItem getGroup(int listPosition) {
        return this.expListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        // Group ids are plain positions, matching hasStableIds returning false.
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Log.d("CATS LIST ADAPTER", "call getGroupView listPosition:" + listPosition + " isExpanded:" + isExpanded);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_list_group, null);
        }
        MyListItem item = getGroup(listPosition);
        String listTitle = item.getTitle();

        // Recycled rows must have their background reset, so resource 0 clears whatever an earlier
        // item set.
        if (!item.getJson().optString("field1", "").isEmpty())
            convertView.setBackgroundResource(R.drawable.borderbottom2);
        else
            convertView.setBackgroundResource(0);

        ImageView arrowImageView = convertView.findViewById(R.id.listIndicator);
        arrowImageView.setImageResource(isExpanded ? R.drawable.minus_circle_outline : R.drawable.plus_circle_outline);
        // Only groups with children keep the plus or minus indicator; childless groups get the
        // t1x1 drawable instead.
        if(item.getChildsCount() > 0) {
            listTitle += " (" + item.getChildsCount() + ")";
            arrowImageView.setImageResource(isExpanded ?R.drawable.minus_circle_outline : R.drawable.plus_circle_outline);
        } else
            arrowImageView.setImageResource(R.drawable.t1x1);
        ImageView openIconView = (ImageView) convertView.findViewById(R.id.listOpenIcon);
        // The tag lets the fragment's onClick read which category's icon was tapped.
        openIconView.setTag(item);
        openIconView.setOnClickListener(fragment);

        TextView listTitleTextView = convertView.findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, not tied to items, so they are reported as not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Child rows must be selectable for the list view to deliver child clicks to the fragment.
        return true;
    }
}
