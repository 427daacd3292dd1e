/*
 * Checks what survives a restart through preferences: the recent-file list and each subject's
 * cached folder tree. Also covers the ObjectSerializer text those values are stored in, the empty
 * defaults Common.startDatabase gives a first run, and SelectPage's reversible file-name encoding.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    /** Taps the first subject on Subjects and opens the SelectPage it starts. */
    static ListView browse(Subjects subjects) {
        ((ListView) subjects.findViewById(R.id.subject_list_view)).performItemClick(null, 0, 0);
        // Subjects only records the SelectPage intent, and building the page with Fixture.start is
        // what fills its file list.
        assertEquals(SelectPage.class.getName(), Fixture.started(subjects));
        return Fixture.start(SelectPage.class).findViewById(R.id.file_list_view);
    }

    @Test
    public void theRecentFilesAndTheSubjectTreeOutliveARestart() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        ListView files = browse((Subjects) Launch.launch());
        // The file list fills asynchronously, so the test waits for both entries before opening
        // one.
        Fixture.await(() -> files.getCount() == 2);
        FilesTest.open(FilesTest.SUBJECT + "/03 Notes.pptx", FilesTest.PDF);

        // Renaming Subjects3 in the database before the second launch means the drawer and folder
        // list below can only come from the saved recent list and cached tree, not from a fresh
        // read.
        Fixture.data(Fixture.DATA.replace("Subjects3", "Gone"));
        Subjects subjects = (Subjects) Launch.launch();
        ListView drawer = subjects.findViewById(R.id.left_drawer);
        assertEquals(Arrays.asList("Notes.pptx"), FilesTest.column(drawer, "listview_file_name"));
        assertEquals(Arrays.asList("1", "Notes"), FilesTest.column(browse(subjects), "listview_folder_name"));
    }

    @Test
    public void serializedValuesComeBackEqualAndAFirstRunStartsEmpty() throws Exception {
        HashMap<String, ArrayList<String>> tree = new HashMap<>();
        // A timestamp string and non-ASCII path characters check that arbitrary text round-trips.
        tree.put("CS101-Programming", new ArrayList<>(Arrays.asList("1700000000000", "Colleges/Ä/ü €.pptx")));
        HashMap<String, Long> ads = new HashMap<>();
        // A negative count checks that Long values keep their sign.
        ads.put("CS101", -5L);
        for (Serializable value : Arrays.<Serializable>asList(tree, ads, new ArrayList<String>(), new HashMap<>())) {
            String text = ObjectSerializer.serialize(value);
            // Serialized text may contain only the letters a to p, sixteen symbols.
            assertTrue(text.matches("[a-p]+"));
            assertEquals(value, ObjectSerializer.deserialize(text));
        }
        // null serializes to the empty string, and the empty string reads back as null.
        assertEquals("", ObjectSerializer.serialize(null));
        assertNull(ObjectSerializer.deserialize(""));

        // A preferences file that was never written acts as a first run: every list and map must
        // load empty, and loggedIn must be "0".
        Common.sharedPreferences = Fixture.context().getSharedPreferences("fresh", 0);
        Common.startDatabase();
        assertEquals(Collections.emptyList(), Common.userSubjectsList);
        assertEquals(Collections.emptyList(), Common.recentFileList);
        assertEquals(Collections.emptyMap(), Common.allSubjectPaths);
        assertEquals(Collections.emptyMap(), Common.adCounts);
        assertEquals("0", Common.loggedIn);
    }

    @Test
    public void storedFileNamesDecodeBackToTheirPaths() {
        // The encoding keeps the .pptx extension as is.
        assertEquals("x:yZ.pptx", SelectPage.encodeFileName("Ab c.pptx"));
        // In this form '@' separates the parts of the path.
        String path = "Colleges@Alpha College@Subjects3@CS101-Programming@Unit 1@01 Intro.pptx";
        String stored = SelectPage.encodeFileName(path);
        // The stored name must contain no space and not the plain word Colleges, yet must decode
        // back to the exact path.
        assertTrue(!stored.contains(" ") && !stored.contains("Colleges"));
        assertEquals(path, SelectPage.decodeFileName(stored));
    }
}
