/*
 * Sleep-timer screen with hour and minute pickers, a Start/Stop button and a countdown text. Start
 * passes the chosen duration and the context to ConfigSingleton, and also starts a local
 * CountDownTimer that only redraws the remaining time each second. When the view is created it
 * checks whether the config already holds a timer. If so, it resumes the display from
 * getCountDownRemains; otherwise it shows the pickers. The button's label decides what a click
 * does, and hidePickers and showPickers keep that label in step with what is visible.
 */
package com.melnetor.m346e4605e;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    NumberPicker hours;
    NumberPicker minutes;

    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;

    ConfigSingleton config;
    Button timerBtn;

    View view;

    CountDownTimer countDownTimer;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sleep, container, false);

        hours = view.findViewById(R.id.hourPicker);
        minutes = view.findViewById(R.id.minutePicker);

        hourText = view.findViewById(R.id.hourText);
        minuteText = view.findViewById(R.id.minuteText);

        // Allows 0–23 hours and 0–59 minutes without wrapping. The longest timer is 23:59, which
        // is 86,340,000 ms.
        hours.setMinValue(0);
        hours.setMaxValue(23);

        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);

        minutes.setWrapSelectorWheel(false);

        sleepTimer = view.findViewById(R.id.sleepTimerView);
        timerBtn = view.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // Resumes the display of a timer set on an earlier visit. The local countdown starts from
        // the time the config reports as remaining.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is "Stop" only after hidePickers, which means a countdown is showing.
                if(timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // For 1 h 30 min, the duration is 3,600,000 + 1,800,000 = 5,400,000 ms. The
                    // same value goes to the config and to the local countdown.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The countdown only updates this view, and onCreateView starts it again from the config.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void startTimer(long time) {
        // Ticks once every 1000 ms. The first tick fires right after start.
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                // For 5,400,000 ms: 1 hour, then 90 − 60 = 30 minutes, then 5400 − 5400 = 0
                // seconds, which gives "01:30:00".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Only resets this screen. The config's timer is not touched here.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg(){
        AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert =adb.create();
        alert.show();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
