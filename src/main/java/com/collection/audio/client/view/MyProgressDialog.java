/*
 * A progress dialog that cannot be cancelled, and whose title, message and optional image are kept
 * in fields and copied onto the views of its layout. The setters store values and return the
 * dialog so calls can be chained. onCreate inflates the layout, finds the views and applies the
 * stored values, and show applies them again so values set after creation are displayed. The
 * progress, max and tips setters write straight to their views, so they need the views found
 * during onCreate.
 */
package com.collection.audio.client.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.collection.audio.client.R;

public class MyProgressDialog extends Dialog {
    private Button positiveBn, negtiveBn;
    private ImageView imageIv;
    private String title, positive, negtive, message;
    /**
     * -1 means no image: refreshView hides the image view unless some other resource id has been
     * set.
     */
    private int imageResId = -1;
    private View columnLineView;
    private TextView titleTv;
    private TextView messageTv;
    private ProgressBar progressBar;
    private TextView progressBarTips;
    private boolean isSingle = false;

    public MyProgressDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        // Touching outside the dialog and pressing back both leave it open, so it closes only when
        // code dismisses it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // initView must run before refreshView, because refreshView uses the view fields that
        // initView assigns.
        initView();
        refreshView();
        initEvent();
    }

    /**
     * A null or empty title hides the title view, while an empty message leaves the message view's
     * current text as it is rather than clearing it.
     */
    private void refreshView() {
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            messageTv.setText(message);
        }

        if (imageResId != -1) {
            imageIv.setImageResource(imageResId);
            imageIv.setVisibility(View.VISIBLE);
        } else {
            imageIv.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // On first use super.show creates the dialog and runs onCreate, so the views exist by the
        // time refreshView runs here.
        super.show();
        refreshView();
    }

    private void initEvent() {

    }

    private void initView() {
        titleTv = (TextView) findViewById(R.id.title);
        messageTv = (TextView) findViewById(R.id.message);
        imageIv = (ImageView) findViewById(R.id.image);
        columnLineView = findViewById(R.id.column_line);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar1);
        progressBarTips = (TextView) findViewById(R.id.progress_bar_tips);
    }

    public String getMessage() {
        return message;
    }

    public MyProgressDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MyProgressDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getPositive() {
        return positive;
    }

    public MyProgressDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public int getImageResId() {
        return imageResId;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public MyProgressDialog setSingle(boolean single) {
        isSingle = single;
        return this;
    }

    public MyProgressDialog setImageResId(int imageResId) {
        this.imageResId = imageResId;
        return this;
    }

    /**
     * progressBar is assigned only in onCreate, so this needs the dialog to have been created, for
     * example by calling show.
     */
    public MyProgressDialog setProgress(int value) {
        progressBar.setProgress(value);
        return this;
    }

    public MyProgressDialog setMax(int value) {
        progressBar.setMax(value);
        return this;
    }

    public MyProgressDialog setProgressTips(String tip) {
        progressBarTips.setText(tip);
        return this;
    }

}
