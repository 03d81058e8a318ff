/*
 * Turns magnetometer readings into a metal-detector screen over a live camera preview. In
 * onSensorChanged, the field magnitude is scaled by the slider's sensitivity and clamped to
 * 20..90. The result then drives the level image, the numeric readout and, at the 90 ceiling,
 * looping sound and vibration. Settings live in Utils static fields: they are loaded in onCreate
 * before the toggles read them, and saved in onPause. The sensor listener is registered in
 * onResume and unregistered in onPause. The camera starts from onStart, or from the permission
 * callback once access is granted.
 */
package com.obvevia.militarygps.metal_detector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraX;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import static java.lang.Math.sqrt;

public class MetalDetectorMainActivity extends AppCompatActivity implements SensorEventListener {

    private TextViewWithFont mag_mes_bg, mag_mes_value;
    private ImageView cameraImage, detecting;
    private View soundBtn, vibrateBtn, rootView;
    private TextView soundOnTxt, vibrateOnTxt;
    private AlertDialog calibrateDialog;
    private Snackbar calibrateSnack;

    private MagneticMeasuresController magneticMeasuresController;
    private SensitivityController sensitivityController;

    private SensorManager sensorManager;
    TextureView textureView;
    private Vibrator vibrator;
    private MediaPlayer ultraSound;
    /**
     * Matched in onRequestPermissionsResult so that results for other request codes are ignored.
     */
    private int REQUEST_CODE_PERMISSIONS = 101;
    private final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA"};
    /**
     * Armed by the first back press; runnableBackClick clears it 2000 ms later, ending the
     * double-press window.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };
    /**
     * Static, and assigned in onCreate before any sensor event can use it. "#.00" with '.' as
     * separator always gives two decimals, e.g. 45.5 becomes "45.50".
     */
    public static DecimalFormat DECIMAL_FORMATTER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metal_detector_activity_main);
        // Must run before switchSoundOn, switchVibrateOn and setProgress below, because they read
        // the loaded Utils fields.
        Utils.load(this);
        // MediaPlayer.create returns null on failure, so every later use of ultraSound checks for
        // null.
        ultraSound = MediaPlayer.create(this, R.raw.sound);

        soundBtn = findViewById(R.id.soundBtn);
        rootView = findViewById(R.id.rootView);
        vibrateBtn = findViewById(R.id.vibrateBtn);
        soundOnTxt = findViewById(R.id.soundOnTxt);
        vibrateOnTxt = findViewById(R.id.vibrateOnTxt);
        textureView = findViewById(R.id.texture);
        cameraImage = findViewById(R.id.camera_img);
        detecting = findViewById(R.id.detecting);

        mag_mes_bg = findViewById(R.id.mag_mes_bg);
        mag_mes_value = findViewById(R.id.mag_mes_value);

        calibrateDialog = new AlertDialog.Builder(this)
                .setTitle("How to calibrate")
                .setMessage(R.string.tips_message)
                .setPositiveButton("OK", null)
                .create();

        // Shown from onAccuracyChanged when the magnetometer reports low or medium accuracy.
        calibrateSnack = Snackbar.make(rootView, "Calibrate your phone", Snackbar.LENGTH_LONG)
                .setAction("TIPS", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                        calibrateDialog.show();
                    }
                }).setActionTextColor(getResources().getColor(android.R.color.holo_blue_bright));

        magneticMeasuresController = new MagneticMeasuresController(findViewById(R.id.magnetic_measures));
        sensitivityController = new SensitivityController(findViewById(R.id.sensitivity_slider));
        // getProgress already includes the +20 offset, so the label shows sensitivity, not the raw
        // seek position.
        sensitivityController.setText(String.valueOf(sensitivityController.getProgress()));

        sensitivityController.setOnSeekBarChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Keeping Utils.progress in step lets onPause persist the latest slider value.
                Utils.progress = sensitivityController.getProgress();
                sensitivityController.setText(String.valueOf(Utils.progress));
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {

            }
        });

        // The dim "88.88" background sits behind the live value, and onSensorChanged rewrites both
        // together.
        mag_mes_bg.setText(getMagneticSpannableString("88.88"));
        mag_mes_value.setText(getMagneticSpannableString("00.00"));

        switchSoundOn(Utils.isSoundOn);
        switchVibrateOn(Utils.isVibrateOn);
        // setProgress subtracts 20 back out, so a saved value of 70 puts the bar at raw position
        // 50.
        sensitivityController.setProgress(Utils.progress);

        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                // The text's selected state is the toggle's source of truth; switchSoundOn flips
                // it and mirrors it into Utils.
                switchSoundOn(!soundOnTxt.isSelected());
            }
        });
        vibrateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                switchVibrateOn(!vibrateOnTxt.isSelected());
            }
        });

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DECIMAL_FORMATTER = new DecimalFormat("#.00", otherSymbols);
        // Used only in onResume and onPause to attach and detach this activity as the listener.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so granting permission in system settings takes effect the next
        // time the screen returns.
        if (allPermissionsGranted()) {
            cameraImage.setVisibility(View.GONE);
            detecting.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(MetalDetectorMainActivity.this, R.anim.fade_in_fade_out);
            detecting.startAnimation(animation);
            startCamera();
        } else {
            cameraImage.setVisibility(View.VISIBLE);
            detecting.setVisibility(View.GONE);
            // The outcome arrives in onRequestPermissionsResult, which starts the camera or keeps
            // the placeholder image.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * unbindAll first keeps repeated starts (onStart plus the permission callback) from stacking
     * preview use cases. The preview is tied to this activity's lifecycle, and 2048x1024 is only a
     * target size.
     */
    private void startCamera() {
        CameraX.unbindAll();

        PreviewConfig config = new PreviewConfig.Builder().setTargetResolution(new Size(2048, 1024)).build();
        Preview preview = new Preview(config);

        preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() {
            @Override
            public void onUpdated(Preview.PreviewOutput output) {
                // Re-attach the texture view so it picks up the new surface texture
                ViewGroup parent = (ViewGroup) textureView.getParent();
                parent.removeView(textureView);
                // Re-adding at index 0 keeps the preview beneath the other children of the same
                // parent.
                parent.addView(textureView, 0);
                textureView.setSurfaceTexture(output.getSurfaceTexture());
                // Recomputed on every new surface, since display rotation may have changed between
                // updates.
                updateTransform();
            }
        });
        CameraX.bindToLifecycle(this, preview);
    }

    /**
     * Maps the display rotation to degrees and rotates about the view centre, e.g. ROTATION_90
     * gives -90 degrees. An unknown rotation value returns early and leaves the current transform
     * as it is.
     */
    private void updateTransform() {
        float rotationDegrees;
        Matrix matrix = new Matrix();
        float centerX = textureView.getMeasuredWidth() / 2f;
        float centerY = textureView.getMeasuredHeight() / 2f;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotationDegrees = 0.0f;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90.0f;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180.0f;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270.0f;
                break;
            default:
                return;
        }
        // The preview is turned back against the display rotation.
        matrix.postRotate(-rotationDegrees, centerX, centerY);
        textureView.setTransform(matrix);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
                cameraImage.setVisibility(View.GONE);
                detecting.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(MetalDetectorMainActivity.this, R.anim.fade_in_fade_out);
                detecting.startAnimation(animation);
            } else {
                cameraImage.setVisibility(View.VISIBLE);
                detecting.setVisibility(View.GONE);
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when every listed permission is granted. An empty list would also return true.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Updates the label, its selected state (read by the click listener) and the Utils flag that
     * onSensorChanged checks.
     */
    private void switchSoundOn(boolean selected) {
        soundOnTxt.setSelected(selected);
        soundOnTxt.setText(selected ? "ON" : "OFF");
        Utils.isSoundOn = selected;
    }

    private void switchVibrateOn(boolean selected) {
        vibrateOnTxt.setSelected(selected);
        vibrateOnTxt.setText(selected ? "ON" : "OFF");
        Utils.isVibrateOn = selected;
    }

    /**
     * Vibrates for 500 ms. From API 26 it uses a one-shot effect, where -1 is
     * VibrationEffect.DEFAULT_AMPLITUDE; older devices use the plain duration call. It is called
     * on each sensor event at the ceiling, so vibration keeps retriggering while the reading stays
     * at 90.
     */
    private void vibrate() {
        if (this.vibrator == null) {
            return;
        }
        int i = Build.VERSION.SDK_INT;
        if (i >= 26) {
            this.vibrator.vibrate(VibrationEffect.createOneShot(500, -1));
        } else if (i < 26) {
            this.vibrator.vibrate(500);
        }
    }

    /**
     * First inserts a space before each '1'. It then shrinks everything after the first '.' to 70%
     * size. For example, "21.10" becomes "2 1. 10", and " 10" is drawn smaller. Without a '.',
     * indexOf gives -1 and the whole string is shrunk.
     */
    private SpannableString getMagneticSpannableString(@NonNull String str) {
        SpannableString text = new SpannableString(str.replaceAll("1", " 1"));
        RelativeSizeSpan size = new RelativeSizeSpan(0.7f);
        text.setSpan(size, text.toString().indexOf(".") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensor type 2 is TYPE_MAGNETIC_FIELD and delay 3 is SENSOR_DELAY_NORMAL. Registering
        // here pairs with unregistering in onPause.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(2), 3);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        // Persists sensitivity and toggles whenever the screen leaves the foreground.
        Utils.save(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == 2) {
            float speedX = sensorEvent.values[0];
            float speedY = sensorEvent.values[1];
            float speedZ = sensorEvent.values[2];
            // Magnitude of the three field components in microtesla, times sensitivity, times
            // 0.02. For example, 50 µT at sensitivity 70 gives 50 * 70 * 0.02 = 70.
            double currentFieldStrength = sqrt(speedX * speedX + speedY * speedY + speedZ * speedZ) * sensitivityController.getProgress() * 0.02;

            // Clamp to the displayable 20..90 range
            if (currentFieldStrength > 90.0) {
                currentFieldStrength = 90.0;
            } else if (currentFieldStrength < 20.0) {
                currentFieldStrength = 20.0;
            }

            // Maps 20..90 to levels 0..23, and the controller caps them at 15. For example, 65
            // gives (65 - 20) / 3 = 15.
            magneticMeasuresController.setSelected((int) ((currentFieldStrength - 20) / 3f));

            String formattedValue = DECIMAL_FORMATTER.format(currentFieldStrength);
            mag_mes_value.setText(getMagneticSpannableString(formattedValue));
            // Every character except '.' becomes '8', so "70.00" gives the background "88.88" with
            // matching layout.
            mag_mes_bg.setText(getMagneticSpannableString(formattedValue.replaceAll("[^.]", "8")));

            // Exact equality is reliable here because the clamp assigns exactly 90.0.
            if (currentFieldStrength == 90) {
                if (Utils.isVibrateOn) {
                    vibrate();
                }
                // Starts the loop only once, not on every event; any reading below 90 pauses it
                // again in the else branch.
                if (Utils.isSoundOn && ultraSound != null && !ultraSound.isPlaying()) {
                    ultraSound.setLooping(true);
                    ultraSound.start();
                }
            } else if (ultraSound != null && ultraSound.isPlaying()) {
                ultraSound.pause();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses rather than releases, so the same player can resume after onStart.
        if (ultraSound != null && ultraSound.isPlaying()) {
            ultraSound.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ultraSound != null) {
            // Nulling the field makes the null checks in onSensorChanged and onStop skip the
            // released player.
            ultraSound.release();
            ultraSound = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (sensor.getType() == 2) {
            // Accuracy values 1 (LOW) and 2 (MEDIUM) prompt calibration; 0 (UNRELIABLE) and 3
            // (HIGH) do not.
            if (i == 1 || i == 2) {
                calibrateSnack.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no more than one back-stack entry, the first press arms the flag and shows a toast.
        // A second press within 2000 ms finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else
                finish();
        } else {
            super.onBackPressed();
        }
    }
}
