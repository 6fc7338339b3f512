/*
 * Drives the app's main screen: the user picks an audio file or receives one through a view or
 * send intent, the URI is turned into a path and MIME type, and the file is decoded into an
 * AudioDecoder that the Viewer and Drawer display. Pressing the process button moves the screen
 * through the State enum, and setState keeps the toolbar buttons, playback controls and
 * full-screen popup in step with it; onResult ends a run with FINISHED or ERROR. When a decoded
 * copy named shadowCopy.wav exists and player mode is on, a PlayerControl plays it while a
 * Drawer.PlaybackCursor tracks the position. Settings and the last file are read from
 * SharedPreferences in onCreate and written in onDestroy, and several flags are static so they
 * outlive one activity instance.
 */
package com.brinetec.aspect;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements ResultCallback so processing results arrive in onResult, which moves onto the handler
 * made in onCreate before touching views; every toolbar button is routed through the single
 * onClick switch.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        ResultCallback {

    static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Set just before the permission dialog is requested; onResume clears it and skips intent
     * handling once, for the resume that follows the dialog.
     */
    static boolean permissionRequested = false;
    /**
     * Static like the flags below, so it outlives one activity instance; onDestroy puts it back to
     * INITIALIZING. Apart from that, only setState and the cancel branch of onActivityResult
     * assign it.
     */
    static State state = State.INITIALIZING;
    /**
     * Read by setState, which opens the full-screen drawer popup while RUNNING, and by onResult,
     * which beeps instead of showing the time toast; back press and onDestroy clear it.
     */
    static boolean inPopup = false;
    static boolean saveDecoded = true;
    /**
     * Cache of whether shadowCopy.wav exists in the files directory; refreshed by shadowExists()
     * and cleared by deleteShadowCopy, so calling the method gives the current answer while the
     * field may lag.
     */
    static boolean shadowExists = false;
    static boolean showTime = true;
    static boolean showNews = false;
    static boolean toolbarAtBottom = false;
    static boolean toolbarMoved = false;
    /**
     * The version stored in preferences; when it differs from currentVersionCode, the end of the
     * welcome fade opens the news page. currentVersionCode is -1 until onCreate reads the package
     * info, and stays -1 if that lookup fails.
     */
    static int savedVersionCode = 0;
    static int currentVersionCode = -1;
    /**
     * Restored in onCreate from a stored ordinal (default 0), so the stored number has to be a
     * valid index into PaletteType.values().
     */
    static ColorPalette.PaletteType paletteType = ColorPalette.PaletteType.PALETTE_SOX;

    /**
     * A running job is always stopped first; after that exactly one of three things happens: an
     * active selection is handled by toggleDrawer, the full-screen popup is closed, or the
     * activity cleans up and finishes.
     */
    @Override
    public void onBackPressed() {

        if (state == State.RUNNING) {
            setState(State.STOPPED);

            try {

                Thread.sleep(250);  // ensure player stopping.
            } catch (Exception e) {
            }
        }

        if (hasSelection) {
            toggleDrawer();
        } else {

            if (inPopup) {
                inPopup = false;

                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                if (popupParent != null) {
                    // The drawer is taken back out of the popup and re-added to its old parent at
                    // the size saved when the popup was made; layoutOverlay then places it back at
                    // the saved x and y before it is cleared.
                    popupParent.removeView(drawer);
                    popupParent.addView(drawer, drawerWidth, drawerHeight);
                    viewer.layoutOverlay(drawerX, drawerY, drawerX + drawerWidth, drawerY + drawerHeight);
                    drawer.clearAll();

                    popupWindow = null;
                }

                resetControls();
                setToolbarPosition(toolbarAtBottom);

            } else {
                // resetAudioSelection(true) blanks the remembered path and URI and sets firstRun,
                // and onDestroy saves those values, so the next launch loads no file and may play
                // the welcome fade again.
                deleteShadowCopy();
                stopPlayback();
                resetAudioSelection(true);
                super.onBackPressed();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; any exception from a branch is logged and swallowed, so
     * a failing button leaves the screen as it was when the failure happened.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) return;

        try {
            switch (view.getId()) {

                case R.id.btn_menu:
                    // The menu is rebuilt on every press and its check marks are seeded from the
                    // current flags and playerMode, so the flags, not the menu, hold the settings.
                    popupMenu = new PopupMenu(context, menuContainer, Gravity.TOP);
                    popupMenu.inflate(R.menu.main_menu);
                    popupMenu.getMenu().findItem(R.id.action_show_time).setChecked(showTime);
                    popupMenu.getMenu().findItem(R.id.action_save_decoded).setChecked(saveDecoded);
                    popupMenu.getMenu().findItem(R.id.action_show_news).setChecked(showNews);
                    popupMenu.getMenu().findItem(R.id.action_player).setChecked(playerMode);
                    popupMenu.getMenu().findItem(R.id.action_toolbar).setChecked(toolbarAtBottom);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        // Shared tail for the check-box items that break out of the switch below:
                        // it gives the item an empty action view with the collapse flag and
                        // returns false as the click result.
                        boolean configureItem(MenuItem item) {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            item.setActionView(new View(context));

                            return false;
                        }

                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {

                            switch (item.getItemId()) {
                                // Returns at once, so this item skips configureItem; the layout
                                // moves immediately through setToolbarPosition.
                                case R.id.action_toolbar:
                                    item.setChecked(!item.isChecked());
                                    toolbarAtBottom = item.isChecked();
                                    setToolbarPosition(toolbarAtBottom);
                                    return true;

                                case R.id.action_show_time:
                                    item.setChecked(!item.isChecked());
                                    showTime = item.isChecked();
                                    break;

                                case R.id.action_show_news:
                                    item.setChecked(!item.isChecked());
                                    showNews = item.isChecked();
                                    if (showNews) {
                                        startHelp(HelpActivity.HelpPageType.NEWS);
                                        return false;
                                    }
                                    break;

                                case R.id.action_save_decoded:
                                    item.setChecked(!item.isChecked());
                                    saveDecoded = item.isChecked();
                                    // Playback reads the shadow copy (see preparePlayer), so
                                    // turning saveDecoded off also deletes that copy, clears
                                    // player mode and its check mark, and stops any playback.
                                    if (!saveDecoded) {

                                        // disable sound, delete shadow
                                        popupMenu.getMenu().findItem(R.id.action_player).setChecked(false);

                                        deleteShadowCopy();
                                        playerMode = false;
                                        stopPlayback();
                                    }
                                    refreshViewer();
                                    break;

                                case R.id.action_player:
                                    item.setChecked(!item.isChecked());
                                    playerMode = item.isChecked();
                                    // If saveDecoded was off it is only switched on; otherwise the
                                    // play buttons appear when a shadow copy exists and the last
                                    // run FINISHED, and in every other case, including player mode
                                    // being turned off, playback is stopped.
                                    if (playerMode && !saveDecoded) {
                                        saveDecoded = true;

                                        // enable sound, show shadow
                                        popupMenu.getMenu().findItem(R.id.action_save_decoded).setChecked(saveDecoded);

                                    } else if (playerMode && shadowExists() && state == State.FINISHED) {
                                        showPlayButtons();

                                    } else {
                                        stopPlayback();
                                    }
                                    break;

                                case R.id.action_help:
                                    startHelp(HelpActivity.HelpPageType.HELP);
                                    return true;

                                case R.id.action_about:
                                    startHelp(HelpActivity.HelpPageType.ABOUT);
                                    return true;

                                default:
                                    return false;
                            }

                            return configureItem(item);
                        }
                    });
                    popupMenu.show();
                    break;

                case R.id.btn_folder:                       // Browse

                    // The picker starts only if some activity can handle it; its result comes back
                    // to onActivityResult under request code 2, the same code handleShareIntent
                    // passes for shared files.
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");             // set mime
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, MimeTypes.getAudioMimeTypes());

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 2);
                    }
                    break;

                case R.id.btn_stop:                         // Stop
                    setState(State.STOPPED);
                    break;

                case R.id.btn_name:                         // BASS
                    // Toggles useBass and decodes the same file again from scratch: the old shadow
                    // copy is dropped, the state goes back to INITIALIZING, and the empty error
                    // string passed to loadAudioFile is what lets it decode at all.
                    if (audioFile != null) {
                        deleteShadowCopy();
                        audioFile.useBass = !audioFile.useBass;

                        if (audioFile.useBass) audioFile.reset(audioFile.path);

                        setState(State.INITIALIZING);

                        viewer.onPlayStateChanged(State.INITIALIZING, State.INITIALIZING);
                        loadAudioFile(audioFile.path, contentUri, mimeType, "", false);
                    }
                    break;

                case R.id.btn_man:                          // Process

                    if (drawer == null || viewer == null) {
                        return;
                    }

                    // With a selection, processing starts only if the drawer accepts it; on
                    // success both the drawer and the viewer's frame take the new selection, on
                    // failure a too-short toast is shown and the state stays as it is.
                    if (hasSelection) {

                        if (drawer.applySelection(audioFile)) {

                            drawer.resetSelection(null);
                            viewer.getFrame().resetSelection(audioFile);
                            viewer.postInvalidate();

                        } else {
                            Toast.makeText(context, getString(R.string.sel_too_short), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    setState(State.RUNNING);
                    break;

                case R.id.btn_play_pause:                   // Play/Pause

                    // Pausing keeps the player and sets paused, which makes the next press resume
                    // without calling startTimer, since startTimer may seek back to the selection
                    // start.
                    if (playing) {
                        if (player != null) {
                            player.pause();
                        }
                        playing = false;
                        paused = true;

                        playPauseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play, 0, 0, 0);
                        break;
                    }

                    // The first press after the controls appear builds a player on the shadow
                    // copy; if that fails, preparePlayer has already shown a toast and nothing
                    // starts.
                    if (!prepared) {
                        if (!preparePlayer()) {
                            break;
                        }
                    }

                    if (!paused) {
                        startTimer();
                    }

                    if (player != null) {
                        player.start();
                    }
                    playing = true;
                    paused = false;

                    playPauseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pause, 0, 0, 0);
                    break;

                case R.id.btn_skip_backward:                 // Backward

                    if (player == null || positionTimer == null) {
                        break;
                    }

                    // skipTarget gives the target in milliseconds. A backward skip seeks only if
                    // the target is not after the current position, and a forward skip only if it
                    // is not before it.
                    final int posMillis = positionTimer.skipTarget(false);
                    // Cursor and player are moved to the same millisecond target so the drawn
                    // position matches what is heard.
                    if (posMillis <= player.getPosition()) {
                        positionTimer.moveTo(posMillis);
                        player.seekTo(posMillis);
                    }
                    player.getPosition();
                    break;

                case R.id.btn_skip_forward:                 // Forward

                    if (player == null || positionTimer == null) {
                        break;
                    }

                    final int posMillis2 = positionTimer.skipTarget(true);
                    if (posMillis2 >= player.getPosition()) {
                        positionTimer.moveTo(posMillis2);
                        player.seekTo(posMillis2);
                    }
                    player.getPosition();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the main thread, so the runnables onResult posts to it run there as well.
        handler = new Handler();
        context = this;
        contentResolver = getContentResolver();

        prefs = getSharedPreferences(
                this.getString(R.string.app_name), Context.MODE_PRIVATE);

        if (prefs != null) {
            final int ord = prefs.getInt(getString(R.string.paletteTypeNum), 0);
            paletteType = ColorPalette.PaletteType.values()[ord];

            try {
                // The installed version code is later compared with the saved one when the welcome
                // fade ends; a failed lookup leaves -1.
                PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                currentVersionCode = info.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                currentVersionCode = -1;
            }
            savedVersionCode = prefs.getInt(getString(R.string.versionCode), 0);
        }

        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.mainDrawer_layout);

        // On API 23 and up the storage permission is requested before the views are wired; that
        // sets permissionRequested, so the onResume that follows skips intent handling once.
        if (needsPermission()) {
            requestStoragePermission();
        }
        container = findViewById(R.id.container);
        menuContainer = findViewById(R.id.menu_container);

        folderButton = findViewById(R.id.btn_folder);
        folderButton.setOnClickListener(this);

        manButton = findViewById(R.id.btn_man);
        manButton.setOnClickListener(this);

        stopButton = findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(this);

        skipBackwardButton = findViewById(R.id.btn_skip_backward);
        skipBackwardButton.setOnClickListener(this);

        playPauseButton = findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);

        skipForwardButton = findViewById(R.id.btn_skip_forward);
        skipForwardButton.setOnClickListener(this);

        menuButton = findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this);

        nameButton = findViewById(R.id.btn_name);
        nameButton.setOnClickListener(this);

        welcomeView = findViewById(R.id.welcome);

        this.produceErrorText = getString(R.string.produce_error);
        this.unknownErrorText = getString(R.string.unknown_error);
        this.noMemoryText = getString(R.string.no_memory);

        // The decoder must exist before loadPreferences, which writes its useBass, seekPosition
        // and gapSeconds and may decode the stored file straight away.
        audioFile = new AudioDecoder();
        viewer = findViewById(R.id.mainViewer);

        viewer.setDrawerLayout(drawerLayout);
        viewer.setStateListener(stateListener);

        drawer = findViewById(R.id.mainDrawer);
        // Viewer and drawer hold references to each other, and the drawer also gets the process
        // button; these links must be in place before any file is loaded.
        viewer.setDrawer(drawer);

        drawer.setViewer(viewer);
        drawer.setButton(manButton);

        // Runs after all views and listeners are wired: it sets the viewer channel and may call
        // loadAudioFile, which hands its result to the viewer.
        loadPreferences();

        // setToolbarPosition reads menuContainer.getHeight(), which is zero before the first
        // layout, so the move is posted 250 ms later instead of being run here.
        if (toolbarAtBottom && !inPopup) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setToolbarPosition(toolbarAtBottom);
                }
            };
            new Handler().postDelayed(runnable, 250);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Settings and the current file are saved before playback is torn down; savePreferences
        // calls toString on contentUri, which resetAudioSelection and loadPreferences fill with
        // Uri.EMPTY rather than null.
        savePreferences(audioFilePath, contentUri, firstRun);
        stopPlayback();

        try {
            Thread.sleep(200);  // ensure player stopping

        } catch (Exception e) {
        }
        // A job still running is reported to the viewer as stopped, and the static state is reset
        // so the next instance starts from INITIALIZING.
        if (state == State.RUNNING) {
            inPopup = false;
            viewer.onPlayStateChanged(state, State.STOPPED);
        }

        if (!shadowExists) {
            inPopup = false;
        }
        state = State.INITIALIZING;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The resume that follows the permission dialog only clears the flag; the launch intent is
        // handled on a later resume.
        if (permissionRequested) {
            permissionRequested = false;
            return;
        }

        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        ClipData clipData;
        String clipMimeType;
        Uri uri;
        String mimeType;

        // VIEW and SEND intents are normalised into data plus type on the intent itself: a missing
        // type becomes application/octet-stream, and for clip data only the first item's URI and
        // the description's first MIME type are used.
        switch (action) {
            case Intent.ACTION_VIEW:
                mimeType = intent.getType();
                uri = intent.getData();

                if (mimeType == null) {
                    intent.setDataAndType(uri, "application/octet-stream");
                }
                break;

            case Intent.ACTION_SEND:
            case Intent.ACTION_SEND_MULTIPLE:
                clipData = intent.getClipData();

                if (clipData != null) {

                    ClipDescription descr = clipData.getDescription();
                    clipMimeType = descr.getMimeType(0);
                    uri = clipData.getItemAt(0).getUri();

                    if (uri != null) {
                        intent.setDataAndType(uri, clipMimeType);
                    }
                } else {
                    mimeType = intent.getType();
                    uri = intent.getData();

                    if (mimeType == null) {
                        intent.setDataAndType(uri, "application/octet-stream");
                    }
                }
                break;

            default:
                return;
        }

        // Only a URI leads to loading, and it runs 300 ms later through handleShareIntent on the
        // main thread.
        if (uri != null) {

            // Invoked by an external application: process the received file

            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handleShareIntent(intent);
                }
            };
            Handler handle = new Handler();
            handle.postDelayed(runnable, 300);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResult(final Object result) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // A Long is the run's duration in milliseconds and an Exception is a failure; a
                // null or any other type is ignored.
                if (result != null) {

                    if (Long.class.isAssignableFrom(result.getClass())) {
                        // Applied only while still RUNNING, so a result arriving after the stop
                        // button set STOPPED is dropped.
                        if (state == State.RUNNING) {     // not cancelled

                            if (inPopup) {
                                // In popup mode a short beep replaces the toast; the tone
                                // generator is released on the handler once the beep has had time
                                // to play.
                                final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
                                // Released once the beep has played.
                                handler.postDelayed(tg::release, 200);

                            } else if (showTime) {
                                // Milliseconds to seconds for the processing-time message, e.g.
                                // 2500 becomes 2.5.
                                float secs = ((Long) result).longValue() / 1000f;
                                String message = String.format(Locale.ENGLISH, context.getString(R.string.processing_time), secs);

                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                            setState(State.FINISHED);
                        }
                    } else if (Exception.class.isAssignableFrom(result.getClass())) {
                        String text;
                        String msg = ((Exception) result).getMessage();

                        // A null message gives the generic text, the exact message "!" means out
                        // of memory, and anything else is appended to the produce-error prefix.
                        if (msg == null) {
                            text = unknownErrorText;

                        } else if (msg.contentEquals("!")) {
                            text = noMemoryText;

                        } else {
                            text = produceErrorText + msg;
                        }
                        Log.e(logTag, text);
                        setState(State.ERROR);

                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Feeds a shared or viewed file through the same path as the picker (request code 2,
     * RESULT_OK), then renames the intent's action so a later onResume falls into its default
     * branch and does not load the file again.
     */
    void handleShareIntent(final Intent intent) {
        onActivityResult(2, RESULT_OK, intent);

        if (intent != null) {
            intent.setAction("android.intent.action.Aspect");
        }
    }

    @TargetApi(23)
    protected void requestStoragePermission() {
        permissionRequested = true;
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
    }

    /**
     * Applies a new state in this order: two transitions are filtered out, the toolbar buttons are
     * set for the new state, the state is stored, the play controls follow, and for anything but
     * INITIALIZING the popup, the viewer and the auto-start are handled. Any exception is
     * swallowed, so a failure before the assignment leaves the old state in place.
     */
    void setState(State newState) {

        try {

            final State prevState = state;

            // READY already means a file is loaded, so a later INITIALIZED report is ignored and
            // does not reset the buttons.
            if (state == State.READY && newState == State.INITIALIZED) {
                return;
            }

            // A FINISHED report while still INITIALIZING changes nothing here; the viewer is only
            // told to stay in INITIALIZING.
            if (prevState == State.INITIALIZING && newState == State.FINISHED) {
                viewer.onPlayStateChanged(prevState, State.INITIALIZING);
                return;
            }

            switch (newState) {

                case INITIALIZED:
                    folderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_opened_t, 0, 0, 0);
                    folderButton.setClickable(true);
                    folderButton.setVisibility(View.VISIBLE);
                    folderButton.setAlpha(1F);

                    manButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_man_standing_t2, 0, 0, 0);
                    manButton.setClickable(false);
                    manButton.setVisibility(View.INVISIBLE);
                    manButton.setAlpha(1F);

                    stopButton.setClickable(false);
                    stopButton.setVisibility(View.INVISIBLE);

                    nameButton.setClickable(true);
                    nameButton.setVisibility(View.VISIBLE);
                    updateNameButton();

                    menuButton.setClickable(true);
                    menuButton.setVisibility(View.VISIBLE);
                    menuButton.setAlpha(1F);
                    break;

                case INITIALIZING:

                    if (folderButton != null) {
                        folderButton.setVisibility(View.VISIBLE);

                        manButton.setVisibility(View.INVISIBLE);
                        manButton.setClickable(false);
                        stopButton.setVisibility(View.INVISIBLE);

                        nameButton.setClickable(true);
                        updateNameButton();
                    }

                    // The welcome view fades out over 1.5 s only on a first run started through a
                    // MAIN action; when it ends, firstRun is cleared and the news page opens if
                    // showNews is set or the version differs from the saved one.
                    if (firstRun && getIntent() != null
                            && getIntent().getAction().contains("MAIN")) {
                        final Animation animation = new AlphaAnimation(1F, 0F);

                        animation.setDuration(1500);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                welcomeView.setVisibility(View.GONE);
                                firstRun = false;

                                if (showNews || savedVersionCode != currentVersionCode) {
                                    savedVersionCode = currentVersionCode;
                                    startHelp(HelpActivity.HelpPageType.NEWS);
                                }
                            }
                        });
                        welcomeView.startAnimation(animation);

                    } else {
                        welcomeView.setVisibility(View.GONE);
                    }
                    break;

                // While running only the stop button is usable; folder, process and menu are
                // dimmed to 0.6 alpha and made unclickable.
                case RUNNING:
                    folderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_opened_music_t, 0, 0, 0);
                    folderButton.setClickable(false);
                    folderButton.setVisibility(View.VISIBLE);
                    folderButton.setAlpha(0.6F);

                    manButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_man_running_t2, 0, 0, 0);
                    manButton.setClickable(false);
                    manButton.setVisibility(View.VISIBLE);
                    manButton.setAlpha(0.6F);

                    stopButton.setClickable(true);
                    stopButton.setVisibility(View.VISIBLE);

                    nameButton.setClickable(false);

                    menuButton.setClickable(false);
                    menuButton.setAlpha(0.6F);
                    break;

                // All end states share one layout: folder, process, name and menu usable, stop
                // hidden.
                case READY:
                case STOPPED:
                case FINISHED:
                case ERROR:
                    folderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_opened_music_t, 0, 0, 0);
                    folderButton.setClickable(true);
                    folderButton.setVisibility(View.VISIBLE);
                    folderButton.setAlpha(1F);

                    manButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_man_standing_t2, 0, 0, 0);
                    manButton.setClickable(true);
                    manButton.setVisibility(View.VISIBLE);
                    manButton.setAlpha(1F);

                    stopButton.setClickable(false);
                    stopButton.setVisibility(View.INVISIBLE);

                    nameButton.setClickable(true);
                    nameButton.setVisibility(View.VISIBLE);

                    menuButton.setClickable(true);
                    menuButton.setAlpha(1F);
                    break;

                default:
                    break;
            }
            // The state is stored only after the buttons were set, and prevState still holds the
            // old value for the viewer and the auto-start check below.
            state = newState;

            // Play controls reappear whenever a run FINISHED and a shadow copy exists; every other
            // state stops playback and clears prepared, so the next play press reopens the file.
            if (state == State.FINISHED && shadowExists()) {
                showPlayButtons();

            } else {
                stopPlayback();
                prepared = false;  // after decoding
            }

            if (state != State.INITIALIZING) {

                if (state == State.RUNNING && inPopup) {
                    final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                    final int height = Resources.getSystem().getDisplayMetrics().heightPixels;

                    // Size and position are captured only when the popup is first made, for
                    // onBackPressed to restore; the drawer is detached from its parent and shown
                    // full-screen on a black background.
                    if (popupWindow == null) {

                        drawerWidth = drawer.getViewWidth();
                        drawerHeight = drawer.getViewHeight();
                        drawerX = (int) drawer.getX();
                        drawerY = (int) drawer.getY();

                        popupWindow = new PopupWindow(drawer, width, height, false);
                        popupParent = (ViewGroup) drawer.getParent();

                        if (popupParent != null) {
                            popupParent.removeView(drawer);
                        }
                        drawer.setSize(width, height);
                        drawer.postInvalidate();
                        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                        popupWindow.showAtLocation(drawer, Gravity.TOP, 0, 0);
                    }
                }

                viewer.onPlayStateChanged(prevState, state);

                // After a file finishes loading (INITIALIZING to READY) with saveDecoded on and a
                // shadow copy present, the process button is clicked 200 ms later, so processing
                // starts without user input.
                if (saveDecoded && shadowExists()
                        && prevState == State.INITIALIZING
                        && state == State.READY) {

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            manButton.performClick();
                        }
                    };
                    new Handler().postDelayed(runnable, 200);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the MediaStore DATA column of the first matching row, or returns null when the query
     * gives no cursor or no rows; the finally block closes the cursor in every case.
     */
    private String queryDataColumn(Context context, Uri uri,
                                   String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);

                return cursor.getString(index);
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The page type is passed by enum name under the "PageType" extra.
     */
    private void startHelp(final HelpActivity.HelpPageType pageType) {
        final Intent intent = new Intent(MainActivity.this, HelpActivity.class);
        intent.putExtra("PageType", pageType.name());

        startActivity(intent);
    }

    /**
     * beginTime stores seekPosition and endTime stores gapSeconds; loadPreferences reads them back
     * and derives the selection length from their difference. firstRun uses a literal key, which
     * loadPreferences matches.
     */
    private void savePreferences(final String audioFilePath, Uri fileUri, boolean firstRun) {

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(this.getString(R.string.versionCode), currentVersionCode);
            editor.putString(this.getString(R.string.audioFilePath), audioFilePath);
            editor.putString(this.getString(R.string.contentUri), fileUri.toString());
            editor.putBoolean("firstRun", firstRun);
            editor.putBoolean(this.getString(R.string.showNews), showNews);
            editor.putBoolean(this.getString(R.string.isBottomBar), toolbarAtBottom);
            editor.putBoolean(this.getString(R.string.playerMode), playerMode);
            editor.putBoolean(this.getString(R.string.showDuration), showTime);

            if (viewer != null) {
                final int chan = viewer.getChannel();

                editor.putInt(this.getString(R.string.channelNumber), chan);
                editor.putInt(this.getString(R.string.paletteTypeNum), viewer.getPaletteNum());
            }

            if (audioFile != null) {
                editor.putBoolean(this.getString(R.string.isBASS), audioFile.useBass);
                editor.putFloat(this.getString(R.string.beginTime), (float) audioFile.seekPosition);
                editor.putFloat(this.getString(R.string.endTime), (float) audioFile.gapSeconds);
            }
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Uri.EMPTY rather than null keeps contentUri usable by savePreferences, which calls toString
     * on it.
     */
    private void resetAudioSelection(boolean firstRun) {

        this.firstRun = firstRun;

        audioFilePath = "";
        contentUri = Uri.EMPTY;
        mimeType = "";
    }

    /**
     * Returns false only for a null resolver and true for any other; the URI is used only for
     * logging.
     */
    private boolean checkContentResolver(ContentResolver contentResolver, Uri uri) {

        if (contentResolver == null) {
            try {
                new Exception("Cannot obtain ContentResolver");
                return false;

            } catch (SecurityException e) {
                Log.e(logTag, "SecurityException");

            } catch (Exception e) {
                final String path = uri == null ? "mUri=null" : uri.getPath();
                Log.e(logTag, path);
                Log.e(logTag, "Exception: " + e.getClass().getSimpleName());
            }
            return false;
        }
        return true;
    }

    /**
     * Decodes only when error is an empty string and mType is non-empty. A WAV type is read by
     * WavReader unless useBass is set, and prepare runs whenever that did not reach end of stream.
     * The result "OK" (the name of DecodeResult.OK) marks success and keeps the path; any other
     * value clears it. The viewer is loaded in every case, and only a non-empty, non-OK error
     * gives a toast and false.
     */
    private boolean loadAudioFile(String path, final Uri fileUri, String mType, String error, boolean isNew) {

        audioFile.path = path;

        if (error != null && error.isEmpty()) {

            if (mType != null) {
                audioFile.tag = mType;
            }

            if (mType != null && !mType.isEmpty()) {

                audioFile.endOfStream = false;

                if (!audioFile.useBass && mType.contains(this.getString(R.string.wav))) {

                    error = WavReader.readFile(context, fileUri, audioFile);
                    // endOfStream is true only when WavReader reported OK, and then prepare below
                    // is skipped.
                    audioFile.endOfStream = audioFile.status == AudioDecoder.DecodeResult.OK;
                }

                if (!audioFile.endOfStream) {
                    error = audioFile.prepare(context, fileUri);
                }
            }
        }

        if (error.contentEquals(AudioDecoder.DecodeResult.OK.name())) {
            audioFile.path = path;

        } else {
            audioFile.path = "";
        }

        viewer.load(path, fileUri, audioFile, false);

        // With an empty type nothing is decoded and error stays "": the path is cleared, the
        // viewer gets an empty file, and the method still returns true, which is how a cancelled
        // pick ends.
        if (error != null && !error.isEmpty()
                && !error.contentEquals(AudioDecoder.DecodeResult.OK.name())) {

            resetAudioSelection(firstRun);
            final String message = this.getString(R.string.cannot_open_file) + error;
            Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();

            return false;
        }
        return true;
    }

    /**
     * Rewrites a third-party file manager's documents authority into the platform external-storage
     * one by plain text replacement, so getFilePath can parse it as external storage; any other
     * URI is returned unchanged.
     */
    private Uri replaceExternalAuthority(final Uri uri) {
        final String ezStorage = "es.fileexplorer.filebrowser.ezfilemanager.externalstorage";

        return (ezStorage + ".documents").equals(uri.getAuthority()) ?
                Uri.parse(uri.toString().replace(ezStorage, "com.android.externalstorage"))
                : uri;
    }

    /**
     * Moves the menu bar to the top or bottom with a ConstraintSet and offsets the viewer by the
     * bar's height, e.g. with a 120 px bar at the bottom the viewer gets a 120 px bottom margin
     * and frame top 0; at the top it gets a 120 px top margin and frame top 120.
     */
    private void setToolbarPosition(boolean atBottom) {

        try {

            final ConstraintSet set = new ConstraintSet();
            set.clone(container);

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawer.getLayoutParams();
            final int menuHeight = menuContainer.getHeight();

            if (atBottom) {

                set.connect(menuContainer.getId(), ConstraintSet.LEFT, container.getId(), ConstraintSet.LEFT);
                set.connect(menuContainer.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM);
                set.connect(menuContainer.getId(), ConstraintSet.TOP, ConstraintSet.UNSET, ConstraintSet.TOP);

                set.connect(viewer.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);
                set.connect(viewer.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, menuHeight);

                // The drawer's margins are shifted relative to their current values, by
                // -menuHeight for bottom and +menuHeight for top, rather than set absolutely, so
                // each call moves them again.
                params.topMargin -= menuHeight;
                params.bottomMargin -= menuHeight;

            } else {

                set.connect(menuContainer.getId(), ConstraintSet.LEFT, container.getId(), ConstraintSet.LEFT);
                set.connect(menuContainer.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP);
                set.connect(menuContainer.getId(), ConstraintSet.BOTTOM, ConstraintSet.UNSET, ConstraintSet.BOTTOM);

                set.connect(viewer.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, 0);
                set.connect(viewer.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, menuHeight);

                params.topMargin += menuHeight;
                params.bottomMargin += menuHeight;
            }
            toolbarMoved = true;
            set.applyTo(container);

            final int top = atBottom ? 0 : menuHeight;
            viewer.setMainFrameTop(top);
            drawer.setLayoutParams(params);

        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Authority checks used by getFilePath to pick a path-rewrite rule; all but isEzFileUri
     * compare the whole authority.
     */
    private boolean isAstroUri(final Uri uri) {
        return "com.metago.astro.filecontent".equals(uri.getAuthority());
    }

    private boolean isDownloadsUri(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isEzFileUri(final Uri uri) {
        // Matches by substring, so any authority containing that text counts; a URI with no
        // authority does not.
        return uri.getAuthority() != null ? uri.getAuthority().contains("es.fileexplorer") : false;
    }

    private boolean isExternalStorageUri(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isMxPlayerUri(final Uri uri) {
        return "com.mxtech.videoplayer.ad.fileprovider".equals(uri.getAuthority());
    }

    /**
     * The first authority matches outright; for the second, the stream is opened as a probe, so an
     * unreadable document throws FileNotFoundException to getFilePath's caller instead of
     * returning false.
     */
    private boolean isMediaOrDocsUri(final Uri uri) throws FileNotFoundException {

        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            return true;

        } else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
            final ContentResolver resolver = getContentResolver();
            resolver.openInputStream(uri);
            return true;
        }
        return false;
    }

    private boolean isMaxUri(final Uri uri) {
        return "com.maxmpz.audioplayer.data.GenericFileProvider".equals(uri.getAuthority());
    }

    /**
     * The name button's background shows whether useBass is set; setState calls this on entering
     * INITIALIZED or INITIALIZING.
     */
    private void updateNameButton() {

        if (audioFile.useBass) {
            nameButton.setBackgroundResource(R.drawable.aspect_2_0_bass);

        } else {
            nameButton.setBackgroundResource(R.drawable.aspect_2_0);
        }
    }

    /**
     * Restores flags and the last file. Defaults when nothing was stored: toolbar at top, news
     * off, time shown, player mode on, channel 1, useBass on, no selection. Any exception is
     * swallowed, leaving whatever was already read.
     */
    private void loadPreferences() {

        try {

            if (prefs != null) {
                errorMessage = "";

                toolbarAtBottom = prefs.getBoolean(getString(R.string.isBottomBar), false);
                showNews = prefs.getBoolean(getString(R.string.showNews), false);
                showTime = prefs.getBoolean(getString(R.string.showDuration), true);
                playerMode = prefs.getBoolean(getString(R.string.playerMode), true);
                savedVersionCode = prefs.getInt(getString(R.string.versionCode), 0);
                audioFilePath = prefs.getString(getString(R.string.audioFilePath), "");
                contentUri = Uri.parse(prefs.getString(getString(R.string.contentUri), String.valueOf(Uri.EMPTY)));
                firstRun = prefs.getBoolean("firstRun", true);

                final int chan = prefs.getInt(getString(R.string.channelNumber), 1);
                if (viewer != null) {
                    viewer.setChannel(chan);
                }

                if (audioFile != null) {
                    audioFile.useBass = prefs.getBoolean(getString(R.string.isBASS), true);
                    audioFile.seekPosition = prefs.getFloat(getString(R.string.beginTime), 0F);
                    audioFile.gapSeconds = prefs.getFloat(getString(R.string.endTime), 0F);
                    // Selection length from the stored bounds, e.g. begin 10 and end 25 give 15
                    // seconds and a selection; an end of 0 gives zero or less and no selection.
                    audioFile.elapsedSeconds = audioFile.gapSeconds - audioFile.seekPosition;

                    if (audioFile.elapsedSeconds > 0F) {
                        hasSelection = true;
                    }
                }

                // A stored file is reloaded unless this is a first run with a MAIN action: any
                // other action clears firstRun, while a first run clears the selection (also
                // setting firstRun false), so loadAudioFile then gets an empty path and type and
                // decodes nothing.
                if (!audioFilePath.isEmpty()) {
                    Intent intent = getIntent();

                    if (intent != null && !intent.getAction().contains("MAIN")) {
                        firstRun = false;
                    }

                    if (firstRun) {
                        resetAudioSelection(false);
                    } else {
                        // The stored file's exact type is not kept, so the generic audio type is
                        // passed; being non-empty, it is enough for loadAudioFile to decode.
                        mimeType = "audio/*";
                    }
                    loadAudioFile(audioFilePath, contentUri, mimeType, errorMessage, firstRun);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the playback cursor for the whole file or, when gapSeconds marks a selection, for
     * its length, then seeks the player to the selection start, e.g. a start of 12.5 s seeks to
     * 12500 ms. A start of 0 or no selection leaves the player where it is.
     */
    private void startTimer() {
        double seconds = audioFile.durationSeconds;

        if (audioFile.gapSeconds > 0F) {
            seconds = audioFile.elapsedSeconds;                 // partial
        }

        if (positionTimer == null) {
            // PlaybackCursor is an inner class of Drawer, so it is created through the drawer
            // instance; later calls only update its times.
            positionTimer = drawer.new PlaybackCursor(seconds, audioFile.seekPosition,
                    audioFile.gapSeconds, player);
        } else {              // Cursor exists already
            positionTimer.setTimes(seconds, audioFile.seekPosition, audioFile.gapSeconds);

        }
        double pos = audioFile.seekPosition;

        if (audioFile.gapSeconds > 0F && pos > 0) {
            player.seekTo((int) (pos * 1000.0));
        }
    }

    private void showPlayButtons() {

        // Needs player mode and a drawer with samples; the name button gives way to play, back and
        // forward, which fade in over one second, with playing and paused cleared.
        if (!playerMode || drawer == null || !drawer.hasSamples()) {
            return;
        }
        nameButton.setClickable(false);
        nameButton.setVisibility(View.INVISIBLE);

        playPauseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play, 0, 0, 0);
        playPauseButton.setClickable(true);
        skipBackwardButton.setClickable(true);
        skipForwardButton.setClickable(true);

        playPauseButton.setVisibility(View.VISIBLE);
        skipBackwardButton.setVisibility(View.VISIBLE);
        skipForwardButton.setVisibility(View.VISIBLE);

        final Animation animation = new AlphaAnimation(0F, 1F);
        animation.setDuration(1000);
        playPauseButton.startAnimation(animation);
        skipBackwardButton.startAnimation(animation);
        skipForwardButton.startAnimation(animation);

        playing = false;
        paused = false;
    }

    /**
     * Runtime permissions apply from API 23 on; API 22 and below need no request.
     */
    protected boolean needsPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        return true;
    }

    /**
     * Turns a document, content or file URI into a file-system path, or null when no rule matches.
     * Document URIs are parsed per provider (external storage, downloads, media); other content
     * URIs have known path segments rewritten, falling back to the DATA column; file URIs give
     * their path directly. Exceptions from the provider lookups pass through to the caller.
     */
    public String getFilePath(Uri sourceUri) throws FileNotFoundException {

        String filePath = null;
        Uri uri = sourceUri;

        if (isEzFileUri(sourceUri)) {
            uri = replaceExternalAuthority(sourceUri);
        }
        if (DocumentsContract.isDocumentUri(this, uri)) {

            if (isExternalStorageUri(uri)) {
                // Return external storage path:

                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // Document ids are "volume:relative path": primary:Music/a.mp3 becomes the
                // external storage directory plus /Music/a.mp3; a type containing "secondary" has
                // that word removed after /storage/; any other, such as ABCD-1234:x, becomes
                // /storage/ABCD-1234/x, or SECONDARY_STORAGE/x when that variable is set.
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory().getPath() + "/" + split[1];

                } else if (type.contains("secondary")) {
                    filePath = "/storage/" + type.replace("secondary", "")
                            + "/" + split[1];

                } else {
                    final String sdcardRoot = System.getenv("SECONDARY_STORAGE");

                    if (sdcardRoot == null) {
                        filePath = "/storage/" + type + "/" + split[1];

                    } else {
                        filePath = sdcardRoot + "/" + split[1];
                    }
                }

            } else if (isDownloadsUri(uri)) {

                final String docId = DocumentsContract.getDocumentId(uri);

                // A numeric id is a row in the public downloads provider and is looked up there;
                // otherwise a raw: id carries the path itself after the colon, and any other
                // prefix is taken relative to external storage.
                if (TextUtils.isDigitsOnly(docId)) {
                    // Downloads
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));

                    filePath = queryDataColumn(this, contentUri, null, null);

                } else {
                    // Document
                    final String[] split = docId.split(":");
                    if (split[0].contentEquals("raw")) {
                        filePath = split[1];

                    } else {
                        filePath = Environment.getExternalStorageDirectory()
                                + "/" + split[1];
                    }
                }

            } else if (isMediaOrDocsUri(uri)) {
                // Image, Video, Audio...
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri mUri = null;
                // The id's prefix picks the MediaStore table and its suffix is the row _id, e.g.
                // audio:42 queries the audio table for _id 42.
                if ("image".equals(type)) {
                    mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                } else if ("video".equals(type)) {
                    mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                } else if ("audio".equals(type)) {
                    mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };
                filePath = queryDataColumn(this, mUri, selection, selectionArgs);
            }

        } else if ("content".equalsIgnoreCase(uri.getScheme())) {

            final String path = uri.getPath();

            if (path != null) {

                // Known path segments are swapped for the primary storage root, e.g.
                // /external_files/Music/a.mp3 becomes /storage/emulated/0/Music/a.mp3. The first
                // matching segment wins, and the authority checks are reached only when no segment
                // matched.
                if (path.contains("all_files")) {
                    filePath = path.replace("all_files", "storage/emulated/0");

                } else if (path.contains("external_files")) {
                    filePath = path.replace("external_files", "storage/emulated/0");

                } else if (path.contains("external_path")) {
                    filePath = path.replace("external_path", "storage/emulated/0");

                } else if (path.contains("ext_files")) {
                    filePath = path.replace("ext_files", "storage/emulated/0");

                } else if (path.contains("/root_files/")) {
                    filePath = path.replace("/root_files/", "/");

                } else if (path.contains("/root/")) {
                    filePath = path.replace("/root/", "/");

                } else if (path.contains("/sdcard1")) {
                    filePath = path.replace("/sdcard1", "");

                } else if (isAstroUri(uri)) {
                    filePath = path.replace("/file", "");

                } else if (isMaxUri(uri)) {
                    if (path.contains("/storage/storage/")) {
                        // Drops the first eight characters, the leading /storage, so
                        // /storage/storage/x becomes /storage/x; other paths from this provider
                        // get no rewrite and fall to the query below.
                        filePath = path.substring(8);
                    }
                } else if (isMxPlayerUri(uri)) {
                    filePath = path.replace("/shared", "");
                }
            }

            // No known provider path: ask the content resolver
            if (filePath == null) {
                filePath = queryDataColumn(this, uri, null, null);
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    private void refreshViewer() {
        viewer.getFrame().resetSelection(audioFile);
        viewer.postInvalidate();
    }

    /**
     * Handles picker results and shared files alike: it first forgets the previous file and shadow
     * copy, then for request code 2 works out path and MIME type, checks the extension, and
     * finally loads the file and sets READY, INITIALIZED or INITIALIZING. A cancelled or empty
     * result leaves everything blank and still goes through loadAudioFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final String resultUriString;
        State newState = State.INITIALIZED;

        audioFilePath = "";

        if (audioFile != null) {
            audioFile.reset(audioFilePath);
        }
        contentUri = Uri.EMPTY;
        mimeType = "";
        errorMessage = "";

        deleteShadowCopy();

        if (resultCode == RESULT_OK && intent != null) {
            final String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action) ||
                    Intent.ACTION_SEND.equals(action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            }
            if (requestCode == 2) {

                // processing step, reported on failure
                int step = 0;

                // step records how far the lookup got; an exception is logged with it and shown in
                // the message, e.g. a failure inside getFilePath shows "(9) " before the
                // use-another text.
                try {
                    contentUri = intent.getData();
                    resultUriString = intent.getDataString();
                    final String path = contentUri.getPath();

                    step = 1;
                    // The resolver's type wins; the intent's type is only the fallback when the
                    // resolver has none.
                    mimeType = getApplicationContext().getContentResolver().getType(contentUri);
                    Log.d(logTag, "contentUri=" + contentUri.toString());

                    step = 2;
                    if (mimeType == null) {
                        mimeType = intent.getType();
                    }
                    Log.d(logTag, "mimeType=" + mimeType);

                    step = 3;
                    MimeTypeMap.getFileExtensionFromUrl(resultUriString);

                    // A path containing /acc= is refused with the file-not-available message
                    // without any further lookup.
                    if (path != null && !path.isEmpty()
                            && path.contains("/acc=")) {

                        errorMessage = this.getString(R.string.file_not_available);

                    } else {
                        step = 5;

                        if (!checkContentResolver(contentResolver, contentUri)) {
                            step = 10;
                            resetAudioSelection(firstRun);
                            if (drawer != null) {
                                drawer.clear();
                            }
                            errorMessage = this.getString(R.string.use_another);

                        } else {
                            step = 6;

                            String authority = contentUri.getAuthority();

                            if (authority != null) {

                                if (authority.isEmpty()) {
                                    step = 7;

                                    if (resultUriString.contains("file:///")) {
                                        audioFilePath = path;

                                        step = 8;
                                        mimeType = MimeTypes.getMimeType(PathUtils.getExtension(audioFilePath).toLowerCase(Locale.ENGLISH));
                                        if (mimeType == null || mimeType.isEmpty()) {
                                            mimeType = "application/octet-stream";
                                        }
                                    }
                                } else {
                                    step = 9;
                                    audioFilePath = this.getFilePath(contentUri);

                                    if (audioFilePath == null || audioFilePath.isEmpty()) {
                                        errorMessage = this.getString(R.string.use_another);
                                    }
                                }
                                // READY is chosen whenever the URI has an authority, even if the
                                // lookup set an error; that error then makes loadAudioFile fail
                                // and the state becomes INITIALIZING.
                                newState = State.READY;
                            }
                        }
                    }
                } catch (Exception e) {

                    String exceptionString = e.toString();
                    Log.e(logTag, "Error=" + step + " " + exceptionString);

                    // An exception text containing Unknown is reported as an unsupported format;
                    // anything else gets the step number.
                    if (exceptionString.contains("Unknown")) {
                        errorMessage = this.getString(R.string.format_not_supported);

                    } else {
                        errorMessage = "(" + step + ") " + this.getString(R.string.use_another);
                    }
                }
            }

        } else {
            // A cancelled pick sets the static state directly, without setState's button changes,
            // and empties the drawer.
            state = State.INITIALIZED;

            if (drawer != null) {
                drawer.clear();
            }
        }

        if (viewer != null) {
            viewer.setChannel(1);
        }

        // An extension outside the MimeTypes list is refused even when a MIME type was found, e.g.
        // /x/notes.txt gives "txt " plus the unsupported-format text; a path without an extension
        // passes.
        if (errorMessage.isEmpty() && (mimeType != null && !mimeType.isEmpty())) {

            final String extension = PathUtils.getExtension(contentUri.getPath());

            if (!extension.isEmpty() && !MimeTypes.isAudioExtension(extension)) {
                errorMessage = extension + " " + getString(R.string.format_not_supported);
            }
        }

        // Success applies the chosen state; on failure loadAudioFile has already shown a toast,
        // and the selection is cleared and the screen goes back to INITIALIZING.
        if (loadAudioFile(audioFilePath, contentUri, mimeType, errorMessage, false)) {
            setState(newState);
        } else {
            resetAudioSelection(false);
            setState(State.INITIALIZING);
        }
    }

    /**
     * Removes the decoded copy from the app files directory if present, then clears the cached
     * flag and redraws the viewer; nothing happens when there is no copy.
     */
    void deleteShadowCopy() {
        final File tempCopy = new File(context.getFilesDir(), "shadowCopy.wav");

        if (tempCopy.exists()) {
            tempCopy.delete();
            shadowExists = false;

            refreshViewer();
        }
    }

    String getShadowFileName() {
        return "shadowCopy.wav";
    }

    /**
     * File URI of the same shadowCopy.wav that preparePlayer plays.
     */
    Uri getShadowUri() {
        File file = new File(context.getFilesDir(), "shadowCopy.wav");
        return Uri.fromFile(file);
    }

    /**
     * Checks the disk on each call and stores the answer in the static shadowExists.
     */
    boolean shadowExists() {
        final File file = new File(context.getFilesDir(), "shadowCopy.wav");
        shadowExists = file.exists();

        return shadowExists;
    }

    /**
     * During a drag it only cancels the drag selection. Otherwise it clears the selection in
     * drawer and viewer and resets hasSelection, and, if gapSeconds showed a selection before the
     * resets, clicks the process button 200 ms later to process again.
     */
    private void toggleDrawer() {

        if (drawer != null && drawer.isDragging()) {
            drawer.resetSelection(null);
            return;
        }
        boolean restoreSelection = audioFile.gapSeconds > 0;

        if (drawer != null) {
            drawer.resetSelection(audioFile);
        }

        if (viewer != null) {
            viewer.getFrame().resetSelection(audioFile);
            viewer.postInvalidate();
        }
        hasSelection = false;

        if (restoreSelection) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    manButton.performClick();
                }
            };
            new Handler().postDelayed(runnable, 200);
        }
    }

    /**
     * A clickable play button is the sign that play controls are showing; only then are the
     * controls hidden, the player reset and released and the cursor finalized. prepared is cleared
     * in every case, so the next play press reopens the shadow copy.
     */
    void stopPlayback() {
        prepared = false;

        if (playPauseButton.isClickable()) {
            resetControls();

            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
            if (positionTimer != null) {
                positionTimer.finalize();
                positionTimer = null;
            }
        }
    }

    /**
     * Hides and disables the three play controls and brings the name button back with a one-second
     * fade-in, ending with playing and paused cleared.
     */
    private void resetControls() {

        playPauseButton.setVisibility(View.INVISIBLE);
        skipBackwardButton.setVisibility(View.INVISIBLE);
        skipForwardButton.setVisibility(View.INVISIBLE);

        playPauseButton.setClickable(false);
        skipBackwardButton.setClickable(false);
        skipForwardButton.setClickable(false);

        nameButton.setClickable(true);
        nameButton.setVisibility(View.VISIBLE);

        final Animation animation = new AlphaAnimation(0F, 1F);
        animation.setDuration(1000);
        nameButton.startAnimation(animation);

        playing = false;
        paused = false;
    }

    /**
     * Builds a fresh player on each call with a PlaybackHandler as listener and the shadow copy as
     * source; player is replaced even when setDataSource fails, and prepared becomes true only on
     * success.
     */
    private boolean preparePlayer() {

        final PlayerHolder holder = new PlayerHolder(this);

        holder.setListener(new PlaybackHandler());
        player = holder;
        player.setTitle(getShadowUri().getPath());

        if (player.setDataSource("", getShadowUri())) {
            prepared = true;

            return true;
        }

        Toast.makeText(context, this.getString(R.string.cannot_play), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Listener given to each new player: stop events either reset the play button or loop
     * playback, and state changes are forwarded to the cursor's handler.
     */
    class PlaybackHandler extends PlaybackListener {

        @Override
        public void onStopped() {
            if (positionTimer != null) {
                positionTimer.moveTo(-1);
            }

            // Stops for good when paused, without a decoder, or when durationSeconds and
            // gapSeconds differ, e.g. duration 30 with gap 0; only equal values restart from the
            // beginning with a fresh timer and the cursor at 0.
            if (audioFile == null || paused || audioFile.durationSeconds != audioFile.gapSeconds) {

                playing = false;
                paused = false;

                playPauseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play, 0, 0, 0);

            } else {
                startTimer();
                positionTimer.moveTo(0);
                player.start();
            }
        }

        @Override
        public void onStateChanged(int state) {
            if (positionTimer != null && positionTimer.handler != null) {
                // Any nonzero player state is sent as message 1 and zero as message 0.
                positionTimer.handler.sendEmptyMessage(state != 0 ? 1 : 0);
            }
        }
    }

    /**
     * Receives state reports from the viewer; onCreate registers stateListener through
     * setStateListener.
     */
    public interface StateListener {
        void onStateChanged(State state);
    }

    /**
     * Processing life cycle driven through setState; READY, STOPPED, FINISHED and ERROR share one
     * toolbar layout, and play controls come up only with FINISHED and a shadow copy.
     */
    enum State {

        INITIALIZING,
        INITIALIZED,
        READY,
        RUNNING,
        STOPPED,
        FINISHED,
        ERROR
    }

    /**
     * Extension list behind the picker's MIME filter and the post-pick extension check; MIME
     * lookups go through the platform MimeTypeMap.
     */
    static class MimeTypes {

        private static String[] extensions = {
                "3gp", "3gpp", "ac3", "aiff", "aif", "ape", "avi",
                "flac", "m4a", "mkv", "mp3", "mp4", "mpc", "ogg",
                "ogx", "opus", "wav", "wma", "wv", "aac", "alac",
                "dff", "dsf", "dsdiff", "caf"
        };

        private static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        /**
         * Maps each listed extension to its MIME type in order; an extension the platform does not
         * know gives a null entry.
         */
        private static String[] getAudioMimeTypes() {
            final String[] mimeTypes = new String[extensions.length];

            for (int i = 0; i < extensions.length; i++) {
                mimeTypes[i] = mimeTypeMap.getMimeTypeFromExtension(extensions[i]);
            }
            return mimeTypes;
        }

        private static String getMimeType(String extension) {
            return mimeTypeMap.getMimeTypeFromExtension(extension);
        }

        private static boolean isAudioExtension(String extension) {

            if (extension == null) return false;

            final List<String> extensionList = Arrays.asList(extensions);
            // Case-insensitive, e.g. MP3 matches mp3; null is never an audio extension.
            return extensionList.contains(extension.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Path helpers using '/' as separator and '.' as the extension mark.
     */
    static class PathUtils {
        private static char separator = '/';
        private static char dot = '.';

        /**
         * Returns the extension: the text after the last dot, but only if that dot lies in the last
         * path segment. The path is URL-decoded first, and a malformed escape gives "". For example
         * "/a.b/song%20x.MP3" becomes "/a.b/song x.MP3" and returns "MP3", while "/a.b/song"
         * returns "" because its only dot sits before the last '/'.
         */
        static String getExtension(String path) {

            if (path == null || path.isEmpty()) {
                return "";
            }

            try {
                path = URLDecoder.decode(path, "UTF-8");

            } catch (IllegalArgumentException e) {
                return "";

            } catch (UnsupportedEncodingException ignored) {
            }
            // Both lookups give -1 when the character is missing, so a name with neither a dot nor
            // a slash, such as song, fails the comparison and yields "".
            int idx = path.lastIndexOf(dot);

            if (idx > path.lastIndexOf(separator)) {

                return path.substring(idx + 1);
            }
            return "";
        }
    }

    /**
     * playing and paused are set together by the play/pause button and cleared by showPlayButtons
     * and resetControls; prepared says the current player has the shadow copy loaded.
     */
    private boolean playing = false;
    private boolean prepared = false;
    private boolean paused = false;

    /**
     * An INITIALIZED report while a decoded path is set is turned into READY, which enables the
     * process button; other reports pass through unchanged.
     */
    StateListener stateListener = new StateListener() {

        @Override
        public void onStateChanged(State state) {
            if (state == State.INITIALIZED &&
                    audioFile != null && !audioFile.path.isEmpty()) {
                setState(State.READY);

            } else {
                setState(state);
            }
        }
    };

    private String audioFilePath;
    /**
     * Set in loadPreferences when the stored bounds give a positive length and cleared by
     * toggleDrawer; while true, back press goes to toggleDrawer and the process button applies the
     * selection first.
     */
    boolean hasSelection = false;
    /**
     * Cursor for the current playback, made by startTimer and finalized and dropped by
     * stopPlayback.
     */
    Drawer.PlaybackCursor positionTimer;
    private Viewer viewer;
    private Drawer drawer;
    private Button folderButton;
    private Button manButton;
    private Button stopButton;
    private Button nameButton;
    private Button menuButton;
    private Button playPauseButton;
    private Button skipBackwardButton;
    private Button skipForwardButton;
    private PopupMenu popupMenu;
    private ConstraintLayout container;
    private ConstraintLayout menuContainer;
    TextView welcomeView;
    private Context context;
    ContentResolver contentResolver;
    private Handler handler;
    private SharedPreferences prefs;
    private AudioDecoder audioFile;
    /**
     * Null until preparePlayer runs, and null again after stopPlayback releases it.
     */
    private PlayerControl player;
    private boolean playerMode = false;

    /**
     * URI and MIME type of the current file; persisted by savePreferences and blanked by
     * resetAudioSelection.
     */
    private Uri contentUri;
    private String mimeType;
    boolean firstRun;
    /**
     * Non-null while the drawer is shown full-screen; popupParent and the four drawer fields keep
     * what onBackPressed needs to put it back.
     */
    private PopupWindow popupWindow;
    ViewGroup popupParent;
    private int drawerWidth;
    private int drawerHeight;
    private int drawerX;
    private int drawerY;
    private FrameLayout drawerLayout;
    private String produceErrorText;
    private String unknownErrorText;
    private String noMemoryText;
    /**
     * Error text for the current load; empty means no error, which loadAudioFile requires before
     * it decodes.
     */
    private String errorMessage;
}
