/*
 * Entry screen that opens PhoneNumberLogin and checks connectivity with
 * Common.isInternetConnection each time it resumes. When offline, it shows a non-cancelable dialog
 * whose OK button runs the same check again, so a new dialog appears until a connection is found.
 */
package com.tellelix.pms.CreateAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tellelix.pms.Common;
import com.tellelix.pms.R;

public class StartLoginButton extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_login_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkInternet();
    }

    /**
     * Starts PhoneNumberLogin without finishing this screen, so Back returns here.
     */
    public void phoneNumberLogin(View view){
        Intent phoneNumberLogin = new Intent(this,PhoneNumberLogin.class);
        startActivity(phoneNumberLogin);
    }

    public void checkInternet(){
        if(!Common.isInternetConnection(getApplicationContext())){
            AlertDialog.Builder builder = new AlertDialog.Builder(StartLoginButton.this);
            builder.setMessage("You Are Not Connected To Internet. Please Connect And Click OK.");
            builder.setTitle("Update");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Re-checks once the dialog closes; if the device is still offline, a
                            // fresh dialog is built and shown.
                            checkInternet();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
