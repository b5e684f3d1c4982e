/*
 * Binds a list of ingredient items to list rows; each row shows the title on a checkbox and the
 * stored quantity times a multiplier followed by a unit word. A checkbox tap goes to the listener
 * with the row position. recalcIngredients sets a new multiplier and asks the list to redraw, so
 * every visible quantity is recomputed in getView. setData must be called before the adapter is
 * attached, because getCount calls size on data.
 */
package ru.dalnoto.myrecipes.recipes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.abstracts.MyListItem;
import ru.dalnoto.myrecipes.classes.Units;

public class RecipeIngredientsAdapter extends BaseAdapter{

 private ArrayList<MyListItem> data;
 private LayoutInflater inflater;
 private Context context;
 /**
  * Factor applied to each quantity in getView; 1 shows the stored amounts.
  */
 private float mult = 1;
 private Units units;
 
 private RecipeIngredientsAdapterListener listener;
 
 public RecipeIngredientsAdapter(Context context, RecipeIngredientsAdapterListener listener){
     this.context = context;
     this.listener = listener;
     inflater = (LayoutInflater)context.
             getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     units = new Units(context);
 } 

 public void setData(ArrayList<MyListItem> data){
     this.data = data;
 } 

 public ArrayList<MyListItem> getData(){
     return this.data;
 }
 
 public float getMult() {
     return mult;
 }
 
 public void setMult(float mult) {
     this.mult = mult;
 }
 
 @Override
 public int getCount() {
     return data.size();
 }

 @Override
 public MyListItem getItem(int position) {
     return data.get(position);
 }

 @Override
 public long getItemId(int position) {
     // The row position serves as the id, so an id follows the position and not the item.
     return position;
 }

 @Override
 public View getView(final int position, View convertView, ViewGroup parent){
     View view = convertView;

     // A recycled row is reused as it is, so every widget below is set again for the new position.
     if(view == null){
         view = inflater.inflate(R.layout.recipe_ingredient_item, null);
     }

     MyListItem item = getItem(position);
     CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
     checkBox.setText(item.getTitle());
     // A new listener is set on each bind so a recycled row reports its current position, not the
     // one it was first built for.
     checkBox.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             listener.onClick(v, position);
         }
     });

     TextView txtQty = (TextView)view.findViewById(R.id.txtQty);
     // Cleared first so a recycled row does not keep an old quantity when the JSON lookup below
     // throws.
     txtQty.setText("");
     try {
         String qty = "";
         // Example: qty 0.75 with mult 2 gives 1.5 and shows "1.5"; qty 2 with mult 1.5 gives 3.0
         // and shows "3". A zero or negative product leaves the number empty, so only a space and
         // the unit follow.
         float qty_f = item.getQty() * mult;
         if (qty_f > 0){
           // fractional quantities get one decimal place, whole ones none
           if (qty_f%1 > 0) {
               // String.format uses the default locale, so the decimal separator may be a comma.
               qty = String.format("%.1f", qty_f);
           } else {
               qty = Integer.toString((int) qty_f);
           }

         }
         // The unit form is picked by the count rounded up, so 1.5 is treated as 2. If unit_id or
         // unit is missing, the text stays empty.
         qty = qty + " " + units.findUnitPlural(item.getJson().getInt("unit_id"), (int)Math.ceil(qty_f) ,item.getJson().getString("unit"));
         txtQty.setText(qty);
     } catch (JSONException e) {
         e.printStackTrace();
     }

     return view;
 }
 
 /**
  * The new factor takes effect when notifyDataSetChanged makes the list call getView again.
  */
 public void recalcIngredients(float mult){
     this.mult = mult;
     // data then points at a copy; a list passed to setData keeps its items.
     ArrayList<MyListItem> data_clone = (ArrayList<MyListItem>) data.clone();
     data = data_clone;
     notifyDataSetChanged();
 }
 
}
