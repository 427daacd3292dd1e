/*
 * Launch screen that initializes Firebase and the shared Common state, records whether the device
 * is rooted, and clears cached data on the first run. It then opens Subjects when Common.loggedIn
 * is "2" and StartLoginButton otherwise, finishing itself in both cases. The setup runs on a
 * background thread after a 50 ms sleep.
 */
package com.tellelix.pms;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.tellelix.pms.CreateAccount.StartLoginButton;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setView sits in finally, so it runs even if the sleep is interrupted. It runs on this
        // background thread, not on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    super.run();
                    sleep(50);
                } catch (Exception e) {

                } finally {
                    setView();
                }
            }
        };
        thread.start();
        getSupportActionBar().hide();

    }

    public void setView() {
        FirebaseApp.initializeApp(this);
        Common.sharedPreferences=getSharedPreferences("",MODE_PRIVATE);
        Common.userSubjectsList = new ArrayList<>();
        mAuth=FirebaseAuth.getInstance();
        isRoot();
        Common.startDatabase();
        firstTimeDownload();
        // "2" is the logged-in value that startLogin also checks. Reloading refreshes the current
        // Firebase user; any exception, including one from a missing user, is ignored.
        if(Common.loggedIn.equals("2")){
           try{
               mAuth.getCurrentUser().reload();
           }
           catch (Exception e){
           }
        }
        startLogin();

    }

    public void startLogin(){
        if(Common.loggedIn.equals("2")){
            startActivity(new Intent(this, Subjects.class));
            finish();
        }
        else{
            startActivity(new Intent(this, StartLoginButton.class));
            finish();
        }
    }

    public void isRoot(){
        // The root check result is kept in Common and also saved in preferences under "isRoot".
        Common.isRoot = new RootBeer(getApplicationContext()).isRootedWithoutBusyBoxCheck();
        Common.sharedPreferences.edit().putBoolean("isRoot",Common.isRoot).apply();
    }

    public void firstTimeDownload(){
        // Runs only while the preference is "0". It is set to "1" at the end, so the clearing
        // happens once.
        if(Common.firstTimeDownload.equals("0")) {
            boolean indian;
            try{indian = mAuth.getCurrentUser().getPhoneNumber().contains("+91");}
            catch (Exception e0){indian=false;}

            Common.allSubjectPaths.clear();
            Common.recentFileList.clear();
            Common.subject="";
            Common.pathLink="";
            Common.cdma="";
            Common.noOfAnnouncements=0;
            Common.updateDatabase();
            Common.updateAllSubjectPaths();

            // Deletes each entry in the app's files directory. File.delete does not remove a
            // directory that still has contents.
            String files[] = getApplicationContext().getFilesDir().list();

            for(int i=0;i<files.length;i++){
                new File(getApplicationContext().getFilesDir(),files[i]).delete();
            }

            // Clearing these fields sets Common.loggedIn to "0", so startLogin, which reads it
            // next, opens StartLoginButton. This happens for the two listed numbers, or when the
            // user's phone number lacks "+91" or could not be read.
            if(Common.phoneNumber.equals("+910000000001") || Common.phoneNumber.equals("+910000000002") || !indian){
                Common.loggedIn = "0";
                Common.college = "";
                Common.phoneNumber = "";
                Common.course = "";
            }

            Common.sharedPreferences.edit().putString("firstTimeDownload","1").apply();
        }
    }


}
