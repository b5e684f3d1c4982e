/*
 * Backs the shopping list's expandable view. Groups come from a list of header items, and each
 * header maps to its child items in a HashMap. Each child row shows the title and a quantity with
 * its unit, struck through when checked, plus a checkbox. A checkbox click writes the new state to
 * the database through Shopping, updates the item's JSON counters and recolours the box. An item
 * whose JSON "cnt" is above 1 stands for several grouped rows, and its "checked_cnt" drives a grey
 * part-checked look through isPartChecked. The fragment set by setParentFragment handles clicks on
 * the group's open icon.
 */
package ru.dalnoto.myrecipes.shopping;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.Shopping;
import ru.dalnoto.myrecipes.classes.Units;

public class ShoppingListAdapter extends BaseExpandableListAdapter {
    private final String CLASS_NAME = "SHOPPING_LIST_ADAPTER";
    private Context context;
    private List<MyListItem> expListTitle;
    /**
     * getChild and getChildrenCount look up each title here, so every entry of expListTitle must
     * be a key.
     */
    private HashMap<MyListItem, List<MyListItem>> expListDetail;
    private Shopping shopping;
    private ShoppingListFragment fragment;

    public ShoppingListAdapter(Context context, List<MyListItem> expListTitle,
                             HashMap<MyListItem, List<MyListItem>> expListDetail) {
        this.context = context;
        // The given collections are stored by reference, so clearListData empties the caller's own
        // list and map.
        setListData(expListTitle, expListDetail);

        shopping = new Shopping(context);
    }

    public void setParentFragment(ShoppingListFragment fragment)
    {
        this.fragment = fragment;
    }

    public void setListData(List<MyListItem> expListTitle, HashMap<MyListItem, List<MyListItem>> expListDetail)
    {
        this.expListTitle = expListTitle;
        this.expListDetail = expListDetail;
    }

    @Override
    public Object getChild(int listPosition, int expListPosition) {
        Log.d(CLASS_NAME, "call getChild listPosition:" + listPosition + " expListPosition:" + expListPosition);
        // Two lookups: the position picks the header, and the header picks its child list.
        return this.expListDetail.get(this.expListTitle.get(listPosition)).get(expListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        Log.d(CLASS_NAME, "call getChildId listPosition:" + listPosition + " expandedListPosition:" + expandedListPosition);
        return expandedListPosition;
    }

    @Override
    public View getChildView(final int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d(CLASS_NAME, "call getChildView listPosition:" + listPosition + " expandedListPosition:" + expandedListPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.shopping_list_item, null);
        }

        MyListItem item = (MyListItem) getChild(listPosition, expandedListPosition);

        final String expListText = item.getTitle();
        final TextView expListTextView = (TextView) convertView
                .findViewById(R.id.expandedListItem);
        expListTextView.setText(expListText);
        setStrikeFlagForView(expListTextView, item.getChecked());

        final TextView txtQty = (TextView) convertView.findViewById(R.id.txtQty);
        try {
            String qty = "";
            float qty_f = item.getQty();
            Units units = new Units(context);
            // Example: 2.0 shows as "2", 1.5 as "1.5" (String.format uses the default locale's
            // decimal sign), and 0 or less leaves only the unit text after a space.
            if (qty_f > 0)
                if (qty_f % 1 > 0) qty = String.format("%.1f", qty_f); else qty = Integer.toString((int)qty_f);
            // The unit lookup gets the unit id, the quantity rounded up (1.5 gives 2) and the
            // stored unit name.
            qty += " " + units.findUnitPlural(item.getJson().getInt("unit_id"), (int)Math.ceil(qty_f), item.getJson().getString("unit"));
            txtQty.setText(qty);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setStrikeFlagForView(txtQty, item.getChecked());

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        // The listener reads the item from the tag, which is reset on every bind, so a recycled
        // checkbox acts on its current item.
        checkBox.setTag(item);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // By the time onClick runs, the checkbox has already toggled, so isChecked is the
                // new state.
                boolean flag = checkBox.isChecked();
                setStrikeFlagForView(expListTextView, flag);
                setStrikeFlagForView(txtQty, flag);
                MyListItem item = (MyListItem) v.getTag();
                item.setChecked(flag);
                try {
                    // A grouped item updates every row with its ingredient id; a single item
                    // updates only its own row id.
                    if (item.getJson().getInt("cnt") > 1) {
                        shopping.updateGroupedItemCheckState(item.getJson().getInt("ingredient_id"), flag);
                    } else {
                        shopping.updateItemCheckState(item.getId(), flag);
                    }
                    // All rows of the item now have the new state, so the JSON count follows it.
                    item.getJson().put("checked_cnt", flag ? item.getJson().getInt("cnt") : 0);
                    // After the counters are updated, checked_cnt is either 0 or cnt, so the box
                    // goes back to its normal colour.
                    isPartChecked(checkBox);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs before setChecked because a part-checked item is marked checked here. Example: cnt
        // 3 with checked_cnt 1 gives a grey, checked box.
        isPartChecked(checkBox);
        checkBox.setChecked(item.getChecked());

        return convertView;
    }

    /**
     * Returns whether the item is part-checked. On a JSON error it returns false and leaves the
     * tint unchanged.
     */
    public boolean isPartChecked(CheckBox checkBox)
    {
        boolean res = false;
        MyListItem item = (MyListItem) checkBox.getTag();
        try {
            int cnt = item.getJson().getInt("cnt");
            int checked_cnt = item.getJson().getInt("checked_cnt");
            if (cnt > 1 && checked_cnt > 0 && checked_cnt < cnt) {
                item.setChecked(true);
                setCheckBoxColor(checkBox, Color.GRAY, Color.GRAY);
                res = true;
            } else {
                setCheckBoxColor(checkBox, ContextCompat.getColor(context, R.color.checkBoxColor), Color.GRAY);
                res = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * ColorStateList uses the first state set that matches, and the empty set matches every state,
     * so the checked entry must come first.
     */
    public void setCheckBoxColor(CheckBox checkBox, int checkedColor, int uncheckedColor) {
        // Заменяем цветок на необходимый, в соответстии с состоянием чек бокса
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_checked}, // checked
            new int[] {}  // unchecked
        };
        int[] colors = new int[] {
                checkedColor,
                uncheckedColor
        };
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    /**
     * Sets or clears only the strike-through bit and keeps the other paint flags.
     */
    private void setStrikeFlagForView(TextView view, boolean flag) {
        if (flag) {
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    public int getChildrenCount(int listPosition) {
        Log.d(CLASS_NAME, "call getChildrenCount listPosition:" + listPosition);
        return this.expListDetail.get(this.expListTitle.get(listPosition)).size();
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
        // Ids are plain positions, matching hasStableIds returning false.
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Log.d(CLASS_NAME, "call getGroupView listPosition:" + listPosition + " isExpanded:" + isExpanded);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.shopping_list_group, null);
        }
        MyListItem item = getGroup(listPosition);
        final String listTitle = item.getTitle();
        final ImageView arrowImageView = (ImageView) convertView
                .findViewById(R.id.listShoppingIndicator);
        arrowImageView.setImageResource(isExpanded ? R.drawable.minus_circle_outline : R.drawable.plus_circle_outline);

        final ImageView openIconView = (ImageView) convertView.findViewById(R.id.listOpenIcon);
        openIconView.setTag(item);
        // The fragment handles the open icon's clicks and reads the group item from the tag.
        openIconView.setOnClickListener(fragment);

        final TextView listTitleTextView = (TextView) convertView
                .findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    public void clearListData()
    {
        expListTitle.clear();
        expListDetail.clear();
    }
}
