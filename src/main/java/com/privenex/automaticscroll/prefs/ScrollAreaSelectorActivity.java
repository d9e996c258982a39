/*
 * Full-screen activity that receives a ResultReceiver and a starting Point through its intent and
 * passes the point to an AreaSelectorView. When the view reports a chosen position or a cancel,
 * sendResult puts the point (or null) in a Bundle under EXTRA_POSITION. It then posts the send
 * onto the main-thread handler and finishes the activity. A null point is reported as
 * RESULT_CANCELED, and a real point as RESULT_OK.
 */
package com.privenex.automaticscroll.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Window;
import android.view.WindowManager;

import com.privenex.automaticscroll.R;
import com.privenex.taflib.helpers.LogHelper;

public class ScrollAreaSelectorActivity extends Activity {

   public static String TAG= ScrollAreaSelectorActivity.class.getSimpleName();
   public static final String EXTRA_RECEIVER = "extraReceiver";
   public static String EXTRA_POSITION = "extraPosition";

    private Context mContext;

    ResultReceiver mReceiver;
    Point mPosition;

    AreaSelectorView mAreaSelector;
    Handler   mUiHandler;


   @Override
    protected void onCreate(Bundle savedInstanceState) {
       LogHelper.log(TAG,  "onCreate");

       // Window features must be requested before content is added, so this has to stay ahead of
       // setContentView below.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       // Set fullscreen flag
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

       mContext = getApplicationContext();
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_area_selector);

       // Created on the main thread, so it is bound to the main looper, and sendResult's posted
       // Runnable runs there.
       mUiHandler = new Handler();

       init();
    }

   void init() {

      // Used as-is when the intent carries no EXTRA_POSITION, so the selector then starts at
      // (0,0).
      mPosition = new Point(0,0);

      mAreaSelector = (AreaSelectorView)findViewById(R.id.area_selector);

      Intent intent = getIntent();
      if (intent != null) {
         if (intent.hasExtra(EXTRA_RECEIVER))
            mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);

         if (intent.hasExtra(EXTRA_POSITION))
            mPosition = intent.getParcelableExtra(EXTRA_POSITION);
      }

      mAreaSelector.start(mPosition.x, mPosition.y, new AreaSelectorView.PositionListener(){
         @Override
         public void onPositionChanged(final Point location)
         {
            // Sends a fresh copy of the view's point rather than the object the view handed over.
            sendResult(new Point(location.x, location.y));
         }

         @Override
         public void onCancel()
         {
            sendResult(null);
         }
      });

   }

    @Override
    protected void onPause() {
       super.onPause();
    }

    @Override
    protected void onDestroy() {
       LogHelper.log(TAG,  "onDestroy");
        super.onDestroy();
       // end() runs after super.onDestroy(), so the view is stopped only once the framework
       // teardown has been done.
       mAreaSelector.end();
    }

   public void sendResult(
       final Point position) {

      if (mReceiver != null) {
         final Bundle data = new Bundle();

         data.putParcelable(EXTRA_POSITION, position);

         // A null position means the user cancelled; any real point, including (0,0), counts as
         // RESULT_OK.
         final int result = position != null ? RESULT_OK : RESULT_CANCELED;
         // The send is posted rather than made directly, so it runs after finish() below has
         // already been called.
         mUiHandler.post(new Runnable() {
            @Override
            public void run() {
               mReceiver.send(result, data);
            }
         });
      }
      else{
         // With no receiver the result is dropped and only logged, but the activity still
         // finishes.
         LogHelper.logx(new Exception("mReceiver is null"));
      }

      finish();
   }

}
