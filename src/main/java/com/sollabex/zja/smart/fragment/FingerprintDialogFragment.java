/*
 * Shows a fingerprint prompt for a VideoActivity or a MainActivity host, chosen by the source
 * string kept in the arguments. Scanning runs from onResume to onPause through FingerprintManager,
 * using the cipher given by setCipher. A match, a lockout or the number-unlock link dismisses the
 * dialog and calls back into the host named by source, while cancel only dismisses it. The
 * cancelled flag lets the error callback ignore errors that follow this dialog's own cancellation.
 */
package com.sollabex.zja.smart.fragment;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.VideoActivity;
import com.renvaria.mqttpush.MainActivity;

import javax.crypto.Cipher;

/**
 * 指纹解锁弹窗
 */

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends DialogFragment {

    private VideoActivity videoActivity;
    private MainActivity mainActivity;
    private Cipher cipher;
    private String source;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancelSignal;
    private boolean cancelled;
    private TextView errorView;

    /**
     * Call this before the dialog resumes, because onResume hands this cipher to the scanner.
     */
    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setSource(String source) {
        this.source = source;
        // Kept in the arguments, so a dialog the system recreates knows its host too. The cipher
        // can't be kept; a recreated dialog checks the finger without it.
        Bundle args = new Bundle();
        args.putString("source", source);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // setSource must run before the dialog attaches, or getArguments returns null here. With a
        // source other than the two known values both hosts stay null.
        source = getArguments().getString("source");
        if (source.equals("videoActivity")) {
            videoActivity = (VideoActivity) getActivity();
        } else if (source.equals("mainActivity")) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fingerprintManager = getContext().getSystemService(FingerprintManager.class);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        errorView = (TextView) rootView.findViewById(R.id.error_msg);
        TextView tvCancel = (TextView) rootView.findViewById(R.id.cancel);
        TextView tvUnlock = (TextView) rootView.findViewById(R.id.tv_number_unlock);

        // The number-unlock link stops scanning and calls onFingerprintFallback on a video host
        // and onFingerprintSuccess on a main host.
        tvUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancelAuthentication();
                if (source.equals("videoActivity")) {
                    videoActivity.onFingerprintFallback();
                } else if (source.equals("mainActivity")) {
                    mainActivity.onFingerprintSuccess();
                }
            }
        });

        // Cancel closes the dialog and stops scanning without calling either host.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancelAuthentication();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new scan, paired with the cancel in onPause, so the prompt scans
        // only while it is in front.
        startAuthentication(cipher);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAuthentication();
    }

    /**
     * cancelled is reset before the new signal is made, so errors from this scan are shown.
     */
    private void startAuthentication(Cipher cipher) {
        cancelled = false;
        cancelSignal = new CancellationSignal();
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
        fingerprintManager.authenticate(cryptoObject, cancelSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Cancelling through the signal makes the framework report an error; the
                        // flag keeps that error from showing or closing the dialog.
                        if (!cancelled) {
                            errorView.setText(errString);
                            // Only a lockout closes the dialog and calls a host:
                            // onFingerprintFallback for video, onFingerprintSuccess for main.
                            // Other errors are only shown as text.
                            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                                dismiss();
                                if (source.equals("videoActivity")) {
                                    Toast.makeText(videoActivity, errString, Toast.LENGTH_SHORT).show();
                                    videoActivity.onFingerprintFallback();
                                } else if (source.equals("mainActivity")) {
                                    Toast.makeText(mainActivity, errString, Toast.LENGTH_SHORT).show();
                                    mainActivity.onFingerprintSuccess();
                                }

                            }
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        // Help hints are shown in place, and the dialog stays open.
                        errorView.setText(helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // On a match the video host gets onFingerprintSuccess and the main host
                        // gets unlockWithFingerprintToken; the dialog is dismissed afterwards.
                        if (source.equals("videoActivity")) {
                            videoActivity.onFingerprintSuccess();
                        } else if (source.equals("mainActivity")) {
                            mainActivity.unlockWithFingerprintToken();
                        }
                        dismiss();
                    }

                    /**
                     * Called when a fingerprint is valid but not recognized.
                     */
                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that does not match only updates the message text.
                        if (source.equals("videoActivity")) {
                            errorView.setText(videoActivity.getString(R.string.finger_fail));
                        } else if (source.equals("mainActivity")) {
                            errorView.setText(mainActivity.getString(R.string.finger_fail));
                        }

                    }
                }, null);
    }

    /**
     * Clearing the signal makes later calls do nothing, for example when onPause runs after a
     * button has already cancelled.
     */
    private void cancelAuthentication() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
            cancelled = true;
        }
    }
}
