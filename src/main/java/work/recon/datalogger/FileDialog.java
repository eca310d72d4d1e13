/*
 * Lets the user pick a file or folder, or type a new file name, by browsing the device's file
 * system in a list, and returns the chosen path to the caller as the RESULT_PATH extra. onCreate
 * reads the launch options from the intent, wires the buttons and opens the start folder through
 * changeDirectory. loadDirectory rebuilds two parallel lists, the adapter rows and pathEntries, in
 * the same order, so a tapped list position maps straight to a path. onListItemClick opens
 * readable folders and remembers the tapped position per folder so that going back restores it; it
 * returns files through returnResult.
 */
package work.recon.datalogger;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileDialog extends ListActivity
{
    /**
     * Adapter rows, each a map with "key" (the shown name) and "image" (the icon resource); row i
     * must describe the same entry as pathEntries index i.
     */
    private ArrayList<HashMap<String, Object>> rows;
    private String parentDirectory;
    /**
     * Full paths in display order: "/" and the parent first unless the root is shown, then
     * folders, then matching files, each group sorted by name.
     */
    private List<String> pathEntries = null;
    private TextView pathLabel;
    private EditText fileNameInput;
    /**
     * Folder whose contents are listed; loadDirectory resets it to "/" when the requested path
     * cannot be listed.
     */
    private String currentDirectory = "/";
    /**
     * File-name suffixes from FORMAT_FILTER, compared case-insensitively; null shows every file,
     * and folders are listed either way.
     */
    private String[] formatFilters = null;
    private boolean canSelectDirectory = false;
    /**
     * List position tapped inside a folder, keyed by that folder's path, so the selection can be
     * restored when the user comes back up to it.
     */
    private HashMap<String, Integer> scrollPositions = new HashMap<>();

    private void addRow(String key, int id) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("image", id);
        rows.add(map);
    }

    /**
     * The saved position is looked up before loadDirectory because that call replaces
     * parentDirectory. It is restored only when the new path is shorter. Example: tapping row 5
     * "Download" in /sdcard stores 5 under "/sdcard"; inside /sdcard/Download the parent is
     * "/sdcard", so choosing "../" loads the shorter "/sdcard" and selects row 5 again.
     */
    private void changeDirectory(String path) {
        boolean goBack = path.length() < currentDirectory.length();
        Integer position = scrollPositions.get(parentDirectory);
        loadDirectory(path);
        if (position != null && goBack) {
            this.getListView().setSelection(position);
        }
    }

    private void loadDirectory(String path) {
        this.currentDirectory = path;
        pathEntries = new ArrayList<>();
        this.rows = new ArrayList<>();

        File directory = new File(currentDirectory);
        File[] children = directory.listFiles();
        // listFiles gives null when the path is not a listable directory, for example when
        // START_PATH names a file, so the listing falls back to the root.
        if (children == null) {
            currentDirectory = "/";
            directory = new File(currentDirectory);
            children = directory.listFiles();
        }

        pathLabel.setText((getText(R.string.file_dialog_location)) + ": " + currentDirectory);

        // The root has no parent, so the two navigation rows are added only below it; their paths
        // enter pathEntries in the same order as the rows.
        if (!currentDirectory.equals("/")) {
            addRow("/", R.drawable.ic_folder);
            pathEntries.add("/");
            addRow("../", R.drawable.ic_file);
            pathEntries.add(directory.getParent());
            this.parentDirectory = directory.getParent();
        }

        // Keying by name makes each TreeMap sort alphabetically; the name maps and path maps share
        // keys, so their value orders line up.
        TreeMap<String, String> directories = new TreeMap<>();
        TreeMap<String, String> directoryPaths = new TreeMap<>();
        TreeMap<String, String> files = new TreeMap<>();
        TreeMap<String, String> filePaths = new TreeMap<>();

        for (File file : children) {
            if (file.isDirectory()) {
                String dirName = file.getName();
                directories.put(dirName, dirName);
                directoryPaths.put(dirName, file.getPath());
            } else {
                String fileName = file.getName();
                String fileNameLowercase = fileName.toLowerCase();
                // A file is kept only if its lowercase name ends with one of the lowercased
                // filters, e.g. a ".CSV" filter matches "log.csv".
                if (formatFilters != null) {
                    boolean includeFile = false;
                    for (String filter : formatFilters) {
                        if (fileNameLowercase.endsWith(filter.toLowerCase())) {
                            includeFile = true;
                            break;
                        }
                    }
                    if (!includeFile) {
                        continue;
                    }
                }

                files.put(fileName, fileName);
                filePaths.put(fileName, file.getPath());
            }
        }

        // tailMap("") covers every key because every string sorts at or after "", so this appends
        // all paths in name order, folders before files, matching the rows added below.
        pathEntries.addAll(directoryPaths.tailMap("").values());
        pathEntries.addAll(filePaths.tailMap("").values());

        // The adapter holds the rows list itself, so rows added after construction appear once it
        // is notified.
        SimpleAdapter folderList = new SimpleAdapter(this, rows, R.layout.file_dialog_row, new String[]{"key", "image"}, new int[]{R.id.fdrowtext, R.id.fdrowimage});

        for (String entry : directories.tailMap("").values()) {
            addRow(entry, R.drawable.ic_folder);
        }


        // display the list of files
        for (String entry : files.tailMap("").values()) {
            addRow(entry, R.drawable.ic_file);
        }
        folderList.notifyDataSetChanged();
        setListAdapter(folderList);
    }

    /**
     * Hands the path back inside the launching intent with RESULT_OK and closes the activity.
     */
    public void returnResult(String path)
    {
        this.getIntent().putExtra("RESULT_PATH", path);
        this.setResult(RESULT_OK, this.getIntent());
        this.finish();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.file_dialog_main);

        // SELECTION_MODE 1 hides the new and save controls so only existing entries can be picked;
        // any other value lets the user enter a new file name.
        int selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
        formatFilters = getIntent().getStringArrayExtra("FORMAT_FILTER");
        canSelectDirectory = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        String selectedFile = getIntent().getStringExtra("START_PATH");

        final Button saveButton = findViewById(R.id.fdButtonSave);
        final Button newButton = findViewById(R.id.fdButtonNew);
        final Button cancelButton = findViewById(R.id.fdButtonCancel);
        this.pathLabel = findViewById(R.id.fdPath);
        final TextView filenameLabel = findViewById(R.id.textViewFilename);
        filenameLabel.setVisibility(View.GONE);
        this.fileNameInput = findViewById(R.id.fdEditTextFile);
        fileNameInput.setVisibility(View.GONE);

        saveButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // An empty name is ignored; otherwise the name is appended to the current folder,
                // e.g. "/sdcard" and "log.csv" give "/sdcard/log.csv".
                if (fileNameInput.getText().length() > 0) {
                    returnResult(currentDirectory + "/" + fileNameInput.getText());
                }
            }
        });

        // Swaps the new button for the save button and shows an empty, focused name field.
        newButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                newButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                filenameLabel.setVisibility(View.VISIBLE);
                fileNameInput.setVisibility(View.VISIBLE);
                fileNameInput.setText("");
                fileNameInput.requestFocus();
            }
        });

        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        if (selectionMode == 1) {
            newButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            this.findViewById(R.id.fdMiddle).setVisibility(android.view.View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
        }


        // Show the initial folder to browse in.
        String initDir = "/";
        // With no START_PATH browsing starts at the root; an unlistable path also ends at the root
        // through loadDirectory.
        if (selectedFile != null) {
            initDir = selectedFile;
        }
        changeDirectory(initDir);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        File file = new File(pathEntries.get(position));

        // A readable folder is opened after its position is saved under the current folder; with
        // CAN_SELECT_DIR set the code falls through, so the folder is returned as well.
        if (file.isDirectory()) {
            if (file.canRead()) {
                scrollPositions.put(currentDirectory, position);

                changeDirectory(pathEntries.get(position));
                if (!canSelectDirectory) {
                    return;
                }
            } else {
                // An unreadable folder builds an error message dialog naming it, with an OK button
                // that dismisses the dialog; no path is returned.
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setButton(0, getText(R.string.file_dialog_ok), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setTitle(R.string.file_dialog_error);
                dialog.setMessage("[" + file.getName() + "] " + getText(R.string.file_dialog_cant_read));
                dialog.setIcon(R.drawable.ic_error);
                return;
            }
        }
        // Files, and folders when folder selection is allowed, return their full path.
        returnResult(file.getPath());
    }
}
