/*
 * Shows one chat attachment full screen, picking the view from the int extra "MediaType": 4 loads
 * MediaLink into a WebView through the Google Docs viewer, 1 shows the static Bitmap image with
 * pinch zoom, and 2 or 3 writes ChatFragment.selectedFile to a cache file and plays it in a
 * VideoView. The other screen hands over the image through static fields, which must be set before
 * this activity starts. Any tap shows the back arrow, and hideBackButton hides it again after two
 * seconds. Pausing, stopping or destroying deletes the temp file and finishes, so the popup never
 * outlives the foreground.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PopupActivity extends uActivity{

    private String TAG = "PopupActivity";

    private Handler handler = new Handler();

    PhotoViewAttacher mAttacher;
    RelativeLayout dialogLayout;
    public static ImageView documentBack;
    /**
     * Read only in the MediaType 1 branch, so the launching screen must assign it before starting
     * the popup.
     */
    public static Bitmap image;
    int MediaType;
    String MediaLink;
    public static ProgressBar loading;
    public static MediaController mediaController;
    public static MediaPlayer player;
    public static boolean hasDocument = false;
    public static RelativeLayout btn_back_background;


    public static ImageView imageView;

    /**
     * Set only in the audio/video branch; for the other types it stays null, and the lifecycle
     * deletes then throw a NullPointerException that their catch blocks absorb.
     */
    public File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup);

        // A default of -1 means a failed or missing extra falls into the
        // close-on-bad-initialization check below.
        MediaType = -1;

        dialogLayout = (RelativeLayout) findViewById(R.id.dialog_layout);


        try {
            MediaType = getIntent().getIntExtra("MediaType",-1);
            MediaLink = getIntent().getStringExtra("MediaLink");
        }catch (Exception e){
            Log.e("Clear Popup", "Bad initialization ... closing pupup ...");
            e.printStackTrace();
            finish();
        }

        if(MediaType == -1 ) {
            Log.e("Clear Popup", "Bad initialization ... closing pupup ...");
            finish();
        }

        documentBack = (ImageView)findViewById(R.id.popup_back_arrow);
        loading = (ProgressBar)findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        documentBack.setVisibility(View.VISIBLE);

        // The arrow starts visible and disappears two seconds after the screen opens.
        hideBackButton();

        documentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupActivity.this.finish();
            }
        });

        if (MediaType == 4) {
            createHTML();
        }
        else if(MediaType == 1){

            imageView = (ImageView) findViewById(R.id.image_attach);

            mAttacher = new PhotoViewAttacher(imageView);
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View arg0, float arg1, float arg2) {

                    documentBack.setVisibility(View.VISIBLE);
                    hideBackButton();

                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    documentBack.setVisibility(View.VISIBLE);
                    hideBackButton();
                }
            });

            // Making the view clickable and enabled lets the plain click listener fire as well as
            // the PhotoViewAttacher tap listener.
            imageView.setClickable(true);
            imageView.setEnabled(true);
            imageView.setFocusable(true);
            imageView.setFocusableInTouchMode(true);

            imageView.setImageBitmap(image);

            imageView.setVisibility(View.VISIBLE);
            imageView.setAlpha(1.0F);
        }else if(MediaType == 2 || MediaType == 3){

            // Declared final because the prepared listener below uses it.
            final VideoView videoview = (VideoView) findViewById(R.id.video_attach);
            videoview.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);

            try {
                // getTempFile returns null if writing fails; other failures, such as null bytes,
                // land in the catch below and leave tempFile null as well.
                tempFile = getTempFile(ChatFragment.selectedFile);

                MediaController mediacontroller = new MediaController(this);

                videoview.setMediaController(mediacontroller);

                if(MediaType == 2){
                    Log.d(TAG,"Play Video");
                }else {
                    Log.d(TAG,"Play Audio");
                    // Audio has no picture, so the controller is forced visible and a
                    // play-triangle image is centered where the video would be.
                    mediacontroller.show(videoview.getDuration());
                    mediacontroller.setVisibility(View.VISIBLE);

                    imageView = (ImageView) findViewById(R.id.image_attach);
                    imageView.setImageResource(R.drawable.play_video_triangle);
                    RelativeLayout.LayoutParams RLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    RLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imageView.setLayoutParams(RLayoutParams);

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setAlpha(1.0F);
                }

                mediacontroller.setAnchorView(videoview);
            } catch (Exception e) {
                Log.e(TAG, "Audio / Video Error >>>>>>> " + e.getMessage());
                e.printStackTrace();
                loading.setVisibility(View.GONE);
            }

            videoview.requestFocus();

            // With no file to play (no bytes, or writing them failed) the popup closes.
            if (tempFile == null) {
                finish();
                return;
            }
            videoview.setVideoPath(tempFile.getAbsolutePath());
            // Playback starts and the spinner hides only once the player has prepared the file;
            // until then loading stays visible.
            videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {


                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoview.start();
                    loading.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * The file lands in the app cache under a name built from the current time in milliseconds.
     * Only an IOException is turned into a null return; any other exception reaches the caller.
     */
    public File getTempFile(byte[] data) {
        File temp;
        try {

            temp = new File(getCacheDir() + "/FILE_" + System.currentTimeMillis() + ".tmp");
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();
            new FileInputStream(temp).close();
        }
        catch (IOException e) {
            e.toString();
            e.printStackTrace();
            temp = null;
        }
        return temp;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createHTML(){

        // Loads the document URL inside the in-app viewer and keeps navigation on the viewer's
        // host.
        WebView DocumentWebView = (WebView)findViewById(R.id.document_attach);

        btn_back_background = (RelativeLayout)findViewById(R.id.btn_back_background);

        DocumentWebView.getSettings().setJavaScriptEnabled(true);

        loading.setVisibility(View.VISIBLE);

        // MediaLink is URL-encoded into the viewer's url parameter, and embedded=true asks for
        // the frameless viewer.
        final String DocUrl = "https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(MediaLink);

        DocumentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true cancels the navigation and returning false lets the WebView load
                // it. Only a URL on the viewer's own host gets through.
                if(Uri.parse(DocUrl).getHost().equals(Uri.parse(url).getHost())) {

                    // A navigation on the same host reloads the original viewer URL rather than
                    // the requested one, so the user stays on this document.
                    view.loadUrl(DocUrl);
                    return false;
                }
                else{
                    // otherwise, do not load url canceling the request
                    Log.e("CLEAR Pupup Preview","tried to load another document in preview , request canceled");
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                loading.setVisibility(View.GONE);

                // After each page load this script takes the first element with the given class
                // and sets its right offset to -52px, pushing it 52 px past the right edge.
                view.loadUrl("javascript:function func()" +
                        "{" +
                        "var c=document.getElementsByClassName('ndfHFb-c4YZDc-aSZUA-Wrql6b-AeOLfc-b0t70b')[0];" +
                        "c.style.right='-52px';" +
                        "}" +
                        "func();");

            }

        });

        DocumentWebView.loadUrl(DocUrl);


        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        DocumentWebView.getSettings().setDisplayZoomControls(false);
        DocumentWebView.getSettings().setSupportZoom(true);
        DocumentWebView.setVisibility(View.VISIBLE);

        // Returning false leaves the event to the WebView, so scrolling and zooming still work
        // while the arrow reappears.
        DocumentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                documentBack.setVisibility(View.VISIBLE);

                hideBackButton();

                return false;
            }
        });

    }



    @Override
    protected void onPause() {
        // Leaving the foreground stops any static player that is playing, deletes the temp file
        // and closes the popup; onStop and onDestroy repeat the same cleanup, and a second delete
        // of an already removed file just returns false.
        super.onPause();

        if(player != null && player.isPlaying()){
            player.stop();
        }

        try{
            tempFile.delete();
        }catch (Exception e){
            e.printStackTrace();
        }

        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(player != null && player.isPlaying()){
            player.stop();
        }

        try{
            tempFile.delete();
        }catch (Exception e){
            e.printStackTrace();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(player != null && player.isPlaying()){
            player.stop();
        }

        try{
            tempFile.delete();
        }catch (Exception e){
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Each call posts a new two-second hide without cancelling earlier ones, so taps at 0 s and
     * 1.5 s hide the arrow at 2 s, not at 3.5 s.
     */
    private void hideBackButton(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                documentBack.setVisibility(View.GONE);
            }
        }, 2000);
    }

}
