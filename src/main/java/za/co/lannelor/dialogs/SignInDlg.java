/*
 * Builds a sign-in dialog with a user name field above a row. The row holds the password field
 * and, when a string resource enables it, a clickable forgot-password label. Clicking that label
 * opens a ForgotPasswordDlg. Pressing its OK button starts a RequestJSONTask that sends the typed
 * address to a ForgotPassword endpoint and then shows a toast saying whether it worked. Reading
 * the name and password and doing the sign-in itself is left to callers through the getters.
 */
package za.co.lannelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.tasks.RequestJSONTask;

public class SignInDlg extends AlertDialog {

    private EditText userPassword;
    private TextView forgotPasswordButton;

    private EditText userName;

    /**
     * The context is final because the nested listeners and the task use it to build the
     * forgot-password dialog and to show toasts.
     */
    public SignInDlg(final Context context) {
        super(context);

        setTitle(R.string.sign_in_dlg_sign_in);

        userName = new EditText(context);
        userName.setHint(R.string.sign_in_dlg_user_name);
        userName.setSingleLine();

        userPassword = new EditText(context);
        userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        userPassword.setHint(R.string.sign_in_dlg_password);
        // A weight of 1.0 against the label's 0.2 gives the password field the larger share of the
        // row's spare width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        userPassword.setLayoutParams(layoutParams);

        forgotPasswordButton = new TextView(context);
        forgotPasswordButton.setText(R.string.sign_in_dlg_forgot_password);
        // The minimum height and the padding are raw pixels, not density-independent units.
        forgotPasswordButton.setMinHeight(48);
        forgotPasswordButton.setClickable(true);
        forgotPasswordButton.setPadding(10, 0, 0, 0);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f);
        forgotPasswordButton.setLayoutParams(layoutParams);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each click, so no typed address carries over between
                // attempts.
                final ForgotPasswordDlg forgotPasswordDlg = new ForgotPasswordDlg(context);
                forgotPasswordDlg.setButton(context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The address is read when OK is pressed and passed to the task as its
                        // single argument.
                        String emailAddress = forgotPasswordDlg.getUserEmailAddress().getText().toString();

                        RequestJSONTask<String, Void, Boolean> requestJSONTask =
                                new RequestJSONTask<String, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(String... params) {
                                        // Stays false unless a response arrives and reports
                                        // success. A missing response, a failed request and an
                                        // exception therefore all lead to the failure toast.
                                        boolean userExists = false;

                                        String emailAddress = params[0];
                                        // the address goes into a query string, so it must be URL-encoded
                                        try {
                                            emailAddress = URLEncoder.encode(emailAddress, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            // If encoding fails, the address is sent unencoded and
                                            // the request still goes ahead.
                                            Log.e("SignInDlg", "UTF-8 encoding not supported");
                                        }

                                        String apiUrl = LannelorApplication.getInstance().getUserManager().getApiUrl();
                                        // When the user manager has no URL, the base URL is
                                        // derived from the application id.
                                        if (apiUrl == null) {
                                            apiUrl = PlatformApiHelper.generatePlatformURL(LannelorApplication.getInstance().getApplicationId());
                                        }
                                        // Only the email is encoded. The app id and version are
                                        // appended as they are, and appType is fixed to android.
                                        JSONResponse jsonResponse =
                                                retrieveJSON(apiUrl +
                                                                "/ForgotPassword?email=" + emailAddress +
                                                                "&appId=" + LannelorApplication.getInstance().getApplicationId() +
                                                                "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() +
                                                                "&appType=android"
                                                );
                                        if (jsonResponse != null) {
                                            try {
                                                userExists = jsonResponse.getSuccess();
                                            } catch (Exception e) {
                                                // isBlank also covers a null message, so nothing is
                                                // logged for an exception that has no message.
                                                if (!StringUtils.isBlank(e.getMessage())) {
                                                    Log.e("SignInDlg", e.getMessage());
                                                }
                                            }
                                        }

                                        return userExists;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean userExists) {
                                        try {
                                            // The failure text mentions the network, but it is
                                            // shown for every false result, including a reply
                                            // whose success flag is false.
                                            if (userExists) {
                                                Toast.makeText(context, "New password has been emailed to you.", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(context, "Unable to send new password, check network connection.",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            if (!StringUtils.isBlank(e.getMessage())) {
                                                Log.e("SignInDlg", e.getMessage());
                                            }
                                        }
                                    }
                                };

                        // Starts the task with the address as params[0]. The OK press also closes
                        // the forgot-password dialog.
                        requestJSONTask.execute(emailAddress);
                    }
                });
                // setButton and setButton2 are the older positive and negative button setters. The
                // cancel handler is empty because the click alone dismisses the dialog.
                forgotPasswordDlg.setButton2(context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                forgotPasswordDlg.show();
            }
        });

        LinearLayout button_layout = new LinearLayout(context);
        button_layout.setOrientation(LinearLayout.HORIZONTAL);
        button_layout.addView(userPassword);
        // The label is shown only when the forgot_password_api resource reads true, ignoring case.
        // Any other text, such as yes, hides the label, and its click handler can then never run.
        if (Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.forgot_password_api))) {
            button_layout.addView(forgotPasswordButton);
        }

        LinearLayout main_layout = new LinearLayout(context);
        main_layout.setPadding(5, 0, 5,0);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(userName);
        main_layout.addView(button_layout);

        setView(main_layout);
    }

    public EditText getUserName() {
        return userName;
    }

    /**
     * The setters swap only the field, and the view already placed in the layout stays. Getters
     * called afterwards return the replacement, not the view on screen.
     */
    public void setUserName(EditText userName) {
        this.userName = userName;
    }

    public EditText getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(EditText userPassword) {
        this.userPassword = userPassword;
    }
}
