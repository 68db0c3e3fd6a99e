// Stand-in for the Aviary photo editor, a host program that is not rebuilt: it hands the picture
// back unedited, copied to the "output" Uri when one is given.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        Uri output = getIntent().getParcelableExtra("output");
        if (output != null && !output.equals(input)) {
            try {
                InputStream in = new FileInputStream(input.getPath());
                OutputStream out = new FileOutputStream(output.getPath());
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
                out.close();
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        setResult(RESULT_OK, new Intent().setData(output != null ? output : input));
        finish();
    }
}
