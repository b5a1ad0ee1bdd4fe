/*
 * Builds a single-choice AlertDialog whose rows are the subfolders of the current folder, starting
 * at the external storage root. chooseFile_or_Dir creates the adapter over the shared entries
 * list, fills it through load and shows the dialog. Each row tap calls load again for the child or
 * parent folder and retitles the dialog, so dir holds the folder on screen. OK passes dir to the
 * listener; plain files never become rows.
 */
package cn.tp.face.tpaiface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * a dialog that walks the storage's folders from the sdcard root: tap a folder to open it, ".." to go up,
 * OK hands the open folder to the listener.
 */
public class SimpleFileDialog {
    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * Row label that moves to the parent folder instead of into a child.
     */
    private static final String UP = "..";
    private final Context context;
    private final SimpleFileDialogListener listener;
    /**
     * Absolute path of external storage; load leaves out the up row while the open folder equals
     * it, so the list cannot climb above it.
     */
    private final String root;
    private String dir;
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public SimpleFileDialog(Context context, String file_select_type, SimpleFileDialogListener listener) {
        this.context = context;
        this.listener = listener;
        this.root = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.dir = root;
    }

    public void chooseFile_or_Dir() {
        // The adapter wraps the entries list itself, so load edits that list and then notifies;
        // the adapter must exist before load runs.
        adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, entries);
        load(dir);
        dialog = new AlertDialog.Builder(context)
                .setTitle(dir)
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String name = entries.get(which);
                        // The up row yields the parent, any other row the child; e.g. in
                        // /sdcard/DCIM, tapping Camera loads /sdcard/DCIM/Camera.
                        File chosen = UP.equals(name) ? new File(dir).getParentFile() : new File(dir, name);
                        load(chosen.getAbsolutePath());
                        dialog.setTitle(dir);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onChosenDir(dir);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Makes folder current and rebuilds the rows: the up row first when the folder has a parent
     * and is not the root, then subfolder names in String order. An unreadable folder makes
     * listFiles return null and leaves only the up row.
     */
    private void load(String folder) {
        dir = folder;
        entries.clear();
        List<String> names = new ArrayList<>();
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        if (!folder.equals(root) && new File(folder).getParentFile() != null) {
            entries.add(UP);
        }
        entries.addAll(names);
        adapter.notifyDataSetChanged();
    }
}
