/*
 * Supplies the intro page fragments to the pager by position, returning a new fragment instance on
 * each getItem call.
 */
package com.obvevia.militarygps.way_points.intro.view_pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new SecondIntroFrg();
            case 2:
                return new ThirdIntroFrg();
            case 3:
                return new FourthIntroFrg();
            default:
                // Position 0 lands here, as would any index outside 1 to 3.
                return new FirstIntroFrg();
        }
    }

    @Override
    public int getCount() {
        // Limits the pager to positions 0 to 3, matching the cases in getItem.
        return 4;
    }
}
