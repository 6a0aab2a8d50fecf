/*
 * Shows the cloud account page and switches it between the login panel and the logged-in account
 * row as onLoginStateChanged reports the state. onCreateView inflates the layout and builds a
 * login controller that is handed this fragment; onDestroyView unregisters that controller's
 * listener. Logout runs off the main thread, and the page changes only when the new state is
 * reported back. The two startActivityWithExtras helpers start screens whose results come back to
 * this fragment.
 */
package com.velnevel.iVMS.ui.control.ezviz;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.settings.AppSettings;
import com.velnevel.iVMS.business.event.login.LoginState;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The cloud account page: the login panel while logged out, the account and a logout button while
 * logged in.
 */
public class EZVIZFragment extends BaseFragment {
    private View contentView;
    private View accountLayout;
    private TextView accountText;
    /**
     * Made in onCreateView, so onLoginStateChanged and onDestroyView need the view to have been
     * created first.
     */
    private EZVIZLoginController loginController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_ezviz, container, false);
        accountLayout = contentView.findViewById(R.id.ll_ezviz_account);
        accountText = (TextView) contentView.findViewById(R.id.tv_ezviz_account);
        contentView.findViewById(R.id.btn_ezviz_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs on a pool thread, not the UI thread; the task itself updates nothing
                // on the page.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        EzvizManager.getInstance().logout();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        loginController = new EZVIZLoginController(this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the controller's listener for each view created; a later onCreateView builds a
        // new controller.
        loginController.unregisterLoginListener();
        super.onDestroyView();
    }

    @Override
    protected int getMenuIndex() {
        return MENU_EZVIZ;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Only the login and logout states change the page; any other value leaves it as it is.
     */
    public void onLoginStateChanged(LoginState state) {
        if (state == LoginState.EZVIZ_LOGIN) {
            loginController.hideLoginPanel();
            // no server switch while logged in; showLoginPanel gives the button back
            loginController.getRightButton().setOnClickListener(null);
            // The account text comes from AppSettings, not from the state, so it shows whatever
            // account was saved there.
            accountText.setText(AppSettings.getInstance().getAccount());
            accountLayout.setVisibility(View.VISIBLE);
        } else if (state == LoginState.EZVIZ_LOGOUT) {
            accountLayout.setVisibility(View.GONE);
            // a failed login leaves the panel (and the auto-login box as the user set it) alone
            if (!loginController.isLoginPanelShowing()) {
                loginController.showLoginPanel();
            }
        }
    }

    /**
     * Started from the fragment, so the result arrives in this fragment's onActivityResult under
     * requestCode.
     */
    public void startActivityWithExtras(Context context, Class<?> cls, String key, String value, int requestCode) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityWithExtras(Context context, Class<?> cls, String key1, String value1, String key2,
                                        String value2, int requestCode) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key1, value1);
        intent.putExtra(key2, value2);
        startActivityForResult(intent, requestCode);
    }
}
