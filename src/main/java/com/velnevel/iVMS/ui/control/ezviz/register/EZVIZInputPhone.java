/*
 * Opens registration or password retrieval by handing itself to a phone-number controller when the
 * isChinaServer setting is on, and to an email controller otherwise. The controller then uses the
 * root layout, the title view and startForResult. When a later screen returns RESULT_OK, this one
 * passes the result and data up and closes, so the whole flow ends together.
 */
package com.velnevel.iVMS.ui.control.ezviz.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.settings.AppSettings;

/**
 * First screen of registration and password retrieval (extra TYPE): a phone number on the China
 * server, an email address elsewhere.
 */
public class EZVIZInputPhone extends Activity {
    private View rootLayout;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ezviz_input_phone);
        rootLayout = findViewById(R.id.ll_ezviz_inputphone_root);
        titleView = (TextView) findViewById(R.id.base_center_title);
        findViewById(R.id.base_right_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.base_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (AppSettings.getInstance().isChinaServer()) {
            // The controller is given the activity and is not kept here.
            new InputPhoneController(this);
        } else {
            new InputEmailController(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks only resultCode, for any requestCode; a cancel or failure leaves this screen
        // open.
        if (resultCode == RESULT_OK) {
            // Passes the same data on, so the screen that started this one gets it.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public View getRootLayout() {
        return rootLayout;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void startForResult(Context context, Class<?> cls, String key1, String value1, String key2, String value2,
                               int requestCode) {
        // A null third key means no third extra is added.
        startForResult(context, cls, key1, value1, key2, value2, null, null, requestCode);
    }

    public void startForResult(Context context, Class<?> cls, String key1, String value1, String key2, String value2,
                               String key3, String value3, int requestCode) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key1, value1);
        intent.putExtra(key2, value2);
        if (key3 != null) {
            intent.putExtra(key3, value3);
        }
        startActivityForResult(intent, requestCode);
    }
}
