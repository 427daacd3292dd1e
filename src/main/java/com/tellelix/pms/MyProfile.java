/*
 * Profile editor that loads the user's full name, the list of colleges, and the courses of the
 * chosen college into a text field and two spinners. A college's courses are fetched again
 * whenever another college is picked. On update, it reads the user's record under the saved
 * college and course, replaces the name, deletes that record and writes it under the chosen
 * college and course. It then rewrites the user's "All Users" entry and updates Common. A single
 * loading dialog covers the fetches and the update. The fields college and course hold the pending
 * choice, while Common keeps the saved values until the update runs.
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.tellelix.pms.CreateAccount.LoginUsers;
import com.tellelix.pms.CreateAccount.Users;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Collections;

public class MyProfile extends AppCompatActivity {

    TextView createAccountMessage;
    EditText fullNameView;

    private AdView mAdView;

    /**
     * One dialog is reused for "Loading" and "Updating". It is shown before fetches and closed
     * when courses arrive or when an update finishes or fails.
     */
    android.app.AlertDialog alertDialog;

    DatabaseReference databaseReference;

    Spinner collegeSpinner,courseSpinner;
    ArrayList<String> collegeList,courseList;
    ArrayAdapter<String> arrayAdapter;
    Button updateButton;

    /**
     * college and course hold the user's pending choice. Common.college and Common.course keep the
     * saved values until update copies these over.
     */
    String fullName,college,course;

    Users users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        if(savedInstanceState != null) {
            Common.sharedPreferences=getSharedPreferences("",MODE_PRIVATE);
            Common.startDatabase();
        }
        setView();
    }

    public void setView() {

        setAdView();
        alertDialog = new SpotsDialog.Builder().setContext(this).build();
        alertDialog.setMessage("Loading");
        alertDialog.show();

        collegeSpinner=findViewById(R.id.collegeSpinner);
        courseSpinner=findViewById(R.id.courseSpinner);
        updateButton=findViewById(R.id.updateButton);
        createAccountMessage=findViewById(R.id.createAccountMessage);
        fullNameView = findViewById(R.id.fullName);

        collegeList= new ArrayList<String>();
        courseList= new ArrayList<String>();

        college=Common.college;
        course=Common.course;

        // Appends the phone number to the message text that comes from the layout.
        createAccountMessage.setText(createAccountMessage.getText()+Common.phoneNumber);

        // Makes sure the shared reference exists before the three fetches below use it.
        if(Common.databaseReference==null){
            Common.databaseReference = FirebaseDatabase.getInstance().getReference();
        }
        // Three independent single-read fetches. The first getCourse uses the saved college,
        // because college was just copied from Common.
        getFullName();
        getCollege();
        getCourse();
    }

    public void setCollegeSpinner(){
        // Both spinner setters reuse the arrayAdapter field, but each spinner keeps the adapter
        // instance it was given.
        arrayAdapter= new ArrayAdapter(MyProfile.this,android.R.layout.simple_spinner_dropdown_item,collegeList);

        collegeSpinner.setAdapter(arrayAdapter);
        collegeSpinnerClickListener();

    }

    public void setCourseSpinner(){
        arrayAdapter= new ArrayAdapter(MyProfile.this,android.R.layout.simple_spinner_dropdown_item,courseList);

        courseSpinner.setAdapter(arrayAdapter);
        courseSpinnerClickListener();
        // Courses arriving is what closes the loading dialog, both on the first load and after a
        // college change.
        alertDialog.cancel();
    }

    public void collegeSpinnerClickListener(){

        AdapterView.OnItemSelectedListener itemSelectedListener=new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a different college shows the loading dialog and fetches that college's
                // courses, which resets the course choice.
                if(collegeList.get(i) != college){
                    college=collegeList.get(i);
                    alertDialog.show();
                    getCourse();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        collegeSpinner.setOnItemSelectedListener(itemSelectedListener);

    }

    public void courseSpinnerClickListener(){

        AdapterView.OnItemSelectedListener itemSelectedListener=new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is the current course of the current college, or else the placeholder,
                // which leaves course empty as getCourse does.
                if (i > 0 || college.equals(Common.college)) {
                    course = courseList.get(i);
                } else {
                    course = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        courseSpinner.setOnItemSelectedListener(itemSelectedListener);

    }

    public void getFullName(){

        // Reads the LoginUsers entry at All Users/<phone number> and fills the name field with its
        // full name.
        Common.databaseReference.child("All Users").child(Common.phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                LoginUsers user=snapshot.getValue(LoginUsers.class);
                fullNameView.setText(user.fullName);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void getCollege(){
        collegeList.clear();
        Common.databaseReference.child("Colleges/CollegesList").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    // College names are the child keys under Colleges/CollegesList, while
                    // getCourse reads courses as the child values under one college key.
                    collegeList.add(dataSnapshot.getKey());
                }
                // Sorts, then moves the saved college to index 0 so the spinner starts on it.
                // Removing it first avoids a duplicate. For example, ["A","B","C"] with saved
                // college "B" becomes ["B","A","C"].
                Collections.sort(collegeList);
                collegeList.remove(Common.college);
                collegeList.add(0, Common.college);
                setCollegeSpinner();

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void getCourse(){
        courseList.clear();
        Common.databaseReference.child("Colleges/CollegesList/" + college).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    courseList.add("" + dataSnapshot.getValue());
                }
                Collections.sort(courseList);
                // For the saved college, the saved course is moved to the front. Any other college
                // gets a "Select Course" placeholder at index 0 and an empty course, so update
                // refuses it until a real course is chosen.
                if (college.equals(Common.college)) {
                    courseList.remove(Common.course);
                    courseList.add(0, Common.course);
                } else {
                    courseList.add(0, "Select Course");
                    course = "";
                }
                setCourseSpinner();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void update(View view) {
        alertDialog.setMessage("Updating.....");
        alertDialog.show();
        // Rejects an empty name or an empty course, which is the state the placeholder leaves.
        if (fullNameView.getText().toString().length() == 0 || course.equals("")) {
            Toast.makeText(getApplicationContext(), "Please Enter The Details Correctly", Toast.LENGTH_SHORT).show();
            alertDialog.cancel();
        } else {

            Common.updateAdCountInServer();
            // Both references point at the record under the saved college and course, before
            // college and course are copied into Common.
            Query query = Common.databaseReference.child("Colleges").child(Common.college).child("Courses").child(Common.course).child("Users").child(Common.phoneNumber);
            databaseReference = Common.databaseReference.child("Colleges").child(Common.college).child("Courses").child(Common.course).child("Users").child(Common.phoneNumber);

            query.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // Starts from the stored Users record so its other fields carry over; only the
                    // name is replaced.
                    users = snapshot.getValue(Users.class);
                    users.name = fullNameView.getText().toString();
                    alertDialog.cancel();
                    // Moving to another college or course empties the recent files and the user's
                    // subject list.
                    if(!college.equals(Common.college) || !course.equals(Common.course)){
                        Common.recentFileList.clear();
                        Common.userSubjectsList.clear();
                    }
                    Common.college = college;
                    Common.course = course;
                    // databaseReference still points at the old record here, so this removes it.
                    // Only afterwards is the reference moved to the new course's Users node. When
                    // nothing changed, the record is removed and then written back at the same
                    // path.
                    databaseReference.removeValue();
                    databaseReference=Common.databaseReference.child("Colleges/" + Common.college + "/Courses/" + Common.course + "/Users/");
                    databaseReference.child(Common.phoneNumber).setValue(users);
                    LoginUsers user=new LoginUsers(users.name,Common.phoneNumber,Common.college, Common.course);
                    Common.databaseReference.child("All Users").child(Common.phoneNumber).setValue(user);
                    // Called after Common's college and course have been changed.
                    Common.updateDatabase();
                    Toast.makeText(getApplicationContext(), "Profile Updated", Toast.LENGTH_SHORT).show();
                    finish();

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
                    alertDialog.cancel();
                }
            });
        }
    }


    public void setAdView() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Each load failure with error code 2 adds one to Common.totalAdCountError.
                if (errorCode == 2) {
                    Common.totalAdCountError++;
                }
            }
        });
    }
}
