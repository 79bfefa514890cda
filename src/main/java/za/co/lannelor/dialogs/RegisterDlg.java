/*
 * Builds a registration dialog with user name, password, confirm-password and email fields stacked
 * in a padded vertical layout. It does no validation or submission itself. Callers add buttons and
 * read the four inputs through the getters, for example to compare the password and confirm
 * fields.
 */
package za.co.lannelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import za.co.lannelor.tajweedquran.R;

public class RegisterDlg extends AlertDialog {

    private EditText userName;
    private EditText userPassword;
    private EditText userConfirmPassword;
    private EditText userEmailAddress;

    public RegisterDlg(Context context) {
        super(context);

        setTitle(R.string.register_dlg_title);

        userName = new EditText(context);
        userName.setHint(R.string.sign_in_dlg_user_name);
        userName.setSingleLine();

        // The password input type masks the typed characters, and both password fields use it.
        userPassword = new EditText(context);
        userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        userPassword.setHint(R.string.sign_in_dlg_password);

        userConfirmPassword = new EditText(context);
        userConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        userConfirmPassword.setHint(R.string.register_dlg_confirm_password);

        userEmailAddress = new EditText(context);
        userEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userEmailAddress.setHint(R.string.register_dlg_email_address);
        userEmailAddress.setSingleLine();

        LinearLayout main_layout = new LinearLayout(context);
        // Padding is in pixels: 5 on the left and right, none on the top and bottom. The addView
        // order below fixes the on-screen order of the fields.
        main_layout.setPadding(5, 0, 5,0);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(userName);
        main_layout.addView(userPassword);
        main_layout.addView(userConfirmPassword);
        main_layout.addView(userEmailAddress);

        setView(main_layout);
    }

    public EditText getUserName() {
        return userName;
    }

    public void setUserName(EditText userName) {
        this.userName = userName;
    }

    public EditText getUserPassword() {
        return userPassword;
    }

    /**
     * Replacing a field leaves the view added in the constructor in the layout. Later reads then
     * come from the new view, not from the one the user typed into.
     */
    public void setUserPassword(EditText userPassword) {
        this.userPassword = userPassword;
    }

    public EditText getUserConfirmPassword() {
        return userConfirmPassword;
    }

    public EditText getUserEmailAddress() {
        return userEmailAddress;
    }

    public void setUserEmailAddress(EditText userEmailAddress) {
        this.userEmailAddress = userEmailAddress;
    }
}
