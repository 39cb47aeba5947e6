package com.calrarex.arc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the console emulator screen, a whole engine that is not rebuilt here.
 * It only shows the romPath and jsonData extras that the download screen started it with.
 */
public class EmuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("romPath: " + getIntent().getStringExtra("romPath")
                + "\njsonData: " + getIntent().getStringExtra("jsonData"));
        setContentView(text);
    }
}
