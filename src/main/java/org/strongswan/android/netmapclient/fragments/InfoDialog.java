/*
 * Shows a title and a text in a full-screen dialog that closes on a tap. newInstance stores the
 * two strings, onCreateView writes them into the inflated layout, and the save and create
 * callbacks carry them across recreation. onCreateView clears the window background, and onStart
 * stretches the dialog's window to fill the screen once the dialog exists.
 */
package org.strongswan.android.netmapclient.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.strongswan.android.R;

public class InfoDialog extends DialogFragment implements View.OnClickListener{


    /**
     * The framework recreates fragments through this empty constructor, which is why the texts
     * come back from saved state rather than from constructor arguments.
     */
    public InfoDialog(){

    }

    /**
     * Title and content are held in plain fields and must be set before the view is created. The
     * saved state carries them to a dialog that is rebuilt.
     */
    public static InfoDialog newInstance(String title, String content) {
        InfoDialog frag = new InfoDialog();
        frag.setContent(title, content);
        return frag;
    }


    private TextView title;
    private TextView content;

    private String strTitle;
    private String strContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built, for it to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        if (savedInstanceState != null)
            setContent(savedInstanceState.getString("title"), savedInstanceState.getString("content"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", strTitle);
        outState.putString("content", strContent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if(d!=null){
            // The dialog and its window exist by onStart; MATCH_PARENT in both directions makes
            // the window fill the screen.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, container, false);

        ImageView back = (ImageView) view.findViewById(R.id.dialog_back);

        back.setOnClickListener(this);
        // Listening on the root view as well as on the back icon makes a tap anywhere in the
        // layout dismiss the dialog, unless a child view consumes the tap.
        view.setOnClickListener(this);

        title = (TextView)view.findViewById(R.id.dialog_title);
        content = (TextView)view.findViewById(R.id.dialog_description);

        title.setText(strTitle);
        content.setText(strContent);
        return view;
    }

    /**
     * Only updates the fields; text already shown in the views stays until the view is created
     * again.
     */
    public void setContent(String title, String content){
        strTitle = title;
        strContent = content;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
