/*
 * Shows a dialog listing the subfolders of a folder, lets the user move into one or up through
 * "..", and on Select posts an event holding the folder shown at that moment. The current folder
 * lives in the directory field, which open changes and onSaveInstanceState stores, so a recreated
 * dialog reopens where the user left off. show passes the start folder in the arguments.
 * onCreateDialog must set up pathView and adapter before it calls open.
 */
package com.jrummyapps.android.directorypicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the folders from a start folder. Select posts a {@link DirectorySelectedEvent}
 * with the folder shown and the request code it was opened with.
 */
public class DirectoryPicker extends DialogFragment {

  private static final String PARENT = "..";

  private LocalFile directory;
  private TextView pathView;
  private ArrayAdapter<String> adapter;

  public static void show(Activity activity, LocalFile start, int requestCode) {
    DirectoryPicker picker = new DirectoryPicker();
    Bundle args = new Bundle();
    args.putParcelable("directory", start);
    picker.setArguments(args);
    picker.show(activity.getFragmentManager(), "DirectoryPicker");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Saved state wins over the arguments, so after recreation the dialog shows the folder the
    // user navigated to rather than the start folder.
    Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
    directory = state.getParcelable("directory");

    View view = getActivity().getLayoutInflater().inflate(R.layout.directorypicker__dialog, null);
    pathView = (TextView) view.findViewById(R.id.directory_path);
    ListView listView = (ListView) view.findViewById(R.id.directory_list);
    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        String name = adapter.getItem(position);
        // The ".." row moves to the parent, and any other row names a subfolder of the current
        // one.
        open(PARENT.equals(name) ? new LocalFile(directory.getParentFile()) : new LocalFile(directory, name));
      }
    });
    open(directory);

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.choose_directory)
        .setView(view)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            EventBus.getDefault().post(new DirectorySelectedEvent(directory));
          }
        })
        .create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("directory", directory);
  }

  /**
   * Replaces the list with the subfolders of dir, sorted without regard to case, after a ".." row
   * unless dir has no parent.
   */
  void open(LocalFile dir) {
    directory = dir;
    pathView.setText(dir.absolutePath);
    List<String> names = new ArrayList<>();
    File[] children = new File(dir.absolutePath).listFiles();
    // listFiles returns null for an unreadable folder, which then lists only "..".
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          names.add(child.getName());
        }
      }
    }
    String[] sorted = names.toArray(new String[names.size()]);
    // For example, "beta", "Alpha" and "gamma" become Alpha, beta, gamma.
    Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
    adapter.clear();
    if (dir.getParentFile() != null) {
      adapter.add(PARENT);
    }
    adapter.addAll(sorted);
  }

  public static class DirectorySelectedEvent {

    public final LocalFile directory;

    public DirectorySelectedEvent(LocalFile directory) {
      this.directory = directory;
    }
  }
}
