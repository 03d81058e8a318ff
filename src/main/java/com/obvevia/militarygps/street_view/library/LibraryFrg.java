/*
 * Shows the host activity's saved pins in a full-screen dialog and reacts to pin events the host
 * publishes. The host must be a StreetViewPrepareActivity. The dialog reads and changes that
 * activity's totalPinsInfo list, and LibraryRva reads the same list. Each deletion writes the
 * whole list back to settings as JSON. The observer is registered on the first onResume and turns
 * Delete, Rename, RenameDone and PrepareNavigate messages into list changes, dialogs or a Navigate
 * request. The host's library button layout is hidden shortly after the dialog is built and is
 * shown again when the dialog is dismissed.
 */
package com.obvevia.militarygps.street_view.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.street_view.StreetViewPrepareActivity;
import com.obvevia.militarygps.street_view.common.Enums;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;

public class LibraryFrg extends DialogFragment implements View.OnClickListener {
    /**
     * Set by the cast in onAttach; if the host is another activity type, the cast fails, the error
     * is recorded and this stays null.
     */
    private StreetViewPrepareActivity context;
    private Gson gson;
    private Dialog dialog;
    /**
     * Null until the first onResume, which lets later resumes skip registering the observer a
     * second time.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * These three host views are null when the no-argument constructor was used.
     */
    private LinearLayout libraryLyt;
    private ImageView libraryBookImg;
    private ImageView libraryArrowImg;
    private LinearLayout editLyt, exitLyt;
    private TextView editTxt;
    private RecyclerView recyclerView;
    private LibraryRva libraryRva;

    /**
     * Used by the framework when it recreates the dialog. The host's library button views are not
     * available in that case.
     */
    public LibraryFrg() {
        gson = new Gson();
    }

    public LibraryFrg(LinearLayout libraryLyt, ImageView libraryBookImg, ImageView libraryArrowImg) {
        try {
            this.libraryLyt = libraryLyt;
            this.libraryBookImg = libraryBookImg;
            this.libraryArrowImg = libraryArrowImg;
            gson = new Gson();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            this.context = (StreetViewPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Only the first resume subscribes; later resumes just redraw the list.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The fragment is the lifecycle owner, so this observer is removed when the dialog
                // is destroyed.
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            // Redraws every row on each resume, so pins changed while the dialog was paused
            // appear.
            refreshPins();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            // Drops the pending hide task first; otherwise a dismiss within 500 ms would restore
            // the layout and then have it hidden again.
            libraryImgHandler.removeCallbacks(libraryImgRunnable);
            libraryBookImg.setSelected(false);
            libraryArrowImg.setSelected(false);
            libraryLyt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onAttach runs before onCreateDialog in the fragment lifecycle, so the activity is
        // already set here.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.street_view_fragment_library);
        // Copies the current window attributes and then overrides only width and height, so the
        // dialog fills the screen and keeps its other window settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        try {
            editLyt = dialog.findViewById(R.id.libraryEditLyt);
            exitLyt = dialog.findViewById(R.id.libraryExitLyt);
            editTxt = dialog.findViewById(R.id.libraryEditTxt);
            editLyt.setOnClickListener(this);
            exitLyt.setOnClickListener(this);
            // The adapter reads context.totalPinsInfo directly, so every change to that list here
            // must be followed by a matching notify call.
            libraryRva = new LibraryRva(context);
            recyclerView = dialog.findViewById(R.id.libraryRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.hasFixedSize();
            recyclerView.setAdapter(libraryRva);
            // Hides the host's library button layout 500 ms after the dialog is built.
            libraryImgHandler.postDelayed(libraryImgRunnable, 500);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return dialog;
    }

    // Live-data
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case Delete:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo selectedPinsInfo = (PinsInfo) taskInfo.data;
                            deleteItem(selectedPinsInfo);
                        }
                        break;
                    case Rename:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo selectedPinsInfo = (PinsInfo) taskInfo.data;
                            renameItem(selectedPinsInfo);
                        }
                        break;
                    case RenameDone:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo selectedPinsInfo = (PinsInfo) taskInfo.data;
                            // Finds the renamed pin's row by equals in the shared list and redraws
                            // only that row; if no entry matches, nothing is redrawn.
                            for (int i = 0; i < context.totalPinsInfo.size(); i++) {
                                if (context.totalPinsInfo.get(i).equals(selectedPinsInfo)) {
                                    libraryRva.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                        break;

                    case PrepareNavigate:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo selectedPinsInfo = (PinsInfo) taskInfo.data;
                            prepareToNavigate(selectedPinsInfo);
                        }
                        break;
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };
    // Live-data

    // Library
    Handler libraryImgHandler = new Handler();
    Runnable libraryImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Guarded because libraryLyt is null when the framework recreates the fragment.
                if (libraryLyt != null) {
                    libraryLyt.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void refreshPins() {
        try {
            libraryRva.notifyDataSetChanged();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Removes the first entry equal to the given pin, saves the remaining list as JSON and
     * animates that row away. For example, with three pins and a match at index 1, two pins are
     * saved and row 1 is removed. The loop breaks right away because the list has been changed.
     */
    private void deleteItem(PinsInfo selectedPinsInfo) {
        try {
            for (int i = 0; i < context.totalPinsInfo.size(); i++) {
                PinsInfo pinsInfo = context.totalPinsInfo.get(i);
                if (pinsInfo.equals(selectedPinsInfo)) {
                    // remove(Object) also drops the first equal element, which is the one at index
                    // i, so i is still the correct row for notifyItemRemoved.
                    context.totalPinsInfo.remove(pinsInfo);
                    String gsonData = gson.toJson(context.totalPinsInfo);
                    context.configSettings.setPins(gsonData);
                    libraryRva.notifyItemRemoved(i);
                    break;
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void renameItem(PinsInfo selectedPinsInfo) {
        try {
            // The host shows the rename dialog, and this dialog changes nothing here.
            context.commonUtility.showLibraryRenameDialog(selectedPinsInfo);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void prepareToNavigate(PinsInfo pinsInfo) {
        try {
            // Sends the pin to the host as a Navigate request. The dismiss that follows runs
            // onDismiss, which shows the host's library button again.
            context.scheduleTask(Enums.LiveDataMsg.Navigate, pinsInfo);
            dialog.dismiss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    // Library

    @Override
    public void onClick(View view) {
        try {
            // Disables the tapped view to block repeated taps; the finally block enables it again
            // after 200 ms, even if handling failed.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.libraryEditLyt:
                    // Compares the label case-insensitively with "edit", so any other text is
                    // treated as the Done state and switches back to Edit.
                    if (editTxt.getText().toString().toLowerCase().equals("edit")) {
                        editTxt.setText("Done");
                    } else {
                        editTxt.setText("Edit");
                    }
                    libraryRva.setEditBoolean();
                    // Rebinds every row so each one animates its edit panel to the new state.
                    libraryRva.notifyDataSetChanged();
                    break;

                case R.id.libraryExitLyt:
                    dialog.dismiss();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
