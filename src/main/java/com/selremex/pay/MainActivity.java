package com.selremex.pay;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    /**
     * True once the activity has saved its state, false again when it is created or resumes.
     */
    public boolean isSaveInstanceState = false;

    @Override
    protected String getMainComponentName() {
        // Must equal the name the JavaScript registers its root component under.
        return "pay";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isSaveInstanceState = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        isSaveInstanceState = false;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super, so it is true only once the state has been written.
        isSaveInstanceState = true;
    }
}
