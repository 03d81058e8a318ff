/*
 * Stand-in for Google Places' autocomplete screen (the served 6.x lacks it): a name field, a
 * search button and a list of the places Android's Geocoder finds by that name. Picking one
 * finishes with RESULT_OK and the fields the intent asked for; Back cancels.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    private static final int MAX_RESULTS = 10;

    private Geocoder geocoder;
    private EditText query;
    private TextView message;
    private ArrayAdapter<String> adapter;
    private final List<Address> found = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout row = new LinearLayout(this);
        query = new EditText(this);
        query.setHint("Search a place");
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        row.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button button = new Button(this);
        button.setText("Search");
        button.setOnClickListener(v -> search());
        row.addView(button);
        root.addView(row);
        message = new TextView(this);
        message.setPadding(0, pad, 0, pad);
        root.addView(message);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(found.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * A search runs only on the Search button or the keyboard's search action, not on each
     * keystroke as in the Places widget, which offers predictions while the user types.
     */
    private void search() {
        String name = query.getText().toString().trim();
        if (name.isEmpty()) return;
        if (!Geocoder.isPresent()) {
            message.setText("No geocoder on this device");
            return;
        }
        message.setText("Searching…");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> show(addresses, null));
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> show(null, error));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(name, MAX_RESULTS);
                    runOnUiThread(() -> show(addresses, null));
                } catch (IOException e) {
                    runOnUiThread(() -> show(null, e.getMessage()));
                }
            }).start();
        }
    }

    private void show(List<Address> addresses, String error) {
        found.clear();
        adapter.clear();
        if (addresses != null) {
            for (Address a : addresses) {
                if (!a.hasLatitude() || !a.hasLongitude()) continue;
                found.add(a);
                adapter.add(text(a));
            }
        }
        // A failed search only shows its message here, and the screen stays open. The Places
        // screen instead finishes with AutocompleteActivity.RESULT_ERROR and a Status that
        // Autocomplete.getStatusFromIntent reads.
        message.setText(error != null ? "Search failed: " + error : found.isEmpty() ? "No places found" : "");
    }

    private void pick(Address address) {
        List<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        Intent data = new Intent();
        if (fields != null && fields.contains(Place.Field.ADDRESS.name()))
            data.putExtra(Autocomplete.EXTRA_ADDRESS, text(address));
        if (fields != null && fields.contains(Place.Field.LAT_LNG.name())) {
            data.putExtra(Autocomplete.EXTRA_LAT, address.getLatitude());
            data.putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private static String text(Address a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (a.getAddressLine(i) == null) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.getAddressLine(i));
        }
        if (sb.length() == 0 && a.getFeatureName() != null) sb.append(a.getFeatureName());
        if (sb.length() == 0) sb.append(a.getLatitude()).append(", ").append(a.getLongitude());
        return sb.toString();
    }
}
