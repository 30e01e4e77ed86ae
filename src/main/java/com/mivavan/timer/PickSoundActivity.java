/*
 * Hosts two pages in a ViewPager, ringtones and music, and collects the sound the user picks on
 * either page. A page calls setChosenSound(), which stores the result intent at once and clears
 * the selection on the other page, so only one choice shows. The adapter keeps mFragmentRing and
 * mFragmentMusic pointing at the fragments actually on screen, which setChosenSound relies on.
 */
package com.mivavan.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.mivavan.timer.model.RingtoneInfo;
import com.mivavan.timer.util.MyConfig;

/**
 * Sound picker with two pages, ringtones (FragmentRing) and music (FragmentMusic). The fragments
 * read the current sound from the RingtoneInfo.INFO extra; the chosen one is returned under the same
 * key with RESULT_OK when the user goes back.
 */
public class PickSoundActivity extends BaseActivity {

    /**
     * Fresh instances are used on first creation; after a recreation, instantiateItem swaps them
     * for the restored ones.
     */
    private FragmentRing mFragmentRing = new FragmentRing();
    private FragmentMusic mFragmentMusic = new FragmentMusic();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyConfig.setThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_sound);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SoundPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Called by either page when a sound is picked. The result is set at once, so Back returns
     * it, and the other page's choice is cleared.
     */
    public void setChosenSound(RingtoneInfo info, String fromClassName) {
        Intent intent = new Intent();
        intent.putExtra(RingtoneInfo.INFO, info);
        // Each later pick overwrites this result, so the last choice wins.
        setResult(RESULT_OK, intent);

        // FragmentRing reports from its anonymous listener, so only FragmentMusic's name is
        // compared exactly.
        if (FragmentMusic.class.getName().equals(fromClassName)) {
            mFragmentRing.clearChoices();
        } else {
            mFragmentMusic.clearChoices();
        }
    }

    private class SoundPagerAdapter extends FragmentPagerAdapter {

        private String[] mTitles;

        public SoundPagerAdapter(FragmentManager fm) {
            super(fm);
            // Titles come from a string array, which needs at least two entries for getPageTitle.
            mTitles = getResources().getStringArray(R.array.listTitleTabSound);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? mFragmentRing : mFragmentMusic;
        }

        /**
         * Keeps the fields on the fragments the pager shows: after a recreation the fragment
         * manager hands back restored fragments without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Position 0 is always the ring page and 1 the music page, matching getItem and
            // getCount.
            if (position == 0) mFragmentRing = (FragmentRing) fragment;
            else mFragmentMusic = (FragmentMusic) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is only ever 0 or 1, so only the first two titles are used.
            return mTitles[position];
        }
    }
}
