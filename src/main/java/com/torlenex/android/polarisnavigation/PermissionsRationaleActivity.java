/*
 * Shows a permissions rationale screen until the user agrees once. onCreate reads the
 * "perm_rat_agreed" flag from default shared preferences: if it is set, the activity jumps
 * straight to PolarisMenuScreen; otherwise it shows the rationale layout. The agree button stores
 * the flag and opens the menu, and the exit button just closes the screen.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionsRationaleActivity extends AppCompatActivity {

    public void openMainMenu() {
        Intent intent = new Intent(this, PolarisMenuScreen.class);
        startActivity(intent);
        // The activity finishes after starting the menu, so Back from the menu does not return to
        // the rationale.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getBoolean("perm_rat_agreed", false)) {
            openMainMenu();

        } else {
            setContentView(R.layout.permissions_rationale_layout);

            findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit() writes the flag synchronously, so it is already stored when the
                    // menu opens.
                    prefs.edit().putBoolean("perm_rat_agreed", true).commit();
                    openMainMenu();
                }
            });

            findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ((TextView) findViewById(R.id.rationale_txt)).setMovementMethod(new ScrollingMovementMethod());
        }
    }
}
