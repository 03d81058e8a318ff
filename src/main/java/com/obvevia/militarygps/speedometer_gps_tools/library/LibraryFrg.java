/*
 * A full-screen dialog lists the host activity's saved pins through LibraryRva, lets the user
 * toggle an edit mode, and reacts to pin actions delivered as TaskInfo messages on the activity's
 * LiveData. The pin list lives in the activity's totalPinsInfo, which the fragment and adapter
 * both read directly, so every change here edits that list first and then notifies the adapter by
 * the same index. Three views supplied by the caller are tied to the dialog's life: 500 ms after
 * the dialog is built the layout is hidden, and on dismiss it is shown again and both images are
 * deselected. onAttach must run before onCreateDialog and onResume, since both depend on the
 * activity it stores.
 */
package com.obvevia.militarygps.speedometer_gps_tools.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.speedometer_gps_tools.SpeedometerMainActivity;
import com.obvevia.militarygps.speedometer_gps_tools.common.Enums;
import com.obvevia.militarygps.speedometer_gps_tools.model.PinsInfo;
import com.obvevia.militarygps.speedometer_gps_tools.model.TaskInfo;

public class LibraryFrg extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach; supplies the shared pin list, settings, LiveData, rename dialog and task
     * scheduling.
     */
    private SpeedometerMainActivity context;
    private Dialog dialog;
    private LinearLayout editLyt, exitLyt;
    private TextView editTxt;
    /**
     * Kept so the observer is registered once, not on every resume.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private RecyclerView recyclerView;
    private LibraryRva libraryRva;
    private LinearLayout libraryLyt;
    private ImageView libraryBookImg, libraryArrowImg;
    private Gson gson;

    /**
     * Creates only the serializer; with this constructor the three caller views stay null.
     */
    public LibraryFrg() {
        gson = new Gson();
    }

    /**
     * Keeps the caller's views so the dialog can hide the layout while open and restore it on
     * dismiss.
     */
    public LibraryFrg(LinearLayout libraryLyt, ImageView libraryBookImg, ImageView libraryArrowImg) {
        try {
            this.libraryLyt = libraryLyt;
            this.libraryBookImg = libraryBookImg;
            this.libraryArrowImg = libraryArrowImg;
            gson = new Gson();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAttach(Context contextE) {
        try {
            super.onAttach(contextE);
            // Any host that is not SpeedometerMainActivity makes this cast throw; the exception is
            // swallowed and context stays null.
            context = ((SpeedometerMainActivity) contextE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (taskInfoChanged == null) {
                // The LiveData is observed with this fragment as lifecycle owner, so updates stop
                // when the fragment is destroyed.
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            // Rebinds every row on each resume so pins changed while paused are shown.
            refreshPins();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each message acts only when its data is a PinsInfo; any other message or payload is ignored.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(final TaskInfo item) {
            try {
                switch (item.liveDataMsg) {
                    case Rename:
                        if (item.data instanceof PinsInfo) {
                            PinsInfo pinsInfo = (PinsInfo) item.data;
                            renameItem(pinsInfo);
                        }
                        break;
                    case RenameDone:
                        if (item.data instanceof PinsInfo) {
                            PinsInfo pinsInfo = (PinsInfo) item.data;
                            // Finds the first pin equal to the renamed one and redraws only that
                            // row.
                            for (int i = 0; i < context.totalPinsInfo.size(); i++) {
                                PinsInfo tempInfo = context.totalPinsInfo.get(i);
                                if (tempInfo.equals(pinsInfo)) {
                                    libraryRva.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                        break;
                    case Delete:
                        if (item.data instanceof PinsInfo) {
                            PinsInfo pinsInfo = (PinsInfo) item.data;
                            deleteItem(pinsInfo);
                        }
                        break;
                    case PrepareNavigate:
                        if (item.data instanceof PinsInfo) {
                            PinsInfo pinsInfo = (PinsInfo) item.data;
                            prepareToNavigate(pinsInfo);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Created without a looper, so it posts to the looper of the thread that builds the fragment.
     */
    Handler libraryImgHandler = new Handler();
    /**
     * Hides the caller's layout after the dialog has appeared.
     */
    Runnable libraryImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (libraryLyt != null) {
                    libraryLyt.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            // The pending hide is cancelled before the layout is made visible, so a dismiss within
            // 500 ms is not followed by a late hide.
            libraryImgHandler.removeCallbacks(libraryImgRunnable);
            libraryBookImg.setSelected(false);
            libraryArrowImg.setSelected(false);
            libraryLyt.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on the activity, which is set only after onAttach.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(cd);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.speedometer_fragment_library);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Existing window attributes are copied first so only width and height change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        try {
            editLyt = dialog.findViewById(R.id.libraryEditLyt);
            exitLyt = dialog.findViewById(R.id.libraryExitLyt);
            editTxt = dialog.findViewById(R.id.libraryEditTxt);
            editLyt.setOnClickListener(this);
            exitLyt.setOnClickListener(this);
            libraryRva = new LibraryRva(context);
            recyclerView = dialog.findViewById(R.id.libraryRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.hasFixedSize();
            recyclerView.setAdapter(libraryRva);
            // Schedules the host layout hide half a second after the dialog is built.
            libraryImgHandler.postDelayed(libraryImgRunnable, 500);
        } catch (Exception ignored) {
        }
        return dialog;
    }

    private void refreshPins() {
        try {
            libraryRva.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the first pin equal to the selection, saves the remaining list as JSON through
     * setPins, and notifies removal at the found index; e.g. with [A, B, C] and B selected, i is
     * 1, the list becomes [A, C], and row 1 is removed. The break is needed because the list has
     * shrunk under the loop.
     */
    private void deleteItem(PinsInfo selectedPinsInfo) {
        try {
            for (int i = 0; i < context.totalPinsInfo.size(); i++) {
                PinsInfo pinsInfo = context.totalPinsInfo.get(i);
                if (pinsInfo.equals(selectedPinsInfo)) {
                    context.totalPinsInfo.remove(pinsInfo);
                    String pins = gson.toJson(context.totalPinsInfo);
                    context.configSettings.setPins(pins);
                    libraryRva.notifyItemRemoved(i);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void renameItem(PinsInfo selectedPinsInfo) {
        try {
            // Only opens the rename dialog; the list is not changed here.
            context.commonUtility.showLibraryRenameDialog(selectedPinsInfo);
        } catch (Exception ignored) {
        }
    }

    private void prepareToNavigate(PinsInfo pinsInfo) {
        try {
            // Hands the pin on as a Navigate task, then closes the dialog, which runs onDismiss
            // and restores the caller's views.
            context.scheduleTask(Enums.LiveDataMsg.Navigate, pinsInfo);
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(final View v) {
        try {
            // The clicked view is disabled to swallow rapid repeat taps and re-enabled 200 ms
            // later in finally, even if handling threw.
            v.setEnabled(false);
            switch (v.getId()) {
                case R.id.libraryEditLyt:
                    // The label is lowercased before comparing, so "Edit" becomes "Done" and any
                    // other text becomes "Edit".
                    if (editTxt.getText().toString().toLowerCase().equals("edit")) {
                        editTxt.setText("Done");
                    } else {
                        editTxt.setText("Edit");
                    }
                    libraryRva.setEditBoolean();
                    // A full rebind lets every row animate its edit panel to the new state.
                    libraryRva.notifyDataSetChanged();
                    break;
                case R.id.libraryExitLyt:
                    dialog.dismiss();
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 200);
        }
    }
}
