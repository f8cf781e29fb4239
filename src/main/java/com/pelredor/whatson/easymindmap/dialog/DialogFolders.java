/*
 * Lists folders in a non-cancelable dialog and reports the tapped one's name back to a
 * SubmitActivity host. onCreateDialog copies the sorted folder list from FoldersManager into the
 * folders field. Both the adapter and onItemClick use that same list, so a row position maps
 * straight to the Folder shown in that row. Under other hosts a tap just closes the dialog.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.SubmitActivity;
import com.pelredor.whatson.easymindmap.adapter.FolderListAdapter;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;

import java.util.ArrayList;

public class DialogFolders extends DialogFragment implements AdapterView.OnItemClickListener {

    App app;
    /**
     * Owned by this dialog and refilled on every creation so it matches the adapter's rows.
     */
    ArrayList<FoldersManager.Folder> folders = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity ac = getActivity();
        app = (App) ac.getApplicationContext();

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_folders, null, false);

        ListView lv_fd = (ListView) view.findViewById(R.id.lv_fd);
        ArrayList<FoldersManager.Folder> folders_copy = FoldersManager.getInstance(getActivity()).getSortedFolders();

        // Cleared first so a recreated dialog does not append a second copy of every folder.
        folders.clear();
        for (FoldersManager.Folder folder : folders_copy) {
            folders.add(folder);
        }
        FolderListAdapter fldapter = new FolderListAdapter(getActivity(), folders, true);
        lv_fd.setAdapter(fldapter);
        lv_fd.setOnItemClickListener(this);

        dialog.setContentView(view);
        // Not cancelable, and the only close path wired here is a row tap in onItemClick.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_select_folder);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes folders directly, which holds because the adapter was built over this
        // same list.
        FoldersManager.Folder folder = folders.get(position);
        Activity ac = getActivity();
        if (ac instanceof SubmitActivity) {
            ((SubmitActivity) ac).setFolderName(folder.name);
        }
        dismiss();
    }
}
