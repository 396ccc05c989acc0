package com.torlenex.android.polarisnavigation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Opened by the vector-map screens with the extra map_path when that .map file cannot be read.
 * Says the file is damaged and offers to delete it or go back.
 */
public class ShowCorruptedMapMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_corrupted_map_message);
        final String mapPath = getIntent().getStringExtra("map_path");
        String fileName = mapPath == null ? "" : new File(mapPath).getName();
        ((TextView) findViewById(R.id.corrupted_map_message)).setText(getString(R.string.corrupted_map_message, fileName));

        findViewById(R.id.delete_map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapPath != null) {
                    new File(mapPath).delete();
                }
                finish();
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
