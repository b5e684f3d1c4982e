/*
 * Dialog that edits the user's own comment and like or dislike rate for the recipe held by a
 * RecipeFragment. onCreateDialog fills the text field and the two icons from the parent's recipe,
 * a tap on an icon sets rate to 1 or -1, and OK passes the text and rate to the parent's
 * changeRecipeMyComment and setRecipeMyRate. Cancel writes nothing back. parent must be set
 * through getInstance or be found through FragmentsManager before the dialog is built, since every
 * later step reads parent.recipe.
 */
package ru.dalnoto.myrecipes.recipes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.classes.FragmentsManager;

public class RecipeMyCommentDialogFragment extends DialogFragment
        implements
        android.content.DialogInterface.OnClickListener,
        android.content.DialogInterface.OnCancelListener {

    final String LOG_TAG = "MYCOMMENT_DIALOG";
    private View view;
    private RecipeFragment parent;
    private EditText editCommentText;
    private ImageView imgLike;
    private ImageView imgDislike;
    /**
     * Starts at the stored rate; a tap on like or dislike changes it, OK passes it to setRecipeMyRate.
     */
    private int rate = 0;


    public RecipeFragment getParent() {
        return parent;
    }

    public void setParent(RecipeFragment parent) {
        this.parent = parent;
    }

    /**
     * parent is set only on this instance field and is not in the arguments, so a fragment
     * recreated by the system takes the recipe screen that FragmentsManager holds.
     */
    public static RecipeMyCommentDialogFragment getInstance(RecipeFragment parent){
        Bundle args = new Bundle();
        RecipeMyCommentDialogFragment fragment = new RecipeMyCommentDialogFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // After recreation parent is null, so it is looked up here before parent.recipe is read.
        if (parent == null) parent = (RecipeFragment) FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE);
        view = inflater.inflate(R.layout.recipe_mycomment_dialog, null);
        imgLike = (ImageView)view.findViewById(R.id.imgLike);
        imgDislike = (ImageView)view.findViewById(R.id.imgDislike);

        editCommentText = (EditText)view.findViewById(R.id.editCommentText);
        editCommentText.setText(parent.recipe.getMycomment().optString("comment"));

        // The icons and the rate field start at the stored rate, so OK without a tap keeps it.
        rate = parent.recipe.getJson().optInt("myrate");
        // setRateValue changes the icons only for 1 or -1; for 0 or any other value the layout's
        // default images stay.
        setRateValue(rate);

        imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate = 1;
                setRateValue(rate);
            }
        });

        imgDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate = -1;
                setRateValue(rate);
            }
        });

        // The text is set a second time with getString, which throws when the comment key is
        // missing; the catch then leaves the value set above.
        try{
            editCommentText.setText(parent.recipe.getMycomment().getString("comment"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both buttons send their clicks to this fragment's onClick, which tells them apart by the
        // which argument.
        adb.setTitle(getContext().getString(R.string.recipeMyCommentDialogTitle))
                .setView(view)
                .setPositiveButton("OK", this)
                .setNegativeButton("Отмена", this);


        return adb.create();

    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Only OK writes back: the comment first, then the rate, which is the last tapped
            // value or the one loaded when the dialog opened.
            case Dialog.BUTTON_POSITIVE:
                String comment = editCommentText.getText().toString();
                parent.changeRecipeMyComment(comment);
                parent.setRecipeMyRate(rate);
                break;
            case Dialog.BUTTON_NEGATIVE:
                break;
            case Dialog.BUTTON_NEUTRAL:
                break;
        }
    }

    /**
     * Logs only; the dismissal itself is left to the superclass.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(LOG_TAG, "Dialog 2: onDismiss");
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG, "Dialog 2: onCancel");
    }

    /**
     * The parameter shadows the field; 1 shows a filled like and a plain dislike, -1 the reverse,
     * and any other value leaves both icons as they are.
     */
    private void setRateValue(int rate){
        if (rate == 1) {
            imgLike.setImageResource(R.drawable.big_like1f);
            imgDislike.setImageResource(R.drawable.big_dislike1);
        }
        if (rate == -1) {
            imgLike.setImageResource(R.drawable.big_like1);
            imgDislike.setImageResource(R.drawable.big_dislike1f);
        }
    }

}
