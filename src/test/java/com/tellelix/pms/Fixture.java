package com.tellelix.pms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the tests share: the stand-ins' data, a signed-in user's preferences, and waiting. */
final class Fixture {
    static final String COLLEGE = "Alpha College";
    static final String COURSE = "CSE";
    static final String PHONE = "+919876543210";
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /** A college with one course, two subjects, announcements and the values Subjects reads. */
    static final String DATA = "{'Colleges':{'CollegesList':{'Alpha College':['CSE','ECE'],'Beta College':['ME']},"
            + "'Alpha College':{'Courses':{'CSE':{'Free Time Period':30,'AnnouncementsCount':2,"
            + "'Announcements':{'a1':'Exam @ Room 4','a2':'Holiday@Friday'},"
            + "'Subjects':{'CS101-Programming':{'Total Ads':5},'CS102-Networks':{'Total Ads':1},'MA101-Maths':{'Total Ads':0}}}},"
            + "'Subjects3':{'CS101-Programming':{'Unit 1':{'f0':'01 Intro.pptx','Part A':{'f0':'02 Loops.pptx'}},'f1':'03 Notes.pptx'}}}},"
            + "'LatestInstaller':['com.android.vending'],'Latest Version':'3.33','cdma':'token-1'}";

    static File database;
    static File bucket;

    /** Points the stand-in database at a fresh file holding json (' for "), and storage at a fresh folder. */
    static File data(String json) throws IOException {
        database = File.createTempFile("pms-db", ".json");
        Files.write(database.toPath(), json.replace('\'', '"').getBytes());
        System.setProperty("firebase.database.file", database.getPath());
        bucket = Files.createTempDirectory("bucket").toFile();
        System.setProperty("firebase.storage.dir", bucket.getPath());
        System.clearProperty("firebase.database.rules");
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return database;
    }

    static String saved() throws IOException {
        return new String(Files.readAllBytes(database.toPath())).replaceAll("\\s", "");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences of a signed-in user of COLLEGE/COURSE with these subjects. */
    static void signedIn(String... subjects) throws IOException {
        prefs().edit()
                .putString("loggedIn", "2").putString("firstTimeDownload", "1")
                .putString("phoneNumber", PHONE).putString("college", COLLEGE).putString("course", COURSE)
                .putString("userSubjectsList", ObjectSerializer.serialize(new ArrayList<>(Arrays.asList(subjects))))
                .commit();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("", Context.MODE_PRIVATE);
    }

    /** Clicks the first view showing text. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(context(), activity));
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** Runs what the main looper has due within the next second (the stand-in database answers after 100 ms). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, while background work goes on (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The activity that activity started last, or null. */
    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
