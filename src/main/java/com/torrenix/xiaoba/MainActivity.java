/*
 * Hosts three tabs, each backed by one fragment, with a settings entry in the options menu.
 * onCreate collects the three tab views, makes this activity their click listener and shows the
 * first tab. Each click maps the clicked view back to its index and calls selectTab, which adds
 * any missing fragment under its tag and switches visibility and tab colors in one transaction.
 * TAGS, the tabs array and the cases of newFragment share one index order: 0 discover, 1 album, 2
 * footprint.
 */
package com.torrenix.xiaoba;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torrenix.xiaoba.fragment.AlbumFragment;
import com.torrenix.xiaoba.fragment.DiscoverFragment;
import com.torrenix.xiaoba.fragment.FootprintFragment;
import com.torrenix.xiaoba.util.MiaoUtils;

/**
 * 主界面：发现、专辑、足迹三个标签，菜单进入设置
 */
public class MainActivity extends BaseGenericActivity implements View.OnClickListener {
    /**
     * Fragment tags, indexed like tabs and newFragment; a tag the fragment manager already knows
     * stops the same fragment being created again.
     */
    private static final String[] TAGS = new String[]{"discover", "album", "footprint"};
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        MiaoUtils.showOverflowCompulsively(this);

        // Must list the views in TAGS order, since selectTab colors tabs[i] for the fragment under
        // TAGS[i].
        tabs = new TextView[]{(TextView) findViewById(R.id.main_tab_discover),
                (TextView) findViewById(R.id.main_tab_album), (TextView) findViewById(R.id.main_tab_footprint)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        // Runs after tabs is filled because selectTab reads it; after recreation the restored
        // fragments are found by tag, so none is added twice.
        selectTab(0);
    }

    /**
     * Shows the tab's fragment and hides the others. The first call adds all three, so each starts
     * its loading at once (the footprints tab fills the shared user) and keeps its list while
     * another tab is shown.
     */
    private void selectTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAGS[i]);
            // Null only the first time a tag is looked up; the new fragment is added under that
            // same tag so later calls find it.
            if (fragment == null) {
                ft.add(R.id.main_content, fragment = newFragment(i), TAGS[i]);
            }
            if (i == index) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            tabs[i].setSelected(i == index);
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.primary : R.color.miao_gray));
        }
        ft.commit();
    }

    private Fragment newFragment(int index) {
        switch (index) {
            case 0:
                return new DiscoverFragment();
            case 1:
                return new AlbumFragment();
            // Index 2 and any other value fall here.
            default:
                return new FootprintFragment();
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // No break: all three are checked, and a view that is not one of the tabs selects
            // nothing.
            if (v == tabs[i]) {
                selectTab(i);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            // Returning true marks the item handled; any other item goes to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
