/*
 * Supplies the two pages of a view pager, a coordinates page at position 0 and a GPS info page at
 * position 1, with titles to match.
 */
package com.obvevia.militarygps.network_cell.gps.map.view_pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Any position other than 1 falls through to the coordinates page.
        switch (position) {
            case 0:
            default:
                fragment = new CoordinatesFrg();
                break;
            case 1:
                fragment = new GPSInfoFrg();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles use the same fallback as getItem, so unknown positions read Coordinates.
        switch (position) {
            case 0:
                return "Coordinates";
            case 1:
                return "GPS Info";
            default:
                return "Coordinates";
        }
    }
}
