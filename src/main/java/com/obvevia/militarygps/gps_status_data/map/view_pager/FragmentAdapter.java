/*
 * Supplies the two ViewPager pages and their titles: position 1 is GPSInfoFrg, and any other
 * position, in practice 0, is CoordinatesFrg.
 */
package com.obvevia.militarygps.gps_status_data.map.view_pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter(FragmentManager fragmentManager) {super(fragmentManager);}

    @Override
    public Fragment getItem(int pos) {
        // FragmentPagerAdapter normally calls this once per position and keeps the returned
        // fragment.
        switch(pos) {
            case 1 : return new GPSInfoFrg();
            default: return new CoordinatesFrg();
        }
    }

    @Override
    public int getCount() {return 2;}

    @Override
    public CharSequence getPageTitle(int pos) {
        switch(pos) {
            case 1 : return "GPS Info";
            default: return "Coordinates";
        }
    }

}
