/*
 * Lists the subjects of the user's college and course, read once from Firebase, leaving out those
 * already in Common.userSubjectsList. Tapping a row toggles it in selectedSubjects and switches
 * its icon between add and tick. The confirm button then prepends the picks to the user's list,
 * restarts Subjects.task on a copy, sorts the list and saves it. The search box filters the
 * adapter, and the typed text is kept in searchText so the filter is re-applied after loading and
 * after each selection. For Common.isRoot it also records dated entries under "Root Users".
 */
package com.tellelix.pms;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UpdateSubjects extends AppCompatActivity {
    ListView search_subjects;
    ArrayList<String> selectedSubjects;
    SearchView searchView;
    List<HashMap<String, String>> aList;
    ArrayList<String> subjectsList;
    SimpleAdapter simpleAdapter;
    String searchText;

    AlertDialog alertDialog;
   private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_subjects);
        // After recreation the Common statics may be empty, so the values saved in
        // onSaveInstanceState are restored before setViews.
        if(savedInstanceState!=null)
        {
            Common.pathLink =savedInstanceState.getString("pathLink");
            Common.cdma=savedInstanceState.getString("cdma");

            Common.sharedPreferences= getSharedPreferences("", MODE_PRIVATE);
            Common.startDatabase();

        }

        setViews();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {


        // Saves the two Common paths so a recreated instance can put them back in onCreate.
        savedInstanceState.putString("pathLink", Common.pathLink);
        savedInstanceState.putString("cdma", Common.cdma);


        super.onSaveInstanceState(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks connectivity each time the screen returns to the foreground.
        Common.isInternetConnection(getApplicationContext());
    }

    public void setViews()
    {
        alertDialog = new SpotsDialog.Builder().setContext(this).build();
        alertDialog.setMessage("Loading");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Both lists must exist before getSubject, whose callback appends to subjectsList and
        // later reads selectedSubjects through the click handler.
        subjectsList=new ArrayList<>();
        selectedSubjects =new ArrayList<>();
        search_subjects=findViewById(R.id.search_subjects);
        getSubject();
    }

    public void setListView()
    {

        // Rebuilt from scratch on each call, one map per row, keyed by the adapter's "from" names.
        aList = new ArrayList<HashMap<String, String>>();
        String[] from = {"listview_image2", "listview_folder_name"};
        int[] to = {R.id.listview_image2, R.id.listview_folder_name};
        for (int i = 0; i < subjectsList.size(); i++) {
            // Subjects the user already has are left out of the list entirely.
            if(!Common.userSubjectsList.contains(subjectsList.get(i))) {
                HashMap<String, String> subjectsMap =
                        new HashMap<String, String>();
                // Inside this loop the condition already holds, so every row starts with the add
                // icon; the drawable id is stored as a string for SimpleAdapter to load as an
                // image resource.
                if (!Common.userSubjectsList.contains(subjectsList.get(i)))
                    subjectsMap.put("listview_image2", Integer.toString(R.drawable.addbutton));
                else
                    subjectsMap.put("listview_image2", Integer.toString(R.drawable.tick));
                subjectsMap.put("listview_folder_name", subjectsList.get(i));


                aList.add(subjectsMap);
            }
        }


        simpleAdapter = new SimpleAdapter(
                getBaseContext(), aList, R.layout.activity_add_subject_llist_view,
                from, to);
        // A null searchText, when nothing has been typed, makes the filter show every row.
        search_subjects = findViewById(R.id.search_subjects);
        search_subjects.setAdapter(simpleAdapter);
        // A search typed while the subjects were loading applies once they are listed.
        simpleAdapter.getFilter().filter(searchText);

        listViewClickListener(search_subjects);

    }

    public void listViewClickListener(ListView search_subjects)
    {
        // The subject name is read from the clicked row's view, not from position i, because i
        // indexes the filtered rows rather than aList.
        search_subjects.setOnItemClickListener((adapterView, view, i, l) -> {
            TextView folderNameTextView = view.findViewById(R.id.listview_folder_name);
            String folderName = folderNameTextView.getText().toString();
            if (!selectedSubjects.contains(folderName)) {
                selectedSubjects.add(folderName);
                // Finds the row by name and marks it with the tick; removing and re-adding at
                // index j keeps the row in place.
                for (int j = 0; j < aList.size(); j++) {
                    HashMap<String, String> subjectsMap = aList.get(j);
                    if (subjectsMap.get("listview_folder_name").equals(folderName)) {
                        subjectsMap.put("listview_image2", Integer.toString(R.drawable.tick));
                        aList.remove(j);
                        aList.add(j, subjectsMap);
                        break;

                    }

                }
                // After the icon change the current search is applied again so only matching rows
                // stay visible.
                simpleAdapter.notifyDataSetChanged();
                simpleAdapter.getFilter().filter(searchText);
            }
            else
            {
                selectedSubjects.remove(folderName);
                for (int j = 0; j < aList.size(); j++) {
                    HashMap<String, String> subjectsMap = aList.get(j);
                    if (subjectsMap.get("listview_folder_name").equals(folderName)) {
                        subjectsMap.put("listview_image2", Integer.toString(R.drawable.addbutton));
                        aList.remove(j);
                        aList.add(j, subjectsMap);
                        break;

                    }

                }
                simpleAdapter.notifyDataSetChanged();
            }

            // The confirm button is shown only while at least one subject is selected.
            if(selectedSubjects.size()>0)
            {
                Button addSubjectButton=findViewById(R.id.addSubjects);
                addSubjectButton.setVisibility(View.VISIBLE);
                addSubjectButton.setTextColor(Color.rgb(255,255,255));
            }
            else{
                Button addSubjectButton=findViewById(R.id.addSubjects);
                addSubjectButton.setVisibility(View.GONE);
                addSubjectButton.setTextColor(Color.rgb(169,169,169));
            }


        });



    }

    public void addSubjects(View view)
    {
        // Each pick is inserted at index 0, so the last picked ends up first: picks [A, B] on list
        // [X] give [B, A, X].
        for (int i=0;i<selectedSubjects.size();i++)
        {
            Common.userSubjectsList.add(0, selectedSubjects.get(i));
        }
        // Subjects.task must already exist here; the running task is cancelled before a new one
        // replaces it.
        Subjects.task.cancel(true);
        if(Common.isRoot)
        {
            // Runs before sorting; its callback reads Common.userSubjectsList when it fires, so it
            // includes the subjects just prepended.
            pushSubjectList();
        }
       Subjects.task=new Subjects.SubjectPathsTask();
        // The new task gets a clone taken before the sort, so it sees [B, A, X] while Common's
        // list becomes [A, B, X].
        Subjects.task.userSubjectsListCopy=(ArrayList<String>)Common.userSubjectsList.clone();
        Subjects.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       Collections.sort(Common.userSubjectsList);
        Common.updateDatabase();
        // Selections are cleared before the screen closes.
        selectedSubjects.clear();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.search_menu, menu);
        searchView=(SearchView) menu.findItem(R.id.search_view).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering happens as
                // the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Kept so setListView and the click handler can re-apply the search later.
                searchText=newText;

                // The adapter is null until the subject list has loaded; the saved searchText
                // covers that gap.
                if (simpleAdapter != null)
                    simpleAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;

    }

    public void getSubject()
    {
        // The spinner stays up until either callback cancels it.
        alertDialog.show();
        subjectsList.clear();

        // Each child key under this path is a subject name; the child values are not read.
        DatabaseReference subjects= Common.databaseReference.child("Colleges/"+
                Common.college+ "/Courses/" + Common.course + "/Subjects");
        subjects.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange( DataSnapshot dataSnapshot) {

                        for (DataSnapshot ds:dataSnapshot.getChildren()) {
                            subjectsList.add(ds.getKey());

                        }
                        // Sorted before listing, so rows appear alphabetically.
                        Collections.sort(subjectsList);
                        setListView();

                        alertDialog.cancel();

                    }

                    @Override
                    public void onCancelled( DatabaseError error) {
                        alertDialog.cancel();
                        Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();

                    }
                }
        );

    }

    public void pushSubjectList()
    {


        // Uses the "phone@@uid@@androidId" value saved by OTPLogin as the node key, falling back
        // to the plain phone number when it is absent.
        String usr= Common.sharedPreferences.getString("dupPhone",Common.phoneNumber);
        // Date stamp in the device's default locale, day first.
        String formattedDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());

        DatabaseReference rootAccount= Common.databaseReference.child("Root Users/"+usr);
        rootAccount.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange( DataSnapshot dataSnapshot) {
                        ArrayList<String> rootSubjectList=(ArrayList<String>)dataSnapshot.getValue();
                        // A missing node reads as null and starts an empty list.
                        if(rootSubjectList==null) {
                            rootSubjectList=new ArrayList<>();
                        }

                        // Append each user subject not yet recorded, prefixed with today's date
                        for(int i=0;i<Common.userSubjectsList.size();i++)
                        {
                            boolean contains=false;
                            // An entry without a space gives indexOf -1, so substring(0) compares
                            // the whole entry with the subject name.
                            for(int j=0;j<rootSubjectList.size();j++)
                            {
                                // Stored entries look like "dd-MM-yyyy Physics", so the name is
                                // what follows the first space.
                                if(rootSubjectList.get(j).substring(rootSubjectList.get(j).indexOf(' ') + 1).equals(Common.userSubjectsList.get(i)))
                                {
                                    contains=true;
                                    break;
                                }
                            }
                            // Only new subjects get today's date; entries already present keep
                            // their recorded date.
                            if(!contains)
                                rootSubjectList.add(formattedDate+" "+Common.userSubjectsList.get(i));

                        }

                        // Writes the whole merged list back, replacing the node's previous value.
                        Common.databaseReference.child("Root Users/"+usr).setValue(rootSubjectList);
                    }

                    @Override
                    public void onCancelled( DatabaseError error) {

                        // On a cancelled read nothing is written; the user only sees the toast.
                        Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();

                    }
                }
        );

    }
}
