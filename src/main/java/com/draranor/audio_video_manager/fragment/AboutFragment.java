/*
 * Displays the about page. onCreateView inflates the layout, wires the home and release-note
 * buttons to this fragment's onClick, fills the version text and makes three text views follow
 * links. The home button asks the host activity to go back, and the release-note button opens a
 * dialog whose positive button hides the what's new guide.
 */
package com.draranor.audio_video_manager.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.utilities.DialogActionListener;
import com.draranor.audio_video_manager.utilities.Utilities;

public class AboutFragment extends Fragment implements View.OnClickListener {
    private TextView ffmpegLegals;
    private TextView customerSupport;
    private TextView versionName;
    private TextView storeLinks;
    private Button releaseNoteBtn;
    private ImageButton homeBtn;
    private View rootView;
    private View.OnClickListener releaseNoteListener;


    private void closeThePage() {
        ComponentActivity parentActivity = getActivity();
        // getActivity returns null once the fragment is detached, so going back is skipped rather
        // than failing.
        if(parentActivity != null) {
            parentActivity.onBackPressed();
        }
    }

    private void showWhatsNewGuide() {
        Utilities.showNormalDialog(getContext(), new DialogActionListener() {
            // Only the positive button changes state; the negative button just lets the dialog
            // close.
            @Override
            public void onPosBtnClicked() {
                Utilities.hideWhatsNewGuide(getContext());

            }

            @Override
            public void onNegBtnClicked() {
            }
        });
    }


    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id, so this one listener serves both buttons registered
        // in onCreateView.
        switch (view.getId()) {
            case R.id.home_btn:
                closeThePage();
                break;

            case R.id.release_note_btn:
                showWhatsNewGuide();

            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        ffmpegLegals = rootView.findViewById(R.id.ffmpeg_info);
        customerSupport = rootView.findViewById(R.id.customer_supports);
        storeLinks = rootView.findViewById(R.id.store_links);
        releaseNoteBtn = rootView.findViewById(R.id.release_note_btn);
        releaseNoteBtn.setOnClickListener(this);
        homeBtn = rootView.findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(this);
        versionName = rootView.findViewById(R.id.version_name);
        versionName.setText("0.0.7");

        // LinkMovementMethod lets links inside these texts respond to taps; without it they render
        // but cannot be clicked.
        ffmpegLegals.setMovementMethod(LinkMovementMethod.getInstance());
        customerSupport.setMovementMethod(LinkMovementMethod.getInstance());
        storeLinks.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

}
