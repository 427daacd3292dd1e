/*
 * Collects a phone number, prefixes it with +91, and runs Firebase phone authentication after
 * checking that the device's Android ID is not listed under BlockedDevice. nextLogin stores the
 * number in Common and calls isBlocked. isBlocked signs in anonymously to read the block list,
 * then either shows the ban dialog or builds the callbacks with StartFirebaseLogin and asks
 * Firebase to send a code. A sent code hands the verification ID to OTPLogin. Instant verification
 * signs in here, and addUser then opens SignUp or Subjects depending on whether an "All Users"
 * record exists. A single SpotsDialog serves as the progress indicator across these asynchronous
 * steps.
 */
package com.tellelix.pms.CreateAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tellelix.pms.Common;
import com.tellelix.pms.R;
import com.tellelix.pms.Subjects;

import dmax.dialog.SpotsDialog;

import java.util.concurrent.TimeUnit;

public class PhoneNumberLogin extends AppCompatActivity {

    EditText phoneNumberView;
    Button nextBtn;
    Button clearNumberBtn;

    /**
     * Filled from the "All Users" snapshot in addUser; only its college and course are copied into
     * Common.
     */
    LoginUsers loginUsers;

    FirebaseAuth auth;
    private String verificationCode;
    /**
     * Built by StartFirebaseLogin and must exist before verifyPhoneNumber is called, since it
     * receives every verification outcome.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallback;

    /**
     * Shared progress dialog: each step shows it before an asynchronous call and cancels it in its
     * result branches, changing its message in between.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_login);

        getSupportActionBar().hide();

        // When the activity is restored from saved state, Common's shared preferences and database
        // are set up here; setViews then repeats the same two calls.
        if(savedInstanceState != null){
            Common.sharedPreferences = getSharedPreferences("",MODE_PRIVATE);
            Common.startDatabase();
        }
        setViews();

        // ADJUST_RESIZE makes the layout resize when the soft keyboard opens instead of being
        // covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        phoneNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // Three states by length: empty hides the clear button and disables Next; exactly
                // 10 characters enables Next in white; any other length, such as 9 or 11, shows
                // the clear button but keeps Next disabled and grey.
                if(phoneNumberView.getText().length() == 0){
                    clearNumberBtn.setVisibility(View.INVISIBLE);
                    nextBtn.setEnabled(false);
                    nextBtn.setTextColor(Color.rgb(169, 169, 169));
                }

                else if(phoneNumberView.getText().length() == 10){
                    clearNumberBtn.setVisibility(View.VISIBLE);
                    nextBtn.setEnabled(true);
                    nextBtn.setTextColor(Color.rgb(255, 255, 255));
                }
                else{
                    clearNumberBtn.setVisibility(View.VISIBLE);
                    nextBtn.setEnabled(false);
                    nextBtn.setTextColor(Color.rgb(169, 169, 169));
                }
            }
        });
    }

    public void setViews(){
        phoneNumberView = findViewById(R.id.phoneNumber);
        nextBtn = findViewById(R.id.nextBtn);
        clearNumberBtn = findViewById(R.id.clearNumberBtn);

        Common.sharedPreferences = getSharedPreferences("",MODE_PRIVATE);
        Common.startDatabase();

        // Created once and reused; its message starts as "Sending OTP" and becomes "Verifying" on
        // instant verification.
        alertDialog = new SpotsDialog.Builder().setContext(PhoneNumberLogin.this).build();
        alertDialog.setMessage("Sending OTP");
    }

    public void clearNumber(View view){
        // Setting empty text already fires the watcher, which hides the clear button and disables
        // Next; the lines below repeat that and leave Next in a different colour from the
        // watcher's grey.
        phoneNumberView.setText("");
        clearNumberBtn.setVisibility(View.INVISIBLE);
        nextBtn.setEnabled(false);
        nextBtn.setTextColor(Color.rgb(102, 102, 0));
    }

    public void nextLogin(View view){

        alertDialog.show();

        // Only the local part is typed, so the country code is added here: "9876543210" becomes
        // "+919876543210", the form both verifyPhoneNumber and the "All Users" key use.
        Common.phoneNumber = "+91" + phoneNumberView.getText().toString();
        Common.updateDatabase();

        // auth must be set before isBlocked, which signs in with it, and before addUser, which
        // reads its current user.
        auth = FirebaseAuth.getInstance();

        isBlocked();
    }

    public void StartFirebaseLogin() {
        // Only builds the callbacks and starts nothing; isBlocked calls this just before
        // verifyPhoneNumber.
        mCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // Firebase calls this when it verifies the number without a typed code; the dialog
                // is cancelled and re-shown so it displays "Verifying" while the credential signs
                // in.
                alertDialog.cancel();
                alertDialog.setMessage("Verifying");
                alertDialog.show();
                auth.signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()) {
                            addUser();
                        }
                        else {
                            alertDialog.cancel();
                            Toast.makeText(PhoneNumberLogin.this,"Verification failed. Please try again",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                alertDialog.cancel();
                // An invalid-credentials failure here means Firebase rejected the number, so the
                // field is cleared, which also disables Next through the watcher.
                if(e instanceof FirebaseAuthInvalidCredentialsException){
                    phoneNumberView.setText("");
                    Toast.makeText(PhoneNumberLogin.this,"Wrong Phone Number",Toast.LENGTH_SHORT).show();
                }
                else if(e instanceof FirebaseTooManyRequestsException){
                    alertDialog.cancel();
                    Toast.makeText(PhoneNumberLogin.this,"Too many requests. Please try after some time",Toast.LENGTH_SHORT).show();
                }
                else{
                    alertDialog.cancel();
                    Toast.makeText(PhoneNumberLogin.this,"Verification failed. Please try again",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(s, forceResendingToken);

                // s is the verification ID, not the code the user receives; OTPLogin gets it as
                // "verificationCode" together with "verified" set to "0".
                verificationCode = s;
                alertDialog.cancel();

                Intent otp = new Intent(getApplicationContext(),OTPLogin.class);
                otp.putExtra("verificationCode",verificationCode);
                otp.putExtra("verified","0");
                startActivity(otp);
            }
        };
    }

    public void addUser(){
        // "dupPhone" joins phone number, Firebase user ID and Android ID with "@@", e.g.
        // "+919876543210@@<uid>@@<androidId>"; getCurrentUser is non-null because addUser runs
        // only after a successful sign-in.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Common.sharedPreferences.edit().putString("dupPhone",Common.phoneNumber + "@@" + auth.getCurrentUser().getUid() + "@@" + androidId).apply();

        FirebaseDatabase.getInstance().getReference("All Users").child(Common.phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean userFound = false;
                // A stored LoginUsers record has child fields, so hasChildren marks an existing
                // account; a missing node counts as a new user.
                if(snapshot.hasChildren()) {
                    userFound = true;
                    loginUsers = snapshot.getValue(LoginUsers.class);
                    Common.college = loginUsers.college;
                    Common.course = loginUsers.course;
                }

                alertDialog.cancel();

                // New numbers go to SignUp; existing ones are marked logged in and sent to
                // Subjects with flags that clear the task, so Back does not return to the login
                // screens.
                if(!userFound) {
                    Intent startSignUp = new Intent(getApplicationContext(), SignUp.class);
                    startActivity(startSignUp);
                    finish();
                }
                else{
                    Common.loggedIn = "2";
                    Common.updateDatabase();
                    Intent startSub = new Intent(getApplicationContext(), Subjects.class);
                    startSub.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(startSub);
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                alertDialog.cancel();
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Signs in temporarily to check whether this device is blacklisted before sending the OTP
    public void isBlocked(){
        // If the anonymous sign-in fails, the dialog is dismissed and no code is requested.
        auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Error!!! Please Try after some time or contact us at support@pms.example", Toast.LENGTH_SHORT).show();
                    alertDialog.cancel();
                    return;
                }
                // The block list is keyed by Android ID: a missing node lets login continue, and
                // any value there bans the device.
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                FirebaseDatabase.getInstance().getReference("BlockedDevice").child(androidId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(!snapshot.exists()) {
                            StartFirebaseLogin();
                            // StartFirebaseLogin must run first so mCallback is set; the request
                            // uses a 60-second timeout and ties the callbacks to this activity.
                            PhoneAuthProvider.getInstance().verifyPhoneNumber(Common.phoneNumber, 60, TimeUnit.SECONDS, PhoneNumberLogin.this, mCallback);
                        }
                        else {
                            deviceBanned();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(getApplicationContext(), "Error!!! Please Try after some time or contact us at support@pms.example", Toast.LENGTH_SHORT).show();
                        Log.i("Great", "Error");
                        alertDialog.cancel();
                    }
                });
                // Deletes the temporary anonymous account right after the read is requested, not
                // inside its callback.
                auth.getCurrentUser().delete();
            }
        });
    }

    public void deviceBanned(){
        // Clears Common state before showing a non-cancelable dialog whose only button closes this
        // activity.
        Common.reset();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your device has been blacklisted because of some security reasons." +
                            "Contact us at support@pms.example for more explaination");
        builder.setTitle("Account Banned");
        builder.setCancelable(false);

        builder.setPositiveButton(
            "Ok",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
