/*
 * Covers the Add Subjects screen opened from the home screen of a user who already has
 * CS102-Networks: choosing subjects, searching, and recording a rooted device's subjects. The list
 * offers only the subjects the user lacks, and the add button shows or hides as taps select and
 * deselect. Adding saves the merged list to preferences and replaces Subjects.task with a new task
 * that knows the added subjects.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateSubjectsTest {

    /** The intent the home screen of a user of CS102-Networks opens Add Subjects with. */
    static Intent fromHome() throws Exception {
        Fixture.signedIn("CS102-Networks");
        Subjects home = Fixture.start(Subjects.class);
        Fixture.click(home, "Add Subjects");
        // Robolectric records the intent instead of starting the screen, and callers build
        // UpdateSubjects from it.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The Add Subjects screen as that home screen opens it, its subjects loaded. */
    static UpdateSubjects open() throws Exception {
        return Fixture.start(UpdateSubjects.class, fromHome());
    }

    static void tap(ListView list, int position) {
        // Unlike the null view used in other tests, this passes the adapter's own row view for
        // that position, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static Object saved() throws Exception {
        return ObjectSerializer.deserialize(Fixture.prefs().getString("userSubjectsList", null));
    }

    @Test
    public void addingChosenSubjectsSavesThemAndRestartsTheBackgroundTask() throws Exception {
        Fixture.data(Fixture.DATA);
        UpdateSubjects add = open();
        // Keeps the task the home screen started, so the test can check that adding replaces it.
        Subjects.SubjectPathsTask running = Subjects.task;
        ListView list = add.findViewById(R.id.search_subjects);
        // CS102-Networks is missing because the user already has it. Position 1 is MA101-Maths.
        assertEquals("CS101-Programming|MA101-Maths", SubjectsTest.shown(list));
        tap(list, 1);
        add.findViewById(R.id.addSubjects).performClick();
        // The saved list keeps the existing CS102 first and then adds MA101.
        assertEquals(Arrays.asList("CS102-Networks", "MA101-Maths"), saved());
        assertTrue(add.isFinishing());
        assertNotSame(running, Subjects.task);
        assertTrue(Subjects.task.userSubjectsListCopy.contains("MA101-Maths"));
    }

    @Test
    public void aSearchTypedBeforeTheSubjectsArriveFiltersThemOnArrival() throws Exception {
        Fixture.data(Fixture.DATA);
        // setup() returns before the subjects arrive. After 50 ms of looper time the query is
        // typed, and the filter must still apply when the list fills.
        UpdateSubjects add = Robolectric.buildActivity(UpdateSubjects.class, fromHome()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        add.searchView.setQuery("ma", false);
        ListView list = add.findViewById(R.id.search_subjects);
        Fixture.await(() -> list.getCount() == 1);
        assertEquals("MA101-Maths", SubjectsTest.shown(list));
    }

    @Test
    public void aTapUnderASearchTogglesTheSubjectShown() throws Exception {
        Fixture.data(Fixture.DATA);
        UpdateSubjects add = open();
        ListView list = add.findViewById(R.id.search_subjects);
        View button = add.findViewById(R.id.addSubjects);
        add.searchView.setQuery("ma", false);
        Fixture.await(() -> list.getCount() == 1);
        // Under the "ma" filter, position 0 is MA101. The first tap selects it and shows the
        // button, the second deselects it and hides the button, and the third selects it again;
        // the list must stay filtered throughout.
        tap(list, 0);
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(list, 0);
        assertEquals(View.GONE, button.getVisibility());
        tap(list, 0);
        Fixture.idle();
        assertEquals("MA101-Maths", SubjectsTest.shown(list));
        button.performClick();
        assertEquals(Arrays.asList("CS102-Networks", "MA101-Maths"), saved());
    }

    @Test
    public void aRootedDeviceRecordsItsSubjectsOnceUnderItsUser() throws Exception {
        // Root Users already holds one dated entry for u@@1. The isRoot and dupPhone preferences
        // mark this device and name its user.
        Fixture.data(Fixture.DATA.replace("'cdma'", "'Root Users':{'u@@1':['01-01-2024 CS102-Networks']},'cdma'"));
        Fixture.prefs().edit().putBoolean("isRoot", true).putString("dupPhone", "u@@1").commit();
        UpdateSubjects add = open();
        tap(add.findViewById(R.id.search_subjects), 0);
        add.findViewById(R.id.addSubjects).performClick();
        Fixture.idle();
        // The existing entry must stay at key 0 and CS101, the subject at position 0, must be
        // appended once at key 1 with a date of two, two and four digits. The saved text drops
        // spaces in keys and values alike. The saved text is also the failure message.
        assertTrue(Fixture.saved(), Fixture.saved().matches(
                ".*\"RootUsers\":\\{\"u@@1\":\\{\"0\":\"01-01-2024CS102-Networks\",\"1\":\"\\d\\d-\\d\\d-\\d{4}CS101-Programming\"}}.*"));
    }
}
