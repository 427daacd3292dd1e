/*
 * Holds the app's shared state in static fields, keeps part of it in SharedPreferences, and offers
 * connectivity checks. startDatabase must run after sharedPreferences is assigned: it reads saved
 * values, fills defaults and creates the database reference, and later methods dereference those
 * fields. updateDatabase, updateAdCount and updateAllSubjectPaths write values back under the same
 * keys that startDatabase reads. updateAdCount folds the ad loads counted in adCount into the
 * per-subject adCounts map. updateAdCountInServer pushes each pending total to the server and
 * drops it once committed.
 */
package com.tellelix.pms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Common extends AppCompatActivity {

    /**
     * Callers assign this before startDatabase, which reads every saved value from it.
     */
    public static SharedPreferences sharedPreferences;
    static DatabaseReference databaseReference;
    static ArrayList<String> userSubjectsList;
    static int noOfAnnouncements;
    static HashMap<String, ArrayList<String>> allSubjectPaths;
    static Date lastUpdated, lastDeleted;
    public static String loggedIn;
    public static String phoneNumber;
    public static String college;
    static Integer nextNotificationId;
    public static String course;
    public static String subject;
    public static String cdma;
    public static String pathLink;
    static ArrayList<String> recentFileList;
    static ArrayList<String> downloadingList;
    static ArrayList<String> tempSubjectPaths;
    static ArrayList<String> visitedPaths;
    static Context context;
    static Boolean isRoot;
    public static String firstTimeDownload;
    /**
     * Ad loads since the last startDatabase call, which resets it to zero; updateAdCount adds it
     * onto the current subject.
     */
    static long adCount;
    static long totalAdCountError;
    static long totalNetworkError;

    static ArrayList<String> latestInstaller;
    static Boolean writtenInstaller;
    /**
     * Pending ad totals per subject not yet sent to the server, saved under the "adCounts" key.
     */
    static HashMap<String, Long> adCounts;
    static ArrayList<String> blockedAps;

    public static void updateDatabase() {
        try {
            // Each line opens its own editor and applies it asynchronously. All seven writes share
            // one try, so a serialization failure on either list skips every write after it.
            sharedPreferences.edit().putString("userSubjectsList", ObjectSerializer.serialize(userSubjectsList)).apply();
            sharedPreferences.edit().putString("recentFileList", ObjectSerializer.serialize(recentFileList)).apply();
            sharedPreferences.edit().putInt("noOfAnnouncements", noOfAnnouncements).apply();
            sharedPreferences.edit().putString("phoneNumber", phoneNumber).apply();
            sharedPreferences.edit().putString("loggedIn", loggedIn).apply();
            sharedPreferences.edit().putString("college", college).apply();
            sharedPreferences.edit().putString("course", course).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDatabase() {
        try {
            // Absent keys fall back to a serialized empty list or map, so deserialize always gets
            // a string and a first run starts from an empty collection.
            userSubjectsList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString("userSubjectsList", ObjectSerializer.serialize(new ArrayList<String>())));
            recentFileList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString("recentFileList", ObjectSerializer.serialize(new ArrayList<String>())));
            noOfAnnouncements = sharedPreferences.getInt("noOfAnnouncements", 0);
            loggedIn = sharedPreferences.getString("loggedIn", "0");
            phoneNumber = sharedPreferences.getString("phoneNumber", "+910000000000");
            college = sharedPreferences.getString("college", "");
            course = sharedPreferences.getString("course", "");
            isRoot = sharedPreferences.getBoolean("isRoot", false);
            writtenInstaller = sharedPreferences.getBoolean("writtenInstaller", false);
            adCounts = (HashMap<String, Long>) ObjectSerializer.deserialize(sharedPreferences.getString("adCounts", ObjectSerializer.serialize(new HashMap<String, Long>())));
            allSubjectPaths = (HashMap<String, ArrayList<String>>) ObjectSerializer.deserialize(sharedPreferences.getString("allSubjectPaths", ObjectSerializer.serialize(new HashMap<String, ArrayList<String>>())));
            databaseReference = FirebaseDatabase.getInstance().getReference();
            firstTimeDownload = sharedPreferences.getString("firstTimeDownload", "0");
            // The downloading, temp path and visited lists and the three counters are per-run
            // state: they are rebuilt or zeroed on every load and never read from preferences.
            downloadingList = new ArrayList<>();
            tempSubjectPaths = new ArrayList<>();
            visitedPaths = new ArrayList<>();
            totalAdCountError = 0;
            totalNetworkError = 0;
            adCount = 0;
            System.out.println(firstTimeDownload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateAdCount() {
        // Adds this run's adCount onto the stored total for the current subject. With {"Maths"=5},
        // subject "Maths" and adCount 3, the entry becomes 8; an unseen subject starts from 0,
        // giving 3. The whole map is then saved.
        long storedCount;
        if (adCounts.containsKey(subject))
            storedCount = adCounts.get(subject);
        else
            storedCount = 0;
        adCounts.put(subject, storedCount + adCount);
        try {
            sharedPreferences.edit().putString("adCounts", ObjectSerializer.serialize(adCounts)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void updateAdCountInServer() {
            // Keys are copied into a list first, so each callback can find its subject by index
            // while onComplete removes entries from the map itself.
            List<String> adCountsKey = new ArrayList<>(adCounts.keySet());
            System.out.println(adCountsKey);
            for (int i = 0; i < adCountsKey.size(); i++){
                if (databaseReference == null)
                    databaseReference = FirebaseDatabase.getInstance().getReference();
                // A final copy of the loop counter lets the anonymous handler capture it.
                final int index = i;
                // Runs one transaction per subject on its "Total Ads" node. All start at once and
                // complete independently, and each saves the map when it finishes.
                databaseReference.child("Colleges/" + college + "/Courses/" + course + "/Subjects/" + adCountsKey.get(i) + "/Total Ads").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // Only an existing number is increased: a server value of 100 with a
                        // pending 8 becomes 108. The value is read as a long, so the node must
                        // hold a whole number. The transaction may rerun with a fresh server
                        // value, each time adding the same pending count to it. An empty node is
                        // returned unchanged, so its count stays pending.
                        if (mutableData.getValue() != null) {
                            long value = (long) mutableData.getValue();
                            mutableData.setValue(value + adCounts.get(adCountsKey.get(index)));
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        // Once the count is committed into a value the server holds, the subject's
                        // pending count is removed and the map saved again, so it is not sent a
                        // second time. A failed transaction or a missing node keeps it for later.
                        if (databaseError == null && committed && currentData.getValue() != null)
                            adCounts.remove(adCountsKey.get(index));
                        try {
                            sharedPreferences.edit().putString("adCounts", ObjectSerializer.serialize(adCounts)).apply();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
    }

    public static void reset() {
        // Clears login and selection state and persists it through updateDatabase. adCounts,
        // allSubjectPaths and the flags kept only in preferences are left as they are. Both lists
        // must already exist, as startDatabase creates them.
        loggedIn = "0";
        userSubjectsList.clear();
        recentFileList.clear();
        college = "";
        course = "";
        subject = "";
        pathLink = "";
        cdma = "";
        phoneNumber = "";
        noOfAnnouncements = 0;
        updateDatabase();
    }

    /**
     * Holds the lock on Common, as each change to allSubjectPaths does, while the map is
     * serialized. The preferences are written after the lock is released, so callers call this
     * outside their own locked blocks.
     */
    public static void updateAllSubjectPaths() {
        try {
            String serialized;
            synchronized (Common.class) {
                serialized = ObjectSerializer.serialize(allSubjectPaths);
            }
            sharedPreferences.edit().putString("allSubjectPaths", serialized).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isInternetConnection(Context context) {
        // Reports whether the active network uses Wi-Fi, cellular or VPN. Other transports, no
        // active network, or no ConnectivityManager all give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Below API 23 the older NetworkInfo path also requires isConnected. From API 23 on,
            // only the active network's transports are checked.
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.isConnected()
                            && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                            || activeNetworkInfo.getType() == ConnectivityManager.TYPE_VPN);
                }
            } else {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }
        }
        return false;
    }

    public static boolean checkVPN(Context context) {
        // Returns true only when the active network itself carries VPN transport, with the same
        // API 23 split as isInternetConnection.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    return activeNetwork.isConnected()
                            && activeNetwork.getType() == ConnectivityManager.TYPE_VPN;
                }
            } else {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    return cm.getNetworkCapabilities(activeNetwork).hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }
        }
        return false;
    }
}
