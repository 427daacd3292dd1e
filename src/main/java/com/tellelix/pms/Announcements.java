/*
 * Shows the current course's announcements as a list, with a banner ad. onCreate reloads the
 * shared static state from preferences when the activity is rebuilt from saved state. setViews
 * then builds the loading dialog, starts the ad and calls getAnnouncements. That one-time database
 * read fills announcementsList, and only then does setListView turn the list into rows. Ad load
 * results are tallied in counters on Common.
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Announcements extends AppCompatActivity {
    AlertDialog alertDialog;
    ArrayList<String> announcementsList;
    ListView androidListView;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements);
        // When the activity is rebuilt from saved state, the static fields on Common are read back
        // from preferences before anything below reads college or course.
        if (savedInstanceState != null) {
            Common.sharedPreferences = getSharedPreferences("", MODE_PRIVATE);
            Common.startDatabase();
        }
        setViews();
    }

    public void setViews() {
        alertDialog = new SpotsDialog.Builder().setContext(this).build();
        alertDialog.setMessage("Loading");
        setAdView();
        announcementsList = new ArrayList<>();
        getAnnouncements();
    }

    public void setListView() {
        List<Map<String, String>> data = new ArrayList<>();
        // Rows are built in list order, each split at its first '@'. "Exam@Moved to Monday" gives
        // heading "Exam" and description "Moved to Monday". A string with no '@' gives index -1,
        // so the heading is empty and the whole string becomes the description.
        for (int i = 0; i < announcementsList.size(); i++) {
            Map<String, String> datum = new HashMap<>();
            // Each announcement is stored as "heading@description"
            int from = announcementsList.get(i).indexOf('@');
            datum.put("listview_heading", announcementsList.get(i).substring(0, Math.max(from, 0)).trim());
            datum.put("listview_description", announcementsList.get(i).substring(from+1).trim());
            data.add(datum);
        }
        // Keys and view ids pair by position, so each map's heading value lands in
        // R.id.listview_heading and its description in R.id.listview_description.
        String[] from = {"listview_heading", "listview_description"};
        int[] to = {R.id.listview_heading, R.id.listview_description};
        SimpleAdapter adapter = new SimpleAdapter(Announcements.this.getBaseContext(), data, R.layout.activity_announcement_list_view, from, to);
        androidListView = findViewById(R.id.announcements_list_view);
        androidListView.setAdapter(adapter);
    }

    public void getAnnouncements() {
        alertDialog.show();
        // Clearing first keeps a repeated call from appending the same announcements twice.
        announcementsList.clear();
        if (Common.databaseReference == null)
            Common.databaseReference = FirebaseDatabase.getInstance().getReference();
        // Reads the node once rather than listening, so later changes on the server show only
        // after this is called again. Each child value is cast to String.
        Common.databaseReference.child("Colleges/" + Common.college + "/Courses/" + Common.course + "/Announcements").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot fileSnapshot : dataSnapshot.getChildren())
                    announcementsList.add((String) fileSnapshot.getValue());
                Common.updateDatabase();
                setListView();
                alertDialog.cancel();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                alertDialog.cancel();
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setAdView() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Successful loads and failures are counted on Common, and updateAdCount later adds
        // adCount to the current subject's total.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Common.adCount++;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Common.totalAdCountError++;
            }
        });
    }
}
