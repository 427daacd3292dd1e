/*
 * Robolectric tests of phone sign-in across StartLoginButton, PhoneNumberLogin, OTPLogin and
 * SignUp. Each test points the database at a fresh JSON file through Fixture.data and drives the
 * screens by typing and clicking. It then checks toasts, dialogs, started activities, preferences
 * and the JSON written back. The code sent for a number is read from the last log under the
 * PhoneAuthProvider tag. otpScreen chains the phone-number screen into the OTP screen it starts,
 * so later tests begin from a sent code, and select makes spinner selection fire as on a device.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.tellelix.pms.CreateAccount.OTPLogin;
import com.tellelix.pms.CreateAccount.PhoneNumberLogin;
import com.tellelix.pms.CreateAccount.SignUp;
import com.tellelix.pms.CreateAccount.StartLoginButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * This number has no All Users record in any data used here, so signing in with it leads to
     * SignUp.
     */
    static final String NEW_PHONE = "+919123456789";

    @Test
    public void startScreenWarnsWithoutInternetAndItsButtonOpensThePhoneNumberScreen() throws Exception {
        Fixture.data(Fixture.DATA);
        ConnectivityManager cm = (ConnectivityManager) Fixture.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline before the start, so the start screen shows its warning at once.
        shadowOf(cm).setDefaultNetworkActive(false);
        StartLoginButton start = Fixture.start(StartLoginButton.class);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("You Are Not Connected To Internet. Please Connect And Click OK.", shadowOf(offline).getMessage());
        // Back online before OK is pressed, so the dialog closes and, as the next check shows, no
        // new warning replaces it.
        shadowOf(cm).setDefaultNetworkActive(true);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idle();
        assertFalse(offline.isShowing());
        assertEquals(offline, ShadowDialog.getLatestDialog());
        // The button is reached by position: it is the first child of the content view's first
        // child.
        View loginButton = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((ViewGroup) loginButton).getChildAt(0).performClick());
        assertEquals(PhoneNumberLogin.class.getName(), Fixture.started(start));
    }

    @Test
    public void nextWithTenDigitsSendsTheCodeAndOpensTheOtpScreen() throws Exception {
        Fixture.data(Fixture.DATA);
        PhoneNumberLogin login = Fixture.start(PhoneNumberLogin.class);
        // Ten digits; the screen adds the +91 prefix, as the logged SMS and the stored preference
        // show.
        type(login, R.id.phoneNumber, "9876543210");
        click(login, R.id.nextBtn);
        Intent otp = shadowOf(login).getNextStartedActivity();
        assertEquals(OTPLogin.class.getName(), otp.getComponent().getClassName());
        // The code has been sent but not yet verified.
        assertEquals("0", otp.getStringExtra("verified"));
        assertTrue(otp.getStringExtra("verificationCode").length() > 0);
        assertTrue(lastLog().startsWith("SMS to " + Fixture.PHONE));
        assertEquals(Fixture.PHONE, Fixture.prefs().getString("phoneNumber", null));
    }

    @Test
    public void nextWithTheNetworkGoneReportsAnErrorAndSendsNoCode() throws Exception {
        Fixture.data(Fixture.DATA);
        // Leaves no signed-in user before the press.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) FirebaseAuth.getInstance().getCurrentUser().delete();
        PhoneNumberLogin login = Fixture.start(PhoneNumberLogin.class);
        type(login, R.id.phoneNumber, "9876543210");
        // The network drops after typing, so only the press meets it.
        shadowOf((ConnectivityManager) Fixture.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        click(login, R.id.nextBtn);
        assertEquals("Error!!! Please Try after some time or contact us at support@pms.example", ShadowToast.getTextOfLatestToast());
        // Any progress dialog is gone after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rightCodeSignsInAndSendsAnExistingUserToSubjectsAndANewOneToSignUp() throws Exception {
        // substring(1) drops DATA's opening brace, so the All Users record and DATA merge into one
        // object: "{'All Users':{...}," followed by the rest of DATA.
        Fixture.data("{'All Users':{'" + Fixture.PHONE + "':{'fullName':'Asha','phoneNumber':'" + Fixture.PHONE
                + "','college':'" + Fixture.COLLEGE + "','course':'" + Fixture.COURSE + "'}}," + Fixture.DATA.substring(1));
        OTPLogin otp = otpScreen("9876543210");
        type(otp, R.id.OTP, code());
        click(otp, R.id.verifyOTP);
        // PHONE has an All Users record, so the user goes straight to Subjects, with college and
        // course copied into preferences.
        assertEquals(Subjects.class.getName(), Fixture.started(otp));
        assertEquals(Fixture.PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals("2", Fixture.prefs().getString("loggedIn", null));
        assertEquals(Fixture.COLLEGE, Fixture.prefs().getString("college", null));
        assertEquals(Fixture.COURSE, Fixture.prefs().getString("course", null));

        // A second sign-in, with a number that has no record.
        otp = otpScreen("9123456789");
        type(otp, R.id.OTP, code());
        click(otp, R.id.verifyOTP);
        assertEquals(SignUp.class.getName(), Fixture.started(otp));
        assertEquals(NEW_PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void registerWritesTheUserUnderTheCourseAndAllUsersAndLogsIn() throws Exception {
        Fixture.data(Fixture.DATA);
        OTPLogin otp = otpScreen("9123456789");
        type(otp, R.id.OTP, code());
        click(otp, R.id.verifyOTP);
        // Starts SignUp from the intent that OTPLogin just issued.
        SignUp signUp = Fixture.start(SignUp.class, shadowOf(otp).getNextStartedActivity());
        Spinner colleges = signUp.findViewById(R.id.collegeSpinner);
        Spinner courses = signUp.findViewById(R.id.courseSpinner);
        // A placeholder comes first, then the colleges of CollegesList in DATA; the course list
        // fills only after a college is chosen.
        assertEquals("[Select College, Alpha College, Beta College]", items(colleges));
        select(colleges, 1);
        assertEquals("[Select Course, CSE, ECE]", items(courses));
        type(signUp, R.id.fullName, "Asha Rao");
        select(courses, 1);
        click(signUp, R.id.registerButton);

        assertEquals(Subjects.class.getName(), Fixture.started(signUp));
        assertEquals("2", Fixture.prefs().getString("loggedIn", null));
        // Reads the JSON file the database wrote to, so both new records can be checked.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(Fixture.database.toPath())));
        JSONObject user = saved.getJSONObject("Colleges").getJSONObject(Fixture.COLLEGE).getJSONObject("Courses")
                .getJSONObject(Fixture.COURSE).getJSONObject("Users").getJSONObject(NEW_PHONE);
        assertEquals("Asha Rao", user.getString("name"));
        assertEquals("0", user.getString("plan"));
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        // The plan spans 30 days, the same as the Free Time Period in DATA. Dividing by 86400000.0
        // and rounding absorbs a daylight-saving hour: 29.96 days rounds to 30.
        long days = day.parse(user.getString("planExpiry")).getTime() - day.parse(user.getString("planJoin")).getTime();
        assertEquals(30, Math.round(days / 86400000.0));
        JSONObject login = saved.getJSONObject("All Users").getJSONObject(NEW_PHONE);
        assertEquals(Fixture.COLLEGE, login.getString("college"));
        assertEquals(Fixture.COURSE, login.getString("course"));
        assertEquals(NEW_PHONE, login.getString("phoneNumber"));
    }

    @Test
    public void bannedDeviceWrongNumberAndWrongCodeAreRefused() throws Exception {
        // Blocks the ANDROID_ID that Fixture.data gives the device, so the press shows the ban
        // dialog and opens nothing.
        Fixture.data("{'BlockedDevice':{'" + Fixture.ANDROID_ID + "':true}," + Fixture.DATA.substring(1));
        PhoneNumberLogin login = Fixture.start(PhoneNumberLogin.class);
        type(login, R.id.phoneNumber, "9876543210");
        click(login, R.id.nextBtn);
        AlertDialog banned = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(banned.isShowing());
        assertEquals("Account Banned", shadowOf(banned).getTitle());
        assertNull(Fixture.started(login));

        Fixture.data(Fixture.DATA);
        login = Fixture.start(PhoneNumberLogin.class);
        // Ten characters that include a dash are refused, and the field is cleared.
        type(login, R.id.phoneNumber, "98765-4321");
        click(login, R.id.nextBtn);
        assertEquals("Wrong Phone Number", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(login, R.id.phoneNumber));
        assertNull(Fixture.started(login));

        OTPLogin otp = otpScreen("9876543210");
        String right = code();
        // Picks a six-digit code that is sure to differ from the one sent, whatever that was.
        type(otp, R.id.OTP, right.equals("000000") ? "111111" : "000000");
        click(otp, R.id.verifyOTP);
        assertEquals("Incorrect OTP", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(otp, R.id.OTP));
        // With the field cleared, verify is disabled again.
        assertFalse(otp.findViewById(R.id.verifyOTP).isEnabled());
        assertNull(Fixture.started(otp));
    }

    @Test
    public void nextVerifyAndRegisterAreEnabledOnlyWhenTheirInputIsComplete() throws Exception {
        Fixture.data(Fixture.DATA);
        PhoneNumberLogin login = Fixture.start(PhoneNumberLogin.class);
        View next = login.findViewById(R.id.nextBtn), clear = login.findViewById(R.id.clearNumberBtn);
        // With nine digits Next stays off. The clear button shows while there is text and hides
        // when the field is empty.
        type(login, R.id.phoneNumber, "987654321");
        assertFalse(next.isEnabled());
        assertEquals(View.VISIBLE, clear.getVisibility());
        type(login, R.id.phoneNumber, "9876543210");
        assertTrue(next.isEnabled());
        click(login, R.id.clearNumberBtn);
        assertEquals("", text(login, R.id.phoneNumber));
        assertFalse(next.isEnabled());
        assertEquals(View.INVISIBLE, clear.getVisibility());

        // Started directly with a placeholder verification code, since only the OTP length matters
        // here.
        OTPLogin otp = Fixture.start(OTPLogin.class, new Intent(Fixture.context(), OTPLogin.class).putExtra("verificationCode", "v"));
        type(otp, R.id.OTP, "12345");
        assertFalse(otp.findViewById(R.id.verifyOTP).isEnabled());
        type(otp, R.id.OTP, "123456");
        assertTrue(otp.findViewById(R.id.verifyOTP).isEnabled());

        // Register needs a name, a college and a course; each step below removes or restores one
        // of them.
        SignUp signUp = Fixture.start(SignUp.class);
        View register = signUp.findViewById(R.id.registerButton);
        Spinner colleges = signUp.findViewById(R.id.collegeSpinner);
        Spinner courses = signUp.findViewById(R.id.courseSpinner);
        type(signUp, R.id.fullName, "Asha");
        assertFalse(register.isEnabled());
        select(colleges, 1);
        assertFalse(register.isEnabled());
        select(courses, 1);
        assertTrue(register.isEnabled());
        type(signUp, R.id.fullName, "");
        assertFalse(register.isEnabled());
        type(signUp, R.id.fullName, "Asha");
        assertTrue(register.isEnabled());
        // Position 0 is the placeholder, which counts as no course.
        select(courses, 0);
        assertFalse(register.isEnabled());
        select(courses, 2);
        assertTrue(register.isEnabled());
        // Going back to the college placeholder also empties the course list down to its
        // placeholder.
        select(colleges, 0);
        assertFalse(register.isEnabled());
        assertEquals("[Select Course]", items(courses));
    }

    /** The OTP screen that the phone-number screen opens for this number. */
    static OTPLogin otpScreen(String digits) {
        PhoneNumberLogin login = Fixture.start(PhoneNumberLogin.class);
        type(login, R.id.phoneNumber, digits);
        click(login, R.id.nextBtn);
        // Starts the OTP activity from the intent the phone screen issued, because Robolectric
        // records that intent without starting it.
        return Fixture.start(OTPLogin.class, shadowOf(login).getNextStartedActivity());
    }

    /** The code the auth stand-in "sent" last. */
    static String code() {
        String sms = lastLog();
        // The last six characters of the message are the code; the text before them holds the
        // number.
        return sms.substring(sms.length() - 6);
    }

    static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // Takes the latest entry, and fails with an index error if nothing was logged.
        return logs.get(logs.size() - 1).msg;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here. idle then runs what the click posted.
        assertTrue(screen.findViewById(id).performClick());
        Fixture.idle();
    }

    /** Selects as the real Spinner does (once, on layout), not Robolectric's extra synchronous callback. */
    static void select(Spinner spinner, int position) {
        // The property is set only around setSelection, so this one call takes the device path;
        // the selection then arrives when idle runs the looper.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        spinner.setSelection(position);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Fixture.idle();
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    static String items(Spinner spinner) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Joins the items with ", " so the result reads like a List's toString.
            all.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
        }
        return "[" + all + "]";
    }
}
