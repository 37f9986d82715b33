/*
 * Shows a 24-week picker in a dialog and hands the chosen weeks back as a string of '1' and '0'
 * characters. The constructor copies the incoming week string into week_array. onCreate styles
 * each week cell from that array and counts the picked odd, even and total weeks, and every later
 * tap edits week_array and those three counters together. change() reads the counters to set the
 * icons of the odd, even and all rows and the all row's tag, which the all row's click handler
 * later reads to choose between selecting and clearing. The confirm button passes the array to the
 * listener set by setListener and dismisses, unless no week is picked.
 */
package com.quamevan.timetable.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamevan.timetable.R;

public class WeekDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout rl_odd, rl_even, rl_all;
    private LinearLayout ll_inner, ll_outer, ll_sure;
    private ImageView iv_odd, iv_even, iv_all;
    private TextView tv_odd, tv_even, tv_all;
    /**
     * Character i-1 holds week i, and '1' means picked. It is edited in place by every tap and
     * becomes the string returned on confirm, so the week string given to the constructor must
     * have at least 24 characters.
     */
    private char[] week_array;
    /**
     * Counts of picked odd weeks, even weeks and all weeks, kept in step with week_array; with 24
     * weeks, odd and even each top out at 12, which change() relies on.
     */
    private int odd, even, all;
    /**
     * Optional; when it is null, confirming only dismisses the dialog.
     */
    private MyListener listener;
    private Context context;

    /**
     * Receives the edited week string when the user confirms.
     */
    public interface MyListener {
        void onClick(String weeks);
    }

    /**
     * The week string is taken here because onCreate reads week_array before any handler runs;
     * toCharArray gives a new array, so edits in the dialog do not touch the caller's string.
     */
    public WeekDialog(Context context, String weekString) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.week_array = weekString.toCharArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_week);
        getWindow().setWindowAnimations(R.style.MyDialog); //设置动画

        rl_odd = (RelativeLayout) findViewById(R.id.rl_odd);
        rl_even = (RelativeLayout) findViewById(R.id.rl_even);
        rl_all = (RelativeLayout) findViewById(R.id.rl_all);
        ll_inner = (LinearLayout) findViewById(R.id.weekDialog_inner);
        ll_outer = (LinearLayout) findViewById(R.id.weekDialog_outer);
        ll_sure = (LinearLayout) findViewById(R.id.dialog_week_sure);
        iv_odd = (ImageView) findViewById(R.id.weekDialog_odd);
        iv_even = (ImageView) findViewById(R.id.weekDialog_even);
        iv_all = (ImageView) findViewById(R.id.weekDialog_all);
        tv_odd = (TextView) findViewById(R.id.weekDialog_tv_odd);
        tv_even = (TextView) findViewById(R.id.weekDialog_tv_even);
        tv_all = (TextView) findViewById(R.id.weekDialog_tv_all);

        ll_inner.setOnClickListener(this);
        ll_outer.setOnClickListener(this);
        ll_sure.setOnClickListener(this);
        rl_odd.setOnClickListener(this);
        rl_even.setOnClickListener(this);
        rl_all.setOnClickListener(this);

        // The counters start at zero and are rebuilt from week_array, so they match the loaded
        // string on each onCreate.
        odd = 0;
        even = 0;
        all = 0;
        //设置所有周的样式
        for (int i = 1; i <= 24; i++) {
            // Copied into a final local so the click listener below captures this cell's own week
            // number.
            final int week = i;
            final TextView tv = (TextView) findViewById(getTvWeekId(week));
            if (week_array[week - 1] == '1') {
                tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                tv.setBackgroundResource(R.drawable.circle_textview);
                // Week 1 counts as odd and week 24 as even, so 1-based numbering decides the
                // parity.
                if (week % 2 == 0) even++;
                else odd++;
                all++;
            } else {
                tv.setTextColor(Color.BLACK);
                tv.setBackground(null);
            }
            // Called on every pass so the all row's tag is set before any click can read it; only
            // the last pass sees the final counts.
            change();
            //设置所有周的点击事件
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap flips this one week and moves its counters by one: for example,
                    // unpicking week 4 when all 24 are picked gives even 11 and all 23, so
                    // change() falls to its last branch and unmarks the rows.
                    if (week_array[week - 1] == '1') {
                        tv.setTextColor(Color.BLACK);
                        tv.setBackground(null);
                        week_array[week - 1] = '0';
                        if (week % 2 == 0) even--;
                        else odd--;
                        all--;
                    } else {
                        tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        tv.setBackgroundResource(R.drawable.circle_textview);
                        week_array[week - 1] = '1';
                        if (week % 2 == 0) even++;
                        else odd++;
                        all++;
                    }
                    change();
                }
            });
        }
    }

    /**
     * Picks the row state from the counters. With all 24 picked, the all row is marked and armed
     * to clear. With exactly the 12 odd or the 12 even weeks, that row is marked. Anything else
     * unmarks all three rows. Every branch except the first arms the all row to select all.
     */
    private void change() {
        if (all == 24) {
            rl_all.setTag(false);
            tv_all.setText("全不");
            iv_all.setImageResource(R.drawable.icon_checked);
            tv_all.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else if (odd == 12 && even == 0) {
            rl_all.setTag(true);
            tv_all.setText("全选");
            iv_odd.setImageResource(R.drawable.icon_checked);
            tv_odd.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else if (even == 12 && odd == 0) {
            rl_all.setTag(true);
            tv_all.setText("全选");
            iv_even.setImageResource(R.drawable.icon_checked);
            tv_even.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            rl_all.setTag(true);
            tv_all.setText("全选");
            iv_all.setImageResource(R.drawable.icon_unchecked);
            tv_all.setTextColor(Color.BLACK);
            iv_odd.setImageResource(R.drawable.icon_unchecked);
            tv_odd.setTextColor(Color.BLACK);
            iv_even.setImageResource(R.drawable.icon_unchecked);
            tv_even.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The inner panel's own listener takes taps inside it, so they are not handled as taps
            // on the outer area, which dismisses.
            case R.id.weekDialog_inner:
                break;
            case R.id.dialog_week_sure:
                // With no week picked the dialog stays open and only shows a Snackbar on the inner
                // panel.
                if (all == 0) {
                    Snackbar.make(ll_inner, "请至少选一个", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null)
                    listener.onClick(new String(week_array));
                dismiss();
                break;
            case R.id.rl_odd:
                iv_odd.setImageResource(R.drawable.icon_checked);
                iv_even.setImageResource(R.drawable.icon_unchecked);
                iv_all.setImageResource(R.drawable.icon_unchecked);
                tv_odd.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                tv_even.setTextColor(Color.BLACK);
                tv_all.setTextColor(Color.BLACK);
                // The counters are set directly instead of recounted: weeks 1, 3 through 23 give
                // 12 odd, 0 even and 12 in total.
                odd = 12;
                even = 0;
                all = 12;
                for (int i = 1; i <= 24; i++) {
                    TextView tv = (TextView) findViewById(getTvWeekId(i));
                    if (i % 2 != 0) {
                        week_array[i - 1] = '1';
                        tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        tv.setBackgroundResource(R.drawable.circle_textview);
                    } else {
                        week_array[i - 1] = '0';
                        tv.setTextColor(Color.BLACK);
                        tv.setBackground(null);
                    }
                }
                // Brings the "all" row back to select-all now that not every week is chosen.
                change();
                break;
            case R.id.rl_even:
                iv_odd.setImageResource(R.drawable.icon_unchecked);
                iv_even.setImageResource(R.drawable.icon_checked);
                iv_all.setImageResource(R.drawable.icon_unchecked);
                tv_odd.setTextColor(Color.BLACK);
                tv_even.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                tv_all.setTextColor(Color.BLACK);
                odd = 0;
                // Weeks 2, 4 through 24 give 12 even, 0 odd and 12 in total.
                even = 12;
                all = 12;
                for (int i = 1; i <= 24; i++) {
                    TextView tv = (TextView) findViewById(getTvWeekId(i));
                    if (i % 2 == 0) {
                        week_array[i - 1] = '1';
                        tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        tv.setBackgroundResource(R.drawable.circle_textview);
                    } else {
                        week_array[i - 1] = '0';
                        tv.setTextColor(Color.BLACK);
                        tv.setBackground(null);
                    }
                }
                change();
                break;
            case R.id.rl_all:
                // The tag is a Boolean set by change() during onCreate; true means this click
                // selects all 24 weeks, and false means it clears them.
                if ((boolean) rl_all.getTag()) {
                    rl_all.setTag(false);
                    tv_all.setText("全不");
                    iv_odd.setImageResource(R.drawable.icon_unchecked);
                    iv_even.setImageResource(R.drawable.icon_unchecked);
                    iv_all.setImageResource(R.drawable.icon_checked);
                    tv_odd.setTextColor(Color.BLACK);
                    tv_even.setTextColor(Color.BLACK);
                    tv_all.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    odd = 12;
                    even = 12;
                    all = 24;
                    for (int i = 1; i <= 24; i++) {
                        TextView tv = (TextView) findViewById(getTvWeekId(i));
                        week_array[i - 1] = '1';
                        tv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        tv.setBackgroundResource(R.drawable.circle_textview);
                    }
                } else {
                    // Clearing leaves all at 0, so confirming straight after only shows the
                    // Snackbar.
                    rl_all.setTag(true);
                    tv_all.setText("全选");
                    iv_odd.setImageResource(R.drawable.icon_unchecked);
                    iv_even.setImageResource(R.drawable.icon_unchecked);
                    iv_all.setImageResource(R.drawable.icon_unchecked);
                    tv_odd.setTextColor(Color.BLACK);
                    tv_even.setTextColor(Color.BLACK);
                    tv_all.setTextColor(Color.BLACK);
                    odd = 0;
                    even = 0;
                    all = 0;
                    for (int i = 1; i <= 24; i++) {
                        TextView tv = (TextView) findViewById(getTvWeekId(i));
                        week_array[i - 1] = '0';
                        tv.setTextColor(Color.BLACK);
                        tv.setBackground(null);
                    }
                }
                break;
            // Tapping the outer area closes without calling the listener, so the caller receives
            // nothing.
            case R.id.weekDialog_outer:
                dismiss();
                break;
        }
    }

    /**
     * The listener is read only when confirm is tapped, so it must be set before then for the
     * result to be delivered.
     */
    public void setListener(MyListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the view id from the name weeks_<n>, so the layout needs views weeks_1 to weeks_24
     * under the com.quamevan.timetable package; a missing name returns 0 and findViewById gives null.
     */
    private int getTvWeekId(int week) {
        return context.getResources().getIdentifier("weeks_" + week, "id", "com.quamevan.timetable");
    }

}
