/*
 * Hosts the cell id map fragment in network_cell_content.
 */
package com.obvevia.militarygps.network_cell;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.network_cell.ui.cellidmap.CellIdMapFragment;

/**
 * The network cell map: hosts the cell id map.
 */
public class NetworkCellMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_cell_activity_main);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.network_cell_content, new CellIdMapFragment()).commit();
        }
    }
}
