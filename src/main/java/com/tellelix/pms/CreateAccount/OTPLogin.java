/*
 * Checks the six-digit code the user typed against the verification value passed in the launching
 * intent and signs in with Firebase Auth. After sign-in it reads the record for Common.phoneNumber
 * under "All Users". An existing user has college and course copied into Common and goes to
 * Subjects; a new user goes to SignUp. When the intent marks verification as done ("verified" is
 * "1") and a user is already signed in, code entry is skipped and the lookup starts at once. Phone
 * number, preferences, college and course are shared through Common's static fields.
 */
package com.tellelix.pms.CreateAccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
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

public class OTPLogin extends AppCompatActivity {
    TextView numberMessageView;
    EditText OTPView;
    Button verifyOTPBtn;
    FirebaseAuth auth;
    String OTP,verified;

    AlertDialog alertDialog;
    private String verificationCode;
    LoginUsers loginUsers;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otplogin);
        getSupportActionBar().hide();
        if(savedInstanceState!=null)
        {
            Common.sharedPreferences= getSharedPreferences("", MODE_PRIVATE);
            Common.startDatabase();

        }
        setViews();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Appends the phone number to the prompt text already set in the layout.
        numberMessageView.setText(numberMessageView.getText().toString()+" "+Common.phoneNumber);

        OTPView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only at exactly six characters; five or seven both disable
                // it and grey the text.
                if(OTPView.getText().length()==6)
                {
                    verifyOTPBtn.setEnabled(true);
                   verifyOTPBtn.setTextColor(Color.rgb(255,255,255));
                }
                else{
                    verifyOTPBtn.setEnabled(false);
                    verifyOTPBtn.setTextColor(Color.rgb(169,169,169));
                }
            }
        });
    }

    public void setViews()
    {
        Common.sharedPreferences= getSharedPreferences("", MODE_PRIVATE);
        Common.startDatabase();
        numberMessageView=findViewById(R.id.numberMessage);
        OTPView=findViewById(R.id.OTP);
        verifyOTPBtn=findViewById(R.id.verifyOTP);

        // Fallback used only when the intent has no "verificationCode" extra: Math.random() in
        // [0,1) times 999999, truncated, gives 0 to 999998, so a draw of 0.5 yields 499999.
        int randomPIN = (int)(Math.random()*999999);
        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with at least one extra.
        verificationCode=getIntent().getExtras().getString("verificationCode",String.valueOf(randomPIN));
        verified=getIntent().getExtras().getString("verified","0");
        alertDialog = new SpotsDialog.Builder().setContext(this).build();
        alertDialog.setMessage("Verifying");
        auth=FirebaseAuth.getInstance();
        // Auto path: the passed value is shown in the field, the spinner stays up, and addUser
        // runs without a sign-in call, relying on the existing signed-in user.
        if(verified.equals("1") && auth.getCurrentUser()!=null)
        {
            OTPView.setText(verificationCode);
            alertDialog.show();
            addUser();
        }
    }

    /**
     * Button handler; it pairs the stored verification value with the typed code to build the
     * credential.
     */
    public void verifyOTP(View view)
    {

        alertDialog.show();
        OTP=OTPView.getText().toString();

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationCode,OTP);
        SigninWithPhone(credential);

    }
    private void SigninWithPhone(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            addUser();

                        } else {
                            // Clearing the field makes the TextWatcher disable the button again
                            // until six new characters are entered.
                            OTPView.setText("");

                            alertDialog.cancel();
                            Toast.makeText(getApplicationContext(),"Incorrect OTP", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Needs a signed-in user, since getCurrentUser() is dereferenced for the uid.
     */
    public void addUser()
    {
        String androidId= Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        // Saves phone, uid and device ANDROID_ID joined by "@@"; UpdateSubjects.pushSubjectList
        // reads this "dupPhone" value as the key of its "Root Users" node.
        Common.sharedPreferences.edit().putString("dupPhone",
                Common.phoneNumber+"@@"+
                        auth.getCurrentUser().getUid()+"@@"+androidId).apply();

        // One-time read of the user's record, keyed by the raw phone number.
        FirebaseDatabase.getInstance().getReference("All Users")
                .child(Common.phoneNumber)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        boolean existingUser=false;

                        if (dataSnapshot.exists()) {
                            // The record is mapped onto LoginUsers; only college and course are
                            // used afterwards.
                            loginUsers = dataSnapshot.getValue(LoginUsers.class);
                            Common.college = loginUsers.college;
                            Common.course = loginUsers.course;

                            existingUser=true;
                        }

                        // The spinner is dismissed before either navigation so it is not left
                        // attached to the finishing activity.
                        alertDialog.cancel();

                        if(!existingUser) {
                            Intent intent = new Intent(getApplicationContext(), SignUp.class);

                            startActivity(intent);
                            finish();
                        }
                        else{
                            // Marks the login state and pushes it with updateDatabase before
                            // moving on.
                            Common.loggedIn="2";
                            Common.updateDatabase();
                            Intent intent = new Intent(getApplicationContext(), Subjects.class);
                            // Clearing the task removes the login screens, so Back from Subjects
                            // does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                            finish();
                        }




                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On a failed read the user stays on this screen with only a toast and can
                        // press verify again.
                        alertDialog.cancel();
                        Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
                    }
                });
    }


}
