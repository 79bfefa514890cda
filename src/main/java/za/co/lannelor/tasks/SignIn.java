/*
 * Signs a user in off the UI thread: a progress dialog that cannot be cancelled blocks input, the
 * request is sent, and the JSON reply, either an object or an array whose first element is the
 * object, becomes an AuthenticatedUser. The result goes to UserManager.processAuthenticatedUser on
 * the UI thread, and may be null for no response or a default user after an error. A cancel
 * dismisses the dialog and shows a sign-in error alert instead.
 */
package za.co.lannelor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.tajweedquran.R;

public class SignIn extends RequestJSONTask<String, Void, AuthenticatedUser> {
    private Activity activity;
    private ProgressDialog progress;
    
    public SignIn(Activity activity) {
        this.activity = activity;
    }
    
    @Override
    protected void onCancelled() {
        // Relies on onPreExecute having created progress.
        progress.dismiss();
        
        Dialog alert = new AlertDialog.Builder(this.activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.user_signing_in_error_title)
            .setMessage(R.string.alert_dialog_cannot_signin)
            .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
        
        alert.show();
    }
    
    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(activity);
        progress.setOwnerActivity(this.activity);
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming every key, back included, together with setCancelable(false) keeps the
                // dialog up until the task dismisses it.
                return true;
            }
        });
        progress.setCancelable(false);
        progress.setTitle(activity.getString(R.string.user_signing_in_title));
        progress.setMessage(activity.getString(R.string.user_signing_in_message));
        progress.show();
    }
    
    @Override
    protected AuthenticatedUser doInBackground(String... urls) {
        try {
            String url = urls[0];
            AuthenticatedUser authenticatedUser = null;
            // Uses a 60000 ms timeout. No response returns null, not an empty user. A second
            // argument is a form posted in the request body.
            JSONResponse jsonResponse = retrieveJSON(url, 60000, urls.length > 1 ? urls[1] : null);
            if (jsonResponse == null) {
                return authenticatedUser;
            }
            authenticatedUser = new AuthenticatedUser();
            JSONObject jsonObject = null;
            // A body like {"authToken":"t"} makes the JSONArray parse throw JSONException, so it
            // is read as an object; an empty array "[]" fails both parses and ends in the outer
            // catch.
            try {
                // try array first.
                jsonObject = new JSONArray(jsonResponse.getResponseString()).getJSONObject(0);
            } catch (JSONException e) {
                // then object...
                jsonObject = new JSONObject(jsonResponse.getResponseString());
            }
            if (jsonResponse.getSuccess()) {
                // getString throws when authToken is absent, which lands in the outer catch and
                // returns a default user.
                authenticatedUser.setAuthenticationToken(jsonObject.getString("authToken"));
                // An empty or null token leaves the user unauthenticated even on a successful
                // response.
                if (authenticatedUser.getAuthenticationToken() != null && !"".equals(authenticatedUser.getAuthenticationToken())){
                    authenticatedUser.setUserAuthenticated(true);
                }else{
                    authenticatedUser.setUserAuthenticated(false);
                }
                try {
                    // The user field holds Base64 text of a JSON object whose integer id is read;
                    // any failure there sets id 0 without changing the authentication result.
                    byte[] data = Base64.decode(jsonObject.getString("user"), Base64.DEFAULT);
                    String userObjectStr = new String(data, "UTF-8");
                    authenticatedUser.setUserId((new JSONObject(userObjectStr)).getInt("id"));
                } catch (Exception e) {
                    authenticatedUser.setUserId(0);
                    if (!StringUtils.isBlank(e.getMessage())) Log.e("SignIn", e.getMessage());
                }
            } else {
                // On failure the server's errorMessage, when present, is kept for the caller.
                authenticatedUser.setUserAuthenticated(false);
                if (jsonObject.has("errorMessage")) {
                    authenticatedUser.setErrorMessage(jsonObject.getString("errorMessage"));
                }
            }
            return authenticatedUser;
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("SignIn", e.getMessage());
            // Any other error yields a new AuthenticatedUser rather than null.
            return new AuthenticatedUser();
        }
    }
    
    @Override 
    protected void onPostExecute(AuthenticatedUser result){
        try {
            // If dismissing or processing throws, the error is only logged.
            progress.dismiss();
            LannelorApplication.getInstance().getUserManager().processAuthenticatedUser(result, activity);
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) Log.e("SignIn",  e.getMessage());
        }
    }
}
