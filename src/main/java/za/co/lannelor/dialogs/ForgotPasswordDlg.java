/*
 * Builds a titled alert dialog holding one single-line email input in a padded vertical layout. It
 * exposes that input so the caller can attach buttons and read the address when one is pressed.
 */
package za.co.lannelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import za.co.lannelor.tajweedquran.R;

public class ForgotPasswordDlg extends AlertDialog {

    private EditText userEmailAddress;

    public ForgotPasswordDlg(Context context) {
        super(context);

        setTitle(R.string.forgot_password_dlg_title);

        userEmailAddress = new EditText(context);
        userEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userEmailAddress.setHint(R.string.forgot_password_dlg_email_address);
        userEmailAddress.setSingleLine();

        LinearLayout main_layout = new LinearLayout(context);
        main_layout.setPadding(5, 0, 5,0);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(userEmailAddress);

        setView(main_layout);
    }

    public EditText getUserEmailAddress() {
        return userEmailAddress;
    }

    /**
     * Swapping the field leaves the layout set in the constructor unchanged, so the getter then
     * returns this view and not the one on screen.
     */
    public void setUserEmailAddress(EditText userEmailAddress) {
        this.userEmailAddress = userEmailAddress;
    }
}
