/*
 * Shows a full-screen feedback dialog over a parent dialog, sends the typed text and device
 * details to a feedback service, and can upload a screenshot of the parent. The constructor
 * captures the screenshot, builds the views into this vertical layout, shows the dialog and slides
 * it up. The send button's listener gets a user token from one service using the dash auth token
 * and app id, then posts the feedback with that token. On success it uploads the screenshot to a
 * presigned form URL in the background. The disableSubmit and isClosing fields and the saved key
 * listener stop repeated taps and closes from overlapping, and close() hides the keyboard, slides
 * the form down and dismisses the dialog.
 */
package org.apache.cordova.ionic_inappbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ionic.viewapp.R;
import com.jaredrummler.android.device.DeviceName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * This layout is itself the dialog's content: top toolbar, text box and bottom send row stacked
 * vertically.
 */
public class FeedbackForm extends LinearLayout {

    /**
     * Used as a plain Context and also cast to Activity in getDeviceInfo, so it must be an
     * Activity.
     */
    private Context context;
    private Dialog feedbackForm;
    /**
     * The dialog whose window takeScreenshot captures, so it must already have a window when the
     * constructor runs.
     */
    private Dialog parentDialog;
    private EditText edittext;
    private CheckBox checkbox;
    private String dashAuthToken;
    private String appId;
    /**
     * Set when a submission starts and cleared only on failure, so taps on Send during a request,
     * or after a success, do nothing.
     */
    private boolean disableSubmit = false;
    /**
     * Guards close() against re-entry from the back key, the close button, alert dismissal and
     * timed closes; it is reset only when the slide-down animation ends.
     */
    private boolean isClosing = false;
    /**
     * JPEG bytes of the parent dialog, captured in the constructor before the feedback dialog is
     * created or shown, so the image does not include the form.
     */
    private byte[] screenshot;
    private ProgressBar progressBar;
    /**
     * Saved by disableEditText and put back by enableEditText; it is null until the first disable.
     */
    private KeyListener edittextKeyListener;
    /**
     * Tint shared by the send button background, the spinner and the checked checkbox.
     */
    private final int ionicBlue = Color.parseColor("#ff387ef5");
    /**
     * Filled in by the token request and read again by the background feedback update, which sends
     * it in its Bearer header.
     */
    private String viewAppUserToken;

    /**
     * Constructing the object shows the dialog; there is no separate show call. The screenshot is
     * taken first, while only the parent dialog is on screen.
     */
    public FeedbackForm(final Context context, final Dialog parentDialog, final String dashAuthToken, final String appId) {
        super(context);

        this.context = context;
        this.parentDialog = parentDialog;
        this.dashAuthToken = dashAuthToken;
        this.appId = appId;

        // Take Screenshot
        screenshot = takeScreenshot();

        // Create dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Material theme from Lollipop on, Holo on older releases; the checkbox later takes
            // its context from this dialog.
            feedbackForm = new Dialog(context, R.style.FeedbackDialogThemeMaterial);
        } else {
            feedbackForm = new Dialog(context, R.style.FeedbackDialogThemeHolo);
        }

