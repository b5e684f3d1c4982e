/*
 * Shows one MyListItem as a small expandable list: a single group row for the item itself and,
 * under it, one row per child item taken from the item's data list. Taps on the check icon and on
 * the title of either row kind go to the SearchFragment set through setParentFragment, so that
 * call must come before any row is drawn. As the expand and collapse listener, the adapter stores
 * the new state in the item's expanded flag and then tells the fragment. getGroupView reads that
 * flag to re-expand the group when the row is drawn again.
 */
package ru.dalnoto.myrecipes.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

public class SecondLevelAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
    private final String CLASS_NAME = "SECOND_LEVEL_ADAPTER";
    private Context context;
    private ExpandableListView listView;
    /**
     * Every click handler and both listener callbacks dereference this, so it must be set before
     * rows are shown or events arrive.
     */
    private SearchFragment fragment;
    /**
     * The one item shown as the group; its data is read as a List of MyListItem children, and null
     * counts as no children.
     */
    private MyListItem data;

    public SecondLevelAdapter(Context context, ExpandableListView listView, MyListItem data)
    {
        this.context = context;
        this.listView = listView;
        this.data = data;
    }

    public void setParentFragment(SearchFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is simply its position; with a group count of 1 this is 0.
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Set below to true for category filter items when the categories_levels resource is 1; in
        // that case the arrow is hidden and the check icon always gets the toolbar colour.
        boolean only_green_marker = false;

        Log.d(CLASS_NAME, "call getGroupView groupPosition:" + groupPosition + " isExpanded:" + isExpanded);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.row_second, null);
        }

        final String listTitle = data.getTitle();
        final ImageView arrowImageView = (ImageView) convertView
                .findViewById(R.id.listIndicator);
        arrowImageView.setImageResource(isExpanded ? R.drawable.minus_circle_outline : R.drawable.plus_circle_outline);
        arrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onGroupClick(listView, v, groupPosition, 0);
            }
        });

        only_green_marker = (data.getType() == SearchListData.FILTER_CATS && this.context.getResources().getInteger(R.integer.categories_levels) == 1);
        // The arrow is hidden when the item is a single-level category or has no children, because
        // there is nothing to expand.
        if (only_green_marker || data.getChildsCount() == 0) arrowImageView.setVisibility(View.GONE);

        final ImageView checkedImageView = (ImageView) convertView
                .findViewById(R.id.listCheckedIcon);
        // The fragment is the shared click listener for every check icon and reads the tapped item
        // from this tag.
        checkedImageView.setTag(data);
        checkedImageView.setOnClickListener(fragment);
        checkedImageView.setImageResource(data.getChecked() ? R.drawable.check_circle : R.drawable.checkbox_blank_circle_outline);
        // Example: with 5 children, 2 of them checked, the item checked and not single-level, the
        // tint is textColor; with 5 of 5 checked or the item unchecked, it is toolbarBgColor.
        checkedImageView.setColorFilter(ContextCompat.getColor(this.context,
                data.getChildsCount() != data.getCheckedChildsCount() && data.getChecked() && !only_green_marker ? R.color.textColor : R.color.toolbarBgColor), PorterDuff.Mode.SRC_IN);

        data.setCheckedImage(checkedImageView);

        final TextView listTitleTextView = (TextView) convertView
                .findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);
        listTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the title goes through the fragment's icon handler with the icon view,
                // so it acts like a tap on the icon.
                fragment.onClick(checkedImageView);
            }
        });

        data.setData1(this);
        data.setCheckedImage(checkedImageView);

        // The flag is set to true by onGroupExpand, so a group that was open is opened again
        // whenever its row is rebuilt.
        if (data.getIsExpanded()) {
            listView.expandGroup(0);
        }

        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The cast is unchecked; data that is not a List of MyListItem fails only when an element
        // is read.
        return ((List<MyListItem>)data.getData()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Log.d(CLASS_NAME, "call getChildView groupPosition:" + groupPosition + " childPosition:" + childPosition);

        MyListItem item = (MyListItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.row_third, null);
        }

        final ImageView checkedImageView = (ImageView) convertView
                .findViewById(R.id.listCheckedIcon);
        checkedImageView.setTag(item);
        checkedImageView.setOnClickListener(fragment);
        checkedImageView.setImageResource(item.getChecked() ? R.drawable.check_circle : R.drawable.checkbox_blank_circle_outline);

        item.setCheckedImage(checkedImageView);

        final TextView listTitleTextView = (TextView) convertView
                .findViewById(R.id.listTitle);
        listTitleTextView.setText(item.getTitle());
        listTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onClick(checkedImageView);;
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<MyListItem> childs = ((List<MyListItem>)data.getData());
        // A null child list gives 0 children rather than an exception.
        return (childs != null) ? childs.size() : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d(CLASS_NAME, "call onGroupCollapse " + groupPosition);
        super.onGroupCollapsed(groupPosition);
        // The flag is updated before the fragment is told, so the fragment sees the new state.
        data.setIsExpanded(false);
        fragment.onGroupCollapse(groupPosition);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d(CLASS_NAME, "call onGroupExpand " + groupPosition);
        super.onGroupExpanded(groupPosition);
        data.setIsExpanded(true);
        fragment.onGroupExpand(groupPosition);
    }
}
