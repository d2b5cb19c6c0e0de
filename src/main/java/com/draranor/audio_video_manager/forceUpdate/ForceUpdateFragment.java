/*
 * Shows an emergency update screen whose message and store link come from a JSON string stored in
 * SharedPref under KPAdConstant.emergencyUpdateKey. onCreateView inflates the layout and calls
 * populateData, which parses that JSON and keeps the link. Tapping the button hands the link to
 * the host activity through Listener, which onAttach must have set before any click.
 */
package com.draranor.audio_video_manager.forceUpdate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.utilities.SharedPref;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateFragment extends Fragment implements View.OnClickListener {

    private View view;
    private TextView updateMsg;
    private Button updateBtn;
    private String downloadLink;

    private Listener listener;


    public interface Listener {
        void onUpdateBtnPressed(String link);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener; otherwise this cast throws ClassCastException
        // when the fragment is attached.
        this.listener = (Listener) context;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.update_btn) {
            listener.onUpdateBtnPressed(downloadLink);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.force_update_layout, container, false);
        updateMsg = view.findViewById(R.id.update_msg);
        updateBtn = view.findViewById(R.id.update_btn);

        updateBtn.setOnClickListener(this);
        populateData();
        return view;
    }

    private void populateData() {
        String emergencyUpdate = SharedPref.getString(getContext(), KPAdConstant.emergencyUpdateKey, "{}");
        String appLink = "";

        try {
            JSONObject jsonObject = new JSONObject(emergencyUpdate);
            // The result is discarded, but getBoolean still throws if the key is missing or not a
            // boolean, so the message and link are set only when this flag is present. With the
            // "{}" default nothing is set and downloadLink stays null.
            jsonObject.getBoolean("need_emergency_update");
            appLink = jsonObject.getString("app_store_link");
            String updateMsgText = jsonObject.getString("update_msg");
            updateMsg.setText(updateMsgText);
            downloadLink = appLink;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
