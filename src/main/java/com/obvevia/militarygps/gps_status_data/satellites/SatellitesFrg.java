package com.obvevia.militarygps.gps_status_data.satellites;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.common.SensorCompass;
import com.obvevia.militarygps.gps_status_data.GPSStatusDataPrepareActivity;
import com.obvevia.militarygps.gps_status_data.common.Enums;
import com.obvevia.militarygps.gps_status_data.model.SatelliteInfo;
import com.obvevia.militarygps.gps_status_data.model.TaskInfo;

import java.util.ArrayList;

/**
 * Satellite screen: a sky plot of satellites placed by azimuth and elevation over a rotatable
 * compass, a horizontal list of the same satellites, in-view and in-use counts, time to first fix,
 * magnetic declination and fix/DOP status read from NMEA. On API 24 and up it uses GnssStatus and
 * OnNmeaMessageListener; below that it uses the legacy GpsStatus listeners that this class
 * implements.
 */
public class SatellitesFrg extends Fragment implements View.OnClickListener, GpsStatus.Listener, GpsStatus.NmeaListener {
    private GPSStatusDataPrepareActivity context;
    private View rootView;
    private LayoutInflater layoutInflater;
    private RelativeLayout compassLyt;
    private ImageView compassWOutArrow, mapBtn, compassBtn, satelLitesBtn, settingsBtn, compassWithArrow;
    private TextView direction, inViewTxt, inUseTxt, firstFixTime, declination, gnsStatusText;
    private View gnsStatusView;
    private RecyclerView recyclerView;
    /**
     * Both stay 0 until setHeight's pre-draw pass measures the layout. Before that, addViews puts
     * every satellite at the centre and dialogs get a zero top margin.
     */
    private int compassSize, triangleTopMrg = 0;
    private Compass compass;
    private float currentAzimuth, horizontalAccuracy = 0, verticalAccuracy = 0;
    /**
     * "-" is the placeholder shown until a location fix or a GSA sentence supplies real values.
     */
    private String declinationStr = "-", hdop = "-", vdop = "-", pdop = "-";
    private LinearLayout topLyt;
    private RelativeLayout insertSatelsLyt;
    private SatelliteRva satelliteRva;
    private LiveData<TaskInfo> taskInfoChanged;
    private GnssStatus.Callback gnssCallback;
    private OnNmeaMessageListener nmeaListener;
    private LocationManager locationManager;
    /**
     * Makes the GPS-disabled dialog appear at most once per fragment instance. Later calls
     * register listeners even if GPS is still off.
     */
    private boolean isGpsDisabledShowed = false;
    /**
     * Reacts to messages from the activity. Save reloads the constellation filters and the
     * keep-screen-on flag. GPSDisabled and PermissionGranted retry listener registration, because
     * initLocationListener registers nothing without permission and returns early while GPS is
     * off.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo info) {
            try {
                switch (info.liveDataMsg) {
                    case Save:
                        settingsBtn.setTag(context.getResources().getString(R.string.switched_off));
                        updateSatelsVisibility();
                        updateScreenTimeOut();
                        break;
                    case GPSDisabled:
                    case PermissionGranted:
                        initLocationListener();
                        break;
                }
            } catch (Exception ex) {
                NVApplication.firebaseCrashlytics.recordException(ex);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = ((GPSStatusDataPrepareActivity)(context));
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The observer and the pre-draw measuring are set up only once. Later resumes would
            // otherwise add duplicate observers and listeners.
            if(taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                setHeight();
            }
            if(((String)(compassBtn.getTag())).equals(context.getResources().getString(R.string.switched_on)))//si orientation compass f3la
                compass.start();
            initLocationListener();
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    @Override
    public void onPause() {
        try {
            super.onPause();
            // onPause and onStop run the same teardown, so listeners are removed whichever
            // callback arrives. Any exception is only recorded.
            compass.stop();
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
                locationManager.removeNmeaListener(nmeaListener);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    @Override
    public void onStop() {
        try {
            super.onStop();
            compass.stop();
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
                locationManager.removeNmeaListener(nmeaListener);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached and reused when the view is recreated. View lookups, the
        // adapter, the compass and the GNSS callbacks are built only on the first call.
        if(rootView == null){
            try {
                rootView = inflater.inflate(R.layout.gps_status_data_fragment_satel_lites, container, false);
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                compassLyt = rootView.findViewById(R.id.satelLitesCompassLyt);
                compassWOutArrow = rootView.findViewById(R.id.satelLitesCompassWithoutArrow);
                compassWithArrow = rootView.findViewById(R.id.satelLitesCompassWithArrow);
                direction = rootView.findViewById(R.id.satelLitesDirection);
                inViewTxt = rootView.findViewById(R.id.satelLitesInView);
                inUseTxt = rootView.findViewById(R.id.satelLitesInUse);
                firstFixTime = rootView.findViewById(R.id.satelLitesFirstFixTime);
                declination = rootView.findViewById(R.id.satelLitesDeclination);
                gnsStatusView = rootView.findViewById(R.id.satelLitesGnsStatusView);
                gnsStatusText = rootView.findViewById(R.id.satelLitesGnsStatusText);
                topLyt = rootView.findViewById(R.id.satelLitesTopLyt);
                insertSatelsLyt = rootView.findViewById(R.id.satelLitesInsertSatelsLyt);

                mapBtn = rootView.findViewById(R.id.satelLitesMapBtn);
                compassBtn = rootView.findViewById(R.id.satelLitesCompassBtn);
                satelLitesBtn = rootView.findViewById(R.id.satelLitesBtn);
                settingsBtn = rootView.findViewById(R.id.satelLitesSettingsBtn);

                mapBtn.setOnClickListener(this);
                compassBtn.setOnClickListener(this);
                satelLitesBtn.setOnClickListener(this);
                settingsBtn.setOnClickListener(this);

                satelliteRva = new SatelliteRva(context);
                recyclerView = rootView.findViewById(R.id.satelLitesRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
                recyclerView.hasFixedSize();
                recyclerView.setAdapter(satelliteRva);

                compass = new Compass(context);//compass
                Compass.CompassListener cl = getCompassListener();
                compass.setListener(cl);
                updateSatelsVisibility();
                updateScreenTimeOut();

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            // Only satellites whose constellation is enabled in settings and that
                            // have a positive C/N0 are counted and shown. The type codes 1 to 7
                            // are GnssStatus constellation constants: GPS, SBAS, GLONASS, QZSS,
                            // BeiDou, Galileo and IRNSS. Any other code, including 0 (unknown),
                            // follows the unknown flag.
                            int inViewInt = 0, inUseInt = 0;
                            ArrayList<SatelliteInfo> list = new ArrayList<>();
                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                boolean enabled = false;
                                SatelliteInfo satelliteInfo = new SatelliteInfo();
                                satelliteInfo.type = status.getConstellationType(i);
                                if(satelliteInfo.type == 1)
                                    enabled = context.gpsEnabled;
                                else if(satelliteInfo.type == 2)
                                    enabled = context.sbasEnabled;
                                else if(satelliteInfo.type == 3)
                                    enabled = context.glonasEnabled;
                                else if(satelliteInfo.type == 4)
                                    enabled = context.qzssEnabled;
                                else if(satelliteInfo.type == 5)
                                    enabled = context.beidouEnabled;
                                else if(satelliteInfo.type == 6)
                                    enabled = context.galileoEnabled;
                                else if(satelliteInfo.type == 7)
                                    enabled = context.irnssEnabled;
                                else
                                    enabled = context.unknownEnabled;
                                if(enabled) {
                                    satelliteInfo.snr = status.getCn0DbHz(i);
                                    satelliteInfo.isFixed = status.usedInFix(i);
                                    satelliteInfo.number = status.getSvid(i);
                                    satelliteInfo.azimuth = status.getAzimuthDegrees(i);
                                    satelliteInfo.elevationDegrees = status.getElevationDegrees(i);
                                    // A satellite with no signal (C/N0 <= 0) is not counted as in
                                    // view and is left out of both the list and the sky plot.
                                    if (satelliteInfo.snr <= 0)
                                        continue;
                                    inViewInt++;
                                    if (status.usedInFix(i))
                                        inUseInt++;
                                    list.add(satelliteInfo);
                                }
                            }
                            inViewTxt.setText(String.valueOf(inViewInt));
                            inUseTxt.setText(String.valueOf(inUseInt));
                            satelliteRva.clear();
                            satelliteRva.addAll(list);
                            satelliteRva.notifyDataSetChanged();
                            addViews(list);
                            // The dialog gets the fresh list only while it is showing, which
                            // avoids scheduling work for a hidden dialog.
                            if(context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing())
                                context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogSatelInfo, list);
                        }

                        @Override
                        public void onFirstFix(int ttffMillis) {
                            super.onFirstFix(ttffMillis);
                            String fixTime = context.methods.getFirstFixTime();
                            firstFixTime.setText(fixTime);
                        }
                    };
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Add NMEA listener for updating DOPs
                    nmeaListener = new OnNmeaMessageListener() {
                        @Override
                        public void onNmeaMessage(String message, long timestamp) {
                            nmeaReader(message);
                        }
                    };
                }
                if(context.configSettings.getCalibration()) //show calibration dialog if required by the settings
                    context.commonUtility.showCalibrationDlg();
            } catch (Exception ex) {
                NVApplication.firebaseCrashlytics.recordException(ex);
            }
        }
        return rootView;
    }
    private void initLocationListener() {
        try {
            // Without fine location permission nothing is registered. Registration happens again
            // when the activity posts PermissionGranted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!gpsEnabled && !isGpsDisabledShowed){//if gps is disabled
                    isGpsDisabledShowed = true;
                    context.commonUtility.showGPSEnableDialog();
                    return;
                }
                // The newer of the two last-known fixes seeds the screen. With GPS at 5000 ms and
                // network at 8000 ms, the network fix is used. If both are null, both times are 0
                // and the null network fix is passed, which starts the 1-second retry in
                // onLocationChanged.
                Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                long gpsLocTime = gpsLoc != null ? gpsLoc.getTime() : 0;
                long netLocTime = networkLoc != null ? networkLoc.getTime() : 0;
                if (gpsLocTime - netLocTime > 0)
                    locationListener.onLocationChanged(gpsLoc);
                else
                    locationListener.onLocationChanged(networkLoc);
                // GPS updates arrive at most every 3000 ms, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.registerGnssStatusCallback(gnssCallback);
                    locationManager.addNmeaListener(nmeaListener);
                } else {
                    // Below API 24 the fragment itself receives the legacy status and NMEA
                    // callbacks.
                    locationManager.addGpsStatusListener(this);
                    locationManager.addNmeaListener(this);
                }
            }
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    /**
     * Sizes are read from the first pre-draw pass, when layout has run and heights are real. Each
     * listener removes itself, so the sizing runs once. With a 400 px top layout, the compass
     * becomes 340 x 340 px and triangleTopMrg becomes 360 px.
     */
    private void setHeight(){
        try{
            topLyt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if(topLyt.getViewTreeObserver().isAlive())
                        topLyt.getViewTreeObserver().removeOnPreDrawListener(this);
                    int topLytHeight = topLyt.getHeight();
                    compassSize = topLytHeight * 85 / 100;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) compassLyt.getLayoutParams();
                    params.height = compassSize;
                    params.width = compassSize;
                    compassLyt.setLayoutParams(params);
                    triangleTopMrg = topLytHeight * 90 / 100;
                    return true;
                }
            });
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if(recyclerView.getViewTreeObserver().isAlive())
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    int recyclerViewHeight = recyclerView.getHeight();
                    // Rows take the full measured height of the horizontal list.
                    satelliteRva.setRowHeight(recyclerViewHeight);
                    return true;
                }
            });
        }
        catch (Exception ex){
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    private void addViews(ArrayList<SatelliteInfo> satelliteList){
        try {
            insertSatelsLyt.removeAllViews();
            if(satelliteList.size() == 0)
                return;
            // Each satellite view is centred in the compass layout and then pushed out by padding.
            // Padding on one side moves the content toward the opposite side.
            for (int s = 0; s < satelliteList.size(); s++){
                SatelliteInfo satel = satelliteList.get(s);
                float degree = satel.azimuth;
                // Radius shrinks as elevation rises: 90° sits at the centre and 0° sits at 88% of
                // compassSize. With compassSize 340, 88 * 340 / 100 is 299 (integer division), so
                // 45° elevation gives r = 149.5.
                float r = ((90.0f - satel.elevationDegrees) / 90.0f) * (88 * compassSize / 100);
                LinearLayout lytView = (LinearLayout) layoutInflater.inflate(R.layout.gps_status_data_satel_lite_compass_view,null);
                TextView number = lytView.findViewById(R.id.satelLiteCompassViewNumber);
                TextView typeTxt = lytView.findViewById(R.id.satelLiteCompassViewName);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                lytView.setLayoutParams(params);

                // Azimuth is measured clockwise from north. Each quadrant is reduced to an angle
                // from its nearest axis. Here left padding moves the view right (east) and bottom
                // padding moves it up (north). At azimuth 30° and r 100, x = 50 and y = 86.6,
                // truncated to 86.
                if (0F <= degree && degree < 90F) {//0 - 89 deg
                    double radian = Math.PI * degree / 180.0;
                    double x = Math.sin(radian) * r;
                    double y = Math.cos(radian) * r;
                    lytView.setPadding((int) x, 0, 0, (int) y);
                } else if (90F <= degree && degree < 180F) {//90 - 179 deg
                    double radian = Math.PI * (180F - degree) / 180.0;
                    double x = Math.sin(radian) * r;
                    double y = Math.cos(radian) * r;
                    lytView.setPadding((int) x, (int) y, 0, 0);
                } else if (180F <= degree && degree < 270F) {//180 - 269 deg
                    double radian = Math.PI * (270F - degree) / 180.0;
                    double x = Math.sin(radian) * r;
                    double y = Math.cos(radian) * r;
                    lytView.setPadding(0, (int) x, (int) y, 0);
                } else {//270 - 359 deg
                    double radian = Math.PI * (360F - degree) / 180.0;
                    double x = Math.sin(radian) * r;
                    double y = Math.cos(radian) * r;
                    lytView.setPadding(0, 0, (int) x, (int) y);
                }
                // Colour bands by C/N0 in dB-Hz: below 10 red, below 20 orange, below 30 yellow,
                // below 50 light green, otherwise green. Satellites used in the fix get the "in
                // use" drawable with black text.
                if (satel.snr < 10.0f) {
                    if (satel.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_red_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_red_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else if (satel.snr < 20.0f) {
                    if (satel.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_orange_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_orange_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else if (satel.snr < 30.0f) {
                    if (satel.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_yellow_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_yellow_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else if (satel.snr < 50.0f) {
                    if (satel.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_light_green_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_light_green_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                } else {
                    if (satel.isFixed) {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_green_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_satellite_green_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.in_view_stroke_clr));
                    }
                }
                // A type outside 0 to 7 keeps whatever label the inflated layout has.
                if (satel.type == 0)
                    typeTxt.setText(context.getResources().getString(R.string.sat_unk));
                else if (satel.type == 1)
                    typeTxt.setText(context.getResources().getString(R.string.sat_gps));
                else if (satel.type == 2)
                    typeTxt.setText(context.getResources().getString(R.string.sat_sba));
                else if (satel.type == 3)
                    typeTxt.setText(context.getResources().getString(R.string.sat_glo));
                else if (satel.type == 4)
                    typeTxt.setText(context.getResources().getString(R.string.sat_qzs));
                else if (satel.type == 5)
                    typeTxt.setText(context.getResources().getString(R.string.sat_bei));
                else if (satel.type == 6)
                    typeTxt.setText(context.getResources().getString(R.string.sat_gal));
                else if (satel.type == 7)
                    typeTxt.setText(context.getResources().getString(R.string.sat_irn));
                number.setText(String.valueOf(satel.number));
                // Inserting at index s keeps the child order the same as the list order.
                insertSatelsLyt.addView(lytView,s);
            }
        }
        catch (Exception ex){
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    /**
     * Copies the constellation settings into activity fields that both satellite callbacks read on
     * every update.
     */
    private void updateSatelsVisibility(){
        try {
            context.gpsEnabled = context.configSettings.getGPS();
            context.glonasEnabled = context.configSettings.getGLONAS();
            context.galileoEnabled = context.configSettings.getGALILEO();
            context.beidouEnabled = context.configSettings.getBEIDOU();
            context.qzssEnabled = context.configSettings.getQZSS();
            context.sbasEnabled = context.configSettings.getSBAS();
            context.irnssEnabled = context.configSettings.getIRNSS();
            context.unknownEnabled = context.configSettings.getUNKNOWN();
        }
        catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    private void updateScreenTimeOut(){
        try {
            if(context.configSettings.getKEEPSCREENON())
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception ex){
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    /**
     * The compass face turns by -azimuth so north keeps pointing north. Each satellite label turns
     * by +azimuth, cancelling the parent rotation so its text stays upright. setFillAfter keeps
     * the end angle, and currentAzimuth is the starting angle of the next 200 ms animation.
     */
    private void adjustArrow(float azimuth) {
        try {
            if(((String)(compassBtn.getTag())).equals(context.getResources().getString(R.string.switched_on))) {
                float fromAzimuth = SensorCompass.shortWayFrom(currentAzimuth, azimuth);
                Animation an = new RotateAnimation(-fromAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an.setDuration(200);
                an.setRepeatCount(0);
                an.setFillAfter(true);
                compassLyt.startAnimation(an);
                int childNum = insertSatelsLyt.getChildCount();
                for(int i = 0; i < childNum; i++) {
                    LinearLayout layout = insertSatelsLyt.getChildAt(i).findViewById(R.id.satelLiteCompassViewInfo);
                    an = new RotateAnimation(fromAzimuth, azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    an.setDuration(200);
                    an.setRepeatCount(0);
                    an.setFillAfter(true);
                    layout.startAnimation(an);
                }
                currentAzimuth = azimuth;
            }
            else{
                Animation an = new RotateAnimation(currentAzimuth, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an.setDuration(200);
                an.setRepeatCount(0);
                an.setFillAfter(true);
                compassLyt.startAnimation(an);
                int childNum = insertSatelsLyt.getChildCount();
                for(int i = 0; i < childNum; i++) {
                    LinearLayout layout = insertSatelsLyt.getChildAt(i).findViewById(R.id.satelLiteCompassViewInfo);
                    an = new RotateAnimation(currentAzimuth, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    an.setDuration(200);
                    an.setRepeatCount(0);
                    an.setFillAfter(true);
                    layout.startAnimation(an);
                }
                currentAzimuth = 0;
            }

        }
        catch (Exception ex){
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    private void adjustHeadingLabel(float azimuth) {
        try {
            // The label drops the fraction by cutting the string, so 123.7 shows as 123°.
            String headingText = String.valueOf(azimuth);
            if(headingText.contains("."))
                headingText = headingText.substring(0, headingText.indexOf("."));
            if(((String)(compassBtn.getTag())).equals(context.getResources().getString(R.string.switched_on)))
                direction.setText(headingText + "\u00b0");
            else
                direction.setText("0" + "\u00b0");
        }
        catch (Exception ex){
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                adjustArrow(azimuth);
                adjustHeadingLabel(azimuth);
            }
        };
    }
    /**
     * The tapped view is disabled for 200 ms to swallow double taps. It is re-enabled in finally,
     * even if the click handling throws.
     */
    @Override
    public void onClick(final View view) {
        try {
            view.setEnabled(false);
            // Button tags must be String values; the switched_on and switched_off strings encode
            // the toggle state.
            String tag = (String) view.getTag();
            switch (view.getId()) {
                case R.id.satelLitesMapBtn:
                    context.showFragment(view);
                    break;
                case R.id.satelLitesCompassBtn:
                    if(tag.equals(context.getResources().getString(R.string.switched_off))){
                        compassBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_status_data_compass_on_icon));
                        view.setTag(context.getResources().getString(R.string.switched_on));
                        compassWithArrow.setVisibility(View.VISIBLE);
                        compassWOutArrow.setVisibility(View.GONE);
                        compass.start();
                    }
                    else{
                        compassBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_status_data_compass_off_icon));
                        view.setTag(context.getResources().getString(R.string.switched_off));
                        compassWithArrow.setVisibility(View.GONE);
                        compassWOutArrow.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.satelLitesBtn:
                    // triangleTopMrg is 0 if this runs before the first layout pass.
                    context.commonUtility.showSatellitesDialog(declinationStr, horizontalAccuracy, verticalAccuracy, hdop, vdop, pdop, triangleTopMrg);
                    break;
                case R.id.satelLitesSettingsBtn:
                    context.commonUtility.showSettingsDialog(triangleTopMrg);
                    break;
            }
            // This broadcast is sent after every click that completes without an exception.
            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));//show ad

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
    /**
     * Legacy (pre-API 24) equivalent of onSatelliteStatusChanged. It produces the same counts,
     * list and sky plot.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        String fixTime = context.methods.getFirstFixTime();
                        firstFixTime.setText(fixTime);
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        if (gpsStatus != null) {
                            int inViewInt = 0, inUseInt = 0;
                            ArrayList<SatelliteInfo> list = new ArrayList<>();
                            for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                                boolean enabled = false;
                                SatelliteInfo satelliteInfo = new SatelliteInfo();
                                satelliteInfo.isFixed = satellite.usedInFix();
                                satelliteInfo.snr = satellite.getSnr();
                                satelliteInfo.number = satellite.getPrn();
                                satelliteInfo.azimuth = satellite.getAzimuth();
                                satelliteInfo.elevationDegrees = satellite.getElevation();
                                // Here the no-signal filter comes before the constellation filter;
                                // the result is the same as on the newer path.
                                if (satelliteInfo.snr <= 0)
                                    continue;
                                // the legacy API has no constellation type, so derive it from the PRN
                                if(context.gpsSatelPrn.contains(satelliteInfo.number))
                                    satelliteInfo.type = 1;
                                else if(context.glonasSatelPrn.contains(satelliteInfo.number))
                                    satelliteInfo.type = 3;
                                else if(context.qzsSatelPrn.contains(satelliteInfo.number))
                                    satelliteInfo.type = 4;
                                else if(context.sbasSatelPrn.contains(satelliteInfo.number))
                                    satelliteInfo.type = 2;
                                else
                                    satelliteInfo.type = 0;
                                if(satelliteInfo.type == 1)
                                    enabled = context.gpsEnabled;
                                else if(satelliteInfo.type == 2)
                                    enabled = context.sbasEnabled;
                                else if(satelliteInfo.type == 3)
                                    enabled = context.glonasEnabled;
                                else if(satelliteInfo.type == 4)
                                    enabled = context.qzssEnabled;
                                else if(satelliteInfo.type == 5)
                                    enabled = context.beidouEnabled;
                                else if(satelliteInfo.type == 6)
                                    enabled = context.galileoEnabled;
                                else if(satelliteInfo.type == 7)
                                    enabled = context.irnssEnabled;
                                else
                                    enabled = context.unknownEnabled;
                                if(!enabled)
                                    continue;
                                if (satellite.usedInFix())
                                    inUseInt++;
                                inViewInt++;
                                list.add(satelliteInfo);
                            }
                            inViewTxt.setText(String.valueOf(inViewInt));
                            inUseTxt.setText(String.valueOf(inUseInt));
                            satelliteRva.clear();
                            satelliteRva.addAll(list);
                            satelliteRva.notifyDataSetChanged();
                            addViews(list);
                            if(context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing())
                                context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogSatelInfo, list);
                        }
                        break;
                }
            }
        }
        catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        try {
            nmeaReader(nmea);
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                // With no fix available, the lookup is retried every second for as long as both
                // last-known locations stay null.
                if(location == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                long gpsLocTime = gpsLoc != null ? gpsLoc.getTime() : 0;
                                long netLocTime = networkLoc != null ? networkLoc.getTime() : 0;
                                if (gpsLocTime - netLocTime > 0)
                                    locationListener.onLocationChanged(gpsLoc);
                                else
                                    locationListener.onLocationChanged(networkLoc);
                            }
                        }
                    }, 1000);
                    return;
                }
                Location newLocation = location;
                // GeomagneticField expects the time in epoch milliseconds, which Location.getTime
                // provides.
                GeomagneticField geomagneticField = new GeomagneticField( (float)newLocation.getLatitude(), (float)newLocation.getLongitude(), (float)newLocation.getAltitude(), newLocation.getTime());
                String declination = String.valueOf((double) geomagneticField.getDeclination());
                // Declination is cut to two decimals, so "3.14159" becomes "3.14".
                if(declination.contains("."))
                    declination = declination.substring(0, declination.indexOf(".") + 3);
                horizontalAccuracy = location.getAccuracy();
                // Vertical accuracy exists only from API 26. Below that it stays 0.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    verticalAccuracy = location.getVerticalAccuracyMeters();
                declinationStr = declination;
                SatellitesFrg.this.declination.setText(declination);
                if(context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()){
                    // The order here is horizontal accuracy, vertical accuracy, then declination.
                    Object[] obj = new Object[] { horizontalAccuracy, verticalAccuracy, declinationStr};
                    context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDeclinAccurInfo, obj);
                }

            } catch (Exception ex) {
                NVApplication.firebaseCrashlytics.recordException(ex);
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {

        }
        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Only $GPGSA sentences are read; GSA sentences from other talkers are ignored. Field 2 is the
     * fix mode: 2 means 2D, 3 means 3D, anything else means no fix. Fields 15, 16 and 17 hold
     * PDOP, HDOP and VDOP. In "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", pdop is 2.5, hdop
     * is 1.3 and vdop is 2.1 once the "*39" checksum is stripped. A sentence with too few fields
     * throws and is only recorded.
     */
    private void nmeaReader(String message) {
        try {
            String[] nmeaSplit = message.split(",");
            if (nmeaSplit[0].equalsIgnoreCase("$GPGSA")) {
                String fixType = nmeaSplit[2];
                if(fixType.equals("2") || fixType.equals("3")) {
                    if(fixType.equals("2")) {
                        gnsStatusView.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_box_layout_gns_status_orange));
                        gnsStatusText.setText("2D FIX");
                        gnsStatusText.setTextColor(context.getResources().getColor(R.color.snr_orange));
                    }
                    else {
                        gnsStatusView.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_box_layout_gns_status_green));
                        gnsStatusText.setText("3D FIX");
                        gnsStatusText.setTextColor(context.getResources().getColor(R.color.snr_green));
                    }
                    hdop = nmeaSplit[16];
                    vdop = nmeaSplit[17].split("\\*")[0];
                    pdop = nmeaSplit[15];
                    if(context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()){
                        // Empty DOP fields are not sent to the dialog.
                        if(!hdop.isEmpty() && !vdop.isEmpty() && !pdop.isEmpty()) {
                            Object[] obj = new Object[]{hdop, vdop, pdop};
                            context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDopInfo, obj);
                        }
                    }
                }
                else {
                    gnsStatusView.setBackground(context.getResources().getDrawable(R.drawable.gps_status_data_box_layout_gns_status_red));
                    gnsStatusText.setText("NO FIX");
                    gnsStatusText.setTextColor(context.getResources().getColor(R.color.snr_red));
                    // The DOPs reset to "-" only while the dialog is showing. Otherwise the last
                    // values are kept for the next time the dialog opens.
                    if(context.commonUtility.satelLiteDialog != null && context.commonUtility.satelLiteDialog.isShowing()){
                        hdop = vdop = pdop = "-";
                        Object[] obj = new Object[]{"-", "-", "-"};
                        context.scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDopInfo, obj);
                    }
                }
            }
        } catch (Exception ex) {
            NVApplication.firebaseCrashlytics.recordException(ex);
        }
    }
}
