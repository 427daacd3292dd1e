/*
 * Lets the user collect files and folders from three pickers, list them with a delete icon on each
 * row, and upload every file to Firebase Storage. Every add path skips duplicates in
 * selectedFileList and then calls setList, which rebuilds the rows and sets the upload button's
 * state. On upload, folders are expanded into their files and each file is streamed to a path
 * built from Common's college, course and phone number plus the typed subject code. The fields
 * totalFiles, success and fail are shared between upload and the task callbacks. Through
 * updateNotification they drive a progress notification and then one or two summary notifications.
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContributeUs extends AppCompatActivity {
    FirebaseStorage storage;
    FilePickerDialog dialog;
    /**
     * Single source for both the list rows and the upload. Rows are built in this list's order, so
     * a row position is also an index into this list.
     */
    List<File> selectedFileList;
    ListView androidListView;
    TextView subjectCodeTextView;
    Button uploadButton;
    /**
     * Request code for the content chooser. onActivityResult does not compare requestCode, so any
     * OK result that carries data is read as a pick.
     */
    int FILE_CODE=0;
    /**
     * totalFiles counts uploads still pending and is decremented by updateNotification. success
     * and fail count finished uploads by outcome.
     */
    int success,fail,totalFiles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribute_us);
        // A non-null bundle means the activity is being recreated, so Common's preferences and
        // database are set up again before anything reads them.
        if(savedInstanceState != null) {
            Common.sharedPreferences=getSharedPreferences("",MODE_PRIVATE);
            Common.startDatabase();
        }
        selectedFileList = new ArrayList<>();
        storage = FirebaseStorage.getInstance();
        uploadButton = findViewById(R.id.uploadButton);
        subjectCodeTextView = findViewById(R.id.subjectCode);

        // enableOrDisableButton looks only at the list size, so typing never enables the button by
        // itself; the subject code length is checked in upload.
        subjectCodeTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {}
            public void afterTextChanged(Editable c) {
               enableOrDisableButton();
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so coming back to this screen repeats the connectivity check.
        checkInternet();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Multiple picks arrive in getClipData, a single pick in getData. File equality is by
        // path, so an item already listed is not added twice. Any exception, such as a pick whose
        // path cannot be found, stops the loop and shows an error; what was added is listed.
        if(resultCode == RESULT_OK && data != null){
            try{
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        String file = FileUtils.getPath(getApplicationContext(),uri);
                        if(!selectedFileList.contains(new File(file))){
                            selectedFileList.add(new File(file));
                        }
                    }
                } else {
                    Uri uri = data.getData();
                    String file = FileUtils.getPath(getApplicationContext(),uri);
                    if(!selectedFileList.contains(new File(file))){
                        selectedFileList.add(new File(file));
                    }
                }
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
            setList();

        }
    }

    /**
     * Rebuilds the whole adapter on every call rather than updating rows. The button state is set
     * first, so it is updated even if building the rows throws.
     */
    public void setList(){

        enableOrDisableButton();
        try {
            List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < selectedFileList.size(); i++) {

                // Shows the canonical path with the "/storage/emulated/0/" part removed. For
                // example, /storage/emulated/0/Notes/a.pdf is shown as Notes/a.pdf.
                // getCanonicalPath can throw IOException; the catch then shows a toast and leaves
                // the old adapter in place.
                String fileName = selectedFileList.get(i).getCanonicalPath().replace("/storage/emulated/0/","");
                HashMap<String, String> hm = new HashMap<String, String>();

                if (selectedFileList.get(i).isDirectory()){
                    // Drawable ids are stored as strings because SimpleAdapter parses a string
                    // bound to an ImageView as an image resource id.
                    hm.put("listview_image1", Integer.toString(R.drawable.folder));
                }
                else{
                    hm.put("listview_image1", Integer.toString(R.drawable.file));
                }

                hm.put("listview_image2", Integer.toString(R.drawable.delete));
                hm.put("listview_folder_name", fileName);
                aList.add(hm);
            }
            // The keys in from and the view ids in to pair up by position: the first key fills the
            // first view, and so on.
            String[] from = {"listview_image1", "listview_image2", "listview_folder_name"};
            int[] to = {R.id.listview_image1, R.id.listview_image2, R.id.listview_folder_name};

            SimpleAdapter simpleAdapter = new SimpleAdapter(ContributeUs.this, aList, R.layout.activity_item_list_view, from, to);
            androidListView = findViewById(R.id.file_list_view);
            androidListView.setAdapter(simpleAdapter);

        } catch (IOException e) {
            Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 112 is handled. When it is granted, the most recently built picker
        // dialog is shown, if one exists.
        switch (requestCode) {
            case 112:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    Toast.makeText(this, "Permission is Required for getting list of files", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Opens a picker in multi mode that accepts files and directories, rooted at the external
     * storage directory. A null extensions value means no file-type filter. Each call replaces the
     * dialog field that onRequestPermissionsResult shows again.
     */
    public void internalStorage(View view) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.MULTI_MODE;
        properties.selection_type = DialogConfigs.FILE_AND_DIR_SELECT;
        properties.root = new File(Environment.getExternalStorageDirectory().getPath());
        properties.error_dir = new File(Environment.getExternalStorageDirectory().getPath());
        properties.offset = new File(Environment.getExternalStorageDirectory().getPath());
        properties.extensions = null;
        dialog = new FilePickerDialog(ContributeUs.this,properties);
        dialog.setTitle("Select Files/Folder");

        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                // File.equals compares paths, so picking a path that is already listed adds
                // nothing.
                for(int i=0;i<files.length;i++){
                    if(!selectedFileList.contains(new File(files[i]))){
                        selectedFileList.add(new File(files[i]));
                    }
                }
                setList();
            }
        });
        dialog.show();
    }

    /**
     * Same picker as internalStorage, but rooted at /storage/, so volumes other than the primary
     * one can be browsed.
     */
    public void externalStorage(View view) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.MULTI_MODE;
        properties.selection_type = DialogConfigs.FILE_AND_DIR_SELECT;
        properties.root = new File("/storage/");
        properties.error_dir = new File("/storage/");
        properties.offset = new File("/storage/");
        properties.extensions = null;
        dialog = new FilePickerDialog(ContributeUs.this,properties);
        dialog.setTitle("Select Files/Folder");

        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                for(int i=0;i<files.length;i++){
                    if(!selectedFileList.contains(new File(files[i]))){
                        selectedFileList.add(new File(files[i]));
                    }
                }
                setList();
            }
        });

        dialog.show();
    }

    /**
     * Opens the system chooser for any openable content, allowing several picks. The result
     * returns to onActivityResult, where FileUtils.getPath turns each Uri into a file path.
     */
    public void otherStorage(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"),FILE_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The clicked delete icon's parent is the row view, and the ListView maps that row to its
     * position. Because setList builds rows in list order, that position removes the matching
     * entry.
     */
    public void deleteTopic(View view) {
        View parentRow = (View) view.getParent();
        int position = androidListView.getPositionForView(parentRow);
        selectedFileList.remove(position);
        setList();
    }

    /**
     * The button is enabled when at least one entry is listed. The text is white when enabled and
     * grey when disabled.
     */
    public void enableOrDisableButton(){
        if(selectedFileList.size()>0){
            uploadButton.setEnabled(true);
            uploadButton.setTextColor(Color.rgb(255,255,255));

        }
        else{
            uploadButton.setEnabled(false);
            uploadButton.setTextColor(Color.rgb(169,169,169));
        }
    }

    public void upload(View view) {

        // Only the length is checked: "abc" is rejected and "abcdefg" is accepted. The code is
        // uppercased when it is used in the storage path.
        if(subjectCodeTextView.getText().toString().length()<6){
            Toast.makeText(getApplicationContext(),"Please Enter 6 Alphabet Subject Code",Toast.LENGTH_LONG).show();
        }
        else{
            // Any exception in here, such as a file that cannot be opened, stops scheduling the
            // remaining files and shows an error; uploads already started keep running.
            try {
                StorageReference storageRef = storage.getReference();
                StorageReference spaceRef;
                FileInputStream stream;
                // The thank-you toast appears before any upload is scheduled, and it appears even
                // if scheduling then fails.
                Toast.makeText(getApplicationContext(), "Thank You For Your Contribution.", Toast.LENGTH_SHORT).show();

                // Parallel lists: locations.get(i) is the relative path stored for
                // allFiles.get(i).
                ArrayList<File> allFiles = new ArrayList<>();
                ArrayList<String> locations = new ArrayList<>();

                for(int i=0;i<selectedFileList.size();i++){
                    if(selectedFileList.get(i).isDirectory()){
                        // For a folder, its parent path is stripped, so the folder's own name
                        // stays in each file's location. Selecting /sdcard/Notes that holds
                        // /sdcard/Notes/ch1/a.pdf gives the location "/Notes/ch1/a.pdf".
                        listFiles(allFiles, locations, selectedFileList.get(i).getParent(), selectedFileList.get(i).listFiles());
                    }
                    else{
                        allFiles.add(selectedFileList.get(i));
                        // For a single file, stripping the parent path leaves "/" plus the file
                        // name. For example, /sdcard/a.pdf gives "/a.pdf".
                        locations.add(selectedFileList.get(i).getPath().replace(selectedFileList.get(i).getParent(),""));
                    }
                }

                // Task listeners run on the main thread only after this method returns. Resetting
                // the counters on every pass still leaves totalFiles equal to the number of uploads
                // started, with success and fail at zero, when the first callback arrives.
                for(int i=0;i<allFiles.size();i++) {
                    // The object path is college, then course, then the uppercased subject code,
                    // then the phone number, then the file's relative location.
                    spaceRef = storageRef.child(Common.college + "/" + Common.course + "/" + subjectCodeTextView.getText().toString().toUpperCase() + "/"+ Common.phoneNumber + "/" + locations.get(i));
                    stream = new FileInputStream(allFiles.get(i));

                    totalFiles = i + 1;
                    success = 0;
                    fail = 0;

                    // Each pass reposts notification id 50001, so the last post shows the count of
                    // all uploads started.
                    final NotificationManager notificationManager = sendDownloadNotification(50001, totalFiles + " Files Uploading", "Upload in Progress....", 0);

                    UploadTask uploadTask = spaceRef.putStream(stream);
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            fail++;
                            updateNotification(notificationManager);
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            success++;
                            updateNotification(notificationManager);
                        }
                    });
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }

            // Reached after a failure too, so the screen always closes once scheduling ends. From
            // then on, results are reported only through notifications.
            finish();
        }

    }

    /**
     * Recurses into subfolders and appends only files, keeping allFiles and locations
     * index-aligned, so locations.get(i) always belongs to allFiles.get(i). A folder that cannot
     * be listed adds nothing.
     */
    public void listFiles(ArrayList<File> allFiles,ArrayList<String> locations,String locationToReplace, File[] files) {
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                listFiles(allFiles,locations,locationToReplace, files[i].listFiles());
            else {
                allFiles.add(files[i]);
                // locationToReplace is the selected folder's parent, so each location starts at
                // the selected folder's name.
                locations.add(files[i].getPath().replace(locationToReplace,""));
            }
        }
    }

    /**
     * Posts a notification under the given id and returns the manager so a caller can cancel that
     * id later. Type 0 adds the ongoing and auto-cancel flags; any other type posts a plain
     * notification.
     */
    public NotificationManager sendDownloadNotification(Integer notificationId,String title,String message,int type) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download);

        Notification myNotification = notificationBuilder.build();

        if(type == 0){
            myNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL  ;
        }

        notificationManager.notify(notificationId, myNotification);

        return notificationManager;
    }

    /**
     * Each finished upload decrements totalFiles and clears the progress notification. At zero it
     * posts summaries under separate ids, one for successes and one for failures. Otherwise it
     * reposts progress with the remaining count. For example, with 3 uploads where 2 succeed and 1
     * fails, totalFiles goes 2, 1, 0, and both summaries are then shown.
     */
    public void updateNotification(NotificationManager notificationManager){
        totalFiles--;
        notificationManager.cancel(50001);
        if(totalFiles==0){
            if(success>0){
                sendDownloadNotification(5000, success + " Files Successfully Uploaded", "Thank You For Your Contribution.",1);
            }
            if(fail>0){
                sendDownloadNotification(6000, fail + " Files Failed To Uploaded", "Please Upload The Files Once Again.", 1);
            }
        }
        else{
            sendDownloadNotification(50001, totalFiles + " Files Uploading", "Upload in Progress....", 0);
        }
    }

    //Check Internet availability
    public void checkInternet(){

        // The dialog cannot be dismissed. OK runs the check again, and it opens a new dialog while
        // still offline, so the user stays here until connected.
        if(!Common.isInternetConnection(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You Are Not Connected To Internet. Please Connect And Click OK.");
            builder.setTitle("Update");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    checkInternet();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
