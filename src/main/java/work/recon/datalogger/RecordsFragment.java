/*
 * Shows a chart of one recorded series and moves table data between the app and CSV files: export
 * writes a table to a chosen .csv file, import reads a .csv file into a new table named after the
 * file. The host activity must implement UIListener; onAttach keeps it and a main-thread Handler
 * in static fields, and the worker threads use the listener for every table query and write and
 * the Handler, through post(), for progress and error dialogs. chooseExportFile and
 * chooseImportFile start FileDialog with request code 0 or 1, and onActivityResult runs the
 * matching job on a new thread under a ProgressDialog whose cancel button sets the cancelled flag
 * that the worker loops poll. onDestroy clears the Handler, so posts made after that are dropped.
 */
package work.recon.datalogger;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Displays Records related UI components (graph, menu options, etc.)
 * and handles user interaction. */
public class RecordsFragment extends Fragment {

    /**
     * Reset to false when each file job starts, set to true by the progress dialog's cancel button
     * on the main thread, and polled by the export and import loops on the worker thread, which
     * stop at their next check.
     */
    private boolean cancelled = false;
    /**
     * Static, so one Handler is shared by every instance; onAttach sets it and onDestroy clears
     * it.
     */
    private static Handler uiHandler;
    /**
     * Static and set in onAttach; the worker threads call it for column info, row counts, queries,
     * table writes and messages.
     */
    private static UIListener listener;
    private HistoricLineGraph chart;
    /**
     * Static selection set by setSeries and read by the delete menu action.
     */
    private static int seriesIndex;
    private static String seriesName;
    private View rootView;

    /** Posts to the main thread from a worker; nothing once the fragment is destroyed. */
    private static void post(Runnable r){
        // Reading the field once into a local means a null written by onDestroy between the check
        // and the call cannot reach h.post.
        Handler h=uiHandler;
        if(h!=null)h.post(r);
    }

    /** Sets the series to be displayed and refreshes the chart.
     * @param name Name of the selected series. */
    public void setSeries(String name,int sIndex){
        // chart is assigned in onCreateView, so this must not be called before the view is
        // created.
        seriesName=name;seriesIndex=sIndex;chart.refresh();
    }

    /** Returns the name of the series currently displayed. */
    public String getSeriesName(){
        return this.seriesName;
    }

    /**
     * prefValue is cast to the type each option needs: Boolean for drawaxis and Integer for the
     * others, so a value of another type throws ClassCastException; unknown names change nothing.
     */
    public void setGraphOption(String prefName, Object prefValue){
        switch(prefName){
            case "drawaxis":
                this.chart.setDrawAxis((Boolean)prefValue);break;
            case "backcolor":
                this.chart.setBackgroundColor((Integer) prefValue);break;
            case "hrzresolution":
                this.chart.setHrzResolution((Integer)prefValue);break;
            case "strokewidth":
                this.chart.setStrokeWidth((Integer)prefValue);break;
            case "refreshrate":
                // The refreshrate case has no break and falls into the empty default case, which
                // ends the switch.
                this.chart.setRefreshRate((Integer) prefValue);
            default:break;
        }
    }

