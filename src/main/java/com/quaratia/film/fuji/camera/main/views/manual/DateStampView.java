package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

// SKELETON: issue 5 fills this in.
public class DateStampView extends LinearLayout {
    private OnClickListener listener;
    private OnReturnAction<Integer> changeStateListener;

    public DateStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_date_stamp, this, true);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void addChangeStateListener(OnReturnAction<Integer> changeStateListener) {
        this.changeStateListener = changeStateListener;
    }

    public void init(boolean noneSelected, Integer dateStampIndex) {
    }
}
