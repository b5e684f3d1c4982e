/*
 * Plain data holder for one row of a checkable, possibly nested list. It stores an id, a parent
 * id, a title, a check state, quantity and unit, plus slots for a JSON object, two untyped
 * payloads, a parent item and the row's check image. Every constructor with arguments funnels into
 * initData, which marks the item checkable. The no-argument constructor skips initData, so such an
 * item starts non-checkable with zero, false or null fields.
 */
package ru.dalnoto.myrecipes.abstracts;

import android.widget.ImageView;

import org.json.JSONObject;

public class MyListItem {

    private int _id;
    private int _parent_id;
    private String _title;
    private boolean _checked;
    private int _type;
    /**
     * This and _checkedChildsCount are separate counters set by callers; nothing here keeps the
     * checked count within the child count.
     */
    private int _childsCount;
    private int _checkedChildsCount;
    private boolean _isExpanded;
    private boolean _isCheckable;
    /**
     * Holds a view reference, so keeping the item alive also keeps this ImageView alive.
     */
    private ImageView _checkedImage;
    private MyListItem _parent;
    private JSONObject _json;
    private Object _data;
    private Object _data1;

    private float _qty;
    private int _unit_id;

    public MyListItem() {
        super();
    }

    /**
     * Top-level item: parent id -1, unchecked, with zero quantity, unit and child count.
     */
    public MyListItem(int _id, String _title) {
        super();
        initData(_id, -1, _title, false, 0, 0, 0);
    }

    public MyListItem(int _id, int _parent_id, String _title, int _childsCount) {
        super();
        initData(_id, _parent_id, _title, false, 0, 0, _childsCount);
    }

    /**
     * Zero quantity, unit and child count; only the check state is given.
     */
    public MyListItem(int _id, int _parent_id, String _title, boolean _checked) {
        super();
        initData(_id, _parent_id, _title, _checked, 0, 0, 0);
    }

    public MyListItem(int _id, int _parent_id, String _title, boolean _checked, float _qty, int _unit_id) {
        super();
        initData(_id, _parent_id, _title, _checked, _qty, _unit_id, 0);
    }

    /**
     * Leaves type, JSON, the data slots, parent, expansion and checked-child count untouched.
     * Calling it again on an existing item resets only the listed fields and turns checking back
     * on.
     */
    public void initData(int _id, int _parent_id, String _title, boolean _checked, float _qty, int _unit_id, int _childsCount) {
        this._id = _id;
        this._parent_id = _parent_id;
        this._title = _title;
        this._checked = _checked;
        this._qty = _qty;
        this._unit_id = _unit_id;
        this._childsCount = _childsCount;
        this._isCheckable = true;
    }
    public int getId() {
        return _id;
    }
    public void setId(int val) {
        _id = val;
    }

    public int getParentId() {
        return _parent_id;
    }
    public void setParentId(int val) {
        _parent_id = val;
    }

    public String getTitle() {
        return _title;
    }
    public void setTitle(String val) {
        _title = val;
    }

    public boolean getChecked() {
        return _checked;
    }
    public void setChecked(boolean val) {
        _checked = val;
    }

    public float getQty() {
        return _qty;
    }
    public void setQty(float val) { _qty = val; }

    public int getUnitId() {
        return _unit_id;
    }
    public void setUnitId(int val) {
        _unit_id = val;
    }

    public int getChildsCount() { return _childsCount; }
    public void setChildsCount(int val) { _childsCount = val; }

    public JSONObject getJson() { return _json; }
    public void setJson(JSONObject val) { _json = val; }

    public Object getData() {
        return _data;
    }
    public void setData(Object _data) {
        this._data = _data;
    }

    public Object getData1() {
        return _data1;
    }
    public void setData1(Object _data) {
        this._data1 = _data;
    }

    public int getType() {
        return _type;
    }
    public void setType(int val) {
        _type = val;
    }

    public boolean getIsExpanded() {
        return _isExpanded;
    }
    public void setIsExpanded(boolean val) {
        _isExpanded = val;
    }

    public ImageView getCheckedImage() {
        return _checkedImage;
    }
    public void setCheckedImage(ImageView val) { _checkedImage = val; }


    public MyListItem getParent() { return _parent; }
    public void setParent(MyListItem val) {
        _parent = val;
    }

    public int getCheckedChildsCount() { return _checkedChildsCount; }
    public void setCheckedChildsCount(int val) {
        _checkedChildsCount = val;
    }

    public boolean getIsCheckable() {
        return _isCheckable;
    }

    public void setIsCheckable(boolean val) {
        _isCheckable = val;
    }
}