    /** Launches a file selection dialog when exporting table data. */
    public void chooseExportFile(){
        // Export needs the storage writable, so only MEDIA_MOUNTED passes this check.
        String extState=Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(extState)){
            // We can read and write the media
            Intent chooseLogIntent=new Intent(
                    getActivity(),
                    FileDialog.class);
            // Set initial directory
            chooseLogIntent.putExtra(
                    "START_PATH",
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath());
            // Can't select directories now
            chooseLogIntent.putExtra("CAN_SELECT_DIR",false);
            // Set the filters
            chooseLogIntent.putExtra("FORMAT_FILTER",
                    new String[]{"csv"});
            // Selection mode for saving data
            chooseLogIntent.putExtra("SELECTION_MODE",0);
            // Request code 0 selects the export case in onActivityResult.
            startActivityForResult(chooseLogIntent,0);
        }
        else{
            final MessageDialog failDialog=
                    new MessageDialog(getActivity());
            failDialog.setButton(0,
                    getText(R.string.file_dialog_ok),
                    new OnClickListener(){
                @Override public void onClick(View v){
                    failDialog.dismiss();
                }});
            failDialog.setTitle(R.string.file_dialog_error);
            failDialog.setMessage(
                    getText(R.string.file_dialog_ext_store));
            failDialog.setIcon(R.drawable.ic_error);
        }
    }

    /** Launches a file selection dialog when importing table data. */
    public void chooseImportFile(){
        String extState=Environment.getExternalStorageState();
        // Import only reads, so storage mounted read-only is accepted as well.
        if(Environment.MEDIA_MOUNTED.equals(extState)||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
            // We can always read media
            Intent chooseLogIntent=new Intent(
                    getActivity(),
                    FileDialog.class);
            // Set initial directory
            chooseLogIntent.putExtra(
                    "START_PATH",
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath());
            // Can't select directories now
            chooseLogIntent.putExtra("CAN_SELECT_DIR",false);
            // Set the filters
            chooseLogIntent.putExtra("FORMAT_FILTER",
                    new String[]{"csv"});
            // Selection mode for opening a file
            chooseLogIntent.putExtra("SELECTION_MODE",1);
            // Request code 1 selects the import case in onActivityResult.
            startActivityForResult(chooseLogIntent,1);
        }
        else{
            final MessageDialog failDialog=new MessageDialog(getActivity());
            failDialog.setButton(0,
                    getText(R.string.file_dialog_ok),
                    new OnClickListener(){
                        @Override public void onClick(View v){
                            failDialog.dismiss();
                        }
                    });
            failDialog.setTitle(R.string.file_dialog_error);
            failDialog.setMessage(getText(R.string.file_dialog_ext_store));
            failDialog.setIcon(R.drawable.ic_error);
        }
    }

    /** Handles file imports / exports once the file dialog returns a result. */
    @Override
    public synchronized void onActivityResult(int reqCode,
            int resultCode,final Intent data){
        // Any other result code, except RESULT_CANCELED, does nothing.
        if(resultCode==Activity.RESULT_OK){
            // Cleared here because a cancel from an earlier job would otherwise stop this one at
            // once.
            cancelled=false;
            final ProgressDialog anim=new ProgressDialog(getActivity());
            anim.setCancelButton(getText(R.string.file_dialog_cancel),
                    new OnClickListener(){
                        @Override public void onClick(View v){
                            cancelled=true;
                        }
                    });
            // Get the file path
            final String path=data.getStringExtra("RESULT_PATH");
            // Assigned in case 0 or 1 and started after the switch; the default case returns
            // first, so it is never started unassigned.
            Thread work;
            switch(reqCode){
                case 0: // Export the table
                    anim.setTitle(R.string.file_dialog_export);
                    work=new Thread(new Runnable(){
                        @Override public void run(){
                            // Get the table columns and their types first
                            String[] cols=listener.getColumnNames();
                            // Column types are read once before the loop, and each row's values
                            // are formatted by the type of its column.
                            int[] types=new int[cols.length];
                            for(int i=0;i<cols.length;i++){
                                types[i]=listener.getColumnType(i);
                            }
                            // Select and export the data
                            final int limit=listener.getRecordCount();
                            // The progress bar's maximum is the record count, and one progress
                            // step is posted per row written.
                            post(new Runnable(){
                                @Override public void run(){
                                    anim.setMax(limit);
                                }});
                            FileOutputStream fo=null;
                            Cursor curs=null;
                            // Counts rows written so far; it is both the start passed to each
                            // block query and the progress value.
                            int offset;
                            try{
                                // Open the output stream
                                fo=new FileOutputStream(
                                        new File(path+".csv"));
                                // Add the column names
                                StringBuilder buf=new StringBuilder();
                                // Joins the names with commas and ends the line, so columns time
                                // and a give the header line time,a followed by a newline.
                                for(int i=0;i<cols.length;i++){
                                    buf.append(cols[i]);
                                    if(i==cols.length-1)buf.append('\n');
                                    else buf.append(",");
                                }
                                // Write the array to the file
                                fo.write(buf.toString().getBytes());
                                // The outer loop ends when offset reaches the record count or the
                                // job is cancelled.
                                offset=0;
                                while(!cancelled&&offset<limit){
                                    // Read the next block of rows, closing the one before
                                    if(curs!=null)curs.close();
                                    // Each query asks for up to 50000 rows starting at offset, the
                                    // request sent as the text offset,50000; for example the
                                    // second block after 50000 rows is queried with 50000,50000.
                                    curs=listener.queryData(offset+","+1000*50);
                                    // Cancelling stops the job between rows, so the file keeps
                                    // every row written before that.
                                    while(!cancelled&&curs.moveToNext()){
                                        // Build a new row
                                        buf=new StringBuilder();
                                        for(int i=0;i<cols.length;i++){
                                            // Add the values
                                            switch(types[i]){
                                                // Integer columns are written with getLong, so
                                                // values beyond the int range keep all their digits.
                                                case Cursor.FIELD_TYPE_INTEGER:buf.append(curs.getLong(i));
                                                    break;
                                                case Cursor.FIELD_TYPE_FLOAT:buf.append(curs.getFloat(i));
                                                    break;
                                                case Cursor.FIELD_TYPE_STRING:buf.append(curs.getString(i));
                                                    break;
                                                case Cursor.FIELD_TYPE_BLOB:// Hex digits, two a byte
                                                    // Each byte becomes two lowercase hex digits; %02x
                                                    // on a byte writes its unsigned form, so bytes 10
                                                    // and -1 give 0a and ff.
                                                    for(byte b:curs.getBlob(i))buf.append(String.format("%02x",b));
                                                    break;
                                                // A column of any other type, such as a null column
                                                // type, adds no text but still gets its comma or
                                                // line end.
                                                default: // Do nothing
                                            }
                                            // The separator is added after each value, a comma
                                            // between columns and a newline after the last.
                                            if(i==cols.length-1)buf.append('\n');
                                            else buf.append(",");
                                        }
                                        // Boom! Write to file!
                                        fo.write(buf.toString().getBytes());
                                        // Update progress bar
                                        final int completed=offset;
                                        // completed is copied into a final local because the
                                        // Runnable runs later on the main thread, after offset has
                                        // moved on.
                                        post(new Runnable(){
                                            @Override public void run(){
                                                anim.setProgress(completed);
                                            }
                                        });
                                        offset++;
                                    }
                                }
                            }
                            catch(Exception e2){
                                // Display a 'fatal' error message
                                post(new Runnable(){
                                    // Any exception from opening, querying or writing ends the
                                    // export and shows this error dialog on the main thread.
                                    @Override
                                    public void run(){
                                        MessageDialog fail=
                                                new MessageDialog(
                                                        getActivity());
                                        fail.setButton(
                                                0,
                                                getText(R.string.file_dialog_ok),
                                                new OnClickListener(){
                                                    @Override public void onClick(View v){
                                                        fail.dismiss();
                                                    }
                                                });
                                        fail.setTitle(R.string.file_dialog_error);
                                        fail.setMessage(getText(
                                                R.string.file_dialog_err_wfile));
                                        fail.setIcon(
                                                R.drawable.ic_error);
                                    }
                                });
                            }
                            finally{
                                // Only the most recent block's cursor is still open here.
                                if(curs!=null)curs.close();
                                // A failure to close the stream is only reported through the
                                // listener, called here on the worker thread.
                                if(fo!=null){
                                    try{fo.close();}
                                    catch(Exception e3){
                                        listener.showMessage(
                                                getResources().getString(
                                                        R.string.file_dialog_err_ostr));
                                    }
                                }
                                // The progress dialog is dismissed whether the export finished,
                                // was cancelled or failed.
                                anim.dismiss();
                            }
                        }
                    });
                    // Both jobs run on a new thread at maximum priority, so the file and table
                    // work stays off the main thread.
                    work.setPriority(Thread.MAX_PRIORITY);
                    break;
                case 1: // Import from a .csv file
                    anim.setTitle(R.string.file_dialog_import);
                    work=new Thread(new Runnable(){
                        @Override public void run(){
                            // Extract the table name from the filename
                            int start=path.lastIndexOf("/");
                            // The table name is the text between the last slash and the last dot,
                            // so /storage/Download/log.csv gives log.
                            int end=path.lastIndexOf(".");
                            String newTabName=path.substring(start+1,end);
                            // Check if this table name is taken
                            if(listener.tableExists(newTabName)){
                                // An existing table of that name ends the job before the file is
                                // opened, and nothing is written.
                                anim.dismiss();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog fail=
                                                new MessageDialog(
                                                        getActivity());
                                        fail.setButton(
                                                0,
                                                getText(R.string.file_dialog_ok),
                                                new OnClickListener(){
                                                    @Override public void onClick(View v){
                                                        fail.dismiss();
                                                    }
                                                });
                                        fail.setTitle(R.string.file_dialog_error);
                                        fail.setMessage(getText(
                                                R.string.file_dialog_err_dupe));
                                        fail.setIcon(
                                                R.drawable.ic_error);
                                    }
                                });
                                return;
                            }
                            // vals and colNames start as one-slot placeholders. If the file is
                            // empty, the final write gets a colNames holding one null and no rows.
                            int ch,progress=0;
                            // The file length in bytes is the progress maximum, and progress
                            // advances once per byte read.
                            File f;
                            FileInputStream fi=null;
                            String[][] vals=new String[1][1];
                            String[] colNames=new String[1];
                            try{
                                // Open the file
                                f=new File(path);
                                final long size=f.length();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        anim.setMax((int) size);
                                    }
                                });
                                fi=new FileInputStream(f);
                                // counter is the number of rows in the current batch and capacity
                                // is the column count taken from the header row.
                                int counter=0,capacity=0;
                                boolean header=false;
                                StringBuilder buf=new StringBuilder();
                                String[] row;
                                // The loop keeps going after the end of the file while text is
                                // buffered, so a last line without a trailing newline is still
                                // turned into a row; on the next pass the buffer is empty and the
                                // loop ends.
                                while(!cancelled&&((ch=fi.read())!=-1||buf.length()>0)){
                                    // Byte 10 ('\n') or the end of the file ends a row. Every other
                                    // byte, including '\r', becomes part of the row text as one
                                    // char, and the row's bytes are read as UTF-8.
                                    if(ch==10||ch==-1){
                                        // Set up the next row, keeping empty fields
                                        row=new String(buf.toString().getBytes(StandardCharsets.ISO_8859_1),
                                                StandardCharsets.UTF_8).split(",",-1);
                                        // A fresh builder for the next row, so no text carries
                                        // over from one row to the next.
                                        buf=new StringBuilder();
                                        if(!header){
                                            // First line is the column names
                                            vals=new String[500][row.length];
                                            colNames=row;
                                            header=true;
                                            // Each later batch array gets as many columns as the
                                            // header row; data rows replace whole slots, so a row
                                            // with more or fewer fields keeps its own length.
                                            capacity=row.length;
                                            // Column labels are passed on and the table is created
                                            // before any batch is written to it.
                                            listener.setColumnLabels(row);
                                            listener.createRecording(newTabName);
                                            // The header row is not counted as data, and this pass
                                            // skips the progress update.
                                            continue;
                                        }
                                        else if(counter==500){
                                            // WRITE QUERY
                                            listener.writeTable(
                                                    newTabName,
                                                    colNames,vals);
                                            // On the 501st row the full batch of 500 is written,
                                            // then a fresh batch starts with that row in slot 0.
                                            vals=new String[500][capacity];
                                            counter=0;
                                        }
                                        // And continue the loop
                                        vals[counter]=row;
                                        // split with a limit of -1 keeps empty and trailing
                                        // fields, so a,,b, gives four fields: a, an empty one, b
                                        // and an empty one.
                                        counter++;
                                    }
                                    else{
                                        // Add to the current row
                                        buf.append((char)ch);
                                    }
                                    // The byte count is copied into a final local for the Runnable
                                    // posted to the main thread.
                                    final int temp=progress;
                                    post(new Runnable(){
                                        @Override public void run(){anim.setProgress(temp);}
                                    });
                                    progress++;
                                }
                                // Collect the rows left in the last batch
                                ArrayList<String[]> array=new ArrayList<>();
                                for(String[] r:vals){
                                    // Slots never filled in the last batch hold arrays of nulls,
                                    // so only rows whose first field is set are kept; a batch of 3
                                    // rows gives an array of 3.
                                    if(r[0]!=null)array.add(r);
                                }
                                // WRITE QUERY
                                listener.writeTable(newTabName,colNames,array.toArray(new String[0][]));
                            }
                            catch(Exception e2){
                                // Any exception while reading or writing ends the import and shows
                                // this error dialog on the main thread; batches already written
                                // stay in the table.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog fail=
                                                new MessageDialog(
                                                        getActivity());
                                        fail.setButton(
                                                0,
                                                getText(R.string.file_dialog_ok),
                                                new OnClickListener(){
                                                    @Override public void onClick(View v){
                                                        fail.dismiss();
                                                    }
                                                });
                                        fail.setTitle(R.string.file_dialog_error);
                                        fail.setMessage(getText(
                                                R.string.file_dialog_err_rfile));
                                        fail.setIcon(
                                                R.drawable.ic_error);
                                    }
                                });
                            }
                            finally{
                                // A failure to close the input is only reported through the
                                // listener, called here on the worker thread.
                                if(fi!=null){
                                    try{fi.close();}
                                    catch(Exception e3){
                                        listener.showMessage(
                                                getResources().getString(
                                                        R.string.file_dialog_err_istr));
                                    }
                                }
                                // The progress dialog is dismissed whether the import finished,
                                // was cancelled or failed.
                                anim.dismiss();
                            }
                        }
                    });
                    work.setPriority(Thread.MAX_PRIORITY);
                    break;
                default:
                    // An unknown request code starts no thread.
                    return;
            }
            work.start();
        }
        else if(resultCode==Activity.RESULT_CANCELED){
            // The dialog has been dismissed
            this.listener.showMessage(getResources().getString(R.string.file_dialog_select));
        }
    }

    /**
     * Throws if the host context does not implement UIListener; otherwise it sets the static
     * Handler on the main looper and the static listener used by all workers.
     */
    @Override public void onAttach(Context context){
        super.onAttach(context);
        if(context instanceof UIListener){
            this.uiHandler=new Handler(context.getMainLooper());
            this.listener=(UIListener)context;
        }
        else throw new RuntimeException(context.toString()+" must implement UIListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState){
        // The view is inflated once and kept, so later calls return the same view and chart
        // without reapplying the settings.
        if(this.rootView==null){
            this.rootView=inflater.inflate(
                    R.layout.fragment_records,container,false);
            this.setHasOptionsMenu(true);
            // Setup the chart
            this.chart=rootView.findViewById(R.id.rec_chart);
            // Apply the settings related to the Chart
            SharedPreferences sharedPref=
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            chart.setDrawAxis(sharedPref.getBoolean("pref_show_axis",true));
            // The background color preference is stored as text and parsed to an int, so a value
            // that is not a number throws NumberFormatException.
            chart.setBackgroundColor(Integer.parseInt(
                    sharedPref.getString("pref_back_col",
                            getActivity().getString(R.string.pref_bcolor_default))));
            // The resolution defaults to 200 points and the stroke width to 5 when the preferences
            // are unset.
            chart.setHrzResolution(sharedPref.getInt("pref_points",200));
            chart.setStrokeWidth(sharedPref.getInt("pref_stroke_wid",5));
        }
        return this.rootView;
    }

    /**
     * Runs after the fragment is torn down; post() checks for the null Handler, so workers still
     * running post nothing more.
     */
    @Override public void onDestroy(){
        super.onDestroy();
        // Pending progress and error posts are dropped when the fragment is destroyed, and a worker
        // still running posts nothing more.
        this.uiHandler.removeCallbacksAndMessages(null);
        this.uiHandler=null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.action_export:
                // Get the file path where we want to save the data
                if(listener.hasPermission(100))
                    this.chooseExportFile();
                // The export item is handled whether or not the file chooser opened; without
                // permission 100 nothing is shown.
                return true;
            case R.id.action_delete:
                // Delete the selected series
                this.listener.removeRecording(this.seriesName,this.seriesIndex);
                // Deletion uses the series stored by setSeries, so it acts on the last series
                // chosen in any instance.
                return true;
            // Other items, the import item among them, go to the default handling.
            default:return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // All three actions are made visible each time the menu is prepared.
        menu.findItem(R.id.action_delete).setVisible(true);
        menu.findItem(R.id.action_import).setVisible(true);
        menu.findItem(R.id.action_export).setVisible(true);
    }
}
