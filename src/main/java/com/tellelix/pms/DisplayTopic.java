/*
 * Opens a stored document named by the "path" intent extra, decodes its bytes and renders them as
 * a PDF, while keeping a recent-file list in Common that also fills a side drawer. onCreate
 * restores Common values after recreation, runs the installer check, then setView builds the
 * Dropbox client, moves the path to the front of the recent list and calls download. download
 * reads the file from app storage, undoes the stored encoding and hands the bytes to displayFile.
 * onResume rebuilds the drawer and blocks with a dialog while offline. DisplayTopicAdListener
 * reports repeated ad failures back here, which leads through checkAdBlocker to checkInternet and
 * a Dropbox request in ConnectionCheckTask.
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnPageChangeListener so the PDF view can report page changes to onPageChanged.
 */
public class DisplayTopic extends AppCompatActivity implements  OnPageChangeListener {

    /**
     * Number of page-change callbacks since setView last reset it to zero.
     */
    int count;
    PDFView pdfView;
    /**
     * Page the viewer opens at; nothing in this class changes it from 0.
     */
    Integer pageNumber = 0;
    String path;
    AlertDialog alertDialog;
    private AdView mAdView;
    /**
     * File opened by the latest download call; displayFile deletes it when rendering fails.
     */
    File file;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    SharedPreferences sharedPreferences;
    /**
     * Static, so every instance shares one client; each setView replaces it, and
     * ConnectionCheckTask uses whichever client was built last.
     */
    private static DbxClientV2 mDbx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_topic);

        // A non-null bundle means the activity is being recreated, and static values in Common may
        // have been lost, so they are restored from the keys written in onSaveInstanceState before
        // setView reads Common.cdma and the recent list.
        if(savedInstanceState!=null){
            Common.adCount=0;
            Common.pathLink=savedInstanceState.getString("pathLink");
            Common.cdma=savedInstanceState.getString("");
            Common.subject=savedInstanceState.getString("subject");
            Common.sharedPreferences=getSharedPreferences("",Context.MODE_PRIVATE);

            // Rebuilt here because setView goes on to read Common.recentFileList and call
            // Common.updateDatabase.
            Subjects.task=new Subjects.SubjectPathsTask();
            Common.startDatabase();
        }
        // The installer check runs on every create, including recreation.
        enableFinder();
        getSupportActionBar().hide();
        setView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putString("pathLink",Common.pathLink);
        savedInstanceState.putString("",Common.cdma);
        savedInstanceState.putString("subject",Common.subject);
        Common.updateAdCount();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so finishing is the whole back behaviour.
        Common.updateAdCount();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so entries whose files were deleted since, such as by
        // displayFile after a render error, drop out of the drawer.
        setSideNavigationView();
        checkInternet2();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Called only when the activity handles configuration changes itself; landscape goes
        // fullscreen and any other orientation restores the status bar.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setView(){
        // The loading dialog stays up until displayFile cancels it after the load has been
        // started.
        SpotsDialog.Builder builder = new SpotsDialog.Builder().setContext(this);
        alertDialog = builder.build();
        alertDialog.setMessage("Loading");
        alertDialog.show();
        // The client is built with Common.cdma as its access token; in this class it is used only
        // by ConnectionCheckTask.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
        mDbx = new DbxClientV2(config, Common.cdma);
        count = 0;

        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        Common.adCount=0;
        sharedPreferences=this.getSharedPreferences("", Context.MODE_PRIVATE);
        pdfView = findViewById(R.id.pdfView);
        setAdView();
        // sideViewClickListener launches this activity with the same extra.
        path = getIntent().getStringExtra("path");

        // Moves the path to the front and keeps at most five entries; with [A,B,C,D,E], opening C
        // gives [C,A,B,D,E], while opening a new F gives [F,A,B,C,D,E] and then drops E at index
        // 5.
        if(Common.recentFileList.contains(path)){
            Common.recentFileList.remove(path);
        }
        Common.recentFileList.add(0,path);
        if(Common.recentFileList.size()>5){
            Common.recentFileList.remove(5);
        }
        Common.updateDatabase();
        // The VPN check runs only after download has handed the document to the viewer.
        download();
        checkVPNInternet();
    }

    /**
     * The file is only used to delete it on failure; bytes arrive already decoded.
     */
    private void displayFile(final File file, byte[] bytes)
    {
        try{
            // Both an asynchronous render error and an exception thrown while building the request
            // delete the file and close the screen, so a bad file has to be fetched again.
            pdfView.fromBytes(bytes)
                    .defaultPage(pageNumber)
                    .swipeHorizontal(false)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            file.delete();
                            android.widget.Toast.makeText(getApplicationContext(), "The File Is Corrupt.Please Try to Download It Once Agian.", android.widget.Toast.LENGTH_LONG).show();
                            DisplayTopic.this.finish();
                        }
                    })
                    .spacing(20)
                    .load();
            // Cancelled as soon as loading is started, not when rendering finishes.
            alertDialog.cancel();
        }
        catch (Exception e){

            file.delete();
            finish();
        }
    }



    @Override
    public void onPageChanged(int page, int pageCount) {
        count++;
    }

    public void download()  {
        try {


            // The stored name comes from the path with '/' replaced by '@' and then passed to
            // SelectPage.encodeFileName; setSideNavigationView builds names the same way, so both
            // must change together.
            file = new File(getApplicationContext().getFilesDir(), SelectPage.encodeFileName(path.replace('/','@')));
            InputStream inputStream = new FileInputStream(file);
            //Reading Data From File
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int buffersize = 1024;
            byte[] buffer = new byte[buffersize];
            int len = 0;
            // If a read throws, the loop stops and the bytes read so far are still decoded and
            // displayed.
            while (true) {
                try {
                    if ((len = inputStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    } else {
                        inputStream.close();
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            }
            byte[] data = byteBuffer.toByteArray();
            int i = data.length;
            // Undo the stored encoding: shift every byte back by 72 and reverse the order
            for (int j = 0; j < data.length / 2; j++) {
                data[j] -= 72;
                data[i - j - 1] -= 72;
                byte tmp = data[j];
                data[j] = data[i - j - 1];
                data[i - j - 1] = tmp;
            }
            // Only an odd length leaves a middle byte the loop never touched.
            if (i % 2 == 1)
                data[i / 2] -= 72;
            // Display PDF File
            displayFile(file, data);
        }
        catch (FileNotFoundException ex){
            android.widget.Toast.makeText(getApplicationContext(), "The File Is Not Downloaded. Please Download The file And Try Again.", android.widget.Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Rows are built only for entries whose stored file still exists; missing entries are removed
     * from Common.recentFileList itself, so row positions stay equal to list indices, which the
     * click handler relies on.
     */
    public void setSideNavigationView(){


        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        for(int j=0;j<Common.recentFileList.size();j++) {
            File file=new File(getApplicationContext().getFilesDir(), SelectPage.encodeFileName(Common.recentFileList.get(j).replace('/','@')));

            if(!file.exists()){
                Common.recentFileList.remove(j);
                // Stepping back rechecks this index, which now holds the next entry after the
                // removal.
                j--;
            }
            else{
                HashMap<String, String> hm = new HashMap<String,String>();
                String[] segments=Common.recentFileList.get(j).split("/");
                // Paths need at least four '/'-separated parts with a '-' in the fourth; for
                // "a/b/c/CS101-Intro/x/1 Notes.pdf" the code is "CS101" and the name is
                // "Notes.pdf", and a name without a space is shown whole because indexOf returns
                // -1.
                hm.put("listview_course_code", segments[3].substring(0,segments[3].indexOf('-')));
                hm.put("listview_file_name", segments[segments.length-1].substring(segments[segments.length-1].indexOf(' ') + 1).trim());
                aList.add(hm);
            }
        }

        String[] from = {"listview_course_code","listview_file_name"};

        int[] to = { R.id.listview_course_code,R.id.listview_file_name};


        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), aList,
                R.layout.side_navigation_view_list, from, to);
        // Looked up again because onResume can run this before or after setView.
        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(simpleAdapter);
        sideViewClickListener();
    }

    public void sideViewClickListener(){

        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // Each click stacks a new instance of this activity on top of the current one.
                Intent i=new Intent(getApplicationContext(),DisplayTopic.class);
                String[] segments=Common.recentFileList.get(position).split("/");
                // The subject keeps the whole fourth part of the path, including the text after
                // '-'.
                Common.subject=segments[3];
                i.putExtra("path",Common.recentFileList.get(position));
                startActivity(i);
                mDrawerLayout.closeDrawer(Gravity.START,false);
            }
        };
        mDrawerList.setOnItemClickListener(mMessageClickedHandler);
    }

    public void setAdView(){
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The listener gets this activity so it can call checkAdBlocker after repeated failures.
        mAdView.setAdListener(new DisplayTopicAdListener(this));
    }


    /**
     * While offline, shows a dialog that cannot be dismissed and whose button reruns this check;
     * once online, it confirms the connection really works with a Dropbox request.
     */
    public void checkInternet(){
        if(!Common.isInternetConnection(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You Are Not Connected To Internet. Please Connect And Click OK.");
            builder.setTitle("Internet Connection");
            builder.setCancelable(false);
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkInternet();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else{
            ConnectionCheckTask task=new ConnectionCheckTask();
            task.execute();
        }
    }

    /**
     * Same offline loop as checkInternet, but with no Dropbox request once a connection exists.
     */
    public void checkInternet2() {
        if (!Common.isInternetConnection(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You Are Not Connected To Internet. Please Connect And Click OK.");
            builder.setTitle("Internet Connection");
            builder.setCancelable(false);
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkInternet2();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Keeps re-showing its dialog while any listed package is installed; once none is found, it
     * moves on to checkInternet.
     */
    public void checkAdBlocker() {

        if (detectAppNames()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You Seem To Be Using an Ad Blocker.Please Uninstall The Ad Blocker To Continue Using The App.");
            builder.setTitle("Update");
            builder.setCancelable(false);
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkAdBlocker();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            checkInternet();
        }
    }

    private boolean detectAppNames() {
        try {
            // Package names come from the serialized "blockedAps" preference; without it the
            // default is an empty list, so nothing is detected, and an IOException also yields
            // false.
            Common.blockedAps = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString("blockedAps", ObjectSerializer.serialize(new ArrayList<>())));
            Context context = getApplicationContext();
            if(context!=null){
                for (int i = 0; i < Common.blockedAps.size(); i++) {
                    if (isAppInstalled(Common.blockedAps.get(i))) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isAppInstalled(String packageName) {
        try {
            Context context = getApplicationContext();
            if(context!=null) {
                PackageManager pm = context.getPackageManager();
                // getPackageInfo throws when the package is not installed, which the catch turns
                // into false.
                PackageInfo obj = pm.getPackageInfo(packageName,
                        PackageManager.GET_ACTIVITIES);
                return obj != null;
            }
            else{
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-shows its dialog from the button for as long as Common.checkVPN reports a VPN.
     */
    public void checkVPNInternet() {
        if(Common.checkVPN(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please Turn Off The VPN to Continue Using The App.");
            builder.setTitle("Update");
            builder.setCancelable(false);
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkVPNInternet();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns 1 when Dropbox answered and 0 otherwise; the result is handled on the UI thread in
     * onPostExecute.
     */
    private class ConnectionCheckTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The download result is never read; the request succeeding is what counts as a
                // working connection.
                mDbx.files().download("/a.TXT");
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                // A rate-limit reply still counts as success because the server answered; it is
                // matched by the exception's string form.
                if (e.toString().equalsIgnoreCase("com.dropbox.core.RateLimitException")) {
                    return 1;
                }
                return 0;
            }

        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            if (status == 1) {
                // A confirmed connection restarts the ad-failure count that leads to
                // checkAdBlocker.
                Common.totalAdCountError = 0;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(DisplayTopic.this);
                builder.setMessage("Your Internet Is Not Working Properly. Please Check.");
                builder.setTitle("Internet Connection");
                builder.setCancelable(false);
                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkInternet();
                    }
                });
                AlertDialog dialog = builder.create();
                // Showing a dialog for an activity that is finishing can fail because its window
                // is going away.
                if (!DisplayTopic.this.isFinishing()) {
                    dialog.show();
                }
            }

        }
    }

    /**
     * Reads installer names from the "latestInstaller" preference and compares them with the
     * installer reported for this app.
     */
    public void enableFinder(){

        try {
            Common.latestInstaller= (ArrayList<String>) ObjectSerializer.deserialize(Common.sharedPreferences.getString("latestInstaller", ObjectSerializer.serialize(new ArrayList<>())));
            Context context0 = getApplicationContext();
            String s1 = context0.getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
            // Warn when the installer is not one of the stored installer names
            boolean flag = true;
            // Index 0 is skipped; with fewer than two entries the loop never runs and the flag
            // stays true, while a null installer name sets it false whenever the loop runs.
            for (int j = 1; j < Common.latestInstaller.size(); j++) {
                if (s1 != null && Common.latestInstaller.get(j)!=null &&s1.contains(Common.latestInstaller.get(j))) {
                    flag = true;
                    break;
                }
                flag = false;
            }
            if (!flag) {

                // Shows the reported installer name, or "null" when none is reported.
                android.widget.Toast.makeText(getApplicationContext(),s1+"",Toast.LENGTH_SHORT).show();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String s="";

                String str="";
                for(int h=0;h<192;h++){
                    s+=(char)(str.charAt(h)+1);
                }

                builder.setMessage(s);
                builder.setTitle("Update");
                builder.setCancelable(false);
                // The button opens the store listing without dismissing the check, and the dialog
                // cannot be cancelled.
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.tellelix.pms")));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
