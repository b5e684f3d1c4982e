/*
 * Dialog that edits the notes text of the recipe held by a RecipeFragment. onCreateDialog copies
 * the notes field of the parent's recipe JSON into an edit field, and OK passes the edited text to
 * the parent's changeRecipeNotes; Cancel writes nothing back. parent comes from getInstance or,
 * after recreation, from FragmentsManager, and must be there before the dialog is built.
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

import org.json.JSONException;

import ru.dalnoto.myrecipes.R;
import ru.dalnoto.myrecipes.classes.FragmentsManager;

public class RecipeNotesDialogFragment extends DialogFragment
        implements
        android.content.DialogInterface.OnClickListener,
        android.content.DialogInterface.OnCancelListener {

    final String LOG_TAG = "NOTES_DIALOG";
    private View view;
    private RecipeFragment parent;
    private EditText editText;


    public RecipeFragment getParent() {
        return parent;
    }

    public void setParent(RecipeFragment parent) {
        this.parent = parent;
    }

    /**
     * parent is kept only in a field, not in the arguments; after the system recreates the
     * fragment it is the recipe screen that FragmentsManager holds.
     */
    public static RecipeNotesDialogFragment getInstance(RecipeFragment parent){
        Bundle args = new Bundle();
        RecipeNotesDialogFragment fragment = new RecipeNotesDialogFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // After recreation parent is null, so it is looked up before the recipe's notes are read.
        if (parent == null) parent = (RecipeFragment) FragmentsManager.getFragment(FragmentsManager.FRM_RECIPE);
        view = inflater.inflate(R.layout.recipe_notes_dialog, null);


        editText = (EditText)view.findViewById(R.id.editText);
        // getString throws when the notes key is missing; the exception is logged and the field
        // keeps whatever the layout gives it.
        try{
            editText.setText(parent.recipe.getJson().getString("notes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both buttons send their clicks to this fragment's onClick.
        adb.setTitle(getContext().getString(R.string.recipeNotesDialogTitle))
                .setView(view)
                .setPositiveButton("OK", this)
                .setNegativeButton("Отмена", this);


        return adb.create();

    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // Looks the field up again in the inflated view; it is the same widget the
                // editText field holds.
                EditText editText = (EditText)view.findViewById(R.id.editText);
                parent.changeRecipeNotes(editText.getText().toString());
                break;
            case Dialog.BUTTON_NEGATIVE:
                break;
            case Dialog.BUTTON_NEUTRAL:
                break;
        }
    }

    /**
     * Logs only; dismissal is left to the superclass.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(LOG_TAG, "Dialog 2: onDismiss");
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG, "Dialog 2: onCancel");
    }

}
