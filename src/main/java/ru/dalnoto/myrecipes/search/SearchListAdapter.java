/*
 * Feeds an ExpandableListView of search filters in which each child row hosts its own nested
 * ExpandableListView. Top-level groups come from expListTitle, and each group's children are
 * looked up in expListDetail using the group item as key. getChildView wraps each child in a new
 * SecondLevelExpandableListView with its own SecondLevelAdapter, and records that adapter on the
 * group item. Taps on the check icon, on a checkable title and on nested children are sent to the
 * SearchFragment, and arrow taps go to the fragment's onGroupClick with the outer list, so
 * setParentFragment and setParentExpandableListView must be called before rows are drawn. The
 * adapter also acts as the group-click listener of every nested list, toggling its expansion.
 */
package ru.dalnoto.myrecipes.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyListItem;

public class SearchListAdapter extends BaseExpandableListAdapter  implements ExpandableListView.OnGroupClickListener {

    private final String CLASS_NAME = "SEARCH_LIST_ADAPTER";
    /**
     * Null until setParentFragment is called; the click listeners created in the views call
     * methods on it.
     */
    private SearchFragment fragment;
    private Context context;
    private List<MyListItem> expListTitle;
    private HashMap<MyListItem, List<MyListItem>> expListDetail;
    /**
     * Used only to pass the outer list to the fragment when an arrow is tapped.
     */
    private ExpandableListView parentElv;

    /**
     * Stored by reference; group items are the map's keys, so lookups depend on MyListItem's
     * equals and hashCode.
     */
    public SearchListAdapter(Context context, List<MyListItem> expListTitle, HashMap<MyListItem, List<MyListItem>> expListDetail) {
        this.context = context;
        this.expListTitle = expListTitle;
        this.expListDetail = expListDetail;
    }

    public void setParentFragment(SearchFragment fragment) {
        this.fragment = fragment;
    }

    public void setParentExpandableListView(ExpandableListView elv) {
        this.parentElv = elv;
    }

    @Override
    public Object getChild(int listPosition, int expListPosition) {
        Log.d(CLASS_NAME, "call getChild listPosition:" + listPosition
            + " expListPosition:" + expListPosition);

        // Resolves group position to group item, then to its child list, then to the index; a
        // group with no map entry gives a null list and this line throws.
        MyListItem child = this.expListDetail.get(this.expListTitle.get(listPosition)).get(expListPosition);

        return child;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        Log.d(CLASS_NAME, "call getChildId listPosition:" + listPosition
            + " expandedListPosition:" + expandedListPosition);

        // The id is the position inside the group, so ids repeat across groups; hasStableIds
        // returns false to match.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        Log.d(CLASS_NAME, "call getChildView listPosition:" + listPosition
            + " expandedListPosition:" + expandedListPosition);

        MyListItem item = (MyListItem) getChild(listPosition, expandedListPosition);

        // convertView is ignored: every call builds a fresh nested list and adapter, so the nested
        // expansion is restored only from the item's own flag.
        SecondLevelExpandableListView secondLevelELV = new SecondLevelExpandableListView(this.context);

        SecondLevelAdapter sla = new SecondLevelAdapter(this.context, secondLevelELV, item);
        sla.setParentFragment(fragment);

        secondLevelELV.setAdapter(sla);
        // The nested adapter gets both expand and collapse events from its own list.
        secondLevelELV.setOnGroupExpandListener(sla);
        secondLevelELV.setOnGroupCollapseListener(sla);
        secondLevelELV.setOnChildClickListener(fragment);

        // Clicks on the nested group header come back to onGroupClick below, which toggles that
        // group.
        secondLevelELV.setOnGroupClickListener(this);
        // Removes the default expand indicator from the nested list.
        secondLevelELV.setGroupIndicator(null);

        // The nested list has its header as group 0, and only that group is expanded here.
        if (item.getIsExpanded())
            secondLevelELV.expandGroup(0);

        // Each child view overwrites the group's data1, so a group with several children keeps the
        // adapter of whichever child was drawn last.
        this.getGroup(listPosition).setData1(sla);

