/*
 * Builds the body of one camera settings popup, chosen by the title string passed to the
 * constructor. The constructor reads current values from the preview, its camera controller and
 * the default SharedPreferences. It then hands the choices to one of four builders: a row of icon
 * or text buttons, a three-column grid, a vertical radio group, or a left/right stepper. Each
 * builder adds its views to contentLayout inside a vertical ScrollView and registers them in
 * viewsByKey under keys built from an objectName. A selection writes preferences, pushes the value
 * to the camera controller where there is one, refreshes icons on the main UI and usually closes
 * the popup, while a stepper keeps its position in an index field and persists on every step.
 */
package com.fennoren.promanual.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoren.promanual.MainActivity;
import com.fennoren.promanual.PhotoModes.PhotoMode;
import com.fennoren.promanual.PrefKeys;
import com.fennoren.promanual.R;
import com.fennoren.promanual.Preview.PreviewController;
import com.fennoren.promanual.camera.controller.Resolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * getContext() must be a MainActivity, because the constructor, the builders, rotateView and the
 * dialog helper all cast it directly; any other context throws ClassCastException while the popup
 * is being built.
 */
public class PopupScene extends LinearLayout {

    /**
     * Positions into the option lists of the popup being built, with -1 meaning not chosen yet.
     * The stepper fields (repeat, interval, fastBurst, bracketing, bracketingStop and videoRate)
     * are read and changed by the anonymous Stepper objects, so after each arrow click they hold
     * the live selection that persist() writes out.
     */
    private int photoResolutionIndex = -1;
    private int videoResolutionIndex = -1;
    private int spareIndex = -1;
    int repeatIndex = -1;
    int intervalIndex = -1;
    int fastBurstIndex = -1;
    private int unusedIndex = -1;
    int bracketingIndex = -1;
    int bracketingStopIndex = -1;
    int videoRateIndex = -1;
    /**
     * Registry of the option views. Single options are keyed as objectName + "_" + option, a radio
     * group and a stepper's value text under objectName alone, and stepper arrows under
     * objectName_PREV and objectName_NEXT. Putting the same key again replaces the earlier view.
     */
    private final Map<String, View> viewsByKey = new Hashtable<>();

    /**
     * These child views are created in field initialisers, which run after super(context) returns,
     * so getContext() already yields the popup's context here.
     */
    private final LinearLayout dividerLayout  = new LinearLayout(getContext());
    private final LinearLayout contentLayout  = new LinearLayout(getContext());
    private final TextView titleView = new TextView(getContext());
    private final ScrollView scrollView = new ScrollView(getContext());
    private final GridLayout gridLayout = new GridLayout(getContext());
    private final LinearLayout footerLayout = new LinearLayout(getContext());


    /**
     * title must equal one of the case labels below for any content to be built; an unmatched
     * title leaves only the empty scroll view, plus the heading view for the titles listed in the
     * check further down.
     */
    public PopupScene(Context context, final String title) {
        super(context);
        Log.d("PopupScene", "TITLE IS : "+title);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A full-width strip one pixel high, filled with the accent colour, for the divider.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);

        dividerLayout.setOrientation(LinearLayout.VERTICAL);
        dividerLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        dividerLayout.setLayoutParams(dividerParams);

        setLayoutParams(par);

        setOrientation(LinearLayout.VERTICAL);
        gridLayout.setOrientation(GridLayout.HORIZONTAL);
        gridLayout.setColumnCount(3);
        gridLayout.setRowCount(9);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Only the titles in this list get the heading view attached here. Builders that call
        // setTitle fill in its text, and addOptionButtons removes it again, so of these titles
        // only the radio, grid, stepper and folder popups end up showing a heading.
        if(title == "White balance" || title == "Scene mode" || title == "Color effect" ||title == "Exposure bracket"
                || title == "Bitrate Mode" || title == "Select Folder" || title == "Capture Mode"  || title == "Interval Shot"
                || title == "Video Speed" || title == "Video Rate" || title == "Fast Burst" || title == "Focus Mode" || title == "Resolution Mode"){
            addView(titleView);
        }

        // contentLayout lives inside the ScrollView, so long lists such as resolutions scroll
        // inside the popup instead of growing past the screen.
        addView(scrollView);
        scrollView.addView(contentLayout);

