/*
 * Robolectric tests of browsing a subject's files in SelectPage and reading them in DisplayTopic.
 * A downloaded copy lives in the app's files directory under a name made from its whole path, and
 * its content is in the form encode produces. started() sets the static Common state that a
 * signed-in start leaves. open() then writes a copy and starts DisplayTopic on that path. The
 * tests check the listing, downloads, decoding, the recent list and the ad-blocker prompt.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    static final String SUBJECT = "Colleges/Alpha College/Subjects3/CS101-Programming";
    /** Two pages, 28 bytes; without the last space 27 bytes, its middle byte inside the first page object. */
    static final String PDF = "%PDF-/Type /Page/Type /Page ";

    /** How the app stores a file: every byte +72, in reverse order. */
    static byte[] encode(String pdf) {
        // ISO-8859-1 gives one byte per character, so the 28-character PDF becomes 28 bytes.
        byte[] b = pdf.getBytes(StandardCharsets.ISO_8859_1), out = new byte[b.length];
        // Byte i goes to slot length-1-i, so in a 28-byte input the first byte lands in slot 27.
        // Sums above 127 wrap through the byte cast, so a reader must undo the 72 with the same
        // wraparound.
        for (int i = 0; i < b.length; i++) out[b.length - 1 - i] = (byte) (b[i] + 72);
        return out;
    }

    static File local(String path) {
        // Replacing '/' with '@' turns the whole path into one name inside the files directory.
        return new File(Fixture.context().getFilesDir(), SelectPage.encodeFileName(path.replace('/', '@')));
    }

    static List<Object> column(ListView list, String key) {
        List<Object> shown = new ArrayList<>();
        // Reads one key from each row's map in display order, so listings can be compared as
        // lists.
        for (int i = 0; i < list.getCount(); i++) shown.add(((Map<?, ?>) list.getItemAtPosition(i)).get(key));
        return shown;
    }

    /** Stores pdf as the downloaded copy of path and opens it, as the app's state stands after a start. */
    static DisplayTopic open(String path, String pdf) throws Exception {
        Files.write(local(path).toPath(), encode(pdf));
        return Fixture.start(DisplayTopic.class, new Intent(Fixture.context(), DisplayTopic.class).putExtra("path", path));
    }

    /** The app's state after a signed-in start, with the server holding json. */
    static void started(String json) throws Exception {
        Fixture.data(json);
        Fixture.signedIn("CS101-Programming");
        Common.sharedPreferences = Fixture.prefs();
        Common.startDatabase();
        Common.cdma = "token-1";
    }

    @Test
    public void browsesASubjectDownloadsOpensAndDeletesAFile() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        File object = new File(Fixture.bucket, SUBJECT + "/03 Notes.pptx");
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), encode(PDF));
        Subjects subjects = Fixture.start(Subjects.class);
        ((ListView) subjects.findViewById(R.id.subject_list_view)).performItemClick(null, 0, 0);
        assertEquals(SelectPage.class.getName(), Fixture.started(subjects));
        SelectPage page = Fixture.start(SelectPage.class);
        ListView list = page.findViewById(R.id.file_list_view);
        String names = "listview_folder_name";
        Fixture.await(() -> list.getCount() == 2);
        // This is the top level of the subject in Fixture.DATA: folder "Unit 1" is shown as "1"
        // and file "03 Notes.pptx" as "Notes".
        assertEquals(Arrays.asList("1", "Notes"), column(list, names));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("A", "Intro"), column(list, names));
        // Intro has no object in storage, so its download fails with this toast and its path
        // leaves downloadingList.
        list.performItemClick(null, 1, 0);
        Fixture.await(() -> "Error!!! Intro.pptx Could Not Be Downloaded. Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Common.downloadingList.contains(SUBJECT + "/Unit 1/01 Intro.pptx"));
        page.onBackPressed();
        assertEquals(Arrays.asList("1", "Notes"), column(list, names));

        list.performItemClick(null, 1, 0);
        // A second click while the download runs only asks the user to wait.
        list.performItemClick(null, 1, 0);
        assertEquals("The File Is Downloading...Please Wait", ShadowToast.getTextOfLatestToast());
        Fixture.await(() -> "Notes.pptx Successfully Downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(local(SUBJECT + "/03 Notes.pptx").exists());
        list.performItemClick(null, 1, 0);
        assertEquals(DisplayTopic.class.getName(), Fixture.started(page));
        Fixture.idle();
        // The row's second image deletes the downloaded copy.
        list.getChildAt(1).findViewById(R.id.listview_image2).performClick();
        assertFalse(local(SUBJECT + "/03 Notes.pptx").exists());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void listsOneLevelOfTheCachedTreeSortedAndBacksUpALevelAtATime() throws Exception {
        started("{}");
        String s = SUBJECT.toUpperCase();
        // A cached, upper-cased path list in mixed order. The assertions below show only each
        // level's direct children, with folders before files.
        Common.allSubjectPaths.put("CS101-Programming", new ArrayList<>(Arrays.asList("1", s + "/9 Last.pptx", s + "/Unit 20", s + "/Unit 20/4 D.pptx",
                s + "/Unit 2", s + "/Unit 1", s + "/Unit 2/2 B.pptx", s + "/Unit 2/1 A.pptx", s + "/Unit 2/Deep", s + "/Unit 2/Deep/3 C.pptx")));
        Common.subject = "CS101-Programming";
        Common.pathLink = SUBJECT;
        Files.write(local(SUBJECT + "/Summary.pptx").toPath(), encode(PDF));
        Common.recentFileList.add(SUBJECT + "/Summary.pptx");
        SelectPage page = Fixture.start(SelectPage.class);
        // The recent drawer lists Summary.pptx, which has both a recent entry and a local copy.
        assertEquals(Arrays.asList("Summary.pptx"), column(page.findViewById(R.id.left_drawer), "listview_file_name"));
        ListView list = page.findViewById(R.id.file_list_view);
        assertEquals(Arrays.asList("1", "2", "20", "Last"), column(list, "listview_folder_name"));
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("Deep", "A", "B"), column(list, "listview_folder_name"));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("C"), column(list, "listview_folder_name"));
        // Two backs climb out of Deep and then Unit 2; at the top the page stays open and pathLink
        // is SUBJECT again.
        page.onBackPressed();
        page.onBackPressed();
        assertEquals(SUBJECT, Common.pathLink);
        assertEquals(4, list.getCount());
        assertFalse(page.isFinishing());
    }

    @Test
    public void readsADownloadedFileAndListsItAmongTheRecent() throws Exception {
        started(Fixture.DATA);
        DisplayTopic topic = open(SUBJECT + "/03 Notes.pptx", PDF);
        // PDF has two page objects, so the viewer counts two pages.
        assertEquals(2, ((PDFView) topic.findViewById(R.id.pdfView)).getPageCount());
        ListView drawer = topic.findViewById(R.id.left_drawer);
        // The drawer shows CS101, the part of the subject name before the dash.
        assertEquals(Arrays.asList("CS101"), column(drawer, "listview_course_code"));
        assertEquals(Arrays.asList("Notes.pptx"), column(drawer, "listview_file_name"));
    }

    @Test
    public void decodesOddLengthsDeletesACorruptFileAndKeepsFiveRecent() throws Exception {
        started(Fixture.DATA);
        // An odd length leaves a middle byte that keeps its slot in the reversal; the page count
        // shows the copy still decodes.
        assertEquals(2, ((PDFView) open(SUBJECT + "/01 Odd.pptx", PDF.trim()).findViewById(R.id.pdfView)).getPageCount());

        DisplayTopic corrupt = open(SUBJECT + "/02 Bad.pptx", "plain text");
        // Text that is not a PDF gets this toast, its copy is deleted, and the activity finishes.
        assertEquals("The File Is Corrupt.Please Try to Download It Once Agian.", ShadowToast.getTextOfLatestToast());
        assertFalse(local(SUBJECT + "/02 Bad.pptx").exists());
        assertTrue(corrupt.isFinishing());

        DisplayTopic last = null;
        // Six more opens, F3 to F8; the drawer keeps the five latest, newest first.
        for (int i = 3; i <= 8; i++) last = open(SUBJECT + "/0" + i + " F" + i + ".pptx", PDF);
        assertEquals(Arrays.asList("F8.pptx", "F7.pptx", "F6.pptx", "F5.pptx", "F4.pptx"),
                column(last.findViewById(R.id.left_drawer), "listview_file_name"));
    }

    @Test
    public void theFifthAdFailureWithABlockedAppInstalledAsksToUninstallIt() throws Exception {
        started(Fixture.DATA);
        // Stores the blocked list as ObjectSerializer writes it, naming a package that is
        // installed below.
        Common.sharedPreferences.edit().putString("blockedAps", ObjectSerializer.serialize(new ArrayList<>(Arrays.asList("org.blocker")))).commit();
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = "org.blocker";
        shadowOf(Fixture.context().getPackageManager()).installPackage(blocker);
        String blocked = "You Seem To Be Using an Ad Blocker.Please Uninstall The Ad Blocker To Continue Using The App.";
        // Four opens of the same file leave the latest dialog with another message; String.valueOf
        // tolerates a null message.
        for (int i = 1; i <= 4; i++) open(SUBJECT + "/03 Notes.pptx", PDF);
        assertNotEquals(blocked, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        open(SUBJECT + "/03 Notes.pptx", PDF);
        assertEquals(blocked, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
