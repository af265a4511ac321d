package com.example.fanglala.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The register screen LoginActivity opens. Placeholder so the detail screens' branch builds; the
 * accounts issue brings the real screen.
 */
public class RegistActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("注册");
        setContentView(text);
    }
}