        // Only the key-up of Back closes the form, and it does so without the keyboard delay.
        // Returning true consumes the key, so the dialog's default back handling does not dismiss
        // it before close() has run its slide-down animation.
        feedbackForm.setOnKeyListener((dialog, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                close(false);
                return true;
            } else {
                return false;
            }
        });
        this.setOrientation(LinearLayout.VERTICAL);

        // Top toolbar
        RelativeLayout topToolbar = new RelativeLayout(context);
        topToolbar.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPixels(44)));
        topToolbar.setPadding(dpToPixels(2), dpToPixels(2), dpToPixels(2), dpToPixels(2));

        GradientDrawable topGradientDrawable = new GradientDrawable();
        topGradientDrawable.setStroke(1, Color.parseColor("#dddddd"));
        topGradientDrawable.setColor(Color.WHITE);
        Drawable[] topDrawableArray = new Drawable[1];
        topDrawableArray[0] = topGradientDrawable;
        LayerDrawable topLayerDrawable = new LayerDrawable(topDrawableArray);
        // Insets of -4 push the stroke past the left, top and right edges, so only the bottom
        // border line stays visible under the toolbar.
        topLayerDrawable.setLayerInset(0, -4, -4, -4, 1);
        topToolbar.setBackground(topLayerDrawable);

        ImageButton close = new ImageButton(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            close.setId(View.generateViewId());
        } else {
            close.setId(42);
        }

        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        close.setLayoutParams(closeLayoutParams);
        // This replaces whatever id was set just above. The title's RIGHT_OF rule reads
        // close.getId() after this line, so the title is anchored to this value.
        close.setId(5);
        Resources activityRes = context.getResources();
        // The icon is looked up by name in the host package rather than through R. A name that is
        // not found gives id 0, and getDrawable then throws Resources.NotFoundException.
        int closeResId = activityRes.getIdentifier("ic_close_black_48dp", "drawable", context.getPackageName());
        Drawable closeIcon = activityRes.getDrawable(closeResId);
        close.setBackground(null);
        close.setImageDrawable(closeIcon);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setPadding(dpToPixels(0), dpToPixels(7), dpToPixels(0), dpToPixels(7));

        // The close button passes true, so the slide-down waits for the keyboard to hide; the back
        // key does not wait.
        close.setOnClickListener(v -> close(true));

        TextView toolbarTitle = new TextView(context);
        RelativeLayout.LayoutParams toolbarTitleLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        toolbarTitleLP.addRule(RelativeLayout.RIGHT_OF, close.getId());
        toolbarTitleLP.leftMargin = dpToPixels(10);
        toolbarTitle.setLayoutParams(toolbarTitleLP);
        toolbarTitle.setGravity(Gravity.CENTER_VERTICAL);
        toolbarTitle.setText("Feedback");
        // The setTextAppearance overload without a context exists from API 23; older releases need
        // the overload that takes the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbarTitle.setTextAppearance(android.R.style.TextAppearance_Medium_Inverse);
        } else {
            toolbarTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium_Inverse);
        }
        // The colour is set after the text appearance, because applying the appearance would
        // otherwise replace it.
        toolbarTitle.setTextColor(Color.BLACK);

        // Text box
        edittext = new EditText(context);
        TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams();
        // A weight of 1 gives the text box all the height left between the two 44 dp toolbars in
        // this vertical layout.
        textLayoutParams.weight = 1.0f;
        edittext.setLayoutParams(textLayoutParams);
        edittext.setId(4);
        edittext.setPadding(dpToPixels(10), dpToPixels(10), dpToPixels(10), dpToPixels(10));
        // TOP gravity keeps typed text at the top of the tall box instead of centred vertically.
        edittext.setGravity(Gravity.TOP);
        edittext.setBackgroundColor(Color.WHITE);
        edittext.setTextColor(Color.BLACK);
        edittext.setVerticalScrollBarEnabled(true);

        // Bottom toolbar
        RelativeLayout bottomToolbar = new RelativeLayout(context);
        bottomToolbar.setBackgroundColor(Color.LTGRAY);
        bottomToolbar.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPixels(44)));
        bottomToolbar.setPadding(dpToPixels(2), dpToPixels(2), dpToPixels(2), dpToPixels(2));
        bottomToolbar.setBackgroundColor(Color.WHITE);

        GradientDrawable bottomGradientDrawable = new GradientDrawable();
        bottomGradientDrawable.setStroke(1, Color.parseColor("#dddddd"));
        bottomGradientDrawable.setColor(Color.WHITE);
        Drawable[] bottomDrawableArray = new Drawable[1];
        bottomDrawableArray[0] = bottomGradientDrawable;
        LayerDrawable bottomLayerDrawable = new LayerDrawable(bottomDrawableArray);
        // This mirrors the top toolbar: negative insets on the left, right and bottom leave only a
        // top border line visible.
        bottomLayerDrawable.setLayerInset(0, -4, 1, -4, -4);
        bottomToolbar.setBackground(bottomLayerDrawable);

        // Send button
        Button sendFeedbackButton = new Button(context);
        RelativeLayout.LayoutParams sendLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Before Lollipop the button gets the platform default background, extra bottom padding
        // and a 4 dp top margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sendFeedbackButton.setBackgroundResource(android.R.drawable.btn_default);
            sendFeedbackButton.setPadding(0, 0, 0, dpToPixels(4));
            sendLP.topMargin = dpToPixels(4);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sendFeedbackButton.setId(View.generateViewId());
        } else {
            sendFeedbackButton.setId(43);
        }
        sendLP.rightMargin = dpToPixels(10);
        sendLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendFeedbackButton.setLayoutParams(sendLP);
        sendFeedbackButton.setText("Send");
        // SRC_IN fills the background's existing shape with ionicBlue.
        sendFeedbackButton.getBackground().setColorFilter(ionicBlue, PorterDuff.Mode.SRC_IN);

        // Progress bar
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The spinner sits left of the send button, so the button's id must be set before this
        // rule. It stays invisible until a submission starts and is hidden again on success or
        // failure.
        progressBarLP.addRule(RelativeLayout.LEFT_OF, sendFeedbackButton.getId());
        progressBarLP.setMargins(dpToPixels(5), dpToPixels(5), 0, dpToPixels(5));
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(ionicBlue, PorterDuff.Mode.SRC_IN);

        // Checkbox
        checkbox = new CheckBox(feedbackForm.getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkbox.setId(View.generateViewId());
        } else {
            checkbox.setId(44);
        }

        RelativeLayout.LayoutParams checkboxLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        checkboxLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        checkboxLP.rightMargin = dpToPixels(10);
        checkboxLP.leftMargin = dpToPixels(6);
        checkbox.setLayoutParams(checkboxLP);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // States are matched in order, so the checked state draws ionicBlue and any other
            // state draws black.
            int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {-android.R.attr.state_checked}, // not checked
            };

            int[] colors = new int[] {
                ionicBlue,
                Color.BLACK
            };

            // Button tint lists exist from Lollipop; on older releases the checkbox keeps its
            // theme colours.
            checkbox.setButtonTintList(new ColorStateList(states, colors));
        }

        // Screenshot label
        TextView screenshotLabel = new TextView(context);
        RelativeLayout.LayoutParams screenshotLabelLP = new RelativeLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The label is placed right of the checkbox, so the checkbox id must be set first.
        screenshotLabelLP.addRule(RelativeLayout.RIGHT_OF, checkbox.getId());
        screenshotLabel.setLayoutParams(screenshotLabelLP);
        screenshotLabel.setGravity(Gravity.CENTER_VERTICAL);
        screenshotLabel.setText("Include a screenshot");
        screenshotLabel.setTextColor(Color.BLACK);

        sendFeedbackButton.setOnClickListener(new FeedbackClickListener());

        // Add Views
        topToolbar.addView(close);
        topToolbar.addView(toolbarTitle);

        bottomToolbar.addView(sendFeedbackButton);
        bottomToolbar.addView(progressBar);
        bottomToolbar.addView(checkbox);
        bottomToolbar.addView(screenshotLabel);

        // The order of addView calls sets the vertical order: toolbar, then text box, then send
        // row.
        this.addView(topToolbar);
        this.addView(edittext);
        this.addView(bottomToolbar);

        // After this layout becomes the content, the window is widened to MATCH_PARENT in both
        // directions so the form fills the screen.
        feedbackForm.setContentView(this);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(feedbackForm.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        feedbackForm.getWindow().setAttributes(lp);
        feedbackForm.show();
        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the form has slid in, the keyboard is requested for the text box.
                // SHOW_IMPLICIT is a request the system may decline.
                InputMethodManager inputManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(slideUpAnimation);
    }

    /**
     * Converts dp to whole pixels using the display density, truncating the result. For example,
     * 44 dp at density 2.625 is 115.5, which gives 115.
     */
    private int dpToPixels(int dipValue) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dipValue,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * Collects the platform, OS release, screen size in pixels, density, model name, manufacturer
     * and the host app's versionName into the object sent as device_info. The cast requires the
     * context to be an Activity.
     */
    private JsonObject getDeviceInfo() {
        JsonObject deviceInfo = new JsonObject();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Sent as N/A when the package lookup throws NameNotFoundException.
        String versionNumber = "N/A";

        try {
            versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // no-op
        }

        deviceInfo.addProperty("platform", "Android");
        deviceInfo.addProperty("platform_version", Build.VERSION.RELEASE);
        deviceInfo.addProperty("width", metrics.widthPixels);
        deviceInfo.addProperty("height", metrics.heightPixels);
        deviceInfo.addProperty("scale_factor", metrics.density);
        deviceInfo.addProperty("model", DeviceName.getDeviceName());
        deviceInfo.addProperty("manufacturer", Build.MANUFACTURER);
        deviceInfo.addProperty("view_version", versionNumber);

        return deviceInfo;
    }

    /**
     * Copies the drawing cache with createBitmap before turning the cache off, because turning it
     * off destroys the cached bitmap. The copy is then encoded as JPEG at quality 50.
     */
    private byte[] takeScreenshot() {
        View rootView = parentDialog.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return stream.toByteArray();
    }

    /**
     * With waitForKeyboard, the slide-down starts 300 ms after the keyboard hide is requested;
     * otherwise it starts at once. The dialog is dismissed 10 ms after the animation ends, posted
     * to the main looper instead of being dismissed inside the animation callback.
     */
    private void close(boolean waitForKeyboard) {
        // Calls made while a close is already animating are ignored.
        if (!isClosing) {
            isClosing = true;
            // Hide the keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(edittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            Animation slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reset here so that a later call can run close again.
                    isClosing = false;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(() -> {
                        feedbackForm.dismiss();
                    }, 10);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (waitForKeyboard) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(() -> {
                    startAnimation(slideDownAnimation);
                }, 300);
            } else {
                startAnimation(slideDownAnimation);
            }
        }
    }

    /**
     * Shows a plain message dialog and returns it so the caller can dismiss it on a timer. With
     * reFocus true, dismissing the alert, whether by the user or by that timer, closes the
     * feedback form.
     */
    private AlertDialog showAlert(final String message, final boolean reFocus) {
        AlertDialog alert = new AlertDialog.Builder(context)
        .setMessage(message)
        .create();

        if (reFocus) {
            alert.setOnDismissListener(dialog -> {
                close(true);
            });
        }
        alert.show();
        return alert;
    }

    /**
     * Puts back the key listener saved by disableEditText, so it must follow a disable; otherwise
     * it would set the saved null and leave the box uneditable.
     */
    private void enableEditText() {
        edittext.setKeyListener(edittextKeyListener);
        edittext.setFocusable(true);
        edittext.setFocusableInTouchMode(true);
        edittext.setEnabled(true);
        edittext.requestFocus();
        edittext.setCursorVisible(true);
    }

    /**
     * The listener is saved before it is cleared; swapping these two lines would save null.
     */
    private void disableEditText() {
        edittext.setFocusable(false);
        edittextKeyListener = edittext.getKeyListener();
        edittext.setKeyListener(null);
    }

    /**
     * Turns an HTTP error response into text. A JSON error object gives its message field, a plain
     * error string gives itself, and a body without error falls back to its detail string. For
     * example, {"error":{"message":"Bad token"}} gives Bad token, and {"detail":"Not found"} gives
     * Not found.
     */
    private String getErrorMessage(Response response) {
        JsonParser parser = new JsonParser();
        String errorMsg = "";

        // Ionic's response error format
        try {
            JsonElement responseJSON = parser.parse(response.errorBody().string());

            try{
                // A missing error or message key raises NullPointerException, and a body that is
                // not an object raises IllegalStateException; both drop to the detail fallback.
                JsonElement error = responseJSON.getAsJsonObject().get("error");
                if (error.isJsonObject()) {
                    errorMsg = error.getAsJsonObject().get("message").getAsString();
                } else {
                    errorMsg = error.getAsString();
                }
                return errorMsg;
            } catch (IllegalStateException | NullPointerException e){
                // Fall back to the "detail" field
                try {
                    errorMsg = responseJSON.getAsJsonObject().get("detail").getAsString();
                    return errorMsg;
                } catch (IllegalStateException | NullPointerException f) {
                }
            }
        } catch (IOException | JsonParseException e) {
        }

        // When the body yields no text, the request host picks a generic message. Any other host
        // leaves the result empty.
        try{
            HttpUrl url = response.raw().request().url();
            String host = url.host();
            if ( host.equals("apps.ionic.io") ) {
                errorMsg = "Ionic server error.";
            } else if ( host.equals("api.ionic.io") ) {
                errorMsg = "Feedback server error.";
            }
        } catch (NullPointerException g) {
            // Do nothing
        }

        // An empty result makes the caller keep its Unknown Error text.
        return errorMsg;
    }

    /**
     * Carries user-facing text in msg, which the error handler shows unchanged; the exception's
     * own message is left unset.
     */
    private class IonicException extends RuntimeException {
        String msg = "";

        public IonicException(String msg) {
            this.msg = msg;
        }
    }

    class FeedbackClickListener implements View.OnClickListener {

        private FeedbackClickListener() {
        }

        @Override
        public void onClick(View v) {
            String feedbackText = edittext.getText().toString();
            // Empty text, or a submission already running or already finished, makes the tap do
            // nothing.
            if (!"".equals(feedbackText) && !disableSubmit) {
                disableSubmit = true;
                disableEditText();
                progressBar.setVisibility(View.VISIBLE);

                // Both base URLs can be overridden by system properties. IonicDash uses
                // feedback.dash.url with apps.ionic.io as default, and IonicApps uses
                // feedback.apps.url with api.ionic.io as default.
                Retrofit retrofitDash = new Retrofit.Builder()
                    .baseUrl(System.getProperty("feedback.dash.url", "https://apps.ionic.io"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();

                IonicDash ionicDash = retrofitDash.create(IonicDash.class);

                Retrofit retrofitApps = new Retrofit.Builder()
                        .baseUrl(System.getProperty("feedback.apps.url", "https://api.ionic.io"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build();

                IonicApps ionicApps = retrofitApps.create(IonicApps.class);

                JsonObject getViewAppUserTokenBody = new JsonObject();
                getViewAppUserTokenBody.addProperty("app_id", appId);

                // The token request runs on an IO thread and results arrive on the main thread.
                // Any exception thrown inside flatMap, including IonicException, goes to the error
                // handler below instead of propagating.
                ionicDash.getViewAppUserToken("Token " + dashAuthToken, getViewAppUserTokenBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<JsonObject, Observable<JsonObject>>() {
                        @Override
                        public Observable<JsonObject> call(JsonObject response) {
                            JsonElement viewAppUserTokenJSON = response.get("token");
                            // A missing token key fails with readable text rather than a
                            // NullPointerException later on.
                            if (viewAppUserTokenJSON == null) throw new IonicException("Invalid response from Ionic server.");

                            viewAppUserToken = viewAppUserTokenJSON.getAsString();
                            if (viewAppUserToken == null) throw new IonicException("Invalid response from Ionic server.");

                            JsonObject submitFeedbackBody = new JsonObject();
                            submitFeedbackBody.addProperty("description", feedbackText);
                            JsonObject deviceInfo = getDeviceInfo();
                            submitFeedbackBody.add("device_info", deviceInfo);

                            // The third argument is screenshot_post when the box is ticked and
                            // null otherwise. The upload below reads a screenshot_post object back
                            // from this response's data.
                            return ionicApps.submitFeedback("Bearer " + viewAppUserToken, submitFeedbackBody, checkbox.isChecked() ? "screenshot_post" : null)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());
                        }
                    })
                    .subscribe((response) -> {
                        progressBar.setVisibility(View.INVISIBLE);

                        // Both this alert's dismiss listener and the timed call below call
                        // close(true). When they overlap, the isClosing guard lets only the first
                        // one start the slide-down.
                        AlertDialog successAlert = showAlert("Feedback submitted successfully", true);
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.postDelayed(() -> {
                            successAlert.dismiss();
                            close(true);
                        }, 2000);

                        // Upload screenshot on separate thread
                        AsyncTask.execute(() -> {
                            if (checkbox.isChecked()) {
                                JsonObject responseData, presignedPost, fieldsJSON;
                                String url, screenshotFileName, feedbackId;
                                Set<Map.Entry<String, JsonElement>> fields;

                                try {
                                     // A missing key gives null and NullPointerException, and a
                                     // JSON null or wrong type gives IllegalStateException; either
                                     // ends the upload quietly.
                                     responseData = response.get("data").getAsJsonObject();
                                     presignedPost = responseData.get("screenshot_post").getAsJsonObject();
                                     url = presignedPost.get("url").getAsString();
                                     fieldsJSON = presignedPost.get("fields").getAsJsonObject();
                                     screenshotFileName = fieldsJSON.get("key").getAsString();
                                     feedbackId = responseData.get("id").getAsString();
                                } catch (NullPointerException | IllegalStateException err) {
                                    // The feedback is already sent; without upload fields only the
                                    // screenshot is skipped, as a failed upload is.
                                    return;
                                }

                                if ((responseData == null) || (presignedPost == null) || (url == null) ||
                                    (fieldsJSON == null) || (screenshotFileName == null) ||
                                    (feedbackId == null)) return;

                                fields = fieldsJSON.entrySet();

                                if (fields == null) return;

                                JsonObject updateFeedbackBody = new JsonObject();
                                updateFeedbackBody.addProperty("screenshot",  url + screenshotFileName);

                                // Upload screenshot to S3
                                RequestBody screenshotImage = RequestBody.create(MediaType.parse("image/jpeg"), screenshot);
                                MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                                // Every presigned field is added as a text part before the file,
                                // because an S3 POST form must end with the file field.
                                for (Map.Entry<String, JsonElement> entry : fields) {
                                    formBuilder.addFormDataPart(entry.getKey(), entry.getValue().getAsString());
                                }

                                formBuilder.addFormDataPart("file", screenshotFileName, screenshotImage);

                                // The upload client uses the presigned URL itself as its base and
                                // has no converter.
                                Retrofit retrofitS3 = new Retrofit.Builder()
                                    .baseUrl(url)
                                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                                    .build();

                                S3 s3 = retrofitS3.create(S3.class);

                                // The screenshot upload runs first, and only its success triggers
                                // updateFeedback with the screenshot address. Errors from either
                                // call go to an empty handler, so the user is not told about them.
                                s3.uploadScreenshot(formBuilder.build())
                                    .subscribeOn(Schedulers.computation())
                                    .observeOn(Schedulers.computation())
                                    .flatMap((r) -> ionicApps.updateFeedback("Bearer " + viewAppUserToken, updateFeedbackBody, feedbackId)
                                        .subscribeOn(Schedulers.computation())
                                        .observeOn(Schedulers.computation()))
                                    .subscribe(result -> {}, throwable -> {});
                            }
                        });
                    }, (throwable) -> {
                        // Unlocks the form for another attempt and chooses a message. An HTTP
                        // error with parsed text shows, for example, Status: 400 with Error: Bad
                        // token on a second line. Connection and timeout errors have fixed text,
                        // and IonicException shows its own text. Anything else, including an HTTP
                        // error without parsed text, shows Unknown Error.
                        enableEditText();
                        disableSubmit = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        String msg = "Unknown Error.";
                        if (throwable instanceof HttpException) {
                            Response response = ((HttpException) throwable).response();
                            String errorMsg = getErrorMessage(response);

                            if (!errorMsg.equals("")) {
                                msg = "Status: " + response.code();
                                msg += "\nError: " + errorMsg;
                            }
                        } else if (throwable instanceof ConnectException) {
                            msg = "No Connection.";
                        } else if (throwable instanceof SocketTimeoutException) {
                            msg = "Network timeout.";
                        } else if (throwable instanceof IonicException) {
                            msg =  ((IonicException) throwable).msg;
                        }
                        // With reFocus false the form stays open with the typed text, and the
                        // alert dismisses itself after two seconds.
                        Dialog alert = showAlert(msg, false);
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.postDelayed(() -> {
                            alert.dismiss();
                        }, 2000);
                    });
            }
        }
    }
}
