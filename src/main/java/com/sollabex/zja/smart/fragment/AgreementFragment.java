/*
 * Shows the usage-agreement text in a dialog over the guide screen. Accepting only closes the
 * dialog; refusing closes it and calls exitApp on the host activity.
 */
package com.sollabex.zja.smart.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.GuideActivity;

/**
 * 使用协议dialogFragment
 */

public class AgreementFragment extends DialogFragment {

    private GuideActivity guideActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a GuideActivity; any other activity makes this cast throw
        // ClassCastException when the dialog attaches.
        guideActivity = (GuideActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agreement, container, false);
        TextView tvText = (TextView) rootView.findViewById(R.id.tv_text);
        Button btnOk = (Button) rootView.findViewById(R.id.btn_ok);
        Button btnRefuse = (Button) rootView.findViewById(R.id.btn_refuse);

        tvText.setText(R.string.agreement_text);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting records nothing here; it only closes the dialog.
                dismiss();
            }
        });
        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then exitApp runs on the activity kept from
                // onAttach.
                dismiss();
                guideActivity.exitApp();
            }
        });



        return rootView;
    }
}
