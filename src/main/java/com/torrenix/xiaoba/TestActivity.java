/*
 * Bare activity adding nothing beyond BaseGenericActivity's own onCreate.
 */
package com.torrenix.xiaoba;

import android.os.Bundle;

public class TestActivity extends BaseGenericActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
