package com.torrenix.xiaoba;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the inner screens: the action bar shows the Up arrow, and Up closes the screen.
 */
public abstract class BaseActivity extends BaseGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
