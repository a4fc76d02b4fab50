/*
 * Displays the time elapsed since a start moment as HH : MM : SS text, updated once a second while
 * the view is attached. A Timer started on attach ticks on its own thread and posts each update to
 * a main-thread Handler, because setText must run on the UI thread; detaching cancels that Timer.
 * The start moment defaults to the view's creation time and can be replaced with setTimeStart.
 */
package com.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("AppCompatCustomView")
public class ClockView extends TextView {


    private Timer timer;
    long time = System.currentTimeMillis();
    private Handler handler = new Handler(Looper.getMainLooper());

    public ClockView(Context context) {
        super(context);
        init();
    }

    public ClockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ClockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new Timer is created on each attach because a cancelled Timer cannot be rescheduled;
        // the first tick arrives after one second.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setClock();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }

    private void setClock() {
        long deltaTime = System.currentTimeMillis() - time;
    setText(formatTime(deltaTime));
  }

  private String formatTime(long time) {
      // Hours do not wrap at 24: 90061000 ms gives 25 h, 1 m, 1 s, shown as "25 : 01 : 01".
      final long h = time/1000 / 3600;
      final long m = (time/1000 % 3600) /60 ;
      final long s = (time/1000 % 3600) % 60;

      return ((h < 10) ? ("0" + h) : h)
              + " : " +
              ((m < 10) ? ("0" + m) : (m))
              + " : " +
              ((s < 10) ? ("0" + s) : (s));
  }

    public void setTimeStart(long time) {
        this.time = time;
        // Refreshes the text at once instead of waiting up to a second for the next tick.
        setClock();
    }

    private void init() {

    }
}
