/*
 * Registers a new account after phone verification: the user types a name, picks a college, then
 * picks a course loaded for that college. Register is enabled only when a course and a name are
 * both present. Colleges are the keys under "Colleges/CollegesList" and courses are the values
 * under the chosen college's key. Both lists are sorted and given a placeholder at index 0, which
 * the spinner listeners treat as no choice. getExpiry reads the course's free period in days, sets
 * the expiry date and calls registerUser. registerUser writes a Users record under the course path
 * and a LoginUsers record under "All Users", then opens Subjects. Selections are kept in the
 * static Common.college and Common.course, which the watchers and registerUser read.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tellelix.pms.Common;
import com.tellelix.pms.R;
import com.tellelix.pms.Subjects;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class SignUp extends AppCompatActivity {


    EditText fullNameView;
    Spinner collegeSpinner, courseSpinner;
    Button registerButton;
    TextView createAccountMessage;

    /**
     * Once loaded, index 0 of each list is the "Select ..." placeholder, so list positions match
     * spinner positions.
     */
    ArrayList<String> collegeList, courseList;
    /**
     * One adapter field is shared; each set...Spinner call replaces it, while each spinner keeps
     * the adapter it was given.
     */
    ArrayAdapter<String> arrayAdapter;

    DatabaseReference database;

    AlertDialog alertDialog;

    /**
     * join and expiry are created in getExpiry and read in registerUser, so registerUser depends
     * on getExpiry having run first.
     */
    Date join,expiry;
    long planExpiryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        if(savedInstanceState != null){
            Common.sharedPreferences = getSharedPreferences("",MODE_PRIVATE);
            Common.startDatabase();
        }
        setView();
    }

    public void setView(){

        alertDialog = new SpotsDialog.Builder().setContext(SignUp.this).build();
        alertDialog.setMessage("Loading");

        Common.sharedPreferences = getSharedPreferences("",MODE_PRIVATE);
        Common.startDatabase();

        collegeSpinner = findViewById(R.id.collegeSpinner);
        courseSpinner = findViewById(R.id.courseSpinner);
        registerButton = findViewById(R.id.registerButton);
        createAccountMessage = findViewById(R.id.createAccountMessage);
        fullNameView = findViewById(R.id.fullName);

        collegeList = new ArrayList<>();
        courseList = new ArrayList<>();

        courseList.add("Select Course");

        // Appends the number, such as "+919876543210", to the message text from the layout.
        createAccountMessage.setText(createAccountMessage.getText() + Common.phoneNumber);

        getCollege();

        fullNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // Register is enabled from the name field only when a course is already stored in
                // Common.course; a name with no course leaves the button as it was.
                if(fullNameView.getText().length() == 0){
                    registerButton.setEnabled(false);
                    registerButton.setTextColor(Color.rgb(169,169,169));
                }
                else if(fullNameView.getText().length() > 0 && Common.course != ""){
                    registerButton.setEnabled(true);
                    registerButton.setTextColor(Color.rgb(255,255,255));
                }
            }
        });

    }

    public void setCollegeSpinner(){
        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, collegeList);
        collegeSpinner.setAdapter(arrayAdapter);
        collegeSpinnerClickListener();
    }

    public void setCourseSpinner(){
        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, courseList);
        courseSpinner.setAdapter(arrayAdapter);
        courseSpinnerClickListener();
    }


    public void collegeSpinnerClickListener(){
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the placeholder: it clears the college, resets the course list to
                // just its placeholder and disables Register; any other position loads that
                // college's courses.
                if(position > 0) {
                    Common.college = collegeList.get(position);
                    getCourse();
                }
                else {
                    Common.college = "";
                    courseList.clear();
                    courseList.add("Select Course");
                    setCourseSpinner();
                    registerButton.setEnabled(false);
                    registerButton.setTextColor(Color.rgb(229,229,229));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        collegeSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    public void courseSpinnerClickListener(){
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Common.course keeps the chosen course only when it is not the placeholder and a
                // name is typed; otherwise it is cleared and Register is disabled.
                Common.course = courseList.get(position);

                if(position > 0 && fullNameView.getText().toString().length() > 0){
                    registerButton.setEnabled(true);
                    registerButton.setTextColor(Color.rgb(255,255,255));
                }
                else {
                    Common.course = "";
                    registerButton.setEnabled(false);
                    registerButton.setTextColor(Color.rgb(169,169,169));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };

        courseSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    public void getCollege(){
        alertDialog.show();
        collegeList.clear();
        FirebaseDatabase.getInstance().getReference("Colleges/CollegesList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each child key is a college name; sorting before inserting the placeholder keeps
                // "Select College" first.
                for(DataSnapshot tempSnapshot : snapshot.getChildren()){
                    collegeList.add(tempSnapshot.getKey());
                }
                Collections.sort(collegeList);
                collegeList.add(0,"Select College");
                setCollegeSpinner();
                alertDialog.cancel();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                alertDialog.cancel();
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void getCourse(){
        alertDialog.show();
        courseList.clear();
        // The selected college's name becomes a path segment; each child's value, cast to String,
        // becomes a course name.
        FirebaseDatabase.getInstance().getReference("Colleges/CollegesList/" + Common.college).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot tempSnapshot : snapshot.getChildren()){
                    courseList.add((String)tempSnapshot.getValue());
                }
                // Same ordering as for colleges: sort, then put "Select Course" at index 0.
                Collections.sort(courseList);
                courseList.add(0,"Select Course");

                setCourseSpinner();
                alertDialog.cancel();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                alertDialog.cancel();
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void registerUser(){

        String fullName = fullNameView.getText().toString();

        // Both dates are written as dd-MM-yyyy strings, and the plan field is "0".
        String joinDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(join);
        String expiryDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(expiry);
        Users user = new Users(fullName,Common.phoneNumber,"0",joinDate,expiryDate);


        // Users are stored per course at Colleges/<college>/Courses/<course>/Users/<phone>, using
        // the values the spinners put in Common.
        database = FirebaseDatabase.getInstance().getReference("Colleges/" + Common.college + "/Courses/" + Common.course + "/Users/");

        // Without a phone number nothing is written and the activity closes.
        if(Common.phoneNumber != null){
            database.child(Common.phoneNumber).setValue(user);
        }
        else {
            finish();
            return;
        }

        // This "All Users" entry is what PhoneNumberLogin.addUser reads back on later logins to
        // recover college and course.
        LoginUsers loginUser = new LoginUsers(fullName, Common.phoneNumber,Common.college,Common.course);
        DatabaseReference alluser = FirebaseDatabase.getInstance().getReference().child("All Users");

        if(Common.phoneNumber != null){
            alluser.child(Common.phoneNumber).setValue(loginUser);
        }


        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Same "dupPhone" format as on login: phone, Firebase user ID and Android ID joined by
        // "@@".
        Common.sharedPreferences.edit().putString("dupPhone",Common.phoneNumber + "@@" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "@@" + androidId).apply();

        Common.loggedIn = "2";
        Common.updateDatabase();

        alertDialog.cancel();
        Intent startSub = new Intent(getApplicationContext(), Subjects.class);
        // Clearing the task removes the login and sign-up screens, so Back does not return to
        // them.
        startSub.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startSub);
        finish();
    }

    /**
     * Takes a View, as a click handler does; it shows the dialog and reads the course's free
     * period before anything is written.
     */
    public void getExpiry(View view) {
        alertDialog.setMessage("Signing Up.....");
        alertDialog.show();

        join = new Date();
        expiry = new Date();
        FirebaseDatabase.getInstance().getReference("Colleges/" + Common.college + "/Courses/" + Common.course + "/Free Time Period/").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The node must hold a whole number, since parseLong throws on anything else,
                // including the "null" text a missing node produces. For 7 days, 7 × 86,400,000 =
                // 604,800,000 ms is added to join, and the product stays in long arithmetic
                // because planExpiryTime is a long.
                planExpiryTime = Long.parseLong(String.valueOf(snapshot.getValue()));

                // free period is stored in days
                expiry.setTime(join.getTime() + (planExpiryTime * 1000 * 60 * 60 * 24));
                registerUser();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                alertDialog.cancel();
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
