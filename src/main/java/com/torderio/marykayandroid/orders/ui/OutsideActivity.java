/*
 * Shows the order_outside layout and reads the action and data URI of the launching intent;
 * getData() must be non-null, since toString() is called on it.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torderio.marykayandroid.R;

@SuppressWarnings("unused")
public class OutsideActivity extends AppCompatActivity {

    @SuppressWarnings("unused")
    @Override
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_outside);
        Intent intent = getIntent();
        String action = intent.getAction();
        String data = intent.getData().toString();
    }
}
