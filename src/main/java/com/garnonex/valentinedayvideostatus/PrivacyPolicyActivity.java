/*
 * Shows the bundled privacy policy page and records whether the user accepts it. When opened with
 * the fromMenu extra it is read-only: the accept/cancel card is hidden and the up arrow returns.
 * Otherwise Accept clears the isFirstRun flag that StartActivity checks on launch and restarts
 * StartActivity in a fresh task. Cancel asks for confirmation and then ends the process.
 */
package com.garnonex.valentinedayvideostatus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;

public class PrivacyPolicyActivity extends AppCompatActivity {
    AppActionsHelper appHelper;
    CardView controlsCard;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Button acceptButton,cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        appHelper = new AppActionsHelper(this);
        // This is the same package-named preferences file StartActivity opens, so the flag written
        // here is the one it reads.
        prefs = getSharedPreferences(appHelper.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        WebView webView = (WebView) findViewById(R.id.policy);
        controlsCard = (CardView) findViewById(R.id.controls);
        acceptButton = (Button) findViewById(R.id.accept);
        cancelButton = (Button) findViewById(R.id.cancel);

        getSupportActionBar().setTitle("Privacy Policy");
        // The page is loaded from the app's assets, so it shows without a network connection.
        webView.loadUrl("file:///android_asset/privacy.html");

        boolean fromMenu = getIntent().getBooleanExtra("fromMenu", false);
        if (fromMenu) {
            // With the card hidden there is no way to accept, so viewing from the menu never
            // changes isFirstRun.
            controlsCard.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false lets StartActivity skip this screen and build its home screen.
                prefsEditor.putBoolean("isFirstRun", false);
                // commit is synchronous, so the flag is stored before the new StartActivity reads
                // it.
                prefsEditor.commit();

                Intent homeIntent = new Intent(getApplicationContext(), StartActivity.class);
                // CLEAR_TASK together with NEW_TASK removes this screen and anything beneath it,
                // so Back from the home screen does not return here.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyPolicyActivity.this);
                String message = "To continue, You have to accept our Privacy Policy. Do you really want to exit application?";
                builder.setMessage(message);
                // The dialog cannot be dismissed by tapping outside it; the user must choose Yes
                // or No.
                builder.setCancelable(false);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // isFirstRun stays true, so the policy appears again on the next
                                // launch.
                                finish();
                                System.exit(0);
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
