/*
 * Builds an account-editing dialog with a disabled user name field, an email field, and a check
 * box that reveals a nested block holding new-password and confirm-password fields. The only
 * behaviour wired up here is the check box showing or hiding that block. The dialog does not read,
 * check or submit any input itself. Callers fill the fields and read them back through the
 * getters.
 */
package za.co.lannelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import za.co.lannelor.tajweedquran.R;

public class ManageAccountDlg extends AlertDialog {

    private EditText userPassword;
    private EditText userConfirmPassword;
    private EditText userName;
    private EditText userEmailAddress;
    private CheckBox updatePassword;
    private LinearLayout passwordLayout;

    public ManageAccountDlg(Context context) {
        super(context);

        setTitle(R.string.manage_account);

        userName = new EditText(context);
        userName.setHint(R.string.sign_in_dlg_user_name);
        userName.setSingleLine();
        // Disabled, so its text can be shown but not edited in this dialog.
        userName.setEnabled(false);

        userEmailAddress = new EditText(context);
        userEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userEmailAddress.setHint(R.string.register_dlg_email_address);
        userEmailAddress.setSingleLine();

        //password layout contains the layout for the password controls
        passwordLayout = new LinearLayout(context);
        // Starts as GONE to match the unchecked box, so the password fields take no space until
        // the box is ticked.
        passwordLayout.setVisibility(View.GONE);
        passwordLayout.setOrientation(LinearLayout.VERTICAL);
        passwordLayout.setPadding(50, 20, 0, 0);

        //check box to show/hide the password controls
        updatePassword = new CheckBox(context);
        updatePassword.setText("Change your Password");
        updatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the state after the click has already toggled it. Ticked shows the
                // password block, and unticked collapses it with GONE so the layout closes up.
                if (updatePassword.isChecked()) {
                    passwordLayout.setVisibility(View.VISIBLE);
                } else {
                    passwordLayout.setVisibility(View.GONE);
                }
            }
        });

        userPassword = new EditText(context);
        userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        userPassword.setHint(R.string.new_password);

        userConfirmPassword = new EditText(context);
        userConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        userConfirmPassword.setHint(R.string.register_dlg_confirm_password);

        passwordLayout.addView(userPassword);
        passwordLayout.addView(userConfirmPassword);

        LinearLayout main_layout = new LinearLayout(context);
        main_layout.setPadding(5, 0, 5,0);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(userName);
        main_layout.addView(userEmailAddress);
        main_layout.addView(updatePassword);
        // The order of these addView calls sets the on-screen order: name, email, check box, then
        // the collapsible password block.
        main_layout.addView(passwordLayout);

        setView(main_layout);
    }

    /**
     * Declared as TextView although the field is an EditText, so a caller that needs EditText
     * methods must cast.
     */
    public TextView getUserName() {
        return userName;
    }

    /**
     * The setters replace only the field, and the view already added to the layout stays on
     * screen. Getters called afterwards return the new view, which is not shown.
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

    public EditText getUserConfirmPassword() {
        return userConfirmPassword;
    }

    /**
     * Callers can check isChecked to tell whether the password fields were opened for use.
     */
    public CheckBox getUpdatePassword() {
        return updatePassword;
    }

    public EditText getUserEmailAddress() {
        return userEmailAddress;
    }

    public void setUserEmailAddress(EditText userEmailAddress) {
        this.userEmailAddress = userEmailAddress;
    }
}
