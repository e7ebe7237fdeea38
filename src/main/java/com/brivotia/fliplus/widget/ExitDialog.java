/*
 * Confirmation dialog that sends a yes or no answer, tagged with the caller's position, to an
 * ExitListener. newInstance stores the message and position in the fragment arguments, and
 * onCreate reads them back. onCreateView builds a title-less view in which each button reports its
 * result and then dismisses.
 */
package com.brivotia.fliplus.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brivotia.fliplus.R;
import com.brivotia.fliplus.interfaces.ExitListener;

public class ExitDialog extends DialogFragment {


    private String msg;
    private int position;
    private ExitListener mExitListener;
    private TextView tvMsg;
    private TextView tvAffirm;
    private TextView tvCancle;
    private View rootView;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; the data
     * travels only through the arguments.
     */
    public ExitDialog() {
    }

    /**
     * Keeping msg and position in the arguments Bundle lets them survive recreation, unlike the
     * listener.
     */
    public static ExitDialog newInstance(String msg, int position) {
        ExitDialog fragment = new ExitDialog();
        Bundle args = new Bundle();

        args.putString("msg", msg);
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener lives only in a field, so a fragment the system recreates gets its host
        // back as the listener when the host is one.
        if (mExitListener == null && activity instanceof ExitListener) {
            mExitListener = (ExitListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            msg = args.getString("msg");
            // If the key is missing, getInt yields 0.
            position = args.getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the content view is attached, which requestWindowFeature requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        rootView = inflater.inflate(R.layout.dialog_exit, container);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_message);
        tvAffirm = (TextView) rootView.findViewById(R.id.tv_confirm);
        tvCancle = (TextView) rootView.findViewById(R.id.tv_cancle);

        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(msg)) {
            tvMsg.setText(msg);
        }
        tvAffirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setMsgListener or a listening host (see onAttach) must have set the listener
                // before a button is tapped.
                mExitListener.onExitReslut(position, true);
                dismiss();
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports false for the same position that confirm reports true for.
                mExitListener.onExitReslut(position, false);
                dismiss();
            }
        });


        return rootView;
    }

    public void setMsgListener(ExitListener exitListener) {
        this.mExitListener = exitListener;
    }

}
