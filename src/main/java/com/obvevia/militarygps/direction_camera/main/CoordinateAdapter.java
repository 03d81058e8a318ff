/*
 * Supplies the seven coordinate format pages of a ViewPager, mapping each page position to a new
 * fragment for one format.
 */
package com.obvevia.militarygps.direction_camera.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obvevia.militarygps.direction_camera.main.dec_degs.DecDegsFrg;
import com.obvevia.militarygps.direction_camera.main.dec_degs_micro.DecDegsMicroFrg;
import com.obvevia.militarygps.direction_camera.main.dec_mins.DecMinsFrg;
import com.obvevia.militarygps.direction_camera.main.dec_mins_secs.DecMinsSecsFrg;
import com.obvevia.militarygps.direction_camera.main.deg_min_secs.DegMinSecsFrg;
import com.obvevia.militarygps.direction_camera.main.mgrs.MgrsFrg;
import com.obvevia.militarygps.direction_camera.main.utm.UtmFrg;

public class CoordinateAdapter extends FragmentPagerAdapter {

    public CoordinateAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Position 0 and any position outside 0 to 6 both give the degrees-minutes-seconds page,
        // so fragment is always assigned.
        switch (position){
            case 0:
            default: fragment = new DegMinSecsFrg();
                break;
            case 1: fragment = new DecMinsSecsFrg();
                break;
            case 2: fragment = new UtmFrg();
                break;
            case 3: fragment = new DecDegsFrg();
                break;
            case 4: fragment = new DecDegsMicroFrg();
                break;
            case 5: fragment = new DecMinsFrg();
                break;
            case 6: fragment = new MgrsFrg();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; raising it without adding a case makes the extra pages
        // repeat the first format.
        return 7;
    }


}
