/*
 * Drives the Subjects home screen under Robolectric: listing and opening subjects, menu
 * navigation, announcement read state, deleting a subject with its stored files and cached tree,
 * network and VPN dialogs, a ban after a refused database read, the version check, logout, and
 * merging ad counts into server totals. Each test first sets the database content and the
 * signed-in subjects through Fixture. It then starts the screen and asserts on views, recorded
 * intents, dialogs, preferences and the saved database text. shown and stored are shared with the
 * other test classes: shown renders a list as the user reads it, and stored writes a PDF-headed
 * file where FilesTest.local places it.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class SubjectsTest {
    /**
     * Used both as a stored file and as a recent-file entry.
     */
    static final String NOTES = "Colleges/Alpha College/Subjects3/CS101-Programming/Unit 1/01 Intro.pptx";

    /** The rows of a list as the user reads them: each row's texts joined by ' ', rows by '|'. */
    static String shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row fresh from the adapter with no recycled view, so rows that are off
            // screen count too and the result doesn't depend on layout.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            // Only direct TextView children are read, and anything nested deeper is skipped. Empty
            // texts still take a slot, which is why an announcement without '@' later shows as "
            // Fees due".
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView) texts.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(String.join(" ", texts));
        }
        return String.join("|", rows);
    }

    /** A stored copy of the file at path, as SelectPage names it. */
    static File stored(String path) throws Exception {
        File file = FilesTest.local(path);
        // Writes only the five-byte %PDF- header that PDFView.isPdf checks for.
        Files.write(file.toPath(), "%PDF-".getBytes());
        return file;
    }

    @Test
    public void homeListsTheSubjectsAndOpensTheOtherScreens() throws Exception {
        Fixture.data(Fixture.DATA);
        // MA101 is signed in first, yet the list must read CS101 then MA101.
        Fixture.signedIn("MA101-Maths", "CS101-Programming");
        Subjects home = Fixture.start(Subjects.class);
        ListView list = home.findViewById(R.id.subject_list_view);
        assertEquals("CS101 Programming|MA101 Maths", shown(list));
        // The title reads "New Message" because the data holds announcements not yet viewed.
        assertEquals("New Message", home.gMenu.findItem(R.id.announcements).getTitle().toString());
        // Starting the screen also copies the cdma value from the database into Common.
        assertEquals("token-1", Common.cdma);

        list.performItemClick(null, 0, 0);
        assertEquals(SelectPage.class.getName(), Fixture.started(home));
        // Tapping position 0 must set Common.subject to that subject's id before SelectPage
        // starts.
        assertEquals("CS101-Programming", Common.subject);
        Fixture.click(home, "Add Subjects");
        assertEquals(UpdateSubjects.class.getName(), Fixture.started(home));
        Fixture.click(home, "Contribute");
        assertEquals(ContributeUs.class.getName(), Fixture.started(home));
        shadowOf(home).clickMenuItem(R.id.myProfile);
        assertEquals(MyProfile.class.getName(), Fixture.started(home));
        shadowOf(home).clickMenuItem(R.id.reportBug);
        // Report Bug goes out as a chooser wrapping an intent with a fixed subject line.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Report Bug/Issue", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void readAnnouncementsAreNoLongerNew() throws Exception {
        // Raises the count to 3 and adds a3, which has no '@'. "Holiday@Friday" shows as two
        // texts, "Holiday Friday", while "Fees due" shows an empty first text followed by the
        // text, giving " Fees due".
        Fixture.data(Fixture.DATA.replace("'AnnouncementsCount':2", "'AnnouncementsCount':3").replace("'a2':'Holiday@Friday'", "'a2':'Holiday@Friday','a3':'Fees due'"));
        Fixture.signedIn("CS101-Programming");
        Subjects home = Fixture.start(Subjects.class);
        shadowOf(home).clickMenuItem(R.id.announcements);
        Announcements news = Fixture.start(Announcements.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Exam Room 4|Holiday Friday| Fees due", shown(news.findViewById(R.id.announcements_list_view)));

        // A second start after the list has been viewed must show the plain title, so viewing has
        // stored the announcements as read.
        home = Fixture.start(Subjects.class);
        assertEquals("Announcements", home.gMenu.findItem(R.id.announcements).getTitle().toString());
    }

    @Test
    public void deletingASubjectRemovesItsFilesAndCachedTreeAndTheDrawerOpensRecentFiles() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming", "CS102-Networks");
        // Each cached tree holds only the current time. The recent list puts a file that has no
        // stored copy (gone) ahead of NOTES.
        String now = String.valueOf(System.currentTimeMillis());
        HashMap<String, ArrayList<String>> trees = new HashMap<>();
        trees.put("CS101-Programming", new ArrayList<>(Arrays.asList(now)));
        trees.put("CS102-Networks", new ArrayList<>(Arrays.asList(now)));
        String gone = NOTES.replace("01 Intro", "04 Gone");
        Fixture.prefs().edit().putString("allSubjectPaths", ObjectSerializer.serialize(trees))
                .putString("recentFileList", ObjectSerializer.serialize(new ArrayList<>(Arrays.asList(gone, NOTES)))).commit();
        File notes = stored(NOTES);
        File other = stored("Colleges/Alpha College/Subjects3/CS102-Networks/05 TCP.pptx");
        Subjects home = Fixture.start(Subjects.class);

        ListView drawer = home.findViewById(R.id.left_drawer);
        // Only NOTES shows, since gone has no stored copy. Its row reads as the subject code plus
        // the file name without its "01 " prefix.
        assertEquals("CS101 Intro.pptx", shown(drawer));
        drawer.performItemClick(null, 0, 0);
        // Tapping the drawer row passes the full stored path as the "path" extra.
        assertEquals(NOTES, shadowOf(home).getNextStartedActivity().getStringExtra("path"));

        ListView list = home.findViewById(R.id.subject_list_view);
        // Deleting the first row, CS101-Programming, must remove its stored file, leave the other
        // subject's file in place, and drop the subject from both the saved subject list and the
        // cached trees.
        list.getChildAt(0).findViewById(R.id.listview_delete_image).performClick();
        assertEquals("CS102 Networks", shown(list));
        assertFalse(notes.exists());
        assertTrue(other.exists());
        assertEquals(Arrays.asList("CS102-Networks"), ObjectSerializer.deserialize(Fixture.prefs().getString("userSubjectsList", null)));
        assertFalse(((HashMap<?, ?>) ObjectSerializer.deserialize(Fixture.prefs().getString("allSubjectPaths", null))).containsKey("CS101-Programming"));
    }

    /** Opens the home screen, its first frame drawn a frame (16 ms) after onCreate, and gives the dialog it shows. */
    static CharSequence homeDialog() {
        ActivityController<Subjects> home = Robolectric.buildActivity(Subjects.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        home.start().postCreate(null).resume().visible();
        Fixture.idle();
        // Reads whichever alert dialog was shown last, so a caller must change the conditions
        // before calling again or it reads the previous dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void aVpnOrNoNetworkShowsItsDialogOverTheHomeScreen() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        // Only the active network's capabilities are replaced, adding a VPN transport, while the
        // network itself stays up.
        ConnectivityManager cm = (ConnectivityManager) Fixture.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals("Please Turn Off The VPN to Continue Using The App.", homeDialog());
        // The VPN capabilities are still set here, so the no-internet message appearing proves
        // that a missing connection takes precedence over the VPN check.
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals("You Are Not Connected To Internet. Please Connect And Click OK.", homeDialog());
    }

    @Test
    public void aRefusedReadBansTheAccount() throws Exception {
        Fixture.data(Fixture.DATA);
        // A rules file that denies reads under Colleges is passed as the firebase.database.rules
        // system property before sign-in.
        File rules = File.createTempFile("rules", ".json");
        Files.write(rules.toPath(), "{\"rules\":{\"Colleges\":{\".read\":false}}}".getBytes());
        System.setProperty("firebase.database.rules", rules.getPath());
        Fixture.signedIn("CS101-Programming");
        File notes = stored(NOTES);
        Fixture.start(Subjects.class);
        // A refused read must show Account Banned, set loggedIn to "0" in preferences and delete
        // the stored file.
        assertEquals("Account Banned", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("0", Fixture.prefs().getString("loggedIn", null));
        assertFalse(notes.exists());
    }

    @Test
    public void anotherLatestVersionAsksToUpdateElseTheCheckIsStored() throws Exception {
        // With Latest Version changed from 3.33 to 3.40, an update prompt must appear and
        // lastUpdated must stay unset.
        Fixture.data(Fixture.DATA.replace("'3.33'", "'3.40'"));
        Fixture.signedIn("CS101-Programming");
        Fixture.start(Subjects.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A New Version Of The App Is Available"));
        assertNull(Fixture.prefs().getString("lastUpdated", null));

        // With the original version, the latest dialog must still be the first one, so no new
        // prompt appeared, and lastUpdated is now stored.
        Fixture.data(Fixture.DATA);
        Fixture.start(Subjects.class);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Fixture.prefs().contains("lastUpdated"));
    }

    @Test
    public void logoutMarksTheUserLoggedOutAndGoesBackToTheStart() throws Exception {
        // Adds an All Users entry with loggedIn "2". Logout must rewrite it to "0" and keep the
        // name.
        Fixture.data(Fixture.DATA.replace("'cdma'", "'All Users':{'" + Fixture.PHONE + "':{'loggedIn':'2','name':'Ravi'}},'cdma'"));
        Fixture.signedIn("CS101-Programming");
        Subjects home = Fixture.start(Subjects.class);
        shadowOf(home).clickMenuItem(R.id.logout);
        // The saved text shows the key as AllUsers, as it shows RootUsers in UpdateSubjectsTest,
        // so the match uses that form.
        assertTrue(Fixture.saved().contains("\"AllUsers\":{\"" + Fixture.PHONE + "\":{\"loggedIn\":\"0\",\"name\":\"Ravi\"}}"));
        assertEquals("0", Fixture.prefs().getString("loggedIn", null));
        assertEquals(MainActivity.class.getName(), Fixture.started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void adCountsAreAddedToTheServersTotalWhereItHasOneAndKeptWhereItHasNone() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        // Local counts start at 1 for CS101 and 4 for PH101. updateAdCount then runs with adCount
        // 2 on CS101, with Common loaded from the same preferences.
        HashMap<String, Long> counts = new HashMap<>();
        counts.put("CS101-Programming", 1L);
        counts.put("PH101-Physics", 4L);
        Fixture.prefs().edit().putString("adCounts", ObjectSerializer.serialize(counts)).commit();
        Common.sharedPreferences = Fixture.prefs();
        Common.startDatabase();
        Common.subject = "CS101-Programming";
        Common.adCount = 2;
        Common.updateAdCount();

        // Starting Subjects triggers the merge, which completes asynchronously. The test waits
        // until CS101 leaves the local map.
        Fixture.start(Subjects.class);
        Fixture.await(() -> !Common.adCounts.containsKey("CS101-Programming"));
        // CS101's server total must now be saved as 8. PH101, which the server has no entry for,
        // is neither written nor dropped: it stays in the local map at 4.
        assertTrue(Fixture.saved().contains("\"CS101-Programming\":{\"TotalAds\":8}"));
        assertFalse(Fixture.saved().contains("PH101"));
        counts.remove("CS101-Programming");
        assertEquals(counts, ObjectSerializer.deserialize(Fixture.prefs().getString("adCounts", null)));
    }
}
