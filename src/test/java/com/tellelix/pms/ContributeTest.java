/*
 * Robolectric tests of ContributeUs: items returned by the system chooser are listed and can be
 * removed, and the subject code is checked. The upload copies each file into storage under
 * college, course, upper-cased code and phone number, then posts a notification that counts the
 * files sent. Each test file holds its own relative path as content, so a copy found in storage
 * shows which source it came from.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContributeTest {

    static File file(String relative) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relative);
        // Nested paths such as "Notes/Unit 2/c.pdf" need their folders first, because Files.write
        // does not create them.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), relative.getBytes()).toFile();
    }

    /** Taps "Other" and answers the system chooser with result. */
    static void choose(ContributeUs page, Intent result) {
        Fixture.click(page, "Other");
        // Returning the very intent the page started lets receiveResult match the page's request
        // code and reach its onActivityResult.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        Fixture.idle();
    }

    static Uri document(String relative) {
        // %3A is the encoded colon, and Uri.encode also encodes "/". The document id therefore
        // reads back as "primary:Docs/a.pdf", which FileUtils.getPath splits at the first colon
        // into a path under external storage.
        return Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(relative));
    }

    @Test
    public void picksAFileAndAFolderAndUploadsEachUnderTheSubjectCode() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        Subjects subjects = Fixture.start(Subjects.class);
        Fixture.click(subjects, "Contribute");
        assertEquals(ContributeUs.class.getName(), Fixture.started(subjects));
        ContributeUs page = Fixture.start(ContributeUs.class);
        // Created before the pick, so the Notes folder already holds b.pdf and c.pdf when it is
        // chosen.
        file("Notes/b.pdf");
        file("Notes/Unit 2/c.pdf");
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file("x.pdf")));
        clip.addItem(new ClipData.Item(Uri.fromFile(file("Docs/a.pdf"))));
        clip.addItem(new ClipData.Item(document("Notes")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        choose(page, picked);
        ListView list = page.findViewById(R.id.file_list_view);
        assertEquals(3, list.getCount());
        // The second image of the first row removes x.pdf, so it is never uploaded.
        list.getChildAt(0).findViewById(R.id.listview_image2).performClick();
        assertEquals(2, list.getCount());

        TextView code = page.findViewById(R.id.subjectCode);
        // Five characters, some of them digits; the page refuses it with the toast below.
        code.setText("cs101");
        Fixture.click(page, "Upload");
        assertEquals("Please Enter 6 Alphabet Subject Code", ShadowToast.getTextOfLatestToast());
        code.setText("csabcd");
        Fixture.click(page, "Upload");
        assertTrue(page.isFinishing());
        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // The page finishes once the upload starts, but the count comes from background work,
        // hence the wait.
        Fixture.await(() -> shadowOf(notifications).getNotification(5000) != null);
        // Three files: the Notes folder contributes b.pdf and c.pdf, and a.pdf is the third.
        assertEquals("3 Files Successfully Uploaded", shadowOf(notifications).getNotification(5000).extras.getString(Notification.EXTRA_TITLE));
        File dir = new File(Fixture.bucket, "Alpha College/CSE/CSABCD/" + Fixture.PHONE);
        // A single file lands under its name alone, with its Docs folder dropped, while files of a
        // picked folder keep their path from the folder down.
        assertEquals("Docs/a.pdf", new String(Files.readAllBytes(new File(dir, "a.pdf").toPath())));
        assertEquals("Notes/Unit 2/c.pdf", new String(Files.readAllBytes(new File(dir, "Notes/Unit 2/c.pdf").toPath())));
        assertTrue(new File(dir, "Notes/b.pdf").exists());
        assertFalse(new File(dir, "x.pdf").exists());
    }

    @Test
    public void aFileThatCannotBeOpenedIsReportedAndTheUploadsStartedBeforeItAreSummed() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        Fixture.start(Subjects.class);
        ContributeUs page = Fixture.start(ContributeUs.class);
        File gone = file("Docs/gone.pdf");
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file("Docs/a.pdf")));
        clip.addItem(new ClipData.Item(Uri.fromFile(gone)));
        clip.addItem(new ClipData.Item(Uri.fromFile(file("Docs/c.pdf"))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        choose(page, picked);
        // Deleted after the pick but before the upload, so the middle entry fails when it is
        // opened.
        gone.delete();
        ((TextView) page.findViewById(R.id.subjectCode)).setText("csabcd");
        page.findViewById(R.id.uploadButton).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        Fixture.await(() -> shadowOf(notifications).getNotification(5000) != null);
        // Only a.pdf, picked before the failing file, is counted; c.pdf is not.
        assertEquals("1 Files Successfully Uploaded", shadowOf(notifications).getNotification(5000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, shadowOf(notifications).getNotification(50001));
    }

    @Test
    public void aSinglePickIsListedOnceAndEnablesUpload() throws Exception {
        ContributeUs page = Fixture.start(ContributeUs.class);
        // Upload stays disabled until something is picked.
        assertFalse(page.findViewById(R.id.uploadButton).isEnabled());
        file("Docs/a.pdf");
        choose(page, new Intent().setData(document("Docs/a.pdf")));
        // Picking the same document twice still gives one row.
        choose(page, new Intent().setData(document("Docs/a.pdf")));
        ListView list = page.findViewById(R.id.file_list_view);
        assertEquals(1, list.getCount());
        assertTrue(((String) ((java.util.Map<?, ?>) list.getItemAtPosition(0)).get("listview_folder_name")).endsWith("Docs/a.pdf"));
        assertTrue(page.findViewById(R.id.uploadButton).isEnabled());
    }
}
