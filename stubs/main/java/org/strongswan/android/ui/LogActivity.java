/*
 * Stand-in for the VPN engine's log screen, which the first commit does not hold: it shows the
 * log file that CharonVpnService writes.
 */
package org.strongswan.android.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.strongswan.android.logic.CharonVpnService;

public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView log = new TextView(this);
        File file = getFileStreamPath(CharonVpnService.LOG_FILE);
        try {
            // The file is read once in onCreate, so lines written later appear only when the
            // screen is opened again; strongSwan's log view follows the file as it grows.
            log.setText(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
        } catch (IOException e) {
            log.setText(e.getMessage());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(log);
        setContentView(scroll);
    }
}
