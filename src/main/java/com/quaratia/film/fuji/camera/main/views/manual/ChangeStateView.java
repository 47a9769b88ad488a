package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

// SKELETON: issue 5 fills this in.
public class ChangeStateView extends LinearLayout {
    private OnClickListener listener;
    private OnReturnAction<Boolean> changeListener;

    public ChangeStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_change_state, this, true);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setOnChangeListener(OnReturnAction<Boolean> changeListener) {
        this.changeListener = changeListener;
    }

    public void init(int rotation) {
    }
}
