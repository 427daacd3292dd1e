/*
 * Drives the My Profile screen of a signed-in user, reached from the Subjects menu, and checks
 * what an update writes to the database file and to preferences. USERS adds one user to the shared
 * data, both as a course record and as an All Users entry. node reads the database file back, so
 * the tests assert on stored JSON rather than only on the screen. Each spinner change and click is
 * followed by Fixture.idle, and results are read only after that.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The first replace puts a record holding name and plan beside Free Time Period, which the
     * update test expects to find moved from the CSE course to ECE. The second adds the matching
     * All Users entry ahead of Latest Version. String.replace leaves the text unchanged when its
     * anchor is absent, so if DATA stops containing either anchor the user silently disappears.
     */
    static final String USERS = Fixture.DATA
            .replace("'Free Time Period':30,", "'Free Time Period':30,'Users':{'+919876543210':{'name':'Old Name','plan':'Free'}},")
            .replace("'Latest Version'", "'All Users':{'+919876543210':{'fullName':'Old Name','phoneNumber':'+919876543210',"
                    + "'college':'Alpha College','course':'CSE'}},'Latest Version'");

    /** The node at a '/'-separated path of the database file, or null. */
    static Object node(String path) throws Exception {
        // Reads the whole file again on each call, so it sees every write made since the last one.
        Object node = new JSONObject(new String(Files.readAllBytes(Fixture.database.toPath())));
        // Walks one key per segment. A missing key, or a value on the way that is not an object,
        // turns the rest of the path into null instead of throwing: "All Users/x/fullName" gives
        // null when x is absent. Keys containing '/' can't be addressed.
        for (String key : path.split("/")) node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        return node;
    }

    /** My profile, opened from the Subjects menu of a signed-in user. */
    static MyProfile open() throws Exception {
        Fixture.data(USERS);
        Fixture.signedIn("CS101-Programming");
        Subjects subjects = Fixture.start(Subjects.class);
        // Robolectric only records the started activity, so the test checks its class name and
        // then builds MyProfile itself.
        shadowOf(subjects).clickMenuItem(R.id.myProfile);
        assertEquals(MyProfile.class.getName(), Fixture.started(subjects));
        return Fixture.start(MyProfile.class);
    }

    @Test
    public void updateMovesTheRecordToTheNewCourse() throws Exception {
        MyProfile profile = open();
        EditText name = profile.findViewById(R.id.fullName);
        Spinner course = profile.findViewById(R.id.courseSpinner);
        assertEquals("Old Name", name.getText().toString());
        // Both spinners must come preselected from the All Users record.
        assertEquals("Alpha College", ((Spinner) profile.findViewById(R.id.collegeSpinner)).getSelectedItem());
        assertEquals("CSE", course.getSelectedItem());
        name.setText("New Name");
        // Position 1 of Alpha College's course list is ECE, as the assertions below expect.
        course.setSelection(1);
        Fixture.idle();
        profile.findViewById(R.id.updateButton).performClick();
        Fixture.idle();
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());
        String courses = "Colleges/Alpha College/Courses/";
        // The record must leave CSE entirely and arrive under ECE with the new name, while keeping
        // its plan.
        assertEquals(null, node(courses + "CSE/Users/" + Fixture.PHONE));
        assertEquals("New Name", ((JSONObject) node(courses + "ECE/Users/" + Fixture.PHONE)).get("name"));
        assertEquals("Free", ((JSONObject) node(courses + "ECE/Users/" + Fixture.PHONE)).get("plan"));
        JSONObject user = (JSONObject) node("All Users/" + Fixture.PHONE);
        assertEquals("New Name|Alpha College|ECE", user.get("fullName") + "|" + user.get("college") + "|" + user.get("course"));
        // The chosen course also goes into preferences, and the screen closes after a successful
        // update.
        assertEquals("ECE", Fixture.prefs().getString("course", null));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void choosingTheCurrentCourseAgainKeepsTheRecordInIt() throws Exception {
        MyProfile profile = open();
        Spinner course = profile.findViewById(R.id.courseSpinner);
        // Switching to another course and back to position 0 (CSE) must count as no change of
        // course, so the record stays in CSE.
        course.setSelection(1);
        Fixture.idle();
        course.setSelection(0);
        Fixture.idle();
        profile.findViewById(R.id.updateButton).performClick();
        Fixture.idle();
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("CSE", ((JSONObject) node("All Users/" + Fixture.PHONE)).get("course"));
    }

    @Test
    public void anEmptyNameOrACollegeWithoutAChosenCourseIsRefused() throws Exception {
        MyProfile profile = open();
        EditText name = profile.findViewById(R.id.fullName);
        name.setText("");
        profile.findViewById(R.id.updateButton).performClick();
        // No idle is needed here: an empty name is refused at once on click.
        assertEquals("Please Enter The Details Correctly", ShadowToast.getTextOfLatestToast());

        name.setText("New Name");
        ((Spinner) profile.findViewById(R.id.collegeSpinner)).setSelection(1);
        Fixture.idle();
        assertEquals("Select Course", ((Spinner) profile.findViewById(R.id.courseSpinner)).getSelectedItem());
        // Clears the first refusal's toast so the next assertion can't pass on it.
        ShadowToast.reset();
        profile.findViewById(R.id.updateButton).performClick();
        Fixture.idle();
        assertEquals("Please Enter The Details Correctly", ShadowToast.getTextOfLatestToast());
        // Neither refusal writes to the database or closes the screen.
        assertEquals("Old Name", ((JSONObject) node("All Users/" + Fixture.PHONE)).get("fullName"));
        assertFalse(profile.isFinishing());
    }
}