        final MainActivity activity = (MainActivity) getContext();
        final PreviewController preview = activity.getPreview();
        // The settings are built unless a video is being recorded; while recording, the popup
        // shows at most its heading and an empty scroll area.
        if( !preview.isVideo() || !preview.isVideoRecording() ) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // No case runs without a camera controller, because several cases read the current
            // value straight from its getters.
            if( preview.getCameraController() != null ) {
                switch( title ){
                    case "White balance":
                        // White balance values come from the camera. An icon is found for a value
                        // only when it also appears in white_balance_values; a value missing from
                        // that array is shown as a text cell instead.
                        final List<String> white_balance_values = preview.getSupportedWhiteBalances();
                        Log.d("WB support : ",String.valueOf(white_balance_values));

                        addOptionButtons(title,white_balance_values,R.array.white_balance_icons,R.array.white_balance_values,"",preview.getCameraController().getWhiteBalance(), "TEST_WHITE_BALANCE", new SelectionListener() {
                            public void onSelected(String option){
                                // The controller is fetched again at click time rather than
                                // captured at build time. When it is null the camera and
                                // preference writes are skipped, but the popup still closes and
                                // the icon still refreshes.
                                if( activity.getPreview().getCameraController() != null ) {
                                    activity.getPreview().getCameraController().setWhiteBalance(option);
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putString("preference_white_balance", option);
                                    editor.apply();
                                }
                                activity.closePopup();
                                activity.getMainUI().updateWhiteBalanceIcon();
                                // Only "manual" goes on to reapply the settings, rebuild the main
                                // layout and reveal the manual white-balance container; every
                                // other choice leaves that container as it was.
                                if( option.equals("manual") ) {
                                    // the stored temperature reaches the camera and the label
                                    activity.applySettings();
                                    activity.getMainUI().refreshLayout();
                                    activity.findViewById(R.id.manual_white_balance_container).setVisibility(VISIBLE);
                                }
                            }
                            });


                        break;
                    case "Scene mode":
                        final List<String> scene_mode_values = preview.getSupportedSceneModes();
                        // No icon arrays are passed here, so addGridOptions uses its scene-mode
                        // branch, matched on objectName TEST_SCENE_MODE, and takes each cell's
                        // image from getSceneIcon.
                        addGridOptions(title,scene_mode_values,-1,-1,"",
                                preview.getCameraController().getSceneMode(), "TEST_SCENE_MODE", new SelectionListener() {
                                    public void onSelected(String option){
                                        if( activity.getPreview().getCameraController() != null ) {
                                            activity.getPreview().getCameraController().setSceneMode(option);
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                            editor.putString("preference_scene_mode", option);
                                            editor.apply();
                                        }
                                        activity.closePopup();
                                        activity.getMainUI().updateSceneModeIcon();
                                    }
                                });
                        break;
                    case "Color effect" :
                        List<String> color_effect_values = preview.getSupportedColorEffects();
                        // With no icon arrays every effect becomes a text cell, and
                        // addOptionButtons gives this title square cells whose height equals their
                        // width.
                        addOptionButtons(title,color_effect_values,-1,-1,"",preview.getCameraController().getColorEffect(), "TEST_COLOR_EFFECT", new SelectionListener() {
                            public void onSelected(String option){
                                if( activity.getPreview().getCameraController() != null ) {
                                    activity.getPreview().getCameraController().setColorEffect(option);
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putString("preference_color_effect", option);
                                    editor.apply();
                                }
                                activity.closePopup();
                                activity.getMainUI().updateColorEffectText();
                            }
                        });
                        break;
                    case "Bitrate Mode":
                        // The options are the stored bitrate values themselves. addRadioOptions
                        // turns each numeric one into a label in Mbps, keeps "default" as is, and
                        // uses "default" as the checked entry when nothing is stored.
                        List<String> bitrate_values = Arrays.asList(getResources().getStringArray(R.array.preference_video_bitrate_values));

                        addRadioOptions(bitrate_values,title,-1,PrefKeys.getVideoBitratePreferenceKey(),"default","TEST_BITRATE_MODE");

                        break;
                    case "Select Folder":
                        // This case writes its own heading, because it builds its rows directly
                        // instead of going through a builder.
                        setTitle(getResources().getString(R.string.preference_save_location));

                        LinearLayout save_location_parent = new LinearLayout(getContext());
                        save_location_parent.setOrientation(LinearLayout.HORIZONTAL);
                        save_location_parent.setPadding(20,20,20,20);
                        save_location_parent.setGravity(Gravity.CENTER_VERTICAL);

                        ImageView image = new ImageView(getContext());
                        image.setImageResource(R.drawable.ic_folder_open_white_24dp);

                        TextView save_path_title = new TextView(getContext());
                        save_path_title.setPadding(20,0,20,0);
                        // The row shows the absolute path of the current save folder. Tapping the
                        // text opens the folder chooser, and the path is read once, when the popup
                        // is built.
                        save_path_title.setText(activity.getApplicationInterface().getStorageUtils().getSaveFolder().getAbsolutePath());
                        save_path_title.setTextColor(Color.WHITE);
                        save_path_title.setMaxLines(1);
                        save_path_title.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.openFolderChooserDialog();
                            }
                        });
                        save_location_parent.addView(image);
                        save_location_parent.addView(save_path_title);

                        LinearLayout using_saf_layout = new LinearLayout(getContext());
                        using_saf_layout.setLayoutParams(par);
                        using_saf_layout.setOrientation(LinearLayout.HORIZONTAL);
                        using_saf_layout.setGravity(Gravity.CENTER_VERTICAL);
                        using_saf_layout.setPadding(20,20,20,20);

                        final ImageView saf_image = new ImageView(getContext());
                        saf_image.setImageResource(R.drawable.sd_card_icon);

                        Switch SAFswitch = new Switch(activity);
                        SAFswitch.setPadding(20,0,10,0);
                        SAFswitch.setText(getResources().getString(R.string.preference_using_saf));
                        SAFswitch.setTextColor(Color.WHITE);

                        // The switch starts from the stored flag and is off when the key is
                        // absent.
                        final boolean using_saf = sharedPreferences.getBoolean(PrefKeys.getUsingSAFPreferenceKey(),false);
                        SAFswitch.setChecked(using_saf);

                        SAFswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Switching on shows the toast and opens the chooser.
                                if( isChecked )
                                {
                                    Toast.makeText(activity, R.string.saf_select_save_location, Toast.LENGTH_SHORT).show();
                                    activity.openSAFFolderChooser(true);
                                }
                                // The flag is stored on every change, so switching off simply
                                // records false and opens nothing.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putBoolean(PrefKeys.getUsingSAFPreferenceKey(), isChecked);
                                editor.apply();
                            }
                        });

                        // The path row is added above the switch in the scrolling content.
                        contentLayout.addView(save_location_parent);
                        contentLayout.addView(SAFswitch);
                        break;
                    case "Resolution Mode":
                        // Photo and video resolutions have separate lists and preference keys,
                        // chosen by whether the preview is in video mode.
                        if( !preview.isVideo() ) { // photo
                            List<Resolution> supported_photo_resolutions = preview.getSupportedPictureSizes();
                            // This index is passed to addRadioOptions, which checks the entry at
                            // that index for this title. It must therefore point inside the list,
                            // or options.get throws.
                            photoResolutionIndex = preview.getCurrentPictureSizeIndex();
                            List<String> resStringsForPhotoAdapter = new ArrayList<>();
                            for(Resolution res : supported_photo_resolutions) {
                                // The display strings keep the order of
                                // supported_photo_resolutions. On click, addRadioOptions maps the
                                // chosen string back to the Resolution at the same position
                                // through indexOf.
                                resStringsForPhotoAdapter.add(PreviewController.getResolutionString(res.width, res.height));
                            }
                            addRadioOptions(resStringsForPhotoAdapter,"Photo Resolution",photoResolutionIndex, PrefKeys.getResolutionPreferenceKey(activity.getPreview().getCameraId()),"","PHOTO_RESOLUTIONS");

                        } else {
                            List<String> supported_video_sizes = preview.getVideoQualityHandler().getSupportedVideoQuality();
                            videoResolutionIndex = preview.getVideoQualityHandler().getCurrentVideoQualityIndex();

                            List<String> resStringsForVideoAdapter = new ArrayList<>();
                            for(String size_string : supported_video_sizes) {
                                resStringsForVideoAdapter.add(preview.getVideoQualityString(size_string));
                            }
                            // The video quality key depends on the camera id and on whether
                            // high-speed video is on, so the same popup writes to a different key
                            // in high-speed mode.
                            addRadioOptions(resStringsForVideoAdapter,"Video Resolution",videoResolutionIndex,PrefKeys.getVideoQualityPreferenceKey(preview.getCameraId(), activity.getApplicationInterface().isVideoHighSpeed()),"","VIDEO_RESOLUTIONS");

                        }

                        break;
                    case "Timer Mode" :
                        List<String> timerOptions = Arrays.asList(getResources().getStringArray(R.array.preference_timer_values));
                        // "0" is the default when no timer value is stored.
                        String prefered_timer_mode = sharedPreferences.getString(PrefKeys.getTimerPreferenceKey(), "0");
                        addOptionButtons(title, timerOptions,R.array.preference_timer_icons,R.array.preference_timer_values,"",prefered_timer_mode,"TEST_TIMER_MODE", new SelectionListener() {
                            public void onSelected(String option){
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putString(PrefKeys.getTimerPreferenceKey(), option);
                                // A value below 1, for example "0", also clears the timer-active
                                // flag, while a positive value leaves that flag alone. The option
                                // must parse as an integer, or parseInt throws
                                // NumberFormatException.
                                if(Integer.parseInt(option) < 1){
                                    editor.putBoolean(PrefKeys.getTimerActivePreferenceKey(), false);
                                }
                                editor.apply();
                                activity.getMainUI().updateTimerIcon();
                                activity.updateButtons();
                                activity.closePopup();
                                Log.e("PopupScene", "failed to parse preference_timer value: " + option);
                            }
                        });
                        break;
                    case "Flash Mode" :
                        List<String> supported_flashes = preview.getSupportedFlashValues();
                        if( supported_flashes != null ) {
                            // The supported list is copied before removing from it, so the removal
                            // only touches this local list and the list returned by the preview is
                            // left as it was.
                            supported_flashes = new ArrayList<>(supported_flashes);
                            // The front-screen torch value is never offered in this popup, even
                            // when the preview reports it.
                            supported_flashes.remove("flash_frontscreen_torch");
                        }

                        addOptionButtons(title,supported_flashes,R.array.flash_icons,R.array.flash_values,getResources().getString(R.string.flash_mode),preview.getCurrentFlashValue(), "TEST_FLASH", new SelectionListener() {
                            public void onSelected(String option){
                                preview.updateFlash(option);
                                activity.getMainUI().updateFlashIcon();
                                activity.updateButtons();
                                activity.closePopup();
                            }
                        });
                        break;
                    case "Focus Mode":
                        List<String> supported_focus_modes = preview.getSupportedFocusValues();
                        // Looked up once at build time so the listener can reveal the manual focus
                        // seekbar after the popup closes.
                        final View focusSeekbarLayout = activity.findViewById(R.id.wheeler_focus_seekbar_layout);
                        if( supported_focus_modes != null ) {
                            supported_focus_modes = new ArrayList<>(supported_focus_modes);
                            // Continuous-picture focus is hidden in video mode and
                            // continuous-video focus in photo mode, so each mode offers only its
                            // own continuous variant. EDOF and fixed focus are removed in both
                            // modes.
                            if(preview.isVideo()) supported_focus_modes.remove("focus_mode_continuous_picture");
                            else supported_focus_modes.remove("focus_mode_continuous_video");
                            supported_focus_modes.remove("focus_mode_edof");
                            supported_focus_modes.remove("focus_mode_fixed");
                        }

                        addOptionButtons(title, supported_focus_modes,R.array.focus_mode_icons,R.array.focus_mode_values,getResources().getString(R.string.focus_mode),preview.getCurrentFocusValue(), "TEST_FOCUS", new SelectionListener() {
                            public void onSelected(String option){

                                preview.updateFocus(option,false,true);

                                activity.getMainUI().updateFocusIcon();
                                activity.getMainUI().updateFocusModeText();
                                activity.updateButtons();
                                activity.closePopup();
                                // Only focus_mode_manual2 reveals the focus seekbar; other choices
                                // do not hide it again.
                                if(option.equals("focus_mode_manual2")) focusSeekbarLayout.setVisibility(VISIBLE);

                            }
                        });

                        break;
                    case "Capture Mode":
                        List<String> photo_mode_values = Arrays.asList((getResources().getStringArray(R.array.photo_mode_values)));
                        // Defaults to photo_mode_single when nothing is stored. addRadioOptions
                        // reads the same key again to decide which mode starts checked.
                        String prefered_photo_mode = sharedPreferences.getString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");

                        if(photo_mode_values!=null)
                        {
                            // Copied into an ArrayList because Arrays.asList returns a fixed-size
                            // list whose remove throws UnsupportedOperationException.
                            photo_mode_values = new ArrayList<>(photo_mode_values);
                            // Burst and bracketing are offered only when the activity reports
                            // support for them.
                            if(!activity.supportsFastBurst())
                            {
                                photo_mode_values.remove("photo_mode_burst");

                            }

                            if(!activity.supportsExpoBracketing())
                            {
                                photo_mode_values.remove("photo_mode_bracketing");

                            }
                            // DRO and HDR are always removed from this list, whatever the device
                            // supports.
                            photo_mode_values.remove("photo_mode_dro");
                            photo_mode_values.remove("photo_mode_hdr");

                        }

                        addRadioOptions(photo_mode_values, title, -1 , PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single","TEST_CAPTURE_MODE");
                        break;

                    case "Exposure bracket":
                        // Two steppers are built in photo mode, one for the number of bracketed
                        // images and one for the stop spacing; in video mode this popup stays
                        // empty.
                        if(!preview.isVideo()) {
                            Drawable drawable = getResources().getDrawable(R.drawable.bracketing_icon);

                            String [] bracketingVals = getResources().getStringArray(R.array.preference_expo_bracketing_n_images_values);
                            String [] bracketingEntries = getResources().getStringArray(R.array.preference_expo_bracketing_n_images_entries);

                            String prefered_bracket_setting = sharedPreferences.getString("preference_expo_bracketing_n_images","1");
                            // Finds the stored value's position in the values array. An unknown
                            // value falls back to 0, because addStepper draws nothing for index
                            // -1.
                            bracketingIndex = Arrays.asList(bracketingVals).indexOf(prefered_bracket_setting);
                            if(bracketingIndex == -1) {
                                bracketingIndex = 0;
                            }

                            // Entries are shown and the values at the same index are stored, so
                            // the entries and values arrays must have equal length and order.
                            addStepper(Arrays.asList(bracketingEntries), "Exposure Bracketing", drawable, true, bracketingIndex, false,"EXP_BRACKETING", new Stepper() {
                                // More than one image switches the capture mode to bracketing and
                                // resets the repeat count to "1", so bracketing and interval
                                // shooting are never both set from here; one image returns to
                                // single mode. Example: stepping to the value "3" writes
                                // photo_mode_bracketing and burst mode "1".
                                private void persist(){
                                    if(bracketingIndex == -1) return;
                                    String option = bracketingVals[bracketingIndex];
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putString("preference_expo_bracketing_n_images", option);
                                    if( Integer.parseInt(option) > 1 ) {
                                        editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_bracketing");
                                        editor.putString(PrefKeys.getBurstModePreferenceKey(), "1");
                                    } else if( Integer.parseInt(option) <= 1 ) {
                                        editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
                                    }
                                    editor.apply();
                                    activity.getMainUI().updateCaptureButton();
                                    activity.getMainUI().updateExpBracketIcon();
                                    activity.getApplicationInterface().getDrawPreview().updateSettings();
                                }

                                @Override
                                public int previous() {
                                    // Returns -1 at the first entry, which addStepper reads as no
                                    // change; otherwise it moves one step back, persists, and
                                    // returns the new index.
                                    if(bracketingIndex == -1 || bracketingIndex <= 0) return -1;
                                    bracketingIndex -= 1;
                                    persist();
                                    return bracketingIndex;
                                }

                                @Override
                                public int next() {
                                    // Returns -1 at the last entry, which addStepper reads as no
                                    // change; otherwise it moves one step forward, persists, and
                                    // returns the new index.
                                    if(bracketingIndex == -1 || bracketingIndex >= bracketingVals.length-1) return -1;
                                    bracketingIndex += 1;
                                    persist();
                                    return bracketingIndex;
                                }
                            });
                        }
                        if(!preview.isVideo()) {
                        Drawable bracketingStopD = getResources().getDrawable(R.drawable.bracketing_stop);

                        String [] bracketingStopVals = getResources().getStringArray(R.array.preference_expo_bracketing_stops_values);
                        String [] bracketingStopEntries = getResources().getStringArray(R.array.preference_expo_bracketing_stops_entries);

                        String prefered_bracket_stop_setting = sharedPreferences.getString("preference_expo_bracketing_stops","1");
                        // The stop setting defaults to "1", and an unknown stored value falls back
                        // to the first entry.
                        bracketingStopIndex = Arrays.asList(bracketingStopVals).indexOf(prefered_bracket_stop_setting);
                        if(bracketingStopIndex == -1) {
                            bracketingStopIndex = 0;
                        }

                        addStepper(Arrays.asList(bracketingStopEntries), "Exposure Bracketing", bracketingStopD, true, bracketingStopIndex, false,"EXP_BRACKETING_STOP", new Stepper() {
                            private void persist(){
                                // Only the stop spacing is written here; the capture mode and the
                                // image count are left untouched.
                                if(bracketingStopIndex == -1) return;
                                String option = bracketingStopVals[bracketingStopIndex];
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putString("preference_expo_bracketing_stops", option);
                                editor.apply();
                            }

                            @Override
                            public int previous() {
                                if(bracketingStopIndex == -1 || bracketingStopIndex <= 0) return -1;
                                bracketingStopIndex -= 1;
                                persist();
                                return bracketingStopIndex;
                            }

                            @Override
                            public int next() {
                                if(bracketingStopIndex == -1 || bracketingStopIndex >= bracketingStopVals.length-1) return -1;
                                bracketingStopIndex += 1;
                                persist();
                                return bracketingStopIndex;
                            }
                        });
                    }
                        break;


                    case "Interval Shot":
                        if(!preview.isVideo()){
                            String [] burst_mode_values = getResources().getStringArray(R.array.preference_burst_mode_values);
                            String [] burst_mode_entries = getResources().getStringArray(R.array.preference_burst_mode_entries);
                            // The repeat count defaults to "1", and its values array may contain
                            // the non-numeric "unlimited".
                            String prefered_burst_mode_setting = sharedPreferences.getString(PrefKeys.getBurstModePreferenceKey(),"1");
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                            repeatIndex = Arrays.asList(burst_mode_values).indexOf(prefered_burst_mode_setting);
                            if(repeatIndex == -1) {
                                repeatIndex = 0;
                            }

                            addStepper(Arrays.asList(burst_mode_entries),"Repeat",drawable,true,repeatIndex,false,"BURST_MODE", new Stepper() {
                                private void persist(){
                                    if(repeatIndex == -1) return;
                                    // "unlimited" is tested before parseInt, which would throw on
                                    // it. Both "unlimited" and any count above 1 switch to
                                    // interval mode and reset the bracketing image count to "1"; a
                                    // count of 1 returns to single mode. Example: "3" gives
                                    // photo_mode_interval, while "1" gives photo_mode_single.
                                    String option = burst_mode_values[repeatIndex];
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putString(PrefKeys.getBurstModePreferenceKey(), option);
                                    if(option.equals("unlimited")){
                                        editor.putString(PrefKeys.getCaptureModePreferenceKey(),"photo_mode_interval");
                                        editor.putString("preference_expo_bracketing_n_images","1");
                                    }
                                    else if( Integer.parseInt(option) > 1 ) {
                                        editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_interval");
                                        editor.putString("preference_expo_bracketing_n_images", "1");
                                    } else if( Integer.parseInt(option) <= 1 ) {
                                        editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
                                    }
                                    editor.apply();

                                    // The preview overlay is told to reread its settings so the
                                    // new repeat count shows at once.
                                    activity.getApplicationInterface().getDrawPreview().updateSettings();
                                }

                                @Override
                                public int previous() {
                                    if(repeatIndex == -1 || repeatIndex <= 0) return -1;
                                    repeatIndex -= 1;
                                    persist();
                                    return repeatIndex;
                                }

                                @Override
                                public int next() {
                                    if(repeatIndex == -1 || repeatIndex >= burst_mode_values.length-1) return -1;
                                    repeatIndex += 1;
                                    persist();
                                    return repeatIndex;
                                }
                            });

                        }

                        if(!preview.isVideo()){
                            String [] interval_values = getResources().getStringArray(R.array.preference_burst_interval_values);
                            String [] interval_entries = getResources().getStringArray(R.array.preference_burst_interval_entries);
                            String prefered_interval_setting = sharedPreferences.getString(PrefKeys.getBurstIntervalPreferenceKey(), "1");
                            Drawable d = getResources().getDrawable(R.drawable.ic_interval);
                            // An interval value missing from the array falls back to the first
                            // entry so the stepper still draws.
                            intervalIndex = Arrays.asList(interval_values).indexOf(prefered_interval_setting);
                            if(intervalIndex == -1) {
                                intervalIndex = 0;
                            }

                            addStepper(Arrays.asList(interval_entries), "Interval", d, true, intervalIndex, false,"BURST_MODE_INTERVAL", new Stepper() {
                                // Only the interval is written; the capture mode is set by the
                                // repeat stepper above, not by this one.
                                private void persist(){
                                    if(intervalIndex == -1) return;
                                    String option = interval_values[intervalIndex];
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putString(PrefKeys.getBurstIntervalPreferenceKey(), option);
                                    editor.apply();
                                    activity.getApplicationInterface().getDrawPreview().updateSettings();
                                }

                                @Override
                                public int previous() {
                                    if(intervalIndex == -1 || intervalIndex <= 0) return -1;
                                    intervalIndex -= 1;
                                    persist();
                                    return intervalIndex;
                                }

                                @Override
                                public int next() {
                                    if(intervalIndex == -1 || intervalIndex >= interval_values.length-1) return -1;
                                    intervalIndex += 1;
                                    persist();
                                    return intervalIndex;
                                }
                            });
                        }

                        break;
                    case "Video Rate":
                        {
                            if( preview.isVideo() ) {
                                List<Float> capture_rates = activity.getApplicationInterface().getSupportedVideoCaptureRates();
                                float capture_rate_factor = sharedPreferences.getFloat(PrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), 1.0f);

                                // With one capture rate or none there is nothing to choose, so no
                                // radio group is added and the popup stays empty.
                                if( capture_rates.size() > 1 ) {
                                    final List<String> entries = new ArrayList<>();
                                    int capture_rate_std_index = -1;
                                    for(int i=0;i<capture_rates.size();i++) {
                                        float value = capture_rates.get(i);
                                        // Floats are compared with a 0.00001 tolerance. The rate
                                        // nearest 1.0 gets the normal label and becomes the
                                        // fallback index. Example: rates [0.5, 1.0, 2.0] give the
                                        // entries [0.5x, normal, 2.0x], and a stored factor of 2.0
                                        // selects index 2.
                                        if( Math.abs(1.0f - value) < 0.00001 ) {
                                            entries.add(getResources().getString(R.string.preference_video_capture_rate_normal));
                                            capture_rate_std_index = i;
                                        }
                                        else {
                                            entries.add(value + "x");
                                        }
                                        if( Math.abs(capture_rate_factor - value) < 0.00001 ) {
                                            videoRateIndex = i;
                                        }
                                    }
                                    // If the stored factor matches no rate, the normal-speed index
                                    // is used, and if even that is missing the first rate is used
                                    // after logging an error.
                                    if( videoRateIndex == -1 ) {
                                        videoRateIndex = capture_rate_std_index;
                                        if( videoRateIndex == -1 ) {
                                            Log.e("PopupScene", "can't find capture_rate_std_index");
                                            videoRateIndex = 0;
                                        }
                                    }

                                    // videoRateIndex marks the checked entry. On click,
                                    // addRadioOptions maps the label back to the same list of
                                    // capture rates by position, so the entries must keep the
                                    // order of capture_rates.
                                    addRadioOptions(entries, title, videoRateIndex, PrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), "", "VIDEO_CAPTURE_RATE");

                                }
                            }
                        }
                        break;
                    case "Video Speed":
                        {
                            if( preview.isVideo() ) {
                                List<Float> capture_rates = activity.getApplicationInterface().getSupportedVideoCaptureRates();
                                if( capture_rates.size() > 1 ) {
                                    float capture_rate_factor = sharedPreferences.getFloat(PrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), 1.0f);

                                    final List<String> entries = new ArrayList<>();
                                    int capture_rate_std_index = -1;
                                    final Drawable drawable = getResources().getDrawable(R.drawable.ic_timelapse_white_48dp);
                                    for(int i=0;i<capture_rates.size();i++) {
                                        float value = capture_rates.get(i);
                                        if( Math.abs(1.0f - value) < 0.00001 ) {
                                            entries.add(getResources().getString(R.string.preference_video_capture_rate_normal));
                                            capture_rate_std_index = i;
                                        }
                                        else {
                                            entries.add(value + "x");
                                        }
                                        if( Math.abs(capture_rate_factor - value) < 0.00001 ) {
                                            videoRateIndex = i;
                                        }
                                    }
                                    if( videoRateIndex == -1 ) {
                                        videoRateIndex = capture_rate_std_index;
                                        if( videoRateIndex == -1 ) {
                                            Log.e("PopupScene", "can't find capture_rate_std_index");
                                            videoRateIndex = 0;
                                        }
                                    }

                                    // The same list as Video Rate, shown as a stepper that
                                    // persists on every arrow click instead of on a single choice.
                                    addStepper(entries, "Video Speed", drawable, false, videoRateIndex, false,"VIDEOCAPTURERATE", new Stepper() {
                                        // The index that was last persisted, so persist() can tell
                                        // whether a step crossed between normal or fast speed and
                                        // slow motion.
                                        private int previousIndex = videoRateIndex;

                                        private void persist(){
                                            if(videoRateIndex == -1) return;
                                            float option = capture_rates.get(videoRateIndex);
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                            editor.putFloat(PrefKeys.getVideoCaptureRatePreferenceKey(preview.getCameraId()), option);

                                            editor.apply();
                                            // announce only when switching into or out of slow motion
                                            float previousFactor = capture_rates.get(previousIndex);
                                            // A factor below 0.99999 counts as slow motion.
                                            // Example with rates [0.25, 0.5, 1.0]: stepping from
                                            // 1.0 to 0.5 crosses into slow motion and shows the
                                            // enabled toast naming the new entry, while stepping
                                            // on from 0.5 to 0.25 shows nothing.
                                            boolean wasDoingSlowMotion = previousFactor < 0.99999f;
                                            boolean isDoingSlowMotion = option < 0.99999f;
                                            if( wasDoingSlowMotion != isDoingSlowMotion )
                                            {
                                                String toast_message = "";
                                                if( isDoingSlowMotion ) {
                                                    toast_message = getResources().getString(R.string.slow_motion_enabled) + "\n" +
                                                            getResources().getString(R.string.preference_video_capture_rate) + ": " + entries.get(videoRateIndex);
                                                }
                                                else {
                                                    toast_message = getResources().getString(R.string.slow_motion_disabled);
                                                }
                                                activity.getPreview().showToast(null, toast_message);
                                            }
                                            // Updated after the comparison so the next step is
                                            // compared with this one, not with the rate that was
                                            // set when the popup opened.
                                            previousIndex = videoRateIndex;
                                            activity.getMainUI().updateCaptureButton();
                                        }

                                        @Override
                                        public int previous() {
                                            if(videoRateIndex ==-1 || videoRateIndex <= 0) return -1;
                                            videoRateIndex -= 1;
                                            persist();
                                            return videoRateIndex;
                                        }

                                        @Override
                                        public int next() {
                                            if(videoRateIndex == -1 || videoRateIndex >= capture_rates.size()-1) return -1;
                                            videoRateIndex += 1;
                                            persist();
                                            return videoRateIndex;
                                        }
                                    });
                                }
                            }
                        }
                        break;
                    case "Fast Burst":
                        if(!preview.isVideo()) {
                            // The values and entries are paired by index. If the arrays differ in
                            // length, the build logs an error and throws RuntimeException instead
                            // of showing mismatched labels.
                            String [] allvalues = getResources().getStringArray(R.array.preference_fast_burst_n_images_values);
                            String [] allentries = getResources().getStringArray(R.array.preference_fast_burst_n_images_entries);
                            if( allvalues.length != allentries.length ) {
                                Log.e("PopupScene", "preference_fast_burst_n_images_values and preference_fast_burst_n_images_entries are different lengths");
                                throw new RuntimeException();
                            }
                            // The limit is one more than the image saver's queue size, but never
                            // below 2. Example: a queue size of 4 gives 5, and a size of 0 gives
                            // 2.
                            int max_images = activity.getApplicationInterface().getImageSaver().getQueueSize();
                            // burst requires at least two images
                            max_images = Math.max(2,max_images+1);
                            List<String> values = new ArrayList<>();
                            List<String> entries = new ArrayList<>();
                            // A value above the limit is dropped together with its entry, which
                            // keeps the two lists aligned. A value that is not an integer is
                            // logged and skipped.
                            for(int i=0;i<allvalues.length;i++) {
                                try {
                                    int n = Integer.parseInt(allvalues[i]);
                                    if( n <= max_images ) {
                                        values.add(allvalues[i]);
                                        entries.add(allentries[i]);
                                    }
                                }
                                catch(NumberFormatException e) {
                                    Log.e("PopupScene", "failed to parse " + i + "th preference_fast_burst_n_images_values value: "+allvalues[i]);
                                    e.printStackTrace();
                                }
                            }
                            final String[] burst_nImages_values=values.toArray(new String[values.size()]);
                            final String[] burst_nImages_entries=entries.toArray(new String[entries.size()]);
                            Drawable burstmodeicon = getResources().getDrawable(R.drawable.ic_burst_mode_white_48dp);
                            // Defaults to "5". If the stored count was filtered out by the limit,
                            // indexOf returns -1 and the stepper starts at the first remaining
                            // entry.
                            String prefered_num_images = sharedPreferences.getString("preference_fast_burst_n_images","5");
                            fastBurstIndex = Arrays.asList(burst_nImages_values).indexOf(prefered_num_images);
                            if(fastBurstIndex == -1) {
                                fastBurstIndex = 0;
                            }
                            addStepper(Arrays.asList(burst_nImages_entries), "Photos' Number", burstmodeicon, false, fastBurstIndex, false,"FAST_BURST_N_IMAGES", new Stepper() {
                                // A count above 1 sets both the fast-burst photo mode and the
                                // burst capture mode, and a count below 1 sets the standard photo
                                // mode; exactly 1 changes neither key. The burst count is then
                                // pushed to the controller when one exists.
                                private void persist(){
                                    if(fastBurstIndex == -1) return;
                                    String option = burst_nImages_values[fastBurstIndex];
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putString("preference_fast_burst_n_images", option);
                                    if( Integer.parseInt(option) > 1 ) {
                                        editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
                                        editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst");
                                    } else if( Integer.parseInt(option) < 1 ) {
                                        editor.putString("preference_photo_mode", "preference_photo_mode_std");
                                    }
                                    editor.apply();
                                    if( preview.getCameraController() != null ) {
                                        preview.getCameraController().setBurstImageCount(activity.getApplicationInterface().getBurstImageCount());
                                    }
                                    activity.getApplicationInterface().getDrawPreview().updateSettings();
                                }

                                @Override
                                public int previous() {
                                    if(fastBurstIndex == -1 || fastBurstIndex <= 0) return -1;
                                    fastBurstIndex -= 1;
                                    persist();
                                    return fastBurstIndex;
                                }

                                @Override
                                public int next() {
                                    if(fastBurstIndex == -1 || fastBurstIndex >= burst_nImages_values.length-1) return -1;
                                    fastBurstIndex += 1;
                                    persist();
                                    return fastBurstIndex;
                                }
                            });

                        }
                        break;
                    case "Photo Mode":
                        // Two parallel lists, display labels and PhotoMode values, kept at the
                        // same positions. Standard is always first and each other mode is added
                        // only when the activity reports support for it.
                        List<String> photoModes = new ArrayList<>();
                        List<PhotoMode> supportedPhotoModes = new ArrayList<>();
                        photoModes.add(getResources().getString(R.string.photo_mode_standard));
                        supportedPhotoModes.add(PhotoMode.Standard);
                        Log.d("PopupScene","Support DRO"+activity.supportsDRO());
                        Log.d("PopupScene","Support HDR"+activity.supportsHDR());
                        Log.d("PopupScene","Support Expo"+activity.supportsExpoBracketing());

                        if(activity.supportsDRO()) {
                            photoModes.add(getResources().getString(R.string.photo_mode_dro));
                            supportedPhotoModes.add(PhotoMode.DRO);
                        }
                        if(activity.supportsHDR()) {
                            photoModes.add(getResources().getString(R.string.photo_mode_hdr));
                            supportedPhotoModes.add(PhotoMode.HDR);
                        }
                        if(activity.supportsExpoBracketing()) {
                            photoModes.add(getResources().getString(R.string.photo_mode_expo_bracketing));
                            supportedPhotoModes.add(PhotoMode.ExpoBracketing);
                        }
                        if(activity.supportsFastBurst()) {
                            photoModes.add(getResources().getString(R.string.photo_mode_fast_burst));
                            supportedPhotoModes.add(PhotoMode.FastBurst);
                        }
                        if(activity.supportsNoiseReduction()) {
                            photoModes.add(getResources().getString(R.string.photo_mode_noise_reduction));
                            supportedPhotoModes.add(PhotoMode.NoiseReduction);
                        }
                        // Shown only in photo mode and only when at least one mode besides
                        // Standard is supported.
                        if( !preview.isVideo() && photoModes.size() > 1 ) {
                            PhotoMode currentPhotoMode = activity.getApplicationInterface().getPhotoMode();
                            String selection = null;
                            // Finds the label of the current mode. If no mode matches, an empty
                            // string is passed, so no cell is highlighted.
                            for(int i=0;i<photoModes.size() && selection == null; i++) {
                                if( supportedPhotoModes.get(i) == currentPhotoMode ) {
                                    selection = photoModes.get(i);
                                }
                            }

                            addOptionButtons(title,photoModes,-1,-1,"", selection==null?"":selection,"TEST_PHOTO_MODE", new SelectionListener() {
                                public void onSelected(String option){
                                    Log.d("PopupScene","clicked photo mode: "+option);

                                    int indx = -1;
                                    // Maps the clicked label back to its PhotoMode through the
                                    // shared index; a label that is not found does nothing.
                                    for(int i=0;i<photoModes.size() && indx == -1;i++) {
                                        if( option.equals(photoModes.get(i)) ) {
                                            indx = i;
                                        }
                                    }
                                    if( indx != -1 ) {
                                        PhotoMode photo_mode = supportedPhotoModes.get(indx);
                                        // DRO and HDR have no full-name string here, so their
                                        // toast shows the short label itself.
                                        String toastText = photo_mode == PhotoMode.Standard ? getResources().getString(R.string.photo_mode_standard_full)
                                                : photo_mode == PhotoMode.ExpoBracketing ? getResources().getString(R.string.photo_mode_expo_bracketing_full)
                                                : photo_mode == PhotoMode.FastBurst ? getResources().getString(R.string.photo_mode_fast_burst_full)
                                                : photo_mode == PhotoMode.NoiseReduction ? getResources().getString(R.string.photo_mode_noise_reduction_full) : option;
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

                                        boolean dialogShown = false;
                                        SharedPreferences.Editor editor = pref.edit();
                                        // Each mode writes preference_photo_mode. Every mode
                                        // except ExpoBracketing also resets the bracketing image
                                        // count to "1", so that count survives only when
                                        // bracketing itself is chosen.
                                        if( photo_mode == PhotoMode.Standard ) {
                                            editor.putString("preference_photo_mode", "preference_photo_mode_std");
                                            editor.putString("preference_expo_bracketing_n_images", "1");
                                        }
                                        else if( photo_mode == PhotoMode.DRO ) {
                                            editor.putString("preference_photo_mode", "preference_photo_mode_dro");
                                            editor.putString("preference_expo_bracketing_n_images", "1");
                                        }
                                        else if( photo_mode == PhotoMode.HDR ) {
                                            editor.putString("preference_photo_mode", "preference_photo_mode_hdr");
                                            editor.putString("preference_expo_bracketing_n_images", "1");
                                        }
                                        else if( photo_mode == PhotoMode.ExpoBracketing ) {
                                            editor.putString("preference_photo_mode", "preference_photo_mode_expo_bracketing");
                                        }
                                        else if( photo_mode == PhotoMode.FastBurst ) {
                                            editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
                                            editor.putString("preference_expo_bracketing_n_images", "1");
                                        }
                                        else if( photo_mode == PhotoMode.NoiseReduction ) {
                                            editor.putString("preference_photo_mode", "preference_photo_mode_noise_reduction");
                                            editor.putString("preference_expo_bracketing_n_images",  "1");
                                        }
                                        editor.apply();
                                        // applySettings runs after editor.apply(), so it sees the
                                        // new photo mode in memory.
                                        activity.applySettings();

                                        // The HDR info dialog appears only while done_hdr_info is
                                        // absent. Any stored value for that key, set by "don't
                                        // show again", suppresses it, and showing the dialog also
                                        // cancels the toast.
                                        if( photo_mode == PhotoMode.HDR && !pref.contains("done_hdr_info") ) {
                                            showDontShowAgainDialog(R.string.photo_mode_hdr, R.string.hdr_info,"done_hdr_info");
                                            dialogShown = true;
                                        }
                                        if( dialogShown )
                                            toastText = null;
                                        activity.closePopup();
                                        // Bracketing opens its own popup to pick the image count.
                                        // Other modes refresh the preview overlay and show the
                                        // toast only when the preview is not busy.
                                        if( photo_mode == PhotoMode.ExpoBracketing ) {
                                            activity.getMainUI().openScenePopup("Exposure bracket");
                                        }
                                        else if( option.equals("INT")){
                                            activity.getMainUI().openScenePopup("Interval Shot");
                                        }
                                        else {
                                            activity.getApplicationInterface().getDrawPreview().updateSettings();
                                            if( !activity.getPreview().isBusy() )
                                                activity.showToast(toastText);
                                        }
                                    }
                                }
                            });
                        }
                        // A two-pixel bottom padding is added under the photo mode row.
                        setPadding(0,0,0,2);
                        break;
                }

            }
        }
    }

    /**
     * Lays out the options as one horizontal row of equal-width cells: an ImageButton when an icon
     * resolves, a TextView otherwise. A click calls listener.onSelected with the raw option. A
     * null list only sets a "No Supported" heading, and a non-null list must not be empty, because
     * its size is used as a divisor.
     */
    private void addOptionButtons(final String title, final List<String> options, final int iconArrayId, final int valuesArrayId, final String labelPrefix, final String selectedOption, final String objectName, final SelectionListener listener){
        if(options!=null){
            // Removes the heading, so popups built here show no title even when the constructor
            // attached one.
            removeView(titleView);

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            int supportedIndex = -1;
            final String[] icons = iconArrayId==-1 ? null : getResources().getStringArray(iconArrayId);
            final String[] values = valuesArrayId==-1 ? null : getResources().getStringArray(valuesArrayId);


            // density converts dp to px, for example 2.0 on a screen where 1 dp equals 2 px.
            float scale = getResources().getDisplayMetrics().density;

            Log.d("PopupScene","display scale ="+scale);

            // The row aims at 320 dp but is capped at the screen height in dp. Example: density
            // 2.0 and 1080 px of height give 540 dp, so 320 dp is kept and totalWidth becomes 640
            // px.
            int dpWidth = 320;

            {
                Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                int dpHeight = (int)(outMetrics.heightPixels / scale);
                Log.d("PopupScene","dpHeight: " + dpHeight);

                if(dpWidth > dpHeight) dpWidth = dpHeight;
            }

            final int totalWidth = (int) (dpWidth*scale +0.5f);

            Log.d("PopupScene","final total width = "+totalWidth);

            // Integer division of the row width by the option count. Below 40 dp per cell, the
            // cells switch to a fixed 60 dp inside a horizontal scroller. Example: 320 dp over 5
            // options gives 64 dp, while over 9 options it gives 35 dp, so 60 dp with scrolling.
            int btnWidth = dpWidth/options.size();

            Log.d("PopupScene","button width = "+btnWidth);
            boolean useHorizontalScrollView = false;
            if(btnWidth < 40){
                btnWidth = 60;
                useHorizontalScrollView = true;
            }
            // Converts to px with rounding, so 64 dp at density 2.0 becomes 128 px.
            btnWidth = (int) (btnWidth * scale + 0.5f);
            Log.d("PopupScene","final button width = "+btnWidth);

            final int width = btnWidth;

            LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
           par.weight =1.0f;

            View selectedView = null;
            for(final String option : options) {
                int identifier = -1;
                // The icon is looked up only when both arrays were given. The option's position in
                // the values array picks the icon name at the same position, which is then
                // resolved to a resource id in the app's package.
                if( icons != null && values != null ) {
                    supportedIndex = -1;
                    for(int i=0;i<values.length && supportedIndex == -1;i++) {
                        if( values[i].equals(option) ) {
                            supportedIndex = i;
                        }
                    }
                    if( supportedIndex != -1 ) {
                        String icon_name = icons[supportedIndex];
                        identifier = this.getResources().getIdentifier(icon_name, null, getContext().getApplicationContext().getPackageName());
                    }
                }
                String string;
                // With an empty prefix the label is the option itself. With the prefix "ISO", a
                // leading "ISO_" or "ISO" is stripped and the prefix goes on its own line, so
                // "ISO_100" becomes "ISO\n100"; any other prefix is just placed above the option.
                if( labelPrefix.length() == 0 )
                    string = option;
                else if( labelPrefix.equalsIgnoreCase("ISO") && option.length() >= 4 && option.substring(0, 4).equalsIgnoreCase("ISO_") )
                    string = labelPrefix + "\n" + option.substring(4);
                else if( labelPrefix.equalsIgnoreCase("ISO") && option.length() >= 3 && option.substring(0, 3).equalsIgnoreCase("ISO") )
                    string = labelPrefix + "\n" + option.substring(3);
                else
                    string = labelPrefix + "\n" + option;

                View cellView = null;
                if( identifier != -1 ) {
                        ImageButton imageButton = new ImageButton(getContext());
                        cellView = imageButton;
                        imageButton.setLayoutParams(par);
                        row.addView(imageButton);
                        // The bitmap comes from MainActivity's preloaded cache. If it is not
                        // there, the button stays empty but is still clickable.
                        Bitmap bitmap = ((MainActivity) getContext()).getPreloadedBitmap(identifier);
                        if (bitmap != null) imageButton.setImageBitmap(bitmap);
                        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageButton.setBackgroundColor(Color.TRANSPARENT);
                }
                else {
                        TextView text = new TextView(getContext());
                        cellView = text;
                        row.addView(text);
                        cellView.setLayoutParams(par);

                        if (option.equals(selectedOption)) {
                            cellView.setAlpha(1.0f);
                            selectedView = cellView;

                        } else {
                            cellView.setAlpha(0.6f);
                        }
                        text.setText(string);
                        text.setGravity(Gravity.CENTER);

                        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

                        text.setTextColor(Color.WHITE);

                    // The padding is zero dp, so text cells use their full width.
                    int padding = (int)(0*scale+0.5f);
                        cellView.setPadding(padding,padding,padding,padding);
                    }

                MainActivity mainActivity = (MainActivity)getContext();
                ViewGroup.LayoutParams params = cellView.getLayoutParams();
                params.width = width;

                // Cells are 50 dp tall. Color effect and Video Rate cells are made square by using
                // the width as the height.
                int height = (int)(50*scale+0.5f);
                if( title.equals("Color effect") || title.equals("Video Rate"))  height = width;

                params.height = height;
                // Each cell is turned to the current UI rotation so its label or icon stays
                // upright with the device.
                rotateView(cellView,mainActivity.getMainUI().getUiRotation());

                cellView.setLayoutParams(params);
                cellView.setContentDescription(string);

                // The selected option is fully opaque and the others are dimmed to 0.6. The last
                // matching cell becomes selectedView for scrolling.
                if( option.equals(selectedOption) ) {
                    cellView.setAlpha(1.0f);
                    selectedView = cellView;

                }
                else{
                    cellView.setAlpha(0.6f);
                }
                cellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    listener.onSelected(option);
                    }
                });

                // Registered under objectName + "_" + option, so a duplicate option replaces the
                // earlier entry.
                viewsByKey.put(objectName+"_"+option,cellView);
            }
            // Only rows whose cells were widened to 60 dp are wrapped in a full-width horizontal
            // scroller; other rows are added directly.
            if( useHorizontalScrollView ) {
                final View selected = selectedView;
                final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                scrollView.addView(row);
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                scrollView.setLayoutParams(scrollParams);
                scrollView.setScrollBarSize(1);
                contentLayout.addView(scrollView);
                if( selected != null ) {

                    // A one-shot layout listener removes itself on the first pass and computes a
                    // position that would centre the selected cell: its left edge minus half the
                    // slack (totalWidth - width) / 2, capped at totalWidth - 1.
                    getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    final int scroll_pos = Math.min( selected.getLeft() - (totalWidth-width)/2,
                                            totalWidth-1);
                                }
                            });
                }

            }
            else {
                contentLayout.addView(row);
            }
        }
        else{
            setTitle("No Supported " + title);
        }
    }
    /**
     * Maps a capture-mode value to its display title. An unknown value gets the single-photo
     * title, as does photo_mode_single.
     */
    private String getPhotoModeTitle(String photoMode){
        String title;
        switch (photoMode) {

            case "photo_mode_single":
                title = getResources().getString(R.string.title_single_photo);
                break;
            case "photo_mode_hdr":
                title = "HDR Mode";
                break;
            case "photo_mode_dro":
                title = "Dynamic Range";
                break;
            case "photo_mode_interval":
                title = getResources().getString(R.string.preference_interval_shot);
                break;
            case "photo_mode_bracketing":
                title = getResources().getString(R.string.photo_mode_expo_bracketing_full);

                break;
            case "photo_mode_burst":
                title = getResources().getString(R.string.title_burst_mode);
                break;
            default:
                title = getResources().getString(R.string.title_single_photo);
                break;
        }

        return title;
    }

    /**
     * Lays out the options in a three-column grid of cells 70 dp tall. The heading is set here,
     * and for a null list only a "No Supported" heading is shown.
     */
    private void addGridOptions(final String title, final List<String> options, final int iconArrayId, final int valuesArrayId, final String labelPrefix, final String selectedOption, final String objectName, final SelectionListener listener){
        if(options!=null){
            if(title.equals("Scene mode")){
                setTitle(getResources().getString(R.string.scene_mode));
            }
            else{
                setTitle(title);
            }

            GridLayout grid = new GridLayout(getContext());
            float scale = getResources().getDisplayMetrics().density;
            // A 5 dp margin and padding in px, used for the grid, each cell and the icons.
            int padding = (int)(5*scale+0.5f);
            LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            par.setMargins(padding,padding,padding,padding);
            par.gravity = Gravity.CENTER_HORIZONTAL;
            grid.setLayoutParams(par);

            grid.setColumnCount(3);
            grid.setRowCount(3);

            int supportedIndex = -1;
            final String[] icons = iconArrayId==-1 ? null : getResources().getStringArray(iconArrayId);
            final String[] values = valuesArrayId==-1 ? null : getResources().getStringArray(valuesArrayId);

            Log.d("PopupScene","display scale ="+scale);

            // The base width is reduced by the padding value and then capped at the screen height
            // in dp, as in the button row.
            int dpWidth = 300-padding;

            {
                Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                int dpHeight = (int)(outMetrics.heightPixels / scale);
                Log.d("PopupScene","dpHeight: " + dpHeight);

                if(dpWidth > dpHeight) dpWidth = dpHeight;
            }

            final int totalWidth = (int) (dpWidth*scale +0.5f);
            Log.d("PopupScene","final total width = "+totalWidth);

            // Three cells per row. Below 40 dp per cell the cell width is raised to 40 dp and the
            // grid is wrapped in a horizontal scroller.
            int btnWidth = dpWidth/3;

            Log.d("PopupScene","button width = "+btnWidth);
            boolean useHorizontalScrollView = false;
            if(btnWidth < 40){
                btnWidth = 40;
                useHorizontalScrollView = true;
            }
            btnWidth = (int) (btnWidth * scale + 0.5f);

            Log.d("PopupScene","final button width = "+btnWidth);

            final int width = btnWidth;

            LinearLayout.LayoutParams gridPar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            gridPar.weight =1.0f;



            View selectedView = null;
            for(final String option : options) {
                int identifier = -1;
                // Reset for every option, so a failed match cannot reuse the previous option's
                // icon.
                supportedIndex = -1;

                if( icons != null && values != null ) {
                    for(int i=0;i<values.length && supportedIndex == -1;i++) {
                        if( values[i].equals(option) ) {
                            supportedIndex = i;
                        }
                    }
                    if( supportedIndex != -1 ) {
                        String icon_name = icons[supportedIndex];
                        identifier = this.getResources().getIdentifier(icon_name, null, getContext().getApplicationContext().getPackageName());
                    }
                }
                String string;
                if( labelPrefix.length() == 0 )
                    string = option;
                else if( labelPrefix.equalsIgnoreCase("ISO") && option.length() >= 4 && option.substring(0, 4).equalsIgnoreCase("ISO_") )
                    string = labelPrefix + "\n" + option.substring(4);
                else if( labelPrefix.equalsIgnoreCase("ISO") && option.length() >= 3 && option.substring(0, 3).equalsIgnoreCase("ISO") )
                    string = labelPrefix + "\n" + option.substring(3);
                else
                    string = labelPrefix + "\n" + option;

                LinearLayout layout = new LinearLayout(getContext());
                layout.setPadding(padding,padding,padding,padding);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.setOrientation(LinearLayout.VERTICAL);

                ImageView imgView = new ImageView(getContext());
                TextView nameStr = new TextView(getContext());
                View cellView = layout;
                nameStr.setGravity(Gravity.CENTER_HORIZONTAL);
                nameStr.setMaxLines(1);
                nameStr.setMaxWidth(btnWidth);
                nameStr.setTextColor(Color.WHITE);

                imgView.setLayoutParams(gridPar);

                // There are three kinds of cell: a preloaded icon with its label, a scene icon
                // from getSceneIcon with its label, or a plain text Button for any other list.
                if( identifier != -1 ){
                    nameStr.setText(option);
                    // setTextSize without a unit uses sp. Labels longer than 10 characters drop to
                    // 10 sp, so "night-portrait" (14 characters) gets 10 sp and "beach" gets 12
                    // sp.
                    if(nameStr.getText().length() > 10){
                        nameStr.setTextSize(10);
                    }
                    else {

                        nameStr.setTextSize(12);
                    }
                    ((LinearLayout)cellView).addView(imgView);

                    ((LinearLayout)cellView).addView(nameStr);
                    grid.addView(cellView);
                    Bitmap bitmap = ((MainActivity) getContext()).getPreloadedBitmap(identifier);
                    if (bitmap != null) imgView.setImageBitmap(bitmap);

                    imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else if(objectName.equals("TEST_SCENE_MODE")) {
                    int identifier2;
                    identifier2 = getSceneIcon(option, objectName);
                    imgView.setImageResource(identifier2);
                    nameStr.setText(option);
                    if(nameStr.getText().length() > 10){
                        nameStr.setTextSize(10);
                    }
                    else {

                        nameStr.setTextSize(12);
                    }
                    ((LinearLayout)cellView).addView(imgView);
                    ((LinearLayout)cellView).addView(nameStr);
                    // Only the scene-icon branch pads the image inside its cell.
                    imgView.setPadding(padding,padding,padding,padding);
                    grid.addView(cellView);
                }
                else{
                    Button button = new Button(getContext());
                    cellView = button;
                    grid.addView(button);
                    button.setText(string);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                    button.setTextColor(Color.WHITE);
                    button.setPadding(padding,padding,padding,padding);
                }

                ViewGroup.LayoutParams params = cellView.getLayoutParams();
                params.width = width;
                // Every grid cell, whatever its kind, is 70 dp tall and one column width wide.
                int height = (int) (70*scale+0.5f);

                params.height = height;
                cellView.setLayoutParams(params);
                cellView.setContentDescription(string);

                if( option.equals(selectedOption) ) {
                    cellView.setAlpha(1.0f);
                    selectedView = cellView;

                }
                else{
                    cellView.setAlpha(0.6f);
                }
                // only the icon reacts to clicks
                imgView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSelected(option);
                    }
                });

                // Registered under objectName + "_" + option, as in the button row.
                viewsByKey.put(objectName+"_"+option,cellView);
            }
            if( useHorizontalScrollView ) {
                final View selected = selectedView;
                final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
                scrollView.addView(grid);
                // The scroller is limited to totalWidth so the grid scrolls sideways instead of
                // widening the popup.
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(totalWidth,LayoutParams.WRAP_CONTENT );
                scrollView.setLayoutParams(scrollParams);
                contentLayout.addView(scrollView);
                if( selected != null ) {

                    getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // Centres the selected cell when it lies to the right.
                                    // Example: left edge 400 px, totalWidth 600 and width 200 give
                                    // 400 - 200 = 200, so the grid scrolls to 200; a result of 0
                                    // or less leaves it at the start.
                                    final int scroll_pos = Math.min( selected.getLeft() - (totalWidth-width)/2,
                                            totalWidth-1);

                                    if( scroll_pos > 0 ) {
                                        scrollView.scrollTo(scroll_pos,0);
                                    }
                                }
                            });
                }

            }
            else {
                contentLayout.addView(grid);
            }
        }
        else{
            setTitle("No Supported " + title);
        }
    }

    /**
     * Only styles and fills the heading view. The text is visible only when that view is attached,
     * which happens in the constructor and nowhere in this class after that.
     */
    private void setTitle(String title){
                titleView.setText(title);
                titleView.setTextColor(getResources().getColor(R.color.colorAccent));
                titleView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setAllCaps(true);
                titleView.setPadding(0,30,0,30);
    }

    /**
     * Turns a view toward degrees. Unless the screen is rotating, the view is set to degrees
     * first, so the animation below then moves by a difference of 0.
     */
    private void rotateView(final View view, float degrees){
        MainActivity mainActivity = (MainActivity)getContext();
        if(mainActivity.getMainUI().isRotating){
        }
        else{
            view.setRotation(degrees);
        }

        float startRotation = view.getRotation();
        // The difference is brought within about half a turn so the animation takes the short way.
        // Example: rotation 270 and target 0 give -270, which becomes 90.
        float diffRotation = degrees - startRotation;

        if( diffRotation > 181.0f )
            diffRotation -= 360.0f;
        else if( diffRotation < -181.0f )
            diffRotation += 360.0f;
        view.animate().rotationBy(diffRotation).setDuration(100).setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    /**
     * Builds a vertical RadioGroup. Every click writes under preferenceKey, and
     * detectedOption is the default used when nothing is stored. For the resolution and rate
     * titles, index must be a valid position in options, because options.get(index) throws for -1
     * or an index past the end.
     */
    private void addRadioOptions(List<String> options, final String title,int index , final String preferenceKey, String detectedOption, String objectName){
        if(options!=null){
            final MainActivity mainActivity = (MainActivity)getContext();
                String titleText = "";
                RadioGroup layout = new RadioGroup(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(30,0,0,0);
                // The whole group is registered under objectName alone, and each button later
                // under objectName + "_" + option.
                viewsByKey.put(objectName,layout);

                // The stored preference decides which button starts checked, unless a title branch
                // below replaces it with the entry at index.
                // Read through getAll, because the capture rate key of Video Rate holds a float.
                Object storedOption = PreferenceManager.getDefaultSharedPreferences(mainActivity).getAll().get(preferenceKey);
                String current_option = storedOption != null ? storedOption.toString() : detectedOption;

            // Each title sets its heading. Resolution and rate titles also replace the stored
            // preference with the entry at index as the checked one.
            if(title.equals("Photo Resolution")) {
                current_option = options.get(index);
                titleText  = getResources().getString(R.string.preference_resolution);
            }
            if(title.equals("Video Resolution")) {
                current_option = options.get(index);
                titleText  = getResources().getString(R.string.video_quality);
            }
            if(title.equals("Video Rate")) {
                current_option = options.get(index);
                titleText  = getResources().getString(R.string.preference_category_video_speed);
            }
            if(title.equals("Bitrate Mode")) {
                titleText  = getResources().getString(R.string.preference_video_bitrate);
            }
            if(title.equals("Capture Mode")) {
                titleText  = getResources().getString(R.string.photo_mode);
            }
            if(title.equals("Color effect")) {
                titleText  = getResources().getString(R.string.color_effect);
            }
            if(title.equals("White balance")) {
                titleText  = getResources().getString(R.string.white_balance);
            }
            if(title.equals("Scene mode")){
                titleText = getResources().getString(R.string.scene_mode);

            }

            // Titles that match none of these get an empty heading.
            setTitle(titleText);

                int padding = (int)(10*getResources().getDisplayMetrics().density+0.5f);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            Log.d("current_option ",current_option+"");


            for (final String option1 : options) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setLayoutParams(params);

                if(title.equals("Bitrate Mode") && !option1.equals("default")){
                    // Numeric bitrates are shown in whole Mbps by integer division, so "12000000"
                    // shows as "12 Mbps" and "1500000" as "1 Mbps". Only "default" is exempt and
                    // must be the only non-numeric value.
                    radioButton.setText(Integer.parseInt(option1)/(1000000)+" Mbps");
                }
                else {
                    radioButton.setText(option1);
                }
                Log.d("supported_option ",option1+"");

                radioButton.setTextColor(Color.WHITE);
                // The default check drawable is cleared and then replaced for each kind of list,
                // so the icon depends on objectName.
                radioButton.setButtonDrawable(null);
                radioButton.setPadding(padding,padding,padding,padding);

                // White balance and scene entries get scene icons, capture modes get their own
                // icon and readable title, and the other known lists get the standard radio
                // drawable.
                if(objectName == "TEST_WHITE_BALANCE" || objectName == "TEST_SCENE_MODE"){
                    radioButton.setButtonDrawable(getSceneIcon(option1,objectName));
                }
                else if(objectName == "TEST_CAPTURE_MODE") {
                    radioButton.setButtonDrawable(getPhotoModeIcon(option1));
                    radioButton.setText(getPhotoModeTitle(option1));
                }
                else if(objectName == "TEST_COLOR_EFFECT" || objectName == "PHOTO_RESOLUTIONS" || objectName == "VIDEO_RESOLUTIONS"
                        || objectName == "VIDEO_CAPTURE_RATE" || objectName == "TEST_BITRATE_MODE")
                {
                    radioButton.setButtonDrawable(android.R.drawable.btn_radio);
                }
                else {
                    radioButton.setButtonDrawable(android.R.drawable.btn_radio);
                    // For an objectName matching none of these, the divider strip is hidden as
                    // well.
                    dividerLayout.setVisibility(GONE);
                }

                // A button starts checked only when its raw option equals current_option. The
                // alpha dimming is applied only on API 23 and above.
                if(option1.equals(current_option)){
                    radioButton.setChecked(true);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) radioButton.setAlpha(1.0f);
                }
                else {
                    radioButton.setChecked(false);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) radioButton.setAlpha(0.6f);                }

                layout.addView(radioButton);
                radioButton.setContentDescription(option1);
                radioButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v){
                        TextView currentEffectText = mainActivity.findViewById(R.id.txt_current_effect);
                        // The raw option is stored under preferenceKey first. Several branches
                        // below write the same key again with a converted value, and the last
                        // write replaces this one.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                        editor.putString(preferenceKey, option1);
                        editor.apply();
                        if(title.equals("Color effect")) {
                            if( mainActivity.getPreview().getCameraController() != null ) {
                                mainActivity.getPreview().getCameraController().setColorEffect(option1);
                                currentEffectText.setText(option1);

                            }
                        }
                        else if(title.equals("Capture Mode")) {
                                Log.d("Clicked Capture Mode : ",option1);

                            // Interval and bracketing set the standard photo mode, then close this
                            // popup and open their own stepper popup, which writes the capture
                            // mode.
                            if(option1.equals("photo_mode_interval")){
                                editor.putString("preference_photo_mode", "preference_photo_mode_std");
                                editor.apply();
                                mainActivity.closePopup();
                                mainActivity.getMainUI().openScenePopup("Interval Shot");


                                            }
                                            else if(option1.equals("photo_mode_bracketing")){
                                                editor.putString("preference_photo_mode", "preference_photo_mode_std");
                                                editor.apply();
                                                mainActivity.closePopup();
                                                mainActivity.getMainUI().openScenePopup("Exposure bracket");

                                            }
                                            else if(option1.equals("photo_mode_single")) {
                                                // Single mode resets the bracketing image count and
                                                // the repeat count to "1", so neither survives a
                                                // return to single shots.
                                                editor.putString("preference_photo_mode", "preference_photo_mode_std");
                                                editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_single");
                                                editor.putString("preference_expo_bracketing_n_images","1");
                                                editor.putString(PrefKeys.getBurstModePreferenceKey(),"1");
                                                editor.apply();
                                                mainActivity.closePopup();
                                                mainActivity.getApplicationInterface().getDrawPreview().updateSettings();
                                                mainActivity.showToast("Single Photo");
                                            }
                                            else if (option1.equals("photo_mode_burst")) {
                                                // The Fast Burst popup is opened before the
                                                // preferences below are written. The stepper's
                                                // starting index therefore comes from the stored
                                                // image count, which these writes do not change.
                                                mainActivity.closePopup();
                                                mainActivity.getMainUI().openScenePopup("Fast Burst");
                                                editor.putString("preference_photo_mode", "preference_photo_mode_fast_burst");
                                                editor.putString("preference_expo_bracketing_n_images", "1");

                                                editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_burst");
                                                editor.putString(PrefKeys.getBurstModePreferenceKey(), "1");
                                                editor.apply();
                                                mainActivity.getApplicationInterface().getDrawPreview().updateSettings();
                                            }
                                            else if (option1.equals("photo_mode_hdr")) {
                                                editor.putString("preference_photo_mode", "preference_photo_mode_hdr");
                                                editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_hdr");
                                                editor.putString("preference_expo_bracketing_n_images", "1");
                                                editor.putString(PrefKeys.getBurstModePreferenceKey(), "1");
                                                editor.apply();
                                                mainActivity.closePopup();
                                                mainActivity.getApplicationInterface().getDrawPreview().updateSettings();
                                                mainActivity.showToast("HDR Mode");
                                            }
                                            else if (option1.equals("photo_mode_dro")) {
                                                editor.putString("preference_photo_mode", "preference_photo_mode_dro");
                                                editor.putString(PrefKeys.getCaptureModePreferenceKey(), "photo_mode_dro");
                                                editor.putString("preference_expo_bracketing_n_images", "1");
                                                editor.putString(PrefKeys.getBurstModePreferenceKey(), "1");
                                                editor.apply();
                                                mainActivity.closePopup();
                                                mainActivity.getApplicationInterface().getDrawPreview().updateSettings();
                                                mainActivity.showToast("DRO Mode ");
                                            }
                                            else{
                                                mainActivity.closePopup();
                                            }

                            // After any capture-mode branch the exposure-bracket icon is
                            // refreshed.
                            mainActivity.getMainUI().updateExpBracketIcon();
                            }
                        else if(title.equals("White balance")) {
                            if( mainActivity.getPreview().getCameraController() != null ) {
                                mainActivity.getPreview().getCameraController().setWhiteBalance(option1);
                            }
                            mainActivity.closePopup();
                            mainActivity.getMainUI().updateWhiteBalanceIcon();
                            if( option1.equals("manual") ) {
                                mainActivity.findViewById(R.id.manual_white_balance_container).setVisibility(VISIBLE);
                            }
                        }
                        else if(title.equals("Scene mode")) {
                            if( mainActivity.getPreview().getCameraController() != null ) {
                                mainActivity.getPreview().getCameraController().setSceneMode(option1);
                            }
                            mainActivity.closePopup();
                            mainActivity.getMainUI().updateSceneModeIcon();
                        }
                        else if(title.equals("Photo Resolution")) {
                            List<Resolution> supported_photo_resolutions = mainActivity.getPreview().getSupportedPictureSizes();
                            photoResolutionIndex = mainActivity.getPreview().getCurrentPictureSizeIndex();

                            // The label's position in options picks the Resolution at the same
                            // position in the current supported list, so both lists must have the
                            // same order.
                            Resolution new_res = supported_photo_resolutions.get(options.indexOf(option1));
                            // Stored as width and height separated by a space, for example 4000 by
                            // 3000 becomes "4000 3000", replacing the label written earlier under
                            // the same key.
                            String resolution_string = new_res.width + " " + new_res.height;

                            editor.putString(PrefKeys.getResolutionPreferenceKey(mainActivity.getPreview().getCameraId()), resolution_string);
                            editor.apply();

                            mainActivity.closePopup();
                            // The camera is reconfigured only when the preview is not busy;
                            // otherwise only the preference changes.
                            if( !mainActivity.getPreview().isBusy() ) {
                                mainActivity.updateForSettings();
                                mainActivity.updateZoomControls();
                            }

                        }
                        else if(title.equals("Video Resolution")) {
                            List<String> supported_video_sizes = mainActivity.getPreview().getVideoQualityHandler().getSupportedVideoQuality();
                            String video_quality = supported_video_sizes.get(options.indexOf(option1));

                            editor.putString(PrefKeys.getVideoQualityPreferenceKey(mainActivity.getPreview().getCameraId(), mainActivity.getApplicationInterface().isVideoHighSpeed()), video_quality);
                            editor.apply();

                            mainActivity.closePopup();
                            if( !mainActivity.getPreview().isBusy() ) {

                                mainActivity.updateForSettings();
                                mainActivity.updateZoomControls();
                            }
                        }
                        else if(title.equals("Video Rate")) {
                            List<Float> video_capture_rates = mainActivity.getApplicationInterface().getSupportedVideoCaptureRates();
                            // The chosen label maps back to its float rate by position, and
                            // putFloat replaces the string written earlier under the same key.
                            float capture_rate_factor = video_capture_rates.get(options.indexOf(option1));

                            editor.putFloat(PrefKeys.getVideoCaptureRatePreferenceKey(mainActivity.getPreview().getCameraId()), capture_rate_factor);
                            editor.apply();

                            // The toast text is picked by the factor: below 1.0 slow, above 1.0
                            // fast, and exactly 1.0 normal speed.
                            String toastText = capture_rate_factor < 1.0f ? "Slow Motion Recording" : capture_rate_factor > 1.0f ? "Fast Motion Recording" : "Normal Recording Speed";

                            mainActivity.closePopup();
                            mainActivity.getMainUI().updateCaptureButton();
                            if( !mainActivity.getPreview().isBusy() ) {
                                mainActivity.showToast(toastText);
                            }

                        }
                        else if(title.equals("Bitrate Mode")) {
                            List<String> bitrate_values = Arrays.asList(getResources().getStringArray(R.array.preference_video_bitrate_values));
                            // The options are the bitrate values themselves, so this looks up the
                            // same string that was clicked.
                            String bitrate_string = bitrate_values.get(options.indexOf(option1));

                            editor.putString(PrefKeys.getVideoBitratePreferenceKey(), bitrate_string);
                            editor.apply();

                            mainActivity.closePopup();
                            if( !mainActivity.getPreview().isBusy() ) {
                                mainActivity.updateForSettings();
                            }
                        }
                        else {
                            mainActivity.closePopup();
                        }


                    }



                });

                viewsByKey.put(objectName+"_"+option1,radioButton);
            }

            contentLayout.addView(layout);
        }
        else{
            setTitle("No Supported " + title);
        }
    }

    /**
     * Contract for the arrows: previous() and next() return the new index after moving and
     * persisting, or -1 when no move happened.
     */
    abstract class Stepper{
        public abstract int previous();
        public abstract int next();
    }

    /**
     * Draws one row with a left arrow, the current entry and a right arrow, plus an icon and label
     * for Repeat and Interval. Nothing is drawn when options is null or index is -1, and index
     * must lie inside options.
     */
    private void addStepper(final List<String> options,String title,Drawable drawable,boolean hideTitle, int index, boolean wrap, final String objectName, final Stepper stepper){
        if((options!=null)&&(index!=-1)){
            float scale = getResources().getDisplayMetrics().density;
            int padding = (int)(20*scale+0.5f);
            Log.d("PopupScene","scale popup view ="+scale);
            String valueTitle = title;
            String optionsTitle = title;
            // Title-specific strings: optionsTitle is the inline label shown for Repeat and
            // Interval, and valueTitle becomes the popup heading.
            if (title.equals("Repeat"))
            {
                optionsTitle = getResources().getString(R.string.txt_repeat);
            }
            if (title.equals("Interval"))
            {
                optionsTitle = getResources().getString(R.string.repeat_interval);
                valueTitle = getResources().getString(R.string.preference_interval_shot);
            }
            if (title.equals("Exposure Bracketing"))
            {
                valueTitle = getResources().getString(R.string.photo_mode_expo_bracketing_full);
            }
            if (title.equals("Interval Shot"))
            {
                valueTitle = getResources().getString(R.string.preference_interval_shot);
                                    }
            if (title.equals("Photos' Number"))
            {
                valueTitle = getResources().getString(R.string.preference_fast_burst_n_images);
            }
            if(title.equals("Video Speed")){
                valueTitle = getResources().getString(R.string.title_video_speed);

            }
            setTitle(valueTitle);

            LinearLayout cellView = new LinearLayout(getContext());
            cellView.setOrientation(LinearLayout.HORIZONTAL);
            cellView.setGravity(Gravity.CENTER_VERTICAL);
            cellView.setPadding(padding,20,0,0);
            {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(drawable);
                // Only the Repeat and Interval rows show an icon and an inline label; the other
                // steppers show just the arrows and the value.
                if(title.equals("Repeat") || title.equals("Interval")) {
                    cellView.addView(imageView);
                    int iconSizeDp = 30;
                    int iconSizePx = (int)(iconSizeDp*scale+0.5f);
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = iconSizePx;
                    params.height = iconSizePx;
                    imageView.setLayoutParams(params);
                    imageView.setPadding(0,0,0,0);
                }
            }

            {
                TextView textView = new TextView(getContext());
                textView.setText(optionsTitle);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
                par2.weight = 1.0f;
                par2.setMargins(20,0,0,0);
                par2.gravity = Gravity.CENTER_VERTICAL;
                textView.setLayoutParams(par2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                if(title.equals("Repeat") || title.equals("Interval")) {
                    cellView.addView(textView);
                }
            }
            {


                    TextView textView = new TextView(getContext());
                    // The value text starts at the entry for index and is replaced after each
                    // successful arrow click.
                    textView.setText(options.get(index));
                    textView.setTextColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER);
                    if(title.equals("Repeat") || title.equals("Interval")){
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                    }
                    else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    }
                    LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
                // Repeat and Interval use a fixed 60 dp width for the value and arrows. Other
                // steppers use 90 dp with weight 1, sharing the row's spare space.
                if(title.equals("Repeat") || title.equals("Interval")){
                    par3.width = (int)(60*scale+0.5f);
                    par3.height = (int)(40*scale+0.5f);
                    par3.weight = 0.0f;
                }
                else {
                        par3.width = (int)(90*scale+0.5f);
                        par3.height = (int)(40*scale+0.5f);
                        par3.weight = 1.0f;
                }
                    par3.gravity = Gravity.CENTER_VERTICAL;
                    int padding2 = (int)(5*scale+0.5f);

                    textView.setLayoutParams(par3);
                    ImageButton imageButton2 = new ImageButton(getContext());
                    imageButton2.setBackgroundColor(Color.TRANSPARENT);
                    cellView.addView(imageButton2);

                    imageButton2.setImageResource(R.drawable.ic_keyboard_arrow_left);
                    imageButton2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageButton2.setPadding(padding2,padding2,padding2,padding2);

                    imageButton2.setLayoutParams(par3);

                    // Without wrapping, the left arrow is hidden at the first entry and the right
                    // arrow at the last.
                    if(!wrap && index<=0) imageButton2.setVisibility(View.INVISIBLE);
                    else imageButton2.setVisibility(View.VISIBLE);

                    viewsByKey.put(objectName+"_"+"PREV",imageButton2);

                    cellView.addView(textView);

                    // The value text is registered under objectName alone; the arrows are
                    // registered as _PREV and _NEXT.
                    viewsByKey.put(objectName,textView);

                ImageButton imageButton = new ImageButton(getContext());
                imageButton.setBackgroundColor(Color.TRANSPARENT);
                cellView.addView(imageButton);
                imageButton.setImageResource(R.drawable.ic_keyboard_arrow_right);
                    imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageButton.setPadding(padding2,padding2,padding2,padding2);
                    imageButton.setLayoutParams(par3);

                    if(!wrap && (index>=options.size()-1)) imageButton.setVisibility(View.INVISIBLE);
                    else imageButton.setVisibility(View.VISIBLE);
                    viewsByKey.put(objectName+"_"+"NEXT",imageButton);

                imageButton2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A result of -1 leaves the text and the arrows unchanged. Otherwise the
                        // text shows the new entry and both arrows are shown or hidden for the new
                        // position.
                        final int new_index = stepper.previous();
                        if( new_index != -1 ) {
                            if(hideTitle){
                                textView.setText(options.get(new_index));
                            }
                            else {

                                textView.setText(options.get(new_index));
                            }
                            if(!wrap && (new_index<=0)) imageButton2.setVisibility(View.INVISIBLE);
                            else imageButton2.setVisibility(View.VISIBLE);
                            if(!wrap && (new_index>=options.size()-1)) imageButton.setVisibility(View.INVISIBLE);
                            else imageButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
                imageButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same update as the left arrow, driven by stepper.next().
                        final int new_index = stepper.next();
                        if( new_index != -1 ) {
                            if(hideTitle){

                                textView.setText(options.get(new_index));
                            }
                            else {
                                textView.setText(options.get(new_index));
                            }
                            if(!wrap && (new_index<=0)) imageButton2.setVisibility(View.INVISIBLE);
                            else imageButton2.setVisibility(View.VISIBLE);
                            if(!wrap && (new_index>=options.size()-1)) imageButton.setVisibility(View.INVISIBLE);
                            else imageButton.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
            contentLayout.addView(cellView);
        }
    }

    /**
     * Maps a scene or white-balance value to a drawable id, falling back to the generic scene icon
     * for any unknown value.
     */
    private int getSceneIcon(String option1, String objectName) {
        int identifier2 = R.drawable.ic_scn2;
        switch (option1){
            case "auto":
                // "auto" is the only value shared by both lists, so it picks the white-balance
                // icon for TEST_WHITE_BALANCE and the scene icon otherwise.
                if(objectName.equals("TEST_WHITE_BALANCE")) {
                    identifier2 = R.drawable.ic_wb_auto_black_24dp;
                }
                else{
                    identifier2 = R.drawable.scn_auto2;
                }
                break;
            case "night":
                identifier2 = R.drawable.scn_night;
                break;
            case "portrait":
                identifier2 = R.drawable.scn_portrait;
                break;
            case "landscape":
                identifier2 = R.drawable.scn_landscape;
                break;

            case "night-portrait":
                identifier2 = R.drawable.scn_night_portrait;
                break;
            case "night_landscape":
                identifier2 = R.drawable.scn_night_landscape;
                break;
            case "beach":
                identifier2 = R.drawable.scn_beach;
                break;
            case "party":
                identifier2 = R.drawable.scn_party;
                break;
            case "sports":
                identifier2 = R.drawable.scn_sports;
                break;
            case "snow":
                identifier2 = R.drawable.scn_snow;
                break;
            case "fireworks":
                identifier2 = R.drawable.scn_fireworks;
                break;
            case "barcode":
                identifier2 = R.drawable.scn_barcode;
                break;

            case "excersise":
                identifier2 = R.drawable.scn_excersise;
                break;
            // "action" reuses the same icon as "excersise".
            case "action":
                identifier2 = R.drawable.scn_excersise;
                break;

            case "theatre":
                identifier2 = R.drawable.scn_theatre;
                break;
            case "sunset":
                identifier2 = R.drawable.scn_sunset;
                break;
            case "steadyphoto":
                identifier2 = R.drawable.scn_steadyphoto;
                break;
            case "candlelight":
                identifier2 = R.drawable.scn_candlelight;
                break;
            case "hdr":
                identifier2 = R.drawable.scn_hdr;
                break;

            case "incandescent":
                identifier2 = R.drawable.wb_indadescent;
                break;
            case "fluorescent":
                identifier2 = R.drawable.wb_flourescent;
                break;
            case "warm-fluorescent":
                identifier2 = R.drawable.wb_flourescent_warm;
                break;
            case "daylight":
                identifier2 = R.drawable.wb_daylight;
                break;
            case "cloudy-daylight":
                identifier2 = R.drawable.wb_cloudy;
                break;

            case "flash":
                identifier2 = R.drawable.wb_flash;
                break;
            case "shade":
                identifier2 = R.drawable.wb_shade;
                break;
            case "manual":
                identifier2 = R.drawable.wb_manual;
                break;
            case "twilight":
                identifier2 = R.drawable.wb_twilight;
                break;


            default:
                identifier2 = R.drawable.ic_scn2;
                break;
        }
        return identifier2;
    }

    /**
     * Maps a capture-mode value to its icon, using the single-photo icon for any unknown value.
     */
    private int getPhotoModeIcon(String photoMode){
        int icon;
        switch (photoMode) {

            case "photo_mode_single":
                icon = R.drawable.ic_single_photo192;
                break;
            case "photo_mode_hdr":
                icon = R.drawable.ic_hdr_mode192;
                break;
            case "photo_mode_dro":
                icon = R.drawable.ic_dro_mode192;
                break;
            case "photo_mode_interval":
                icon = R.drawable.ic_interval192;

                break;
            case "photo_mode_bracketing":
                icon = R.drawable.ic_bracketing_mode192;

                break;
            case "photo_mode_burst":
                icon = R.drawable.ic_burst_mode_192;
                break;
            default:
                icon = R.drawable.ic_single_photo192;
                break;
        }
        return icon;
    }

    /**
     * Shows an info dialog whose "don't show again" button stores true under preference_key; the
     * Photo Mode listener tests that key with contains.
     */
    final void showDontShowAgainDialog(int titleId, int infoId, final String preference_key) {
        final MainActivity activity = (MainActivity)getContext();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(titleId);
        alertDialog.setMessage(infoId);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean(preference_key, true);
                editor.apply();
            }
        });
        // Controls are disabled and the preview paused before the dialog appears. The dismiss
        // listener restores both, whichever way the dialog closes.
        activity.setControlsEnabled(false);
        activity.pausePreview();

        AlertDialog alert = alertDialog.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.resumePreview();
                activity.setControlsEnabled(true);
            }
        });
        alert.show();
    }

        /**
         * Callback for the button-row and grid builders, called with the raw option string of the
         * tapped cell.
         */
        abstract class  SelectionListener {
            public abstract void onSelected(String option);
        }
    }
