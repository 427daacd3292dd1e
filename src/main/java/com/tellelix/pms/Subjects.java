/*
 * Home screen that lists the user's chosen subjects, shows recently opened files in a side drawer,
 * and runs startup checks against the Firebase database: installer source, VPN, connectivity, app
 * version, announcement count and account status. onCreate calls setViews to reset shared Common
 * state and build the list, and each onResume rebuilds the list and drawer. Once the storage token
 * Common.cdma is known, onResume starts two background tasks. OutdatedFilesTask deletes local
 * files older than their remote copies at most every six hours. SubjectPathsTask recursively lists
 * each subject's remote folder into Common.allSubjectPaths, whose first entry per subject is the
 * listing time; in this class that map is touched under the lock on the Common class.
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Subjects extends AppCompatActivity
{
    private AdView mAdView;
    ListView androidListView;
    /**
     * Most recently started SubjectPathsTask; static so the static getCdma2 and
     * updateFileListWhenSubjectDelete can replace it. Each launch site assigns a new task here,
     * and only updateFileListWhenSubjectDelete cancels the previous one first.
     */
    public static SubjectPathsTask task;
    /**
     * message is set to empty in setViews and is not assigned anywhere else in this class;
     * enableChecker builds its dialog text from it.
     */
    String currentVersion,latestVersion,message;
    /**
     * Remote storage client shared by both tasks and recurFile; each task run rebuilds it from
     * Common.cdma before listing, so recurFile depends on a task having set it.
     */
    private static DbxClientV2 mDbx;
    private  ListView mDrawerList;
    private  DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mToggle;
    ArrayList<String> subjectsList;
    Menu gMenu;
    Dialog dialog;
    /**
     * True from onStop until the next onResume; getLatestVersion reads it to decide whether the
     * activity is in the background and must be relaunched to show the update dialog.
     */
    boolean change;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjects);
        // After the activity is recreated, the static Common fields may be empty, so the state
        // written by onSaveInstanceState is restored and the preferences and database connection
        // are reopened.
        if(savedInstanceState!=null)
        {
            Common.pathLink=savedInstanceState.getString("pathLink");
            Common.cdma=savedInstanceState.getString("");
            Common.sharedPreferences=getSharedPreferences("",MODE_PRIVATE);
            Common.startDatabase();
        }
        // A setup failure is printed and swallowed so the drawer toggle below is still set up.
        try {

            setViews();

        } catch (Exception e) {
            e.printStackTrace();
        }

        mDrawerLayout=findViewById(R.id.drawer_layout);
        // The toggle links the action bar home button to the drawer; onOptionsItemSelected passes
        // items to it first, and syncState matches the icon to the drawer's current state.
        mToggle=new ActionBarDrawerToggle(this,mDrawerLayout,R.string.drawer_open,R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();
    }

    /**
     * One-time setup from onCreate: resets the shared base path, token and notification id, loads
     * the subject list, then starts the announcement, VPN, notification and ad work. subjectsList
     * must be created before getSubject runs, and the base path must be set before any path is
     * built from it.
     */
    public void setViews()
    {
        message="";
        alertDialog=new SpotsDialog.Builder().setContext(this).build();
        alertDialog.setMessage("Loading");
        alertDialog.setCancelable(false);
        Common.sharedPreferences=getSharedPreferences("",MODE_PRIVATE);
        // For a college X this gives Colleges/X/Subjects3; clicking a subject appends the subject
        // name to it.
        Common.pathLink="Colleges"+"/"+Common.college+"/Subjects3";
        // An empty token makes onResume fetch it through getCdma before any task runs.
        Common.cdma="";
        Common.startDatabase();
        task=new Subjects.SubjectPathsTask();
        Common.nextNotificationId=0;
        mDrawerList=findViewById(R.id.left_drawer);
        subjectsList=new ArrayList<>();
        change=false;
        getSubject();
        getAnnouncementsCount();
        checkVPNInternet();
        clearNotification();
        setAdView();
        // Set when getLatestVersion relaunched this activity from the background, so the update
        // dialog is shown straight away.
        if(getIntent().getBooleanExtra("Update",false))
        {
            updateApp();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString("pathLink",Common.pathLink);
        bundle.putString("",Common.cdma);
        super.onSaveInstanceState(bundle);
    }
    /**
     * Runs after onCreate and on every return to this screen. It resets the base path because a
     * list click extended it, rechecks the installer, version and connectivity, rebuilds the
     * drawer, and then starts the tasks: directly if the token is known, or through getCdma, which
     * starts them once the token arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        setListView();
        change=false;
        Common.pathLink="Colleges"+"/"+Common.college+"/Subjects3";
        enableChecker();

        // A relaunched instance carrying Update already shows the dialog from setViews, so the
        // version check is skipped.
        if(!getIntent().getBooleanExtra("Update",false))
        {
            getLatestVersion();
        }

        checkInternet();
        setSideNavigationView();
        if(!Common.cdma.equals(""))
        {
            new Subjects.OutdatedFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            task=new Subjects.SubjectPathsTask();
            // The task gets its own copy of the subject list, so the main thread can edit
            // Common.userSubjectsList while the task runs.
            task.userSubjectsListCopy=(ArrayList<String>)Common.userSubjectsList.clone();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            getCdma();
        }
    }
    /**
     * Loads the allowed installer list from preferences and reports a non-store install to the
     * database once. It then shows a non-cancelable update dialog if the installer matches none of
     * the stored entries after index 0.
     */
    public void enableChecker()
    {
        try{
            // The default is a serialized empty list, so a missing key yields an empty list rather
            // than null.
            Common.latestInstaller=(ArrayList<String>)ObjectSerializer.deserialize(Common.sharedPreferences.getString("latestInstaller", ObjectSerializer.serialize(new ArrayList<String>())));
            String installer= getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());

            boolean check=true;
            // An installer name that is null or lacks "vending" is reported once; writtenInstaller
            // is persisted so later launches skip the report.
            if(!Common.writtenInstaller && (installer==null || !(installer.contains("vending"))))
            {
                // The report joins model, manufacturer, device id and installer name with @
                // separators.
                String details=Build.MODEL+"@"+Build.MANUFACTURER+"@"+ Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID)+"@"+installer;
                Common.databaseReference.child("Duplicate Users/"+Common.phoneNumber).setValue(details);
                Common.writtenInstaller=true;
                Common.sharedPreferences.edit().putBoolean("writtenInstaller",Common.writtenInstaller).apply();
            }

            // check starts true, so a list with zero or one entry passes. Index 0 is skipped;
            // otherwise check ends true only when some entry is a substring of the installer name.
            // For example, installer "x.vending" against ["", "vending"] matches at i=1, while a
            // null installer matches nothing.
            for(int i=1;i<Common.latestInstaller.size();i++)
            {
                check=true;
                if(installer!=null && Common.latestInstaller.get(i)!=null && (installer.contains(Common.latestInstaller.get(i))))
                {
                    check=true;
                    break;
                }
                else
                {
                    check=false;
                }
            }

            // The dialog button opens the store listing, and a fresh installer list is requested
            // so the next check uses server data.
            if(!check)
            {
                Toast.makeText(getApplicationContext(),installer+"",Toast.LENGTH_SHORT).show();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // each character of the stored message is shifted up by one
                String decoded="";
                for(int i=0;i<message.length();i++)
                {
                    decoded+=(char)(message.charAt(i)+1);
                }
                builder.setMessage(decoded);
                builder.setTitle("Update");
                builder.setCancelable(false);
                builder.setPositiveButton("Update",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tellelix.pms")));
                    }
                });
                AlertDialog alertDialog=builder.create();
                alertDialog.show();
                getLatestInstaller();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the activity as in the background for the version callback in getLatestVersion.
        change=true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opening a subject appends its name to Common.pathLink (Colleges/X/Subjects3 becomes
     * Colleges/X/Subjects3/<subject>) before SelectPage starts; onResume resets the path on
     * return.
     */
    public void listViewClickListener(ListView view)
    {

        view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent=new Intent(getApplicationContext(),SelectPage.class);
                Common.pathLink=Common.pathLink+"/"+subjectsList.get(position);
                Common.subject=subjectsList.get(position);
                startActivity(intent);
            }
        });

    }
    /**
     * Each entry must contain a hyphen. The text before the first hyphen becomes the code and the
     * text between the first and second hyphen becomes the name, so "CS101 - Algorithms" gives
     * CS101 and Algorithms. An entry without a hyphen throws ArrayIndexOutOfBoundsException.
     */
    public void setListView()
    {
        List<HashMap<String, String >> aList = new ArrayList<>();
        for(int i=0;i<subjectsList.size();i++)
        {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("listview_course_code", subjectsList.get(i).split("-")[0].trim());
            hm.put("listview_course_name",subjectsList.get(i).split("-")[1].trim());
            // Drawable ids are stored as strings because SimpleAdapter binds only string values
            // and turns numeric strings into image resources.
            hm.put("listview_image", Integer.toString(R.drawable.folder));
            hm.put("listview_delete_image", Integer.toString(R.drawable.delete));
            aList.add(hm);
        }


        String[] from = { "listview_image", "listview_course_code","listview_course_name","listview_delete_image" };
        int[] to = {R.id.listview_image,R.id.listview_course_code,R.id.listview_course_name,R.id.listview_delete_image};

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, aList, R.layout.activity_subject_list_view, from, to);
        androidListView = findViewById(R.id.subject_list_view);
        androidListView.setAdapter(simpleAdapter);
        // The click listener is reattached each time because a new adapter and list setup are
        // built on every call.
        listViewClickListener(androidListView);

    }
    /**
     * Sorts Common.userSubjectsList in place and then makes subjectsList that same object. Later
     * edits to Common.userSubjectsList, such as deleteSubject, therefore show up in the list, and
     * row positions match its indexes.
     */
    public void getSubject()
    {
        subjectsList.clear();
        Collections.sort(Common.userSubjectsList);
        subjectsList= Common.userSubjectsList;

        setListView();
    }
    public void updateSubject(View v)
    {
        startActivity(new Intent(getApplicationContext(),UpdateSubjects.class));
    }
    /**
     * Called from each row's delete button: finds the row position from the button's parent and
     * deletes every stored file whose decoded name contains the subject. It then removes the
     * subject's cached paths and the subject itself, persists the change and redraws.
     */
    public void deleteSubject(View v)
    {
        View parentRow = (View) v.getParent();
        int position = androidListView.getPositionForView(parentRow);
        String[] fileNames=getApplicationContext().getFilesDir().list();
        for(int i=0;i<fileNames.length;i++)
        {
            // Stored names use @ in place of /, so they are turned back before decoding and
            // compared by substring.
            if(SelectPage.decodeFileName(fileNames[i].replace("@","/")).contains(Common.userSubjectsList.get(position)))
            {
                deleteFile(fileNames[i]);
            }
        }
        // The lock on Common guards allSubjectPaths against the background SubjectPathsTask
        // editing it at the same time.
        synchronized (Common.class) {
            Common.allSubjectPaths.remove(Common.userSubjectsList.get(position));
        }
        Common.userSubjectsList.remove(position);
        Common.updateAllSubjectPaths();
        Common.updateDatabase();
        setListView();
    }

    public void contribute(View v)
    {
        startActivity(new Intent(getApplicationContext(),ContributeUs.class));
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kept so the asynchronous announcement callback can change the announcements item later.
        this.gMenu=menu;
        getMenuInflater().inflate(R.menu.menu_main,menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item){
        if(mToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        switch (item.getItemId())
        {
            case R.id.announcements:
                startActivity(new Intent(getApplicationContext(),Announcements.class));
                MenuItem announcementsItem=gMenu.findItem(R.id.announcements);
                announcementsItem.setIcon(R.drawable.notification);
                announcementsItem.setTitle("New Message");
                return true;
            case R.id.reportBug:
                mailIntent("Report Bug/Issue","Name : \nPhone Number : \nSubject : \nUnit : \nTopic Name : \nBug : ");
                return true;
            case R.id.myProfile:
                startActivity(new Intent(getApplicationContext(),MyProfile.class));
                return true;
            // Marks the user as logged out on the server, clears shared state and starts
            // MainActivity in a new cleared task, so no earlier screen stays in the back stack.
            case R.id.logout:
                Common.databaseReference.child("All Users").child(Common.phoneNumber).child("loggedIn").setValue("0");
                Common.reset();
                Intent intent=new Intent(getApplicationContext(),MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void mailIntent(String subject,String body)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // Subject and body are prefilled, and setPackage limits the send intent to one mail app
        // package.
        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{ "" });
        intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        intent.putExtra(Intent.EXTRA_TEXT,body);

        intent.setType("text/html");
        intent.setPackage("com.google.android.gm");

        startActivity(Intent.createChooser(intent, "Send mail"));
    }

    /**
     * Reads the course's announcement count once. When it differs from Common.noOfAnnouncements,
     * the menu item is marked "New Message" and the stored count is updated. A permission-denied
     * error is handled as a banned account.
     */
    public void getAnnouncementsCount()
    {
        Common.databaseReference.child("Colleges/"+Common.college+"/Courses/"+Common.course+"/AnnouncementsCount").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The database returns whole numbers as Long, so the cast works for a numeric
                // value; a missing value unboxes null and throws.
                long announcementsCount=(long)dataSnapshot.getValue();
                if(announcementsCount!= Common.noOfAnnouncements)
                {
                    MenuItem item=gMenu.findItem(R.id.announcements);
                    item.setIcon(null);
                    item.setTitle("New Message");
                    // The long is narrowed through its string form, so a count above
                    // Integer.MAX_VALUE throws NumberFormatException.
                    Common.noOfAnnouncements=Integer.parseInt(announcementsCount+"");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(),"Error Getting Messages Count",Toast.LENGTH_SHORT).show();

                if(databaseError.getCode()==DatabaseError.PERMISSION_DENIED)
                {
                    accountBanned();
                }
            }
        });
    }

    /**
     * Clears shared state, deletes every file in the app's internal files directory and shows a
     * non-cancelable notice.
     */
    public void accountBanned()
    {
        Common.reset();
        String[] files=getApplicationContext().getFilesDir().list();
        for(int i=0;i<files.length;i++)
        {
            File file=new File(getApplicationContext().getFilesDir(),files[i]);
            file.delete();
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("Your Account has been banned because of some security reasons.Contact us at support@mail.example for more explaination");
        builder.setTitle("Account Banned");
        builder.setCancelable(false);
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        android.app.AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * If the package lookup fails, packageInfo stays null and reading versionName throws.
     */
    private void getCurrentVersion()
    {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        currentVersion = packageInfo.versionName;
    }

    public void updateApp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("A New Version Of The App Is Available. Update To Continue Using The Service");
        builder.setTitle("Update");
        builder.setCancelable(false);
        builder.setPositiveButton("Update",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tellelix.pms")));
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * Reads the last check time from preferences; it defaults to the epoch, so a first run checks.
     * After more than six hours it fetches the server version. A mismatch other than "0" shows the
     * update dialog, or relaunches this activity with Update=true when it is stopped. The check
     * time is saved only on a match, so a pending update is checked again on each resume.
     */
    public void getLatestVersion()
    {
        try {
            // The stored string comes from Date.toString, and this pattern is used to read it
            // back.
            Common.lastUpdated = new SimpleDateFormat("EEE MMM dd hh:mm:ss z yyyy").parse(Common.sharedPreferences.getString("lastUpdated", new Date(0).toString()));
            Date date=new Date();
            long time=date.getTime()-(Common.lastUpdated).getTime();
            // check at most once every six hours
            if(time>1000*60*60*6)
            {
                Common.databaseReference.child("Latest Version").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        latestVersion = dataSnapshot.getValue().toString();
                        getCurrentVersion();
                        if (!currentVersion.equals(latestVersion) && !latestVersion.equals("0"))
                        {
                            if (change==true)
                            {
                                Intent i=new Intent(getApplicationContext(),Subjects.class);
                                i.putExtra("Update",true);
                                startActivity(i);
                            }
                            else {
                                updateApp();
                            }
                        } else
                        {
                            Common.lastUpdated.setTime(date.getTime());
                            Common.sharedPreferences.edit().putString("lastUpdated", Common.lastUpdated.toString()).apply();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The installer list is refreshed on the same six-hour schedule as the version.
                getLatestInstaller();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the BlockedAps list and caches it serialized in preferences under blockedAps. It is
     * started from OutdatedFilesTask's background thread, and the stored copy is replaced only
     * when the data arrives.
     */
    public void getLatestBlockedAps()
    {
        Common.databaseReference.child("BlockedAps").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Common.blockedAps=(ArrayList<String>)dataSnapshot.getValue();
                try {
                    Common.sharedPreferences.edit().putString("blockedAps", ObjectSerializer.serialize(Common.blockedAps)).apply();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
    }
    /**
     * Fetches the allowed installer list and caches it serialized under latestInstaller, which
     * enableChecker reads on the next resume.
     */
    public void getLatestInstaller()
    {
        Common.databaseReference.child("LatestInstaller").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Common.latestInstaller=(ArrayList<String>)dataSnapshot.getValue();
                try {
                    Common.sharedPreferences.edit().putString("latestInstaller", ObjectSerializer.serialize(Common.latestInstaller)).apply();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Fetches the storage token once and starts both background tasks, in the same sequence
     * onResume uses when the token is already known.
     */
    public void getCdma()
    {
        Common.databaseReference.child("cdma").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                System.out.println("Nimagn");

                Common.cdma=dataSnapshot.getValue().toString();
                new Subjects.OutdatedFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                task=new Subjects.SubjectPathsTask();
                task.userSubjectsListCopy=(ArrayList<String>)Common.userSubjectsList.clone();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the drawer from Common.recentFileList and removes entries whose local file no longer
     * exists; after a removal, i-- keeps the loop on the element that moved into slot i. Any
     * failure is printed and the drawer is left as it was.
     */
    public void setSideNavigationView()
    {
        String[] from;
        int[] to;
        try{
            List<HashMap<String, String >> aList = new ArrayList<>();

            for(int i=0;i<Common.recentFileList.size();i++)
            {
                // The local name is the path with / turned into @ and then encoded, matching how
                // files are stored.
                File file=new File(getApplicationContext().getFilesDir(), SelectPage.encodeFileName( Common.recentFileList.get(i).replace('/','@')));
                if(!file.exists())
                {
                    Common.recentFileList.remove(i);
                    i--;
                }
                else
                {
                    HashMap<String, String> hm = new HashMap<>();
                    String[] splitter = Common.recentFileList.get(i).split("/");
                    try {
                        hm.put("listview_course_code", splitter[3].substring(0,splitter[3].indexOf('-')));
                        hm.put("listview_file_name", splitter[splitter.length-1].substring(splitter[splitter.length-1].indexOf(' ') + 1).trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    aList.add(hm);
                }

            }

            from = new String[]{"listview_course_code", "listview_file_name"};
            to= new int[] { R.id.listview_course_code, R.id.listview_file_name};

            SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), aList, R.layout.side_navigation_view_list, from, to);
            mDrawerList=findViewById(R.id.left_drawer);
            mDrawerList.setAdapter(simpleAdapter);
            sideViewClickListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sideViewClickListener()
    {
        AdapterView.OnItemClickListener clickListener=(parent, view, position, id) ->
        {
            Intent intent=new Intent(getApplicationContext(),DisplayTopic.class);
            // The row position indexes recentFileList directly, and segment 3 of the path becomes
            // the current subject.
            Common.subject=Common.recentFileList.get(position).split("/")[3];
            intent.putExtra("path",Common.recentFileList.get(position));
            startActivity(intent);
            mDrawerLayout.closeDrawer(Gravity.START,false);
        };

        mDrawerList.setOnItemClickListener(clickListener);
    }

    public void clearNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        manager.cancelAll();
    }

    public void checkInternet()
    {

        // While still offline, the dialog button calls checkInternet again, which opens a new
        // dialog; the loop ends once a connection exists.
        if(!Common.isInternetConnection(getApplicationContext()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You Are Not Connected To Internet. Please Connect And Click OK.");
            builder.setTitle("Update");
            builder.setCancelable(false);
            builder.setPositiveButton("",new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    checkInternet();
                }
            });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }
    }
    public void checkVPNInternet()
    {
        // Same retry loop as checkInternet: the button checks again and reopens the dialog while a
        // VPN is active.
        if(Common.checkVPN(getApplicationContext()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please Turn Off The VPN to Continue Using The App.");
            builder.setTitle("Update");
            builder.setCancelable(false);
            builder.setPositiveButton("",new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    checkVPNInternet();
                }
            });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }
    }

    /**
     * Recursively lists a remote folder with the static mDbx client and appends each file and
     * folder path to the given list, following the cursor until no pages remain. It returns 1 for
     * a complete listing and 0 on any failure; entries added before a failure stay in the list.
     */
    public static int recurFile(String pathLink,ArrayList<String> userSubjectListCopy)
    {
        try{
            ListFolderResult result = mDbx.files().listFolderBuilder(pathLink).withRecursive(true).withIncludeDeleted(false).start();
            while (result!=null)
            {
                for (Metadata metadata : result.getEntries())
                {
                    if (metadata instanceof FileMetadata || metadata instanceof FolderMetadata)
                    {
                        // Only the first slash is removed, so /Colleges/X/Subjects3/S/a.pdf
                        // becomes Colleges/X/Subjects3/S/a.pdf.
                        userSubjectListCopy.add(metadata.getPathDisplay().replaceFirst("/",""));
                    }
                }
                if (!result.getHasMore())
                {
                    break;
                }
                try
                {
                    result = mDbx.files().listFolderContinue(result.getCursor());
                }
                catch (DbxException e)
                {
                    return 0;
                }
            }
        }
        catch (Exception e)
        {
            return 0;
        }
        return 1;
    }
    private class OutdatedFilesTask extends AsyncTask<Void, Void, Void>
    {
        public OutdatedFilesTask()
        {
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                // Uses the same six-hour gate as the version check, with its own lastDeleted
                // timestamp.
                Common.lastDeleted=new SimpleDateFormat("EEE MMM dd hh:mm:ss z yyyy").parse(Common.sharedPreferences.getString("lastDeleted",new Date(0).toString()));
                Date date=new Date();
                long time=date.getTime()-(Common.lastDeleted).getTime();

                if(time>1000*60*60*6) {
                    DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                    mDbx = new DbxClientV2(config, Common.cdma);
                    File file;
                    String[] fileNameList = getApplicationContext().getFilesDir().list();
                    for (int i = 0; i < fileNameList.length; i++) {
                        file = new File(getApplicationContext().getFilesDir(), fileNameList[i]);
                        long fileModTime = file.lastModified();
                        try {
                            // drop local copies that are older than the server version
                            Metadata fileMetaData = mDbx.files().getMetadata("/" + SelectPage.decodeFileName(fileNameList[i].replace("@","/")));
                            if (((FileMetadata) fileMetaData).getServerModified().getTime() > fileModTime) {
                                file.delete();
                                // After a deletion, the subject's cached listing is marked stale
                                // so it is listed again.
                                updateFileListWhenSubjectDelete(file.getPath());
                            }
                        } catch (DbxException e) {
                            // If the remote lookup fails, the local file is kept, but the
                            // subject's listing is still marked stale.
                            updateFileListWhenSubjectDelete(file.getPath());
                        }
                    }
                    getLatestBlockedAps();
                    Common.updateAdCountInServer();
                    // The timestamp is saved only after the full pass, so an interrupted run
                    // repeats on the next resume.
                    Common.lastDeleted.setTime(date.getTime());
                    Common.sharedPreferences.edit().putString("lastDeleted",Common.lastDeleted.toString()).apply();
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
        }
    }

    public void updateFileListWhenSubjectDelete(String path)
    {
        // Removes the app's files directory and the base path, which leaves <subject>/..., and the
        // first segment is the subject. A path with no slash left throws
        // StringIndexOutOfBoundsException.
        path=path.replace("@","/").replace("/data/user/0/com.tellelix.pms/files/Colleges"+"/"+Common.college+"/Subjects3/","");
        String subject=path.substring(0,path.indexOf("/"));
        synchronized (Common.class) {
            if(Common.allSubjectPaths.containsKey(subject))
            {
                ArrayList<String> pathList=Common.allSubjectPaths.get(subject);
                // push the stored timestamp back so the subject is listed again
                long time=Long.parseLong(pathList.get(0));
                // This makes the listing time six hours earlier. A subject listed one hour ago now
                // appears seven hours old, so the next task run lists it again.
                time-=1000*60*60*6;
                pathList.remove(0);
                pathList.add(0,String.valueOf(time));
                Common.allSubjectPaths.put(subject,pathList);
                // The previous task is cancelled and a new one starts with a fresh list copy, so
                // the changed time is picked up.
                if(Subjects.task!=null)
                {
                    Subjects.task.cancel(true);
                }
                Subjects.task=new Subjects.SubjectPathsTask();
                task.userSubjectsListCopy=(ArrayList<String>)Common.userSubjectsList.clone();
                Subjects.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
                return;
        }
        // The map is persisted after the lock is released.
        Common.updateAllSubjectPaths();
    }
    /**
     * Refreshes Common.allSubjectPaths for the subjects in userSubjectsListCopy, which the
     * launcher must set before execute. Without a token it calls getCdma2, which fetches the token
     * and starts a new task.
     */
    public static class SubjectPathsTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<String> userSubjectsListCopy;
        public SubjectPathsTask() {}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(Common.cdma.equals(""))
            {
                getCdma2();
            }
            else
            {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                mDbx = new DbxClientV2(config, Common.cdma);
                String pathLink="Colleges"+"/"+Common.college+"/Subjects3";
                // Other tasks and the main thread change the shared map too, so each use of it
                // holds the lock on Common; the listing itself runs outside it.
                synchronized (Common.class) {
                    // Iterates over a copy of the keys so removals don't disturb the loop;
                    // subjects the user no longer has are dropped.
                    List<String> keys=new ArrayList<>(Common.allSubjectPaths.keySet());
                    for(int i=0;i<keys.size();i++)
                    {
                        if(!userSubjectsListCopy.contains(keys.get(i)))
                        {
                            Common.allSubjectPaths.remove(keys.get(i));
                        }
                    }
                }
                Common.updateAllSubjectPaths();
                ArrayList<String> listCopy = new ArrayList<>();
                for (int i = 0; i < userSubjectsListCopy.size(); i++)
                {
                    // The remote path needs a leading slash, which recurFile strips again from
                    // each result.
                    String tempPath = "/" + pathLink + "/" + userSubjectsListCopy.get(i);
                    long timeInMillisecond=0;
                    synchronized (Common.class) {
                        if(Common.allSubjectPaths.containsKey(userSubjectsListCopy.get(i)))
                        {
                            ArrayList<String> subjectPaths=Common.allSubjectPaths.get(userSubjectsListCopy.get(i));
                            timeInMillisecond=Long.parseLong(subjectPaths.get(0));
                        }
                    }
                    // A subject is listed again when it has no entry (time 0) or its entry is
                    // older than six hours; for example, seven hours gives 25,200,000 >
                    // 21,600,000.
                    if ((timeInMillisecond==0) || ((new Date().getTime() - timeInMillisecond) > 1000*60*60*6) )
                    {
                        int value= recurFile(tempPath, listCopy);
                        // Index 0 holds the listing time in ms as a string, with the paths after
                        // it; the staleness test and updateFileListWhenSubjectDelete read that
                        // index.
                        listCopy.add(0,String.valueOf((new Date()).getTime()));
                        if (value == 1)
                        {
                            synchronized (Common.class) {
                                // A clone is stored because listCopy is cleared and reused for the
                                // next subject.
                                Common.allSubjectPaths.put(userSubjectsListCopy.get(i), (ArrayList<String>)listCopy.clone());
                            }
                            Common.updateAllSubjectPaths();
                        }
                        // Cleared whether or not the listing worked, so the next subject starts empty.
                        listCopy.clear();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            super.onPostExecute(result);
        }
    }
    /**
     * Static so the static task can call it: once the token arrives it starts a new
     * SubjectPathsTask with a fresh copy of the subject list.
     */
    public static void getCdma2()
    {
        Common.databaseReference.child("cdma").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                Common.cdma=dataSnapshot.getValue().toString();
                task=new Subjects.SubjectPathsTask();
                task.userSubjectsListCopy=(ArrayList<String>)Common.userSubjectsList.clone();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
    }

    public void setAdView()
    {
        mAdView=findViewById(R.id.adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Failed ad loads are counted by AdFailureCounter in Common.totalAdCountError.
        mAdView.setAdListener(new AdFailureCounter(this));
    }
}