        return secondLevelELV;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        Log.d(CLASS_NAME, "call getChildrenCount listPosition:" + listPosition);

        List<MyListItem> child = this.expListDetail.get(this.expListTitle.get(listPosition));
        // A group whose key maps to null reports zero children.
        return (child == null) ? 0 : child.size();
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
        // The group id is its position.
        return listPosition;
    }

    /**
     * Pivots around the view's centre in its own pixel coordinates and turns linearly over 100 ms;
     * fillAfter keeps the end angle after the animation finishes, e.g. 0 to 90 leaves the view
     * turned by 90 degrees.
     */
    public void rotateView(View view, float angleFrom, float angleTo) {
        RotateAnimation anim = new RotateAnimation(angleFrom, angleTo, view.getWidth()/2, view.getHeight()/2);

        anim.setInterpolator(new LinearInterpolator());
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setDuration(100L);

        view.setAnimation(anim);
        view.startAnimation(anim);
    }

    @Override
    public View getGroupView(final int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        Log.d(CLASS_NAME, "call getGroupView listPosition:" + listPosition
            + " isExpanded:" + isExpanded);

        // Recycled rows are reused as they are; a new row is inflated with no root, so its root
        // layout params from XML are ignored.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.search_filters_group, null);
        }

        MyListItem item = getGroup(listPosition);
        String listTitle = item.getTitle();

        ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.listIndicator);
        // The listener is rebuilt at each bind so it captures the current listPosition, and it
        // passes 0 as the id.
        arrowImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragment.onGroupClick(parentElv, v, listPosition, 0);
            }
        });

        // Only groups with children show a chevron, pointing down when expanded; others get the
        // t1x1 drawable.
        if (item.getChildsCount() > 0)
          arrowImageView.setImageResource((isExpanded) ? R.drawable.chevron_down : R.drawable.chevron_right);
        else
          arrowImageView.setImageResource(R.drawable.t1x1);

        final ImageView checkedImageView = (ImageView) convertView.findViewById(R.id.listCheckedIcon);
        // The tag carries the group item so the fragment's shared click handler can tell which
        // group the icon belongs to.
        checkedImageView.setTag(item);

        checkedImageView.setOnClickListener(fragment);

        boolean isChecked = item.getChecked();

        checkedImageView.setImageResource((isChecked) ? R.drawable.check_circle : R.drawable.checkbox_blank_circle_outline);

        // A checked group with only some children checked gets textColor; unchecked groups and
        // groups with all children checked get toolbarBgColor. With 5 children and 2 checked, a
        // checked group uses textColor; with 5 of 5 it uses toolbarBgColor.
        int color = ContextCompat.getColor(context,
                ((isChecked && (item.getChildsCount() != item.getCheckedChildsCount())) ? R.color.textColor : R.color.toolbarBgColor)
        );

        // SRC_IN keeps the icon's shape and paints its opaque pixels in the chosen colour.
        checkedImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Rows are recycled, so the item refers to whichever icon view bound it most recently.
        item.setCheckedImage(checkedImageView);

        TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);

        // Non-checkable groups hide the icon and give the title no click listener; checkable ones
        // let a title tap act like a tap on the icon. Both are set each time, as rows are recycled.
        if (!item.getIsCheckable()) {

          checkedImageView.setVisibility(View.GONE);
          listTitleTextView.setOnClickListener(null);
          listTitleTextView.setClickable(false);

        } else {

          checkedImageView.setVisibility(View.VISIBLE);
          listTitleTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

              // Sends the title tap through the same handler as an icon tap, passing the icon so
              // its tag identifies the group.
              fragment.onClick(checkedImageView);

            }
          });

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids are positions within a group, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Children must be selectable for the child click listener to fire.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {

        // collapseGroup and expandGroup return true when the state changed, which marks the click
        // as handled so the list does not toggle the group a second time.
        if (parent.isGroupExpanded(groupPosition))
            return parent.collapseGroup(groupPosition);
        else
            return parent.expandGroup(groupPosition);

    }

}
