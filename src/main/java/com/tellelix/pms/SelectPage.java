/*
 * Browses a folder tree of presentation files, showing the current folder's subfolders first and
 * then its .pptx files, downloading a file into app-private storage when tapped, and opening a
 * downloaded file in DisplayTopic. The current folder, in-progress downloads, cached subject trees
 * and already-listed folders live in static fields of Common, so they are shared with other
 * screens. getList chooses where a listing comes from: a cached subject tree, entries saved from
 * an earlier Dropbox listing, a first fetch of the cdma value, or a background Dropbox listing
 * that falls back to the Firebase tree on error. Each listing ends in setList, which rebuilds the
 * rows. Downloads run in DownloadTask, try Firebase Storage if Dropbox fails, and end in
 * fileDownloadCompleteMessgae.
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SelectPage extends AppCompatActivity {

    private ListView mDrawerList;

    ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawerLayout;
    private AdView mAdView;
    /**
     * Static and replaced with a new client built from Common.cdma by each startDownload and each
     * FolderListingTask; DownloadTask reads whichever client is stored here when its background
     * work runs.
     */
    private static DbxClientV2 mDbx;

    /**
     * Names of the current folder's children in list order; a row position below folderList.size()
     * is a folder, and any other position p is file p - folderList.size().
     */
    ArrayList<String> folderList;
    ArrayList<String> filesList;

    SimpleAdapter simpleAdapter;
    List<HashMap<String, String >> aList;
    ListView androidListView;

    InterstitialAd mInterstitialAd;
    /**
     * Loading spinner shown by getList and cancelled when a listing is applied, when its fallback
     * fails, or when a download finishes.
     */
    android.app.AlertDialog alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_page);

        // Static fields do not survive the process being killed, so Common's state is restored
        // from the keys written in onSaveInstanceState before anything reads it.
        if(savedInstanceState!=null) {
            Common.pathLink = savedInstanceState.getString("pathLink");
            Common.cdma = savedInstanceState.getString("cdma");
            Common.subject = savedInstanceState.getString("subject");
            Common.sharedPreferences = getSharedPreferences("",MODE_PRIVATE);
            Common.nextNotificationId = savedInstanceState.getInt("i");
            Common.startDatabase();
        }
        // Must follow the restore, because setViews lists Common.pathLink right away.
        setViews();

        getSupportActionBar().setTitle("PMS");
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close); // To Show Animation on Action Bar

        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        bundle.putString("pathLink",Common.pathLink);
        bundle.putString("cdma",Common.cdma);
        bundle.putString("subject",Common.subject);
        // These keys must match the ones read back in onCreate.
        bundle.putInt("i",Common.nextNotificationId);
        Common.updateAdCount();
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Any interstitial that has finished loading is shown on every resume and counted.
        if(mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
            Common.adCount++;
        }
        // Rows are rebuilt on each resume so their icons reflect downloads finished or files
        // deleted while the screen was away; the drawer is rebuilt from Common.recentFileList the
        // same way.
        setList();
        setSideNavigationView();
        checkInternet();

    }
    @Override
    public void onBackPressed(){
        // The segment count is taken before the last segment is cut off. From
        // "Colleges/A/Subjects3/S/Unit1" (5 segments) the path becomes "Colleges/A/Subjects3/S"
        // and is listed; from "Colleges/A/Subjects3/S" (4) it is trimmed to "Colleges/A/Subjects3"
        // and the screen closes.
        String s[] = Common.pathLink.split("/");
        int lastIndex = Common.pathLink.lastIndexOf("/");
        Common.pathLink = Common.pathLink.substring(0,lastIndex);
        if(s.length>4) {
        getList(Common.pathLink);
        }
        else{
            Common.updateAdCount();
            finish();

        }
    }

    public void setViews(){
        // Built before getList runs at the end of this method, because getList shows it at once.
        alertDialog = new SpotsDialog.Builder().
                setContext(this).build();
        alertDialog.setMessage("Loading");
        setAdView();

        // Created here so that getList can clear and fill them.
        folderList = new ArrayList<>();
        filesList = new ArrayList<>();
        mDrawerList = findViewById(R.id.left_drawer);
        getList(Common.pathLink);
    }

    public void listViewClickListener(ListView androidListView){
        androidListView.setOnItemClickListener((AdapterView<?> parent, final View view, int position, long id) -> {
            // Tapping a folder descends into it by appending its name to the shared path and
            // listing again.
            if (position < folderList.size() && folderList.size()!=0) {
                Common.pathLink+="/"+folderList.get(position);
                getList(Common.pathLink);
            }
            else{
                int fileListPos = position-folderList.size();
                // Set again on each file tap; after the ad is closed a new one is requested, so
                // one can be ready for the next show.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                });
                changeIntent(fileListPos);
            }
        });
    }

    public void changeIntent(int position){
        String encodeFileName = encodeFileName((Common.pathLink+"/"+filesList.get(position)).replace('/','@'));

        File file = new File(this.getApplicationContext().getFilesDir(),encodeFileName);

        // Four cases come from file existence and downloadingList. A file that exists while its
        // path is still listed is treated as in progress, because DownloadTask opens its output
        // stream, creating the file, before any bytes arrive.
        if(!file.exists()&&!Common.downloadingList.contains(Common.pathLink+"/"+filesList.get(position))) {
            startDownload(position,Common.pathLink+"/"+filesList.get(position),file);
        }
        else if(!file.exists()&&Common.downloadingList.contains(Common.pathLink+"/"+filesList.get(position))){
            Toast.makeText(this.getApplicationContext(),"The File Is Downloading...Please Wait",Toast.LENGTH_LONG).show();
        }
        else if(file.exists()&&!Common.downloadingList.contains(Common.pathLink+"/"+filesList.get(position))) {
            Intent intent = new Intent(this.getApplicationContext(), DisplayTopic.class);
            intent.putExtra("path",Common.pathLink + "/" + filesList.get(position));
            startActivity(intent);
            if(mInterstitialAd.isLoaded()){
                mInterstitialAd.show();
                Common.adCount++;
            }
        }
        else if(file.exists()&&Common.downloadingList.contains(Common.pathLink+"/"+filesList.get(position))){
            Toast.makeText(this.getApplicationContext(),"The File Is Downloading...Please Wait",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }
        return false;
    }

    /**
     * Builds one row map per entry, folders first and then files, in the same order the click
     * handlers use to turn a position back into a name.
     */
    public void setList(){

        aList = new ArrayList<>();
        for(int i = 0;i<folderList.size();i++){
            HashMap<String,String> hmap = new HashMap<>();
            // Text from the first space onward is shown, trimmed, so "01 Intro" shows as "Intro";
            // with no space indexOf gives -1, the max makes it 0, and the whole name is kept.
            int index = Math.max(folderList.get(i).indexOf(' '),0);

            hmap.put("listview_image1",Integer.toString(R.drawable.folder));
            hmap.put("listview_image2",null);
            hmap.put("listview_folder_name",folderList.get(i).substring(index).trim());
            aList.add(hmap);

        }
        for(int i = 0;i<filesList.size();i++){
            HashMap<String,String> hmap = new HashMap<>();
            int index = Math.max(filesList.get(i).indexOf(' '),0);
            String path = Common.pathLink+"/"+filesList.get(i);
            String encodeFileName = encodeFileName((path).replace('/','@'));

            File file = new File(this.getApplicationContext().getFilesDir(),encodeFileName);
            // The action icon follows the same four cases as changeIntent: download when absent,
            // loading while listed as downloading, delete when present.
            if(!file.exists()&&!Common.downloadingList.contains(path)) {
                hmap.put("listview_image2",Integer.toString(R.drawable.download));
            }
            else if(!file.exists()&&Common.downloadingList.contains(path)){
                hmap.put("listview_image2",Integer.toString(R.drawable.loading2));
            }
            else if(file.exists()&&!Common.downloadingList.contains(path)) {
                hmap.put("listview_image2",Integer.toString(R.drawable.delete));
            }
            else if(file.exists()&&Common.downloadingList.contains(path)){
                hmap.put("listview_image2",Integer.toString(R.drawable.loading2));
            }
            hmap.put("listview_image1",Integer.toString(R.drawable.file));
            // The extension is dropped from the shown name only; filesList keeps the full name for
            // building paths.
            hmap.put("listview_folder_name",filesList.get(i).substring(index).trim().replace(".pptx",""));
            aList.add(hmap);
        }
        String[] from = {"listview_image1","listview_image2","listview_folder_name"};
        int[] to = {R.id.listview_image1,R.id.listview_image2,R.id.listview_folder_name};
        simpleAdapter = new SimpleAdapter(SelectPage.this,aList,R.layout.activity_item_list_view,from,to);
        androidListView = findViewById(R.id.file_list_view);
        androidListView.setAdapter(simpleAdapter);
        // The click listener is attached to the list view again each time the adapter is rebuilt.
        listViewClickListener(androidListView);
    }

    public void deleteTopic(View view){
        // The passed view sits inside a list row; its parent is the row, whose position tells
        // which entry was acted on.
        View vw = (View) view.getParent();
        int position = androidListView.getPositionForView(vw);
        System.out.println(position);
        // File rows download when absent and not in progress, show a wait message while
        // downloading without a local file, and otherwise delete the local copy and refresh the
        // icons; folder rows descend like a row tap.
        if(position>folderList.size()-1){

            String path = Common.pathLink+"/"+filesList.get(position-folderList.size());

            String encodeFileName = encodeFileName((path).replace('/','@'));

            File file = new File(this.getApplicationContext().getFilesDir(),encodeFileName);
            if(!file.exists()&&!Common.downloadingList.contains(path)) {
                startDownload(position-folderList.size(),path,file);

            }
            else if(!file.exists()&&Common.downloadingList.contains(path)){
                Toast.makeText(this.getApplicationContext(),"The File Is Downloading. Please Wait....",Toast.LENGTH_LONG).show();
            }
            else {
                file.delete();
                setList();
            }

        }
        else{
            Common.pathLink+="/"+folderList.get(position);
            getList(Common.pathLink);
        }
    }

    /**
     * The path is removed from downloadingList first so the following setList shows the row as
     * finished. Success is judged only by the local file existing; if it is absent, spaceProblem
     * chooses between the storage message and a general error. The result notification reuses the
     * download's id, and flag 1 makes tapping it open the file.
     */
    public void fileDownloadCompleteMessgae(File file, String path,String fileName, Integer notificationId,int spaceProblem){
        Common.downloadingList.remove(path);
        if(file.exists()){
            sendDownloadNotificationStart(notificationId, fileName, "File Successfully Downloaded",1,path);
            Toast.makeText(this.getApplicationContext(), fileName + " Successfully Downloaded.", Toast.LENGTH_SHORT).show();
        }
        else if(spaceProblem == 1){
            Toast.makeText(this.getApplicationContext(), "Your Phone Storage Space Is Low....Please Free Some Space And Try Again", Toast.LENGTH_LONG).show();
            sendDownloadNotificationStart(notificationId, fileName, "Error In Downloading.Phone Storage Full",2,path);
        }
        else{
            Toast.makeText(this.getApplicationContext(), "Error!!! "+fileName+" Could Not Be Downloaded. Try Again", Toast.LENGTH_LONG).show();
            sendDownloadNotificationStart(notificationId, fileName, "Error In Downloading.Try Again",2,path);
        }
        setList();
        // Closes the spinner that startDownload opens.
        alertDialog.cancel();
    }

    /**
     * Returns the characters in reverse order: "abc" gives "cba", and an empty string gives an
     * empty string.
     */
    public static String rev(String str) {
        StringBuilder sb = new StringBuilder();

        for (int i = str.length() - 1; i >= 0; i--) {
            sb.append( str.charAt(i) );
        }

        return sb.toString();
    }

    /**
     * The banner's loads and failures are counted in Common. The interstitial is created and first
     * requested here; onResume and changeIntent show it once loaded.
     */
    public void setAdView(){
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Common.adCount++;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError);
                Common.totalAdCountError++;
            }
        });
        mInterstitialAd = new InterstitialAd(this.getApplicationContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-"+getString(R.string.hntertial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void setSideNavigationView(){
        List<HashMap<String,String>> aListMain = new ArrayList<>();

        // Recent entries whose local file is gone are removed from Common.recentFileList itself,
        // and i is stepped back so the entry shifted into the freed index is also checked.
        for(int i = 0;i<Common.recentFileList.size();i++){
            String encodeFileName = encodeFileName(Common.recentFileList.get(i).replace('/','@'));
            File file = new File(this.getApplicationContext().getFilesDir(),encodeFileName);
            if(!file.exists()){
                Common.recentFileList.remove(i);
                i--;
            }
            else {
            HashMap<String, String> hmap = new HashMap<>();
            String []s = Common.recentFileList.get(i).split("/");
                // The course code is the fourth path segment up to its first '-', so
                // "Colleges/A/Subjects3/CS101-Data/..." shows "CS101"; the shown name is the last
                // segment after its first space.
                hmap.put("listview_course_code", s[3].substring(0,s[3].indexOf('-')));
                hmap.put("listview_file_name", s[s.length - 1].substring(s[s.length - 1].indexOf(' ') + 1).trim());
                aListMain.add(hmap);
            }
        }
        String[] from = {"listview_course_code","listview_file_name"};
        int[] to = {R.id.listview_course_code,R.id.listview_file_name};
        SimpleAdapter sideSimpleAdapter = new SimpleAdapter(getBaseContext(),aListMain,R.layout.side_navigation_view_list,from,to);

        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(sideSimpleAdapter);

        sideViewClickListener();

    }
    /**
     * A row position indexes Common.recentFileList directly, because setSideNavigationView builds
     * the rows in that list's order after pruning missing files.
     */
    public void sideViewClickListener(){
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), DisplayTopic.class);
                // The subject is taken from the fourth segment so DisplayTopic works with the
                // subject of the opened file, not the one being browsed.
                Common.subject = Common.recentFileList.get(position).split("/")[3];
                intent.putExtra("path",Common.recentFileList.get(position));
                startActivity(intent);
                mDrawerLayout.closeDrawer(Gravity.START,false);
            }
        };
        mDrawerList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Shows the spinner and empties both lists, which the chosen source then refills. Order: the
     * cached tree for Common.subject, then entries from an earlier Dropbox listing of this exact
     * path, then a fetch of an empty cdma followed by a call back into getList, and finally a
     * background Dropbox listing.
     */
    public void getList(String pathLink) {

        alertDialog.show();
        folderList.clear();
        filesList.clear();
        if (Common.allSubjectPaths.containsKey(Common.subject))
            fileFolderListing(pathLink);
        else if (Common.visitedPaths.contains(pathLink))
            fileFolderListingTempSubjectPaths(pathLink);
        else if (Common.cdma.equals(""))
            getCdma(pathLink);
        else {

            // Any running subject-paths task is cancelled and a new one started over a clone of
            // userSubjectsList, so it iterates its own copy while the shared list can change.
            if (Subjects.task != null) {
                Subjects.task.cancel(true);
            }
            FolderListingTask task = new FolderListingTask();
            task.pathLink = pathLink;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Subjects.task = new Subjects.SubjectPathsTask();
            Subjects.task.userSubjectsListCopy = (ArrayList<String>) Common.userSubjectsList.clone();
            Subjects.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Flag 0 posts an ongoing, auto-cancel progress notice; flag 1 adds a tap action opening
     * DisplayTopic on the path; any other flag, such as 2 for errors, posts a plain notice. The
     * notification id also serves as the PendingIntent request code, keeping each finished
     * download's tap action separate, and FLAG_UPDATE_CURRENT replaces the extras of a matching
     * one. The manager is returned so DownloadTask can cancel the progress notice.
     */
    public NotificationManager sendDownloadNotificationStart(Integer notificationId, String progressTitle, String progressContent, int flag, String path){

        final NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder mBuilder = new Notification.Builder(getApplicationContext());
        mBuilder.setContentTitle(progressTitle).setContentText(progressContent).setSmallIcon(R.drawable.notification2);
        Notification notification = mBuilder.build();

        if(flag==0)
            notification.flags=Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONGOING_EVENT;
        else if(flag==1){
            Intent notificationIntent=new Intent(getApplicationContext(),DisplayTopic.class);
            notificationIntent.putExtra("path",path);
            PendingIntent pendingIntent=PendingIntent.getActivity(this,notificationId,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            notification.flags=Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent=pendingIntent;
        }
        mNotifyManager.notify(notificationId, notification);
        return mNotifyManager;
    }

    public void checkInternet(){

        // The dialog cannot be dismissed by tapping outside it, and OK runs the check again, so it
        // keeps reappearing until a connection exists. The call itself does not wait, so a
        // caller's later code runs at once.
        if(!Common.isInternetConnection(getApplicationContext())){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SelectPage.this);
            alertDialogBuilder.setMessage("You Are Not Connected To Internet. Please Connect And Click OK.");
            alertDialogBuilder.setTitle("Update");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkInternet();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
    }

    /**
     * Free space on external storage in whole megabytes, rounded down: 5,000,000 available blocks
     * of 4096 bytes are 20,480,000,000 bytes, which divided by 1,048,576 gives 19531.
     */
    public static long getAvailableSpaceInMB() {

        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return availableSpace/SIZE_MB;

    }

    public void startDownload(int position, String path, File file){

        checkInternet();

        // The guard prevents a second entry when getCdma calls back into this method after
        // fetching the value; marking the path first turns its row icon to loading at once.
        if (!Common.downloadingList.contains(path)) {
            Common.downloadingList.add(path);
            setList();
        }
        if (Common.cdma.equals("")) {
            getCdma(position, path, file);
        }
        else {
            // Each download takes its own id, so concurrent downloads get separate notifications.
            Integer notificationId = Common.nextNotificationId;
            Common.nextNotificationId++;
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            mDbx = new DbxClientV2(config, Common.cdma);
            DownloadTask downloadFile = new DownloadTask();
            downloadFile.notificationId = notificationId;
            // The shown name drops everything up to the first space: "03 Arrays.pptx" gives
            // "Arrays.pptx".
            downloadFile.fileName = filesList.get(position).substring(filesList.get(position).indexOf(' ') + 1);
            System.out.println(position + " " + downloadFile.fileName);
            downloadFile.filePath = path;
            downloadFile.position = position;
            downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        }

    }

    /**
     * Depth-first walk that appends full paths to list. A node with children adds its own path as
     * a folder and is walked further; a leaf adds its value, not its key, as the last segment.
     * Under "P", {Unit1: {k: "x.pptx"}} yields "P/Unit1" and then "P/Unit1/x.pptx".
     */
    public void generateCompleteListFromFb(DataSnapshot dataSnapshot,ArrayList<String> list,String tempPathLink){

        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            if (snapshot.hasChildren()) {
                list.add(tempPathLink+"/"+snapshot.getKey());
                generateCompleteListFromFb(snapshot,list,tempPathLink+"/"+snapshot.getKey());
            }
            else {

                list.add(tempPathLink + "/" + snapshot.getValue().toString());
            }
        }

    }

    /**
     * Fills the two lists with the direct children of pathLink from the cached tree of the current
     * subject. Matching is case-insensitive. An entry counts only if it has exactly one more
     * segment than pathLink and lies under it. For "Colleges/A/Subjects3/S" (4 segments), only
     * 5-segment entries starting "Colleges/A/Subjects3/S/" are taken. The timestamp stored at
     * index 0 has no '/', so it never matches.
     */
    public void fileFolderListing(String pathLink){

        pathLink = pathLink.toUpperCase();
        ArrayList<String> list = Common.allSubjectPaths.get(Common.subject);
        for(int i = 0;i<list.size();i++) {
            int count = pathLink.split("/").length+1;
            String subjectPath = list.get(i);
            String[] subjectPathFolders = subjectPath.split("/");
            // The name is taken from the unconverted entry, so rows show the stored case even
            // though matching ignores it.
            if (subjectPath.toUpperCase().startsWith(pathLink + "/")&&subjectPathFolders.length==count) {
                String fileName = subjectPathFolders[subjectPathFolders.length - 1];
                if (fileName.contains(".pptx")) {
                    filesList.add(fileName);
                } else folderList.add(fileName);
            }
        }
        // String order is used, so a name starting "10 " sorts before one starting "2 ".
        Collections.sort(filesList);
        Collections.sort(folderList);
        setList();
        alertDialog.cancel();
    }

    /**
     * Same matching as fileFolderListing, but over Common.tempSubjectPaths, which
     * FolderListingTask fills from each Dropbox listing; getList uses it when this exact path is
     * in visitedPaths.
     */
    public void fileFolderListingTempSubjectPaths(String pathLink){


        pathLink = pathLink.toUpperCase();

        for (int i = 0;i<Common.tempSubjectPaths.size();i++) {
            int count = pathLink.split("/").length+1;
            String subjectPath = Common.tempSubjectPaths.get(i);
            String[] subjectPathFolders = subjectPath.split("/");
            if (subjectPath.toUpperCase().startsWith(pathLink + "/")&&subjectPathFolders.length==count) {
                String fileName = subjectPathFolders[subjectPathFolders.length - 1];
                if (fileName.contains(".pptx")) {
                    filesList.add(fileName);
                } else folderList.add(fileName);
            }
        }
        Collections.sort(filesList);
        Collections.sort(folderList);
        setList();
        alertDialog.cancel();
    }

    /**
     * Fetches the access value once, then repeats the listing that needed it. If the read is
     * cancelled, the loading dialog is closed and an error shown.
     */
    public void getCdma(String pathLink){

        Common.databaseReference.child("cdma").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Common.cdma = dataSnapshot.getValue().toString();
                getList(pathLink);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                alertDialog.cancel();
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Variant used by downloads: after fetching the value it retries startDownload; if the read is
     * cancelled the path leaves downloadingList so its row returns to the download icon.
     */
    public void getCdma(int position,String path,File file){

        Common.databaseReference.child("cdma").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Common.cdma = dataSnapshot.getValue().toString();
                startDownload(position,path,file);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Common.downloadingList.remove(path);
                setList();
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Drops every ".pptx", reverses the rest, maps each letter within its case by subtraction
     * ('a', 97, becomes 219 - 97 = 122, 'z'; 'b' becomes 'y'; 'A', 65, becomes 155 - 65 = 90,
     * 'Z'), turns spaces into ':', keeps other characters, and appends ".pptx". "ab c.pptx"
     * becomes "c ba", then "x:yz.pptx".
     */
    public static String encodeFileName(String fileName){

        fileName = fileName.replace(".pptx","");
        fileName = rev(fileName);
        StringBuilder sb = new StringBuilder();
        for(int i = 0;i<fileName.length();i++){
            if (fileName.charAt(i)>='a'&&fileName.charAt(i)<='z'){
                sb.append((char)(219-fileName.charAt(i)));
            }
            else if(fileName.charAt(i)>='A'&&fileName.charAt(i)<='Z'){
                sb.append((char)(155-fileName.charAt(i)));
            }
            else if(fileName.charAt(i)==' '){
                sb.append(":");
            }
            else sb.append(fileName.charAt(i));
        }
        sb.append(".pptx");
        return sb.toString();
    }

    /**
     * Inverse of encodeFileName: the letter mapping undoes itself and reversal undoes reversal, so
     * "x:yz.pptx" gives "zy:x", then "ab c.pptx". Every ':' comes back as a space.
     */
    public static String decodeFileName(String fileName){

        fileName = fileName.replace(".pptx","");
        fileName = rev(fileName);
        StringBuilder sb = new StringBuilder();
        for(int i = 0;i<fileName.length();i++){
            if (fileName.charAt(i)>='a'&&fileName.charAt(i)<='z'){
                sb.append((char)(219-fileName.charAt(i)));
            }
            else if(fileName.charAt(i)>='A'&&fileName.charAt(i)<='Z'){
                sb.append((char)(155-fileName.charAt(i)));
            }
            else if(fileName.charAt(i)==':'){
                sb.append(" ");
            }
            else sb.append(fileName.charAt(i));
        }
        sb.append(".pptx");
        return sb.toString();
    }

    /**
     * Lists one Dropbox folder on a worker thread and, if the user is still in that folder,
     * applies the result or falls back to the Firebase subject tree.
     */
    private class FolderListingTask extends AsyncTask<Void, Void, Void> {

        String pathLink;
        int error;
        // Filled on the worker thread, and handed to the shown lists on the main thread.
        ArrayList<String> fetchedFolders = new ArrayList<>(), fetchedFiles = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {


            error = 0;
            // Dropbox paths start with '/'; the prefixed form is kept so onPostExecute can compare
            // it with "/" + Common.pathLink and later strip it with replaceFirst.
            pathLink = "/" + pathLink;
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            mDbx = new DbxClientV2(config, Common.cdma);
            try {
                List<Metadata> list = mDbx.files().listFolder(pathLink).getEntries();
                for (int i = 0; i < list.size(); i++) {
                    String fileName = list.get(i).getName();
                    // Each entry's display path, without its leading '/', is saved, and the folder
                    // is marked visited, so a later getList of the same path is served from
                    // memory. This happens inside the loop, so a folder with no entries is never
                    // marked and is fetched again each time.
                    Common.tempSubjectPaths.add(list.get(i).getPathDisplay().replaceFirst("/",""));
                    if (fileName.contains(".pptx")) {
                        fetchedFiles.add(fileName);
                    } else fetchedFolders.add(fileName);
                    Common.visitedPaths.add(pathLink.replaceFirst("/",""));
                }
            } catch (Exception e) {
                // Any exception, whether from the network, the client or the path, sends
                // onPostExecute to the Firebase fallback.
                error = 1;
            }
            Collections.sort(fetchedFiles);
            Collections.sort(fetchedFolders);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A listing of a folder that is no longer the one shown is dropped.
            if (!pathLink.equals("/" + Common.pathLink))
                return;
            // getList already emptied both lists, so the fetched names are appended without
            // clearing.
            if (error == 0) {
                folderList.addAll(fetchedFolders);
                filesList.addAll(fetchedFiles);
                alertDialog.cancel();
                setList();
            } else if (error == 1) {
                // Reads the whole subject tree under this path from the Realtime Database,
                // flattens it, caches it with the current time in milliseconds at index 0 and
                // calls updateAllSubjectPaths. The closing getList then takes its first branch,
                // because Common.subject now has a cached tree, and lists the folder from it.
                String subjectPath = "Colleges/" + Common.college + "/" + "Subjects3" + "/" + Common.subject;
                FirebaseDatabase.getInstance().getReference().child(subjectPath).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        ArrayList<String> subjectTree = new ArrayList<>();
                        generateCompleteListFromFb(dataSnapshot,subjectTree,subjectPath);

                        subjectTree.add(0,String.valueOf(new Date().getTime()));
                        synchronized (Common.class) {
                            // A copy is cached because subjectTree is cleared two lines later.
                            Common.allSubjectPaths.put(Common.subject, (ArrayList<String>) subjectTree.clone());
                        }
                        subjectTree.clear();
                        Common.updateAllSubjectPaths();
                        getList(pathLink.replaceFirst("/",""));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        alertDialog.cancel();
                        Toast.makeText(getApplicationContext(),"The files list could not be fetched.....please try after few minutes" +
                                "or contact us at support@mail.example",Toast.LENGTH_LONG).show();
                        // With neither source reachable, the screen closes after the message.
                        finish();
                    }
                });

            }

        }
    }

    /**
     * Downloads one file on a worker thread into the File passed to executeOnExecutor, with a
     * progress notification around the work and a Firebase Storage retry when Dropbox fails.
     */
    private class DownloadTask extends AsyncTask<File, Void, File> {

        String fileName;
        int position;
        String filePath;
        int spaceProblem;
        int dbxProblem;
        NotificationManager notificationManager;
        Integer notificationId;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the work starts; the manager is kept so onPostExecute
            // can remove this notice.
            notificationManager = sendDownloadNotificationStart(notificationId, fileName, "Download In Progress", 0,filePath);

            Toast.makeText(getApplicationContext(), fileName + " Download Started", Toast.LENGTH_LONG).show();
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(File... files) {

            try {
                // Size is in whole MB rounded down, so 5,767,168 bytes counts as 5 and downloads
                // only if more than 5 MB is free; any file under 1 MB counts as 0. When free space
                // is not larger, no output file is opened and spaceProblem is set.
                long size = (((FileMetadata) mDbx.files().getMetadata("/" + filePath)).getSize()/1024/1024);
                if(size < getAvailableSpaceInMB()) {
                    try (FileOutputStream out = new FileOutputStream(files[0])) {
                        mDbx.files().download("/" + filePath).download(out);
                    }
                }
                else{
                    spaceProblem = 1;
                }

            } catch (Exception e) {
               // Set for any exception, including one partway through writing, which can leave a
               // partial file behind. files[0] is returned either way.
               dbxProblem = 1;
            }
            return files[0];
        }


        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // The progress notice is removed before the result notice is posted under the same id.
            notificationManager.cancel(notificationId);

            if(dbxProblem!=1)
            fileDownloadCompleteMessgae(file,filePath,fileName,notificationId,spaceProblem);
            else{
                // Fetches the same relative path from Firebase Storage into the same file; both
                // outcomes end in fileDownloadCompleteMessgae, which judges success by whether the
                // file exists.
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageReference = storage.getReference(filePath);
                storageReference.getFile(file).addOnSuccessListener(taskSnapshot ->
                        fileDownloadCompleteMessgae(file,filePath,fileName,notificationId,spaceProblem)).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Removes whatever partial file the failed fallback may have left, so the
                        // row does not show as downloaded, then reports the failure.
                        if (file.exists()) {
                            file.delete();
                        }
                        fileDownloadCompleteMessgae(file,filePath,fileName,notificationId,spaceProblem);
                    }
                });
            }
        }
    }
}
