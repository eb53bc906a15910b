/*
 * Background login step that first shows a non-cancellable progress dialog. It then converts a key
 * string into a token off the main thread. Back on the main thread it either stores the token,
 * builds an API client and finishes the activity, or clears any saved token and drops the client.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroInitAct;

import torvetro.TorvetroApi;

public final class LoginTask extends AsyncTask<String,Void,String> {

    public LoginTask(final TorvetroInitAct yri, TorvetroInitAct aInit) {
        activity = yri;
        initActivity = aInit;
    }

    /**
     * activity receives the API client and is finished on success; initActivity hosts the progress
     * dialog and stores or clears the token.
     */
    public final TorvetroInitAct activity;
    public ProgressDialog progressDialog = null;
    public final TorvetroInitAct initActivity;

    @Override
    public final void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(initActivity);
        progressDialog.setMessage(initActivity.getString(R.string.yra_prg1));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false); //途中キャンセル不可
        progressDialog.show();
    }

    @Override
    public final String doInBackground(String... params) {

        // Only the first parameter is used, and a null array yields a null result, which
        // onPostExecute treats as a failed login.
        if( params == null ) return null;

        String sKey = params[0];

        androidx.emoji2.text.o_2 yAdm = new androidx.emoji2.text.o_2(initActivity, 1);
        return yAdm.c(sKey);
    }

    @Override
    public final void onPostExecute(String sRet){
        super.onPostExecute(sRet);
        TorvetroInitAct a = activity;
        TorvetroInitAct i = initActivity;
        try {
            if (sRet != null) {
                TorvetroInitAct.saveToken(i, sRet);
                a.apiClient = new TorvetroApi(sRet, 2);
                TorvetroInitAct.log("onFixed");
                Toast.makeText(a, R.string.yra_t_loginok, Toast.LENGTH_LONG).show();
                a.finish();
            } else {
                //トークン取得失敗。無効化
                Toast.makeText(i, R.string.yra_t_tokenfailed, Toast.LENGTH_LONG).show();
                TorvetroInitAct.clearSavedToken(i);
                a.apiClient = null;
            }
        } finally {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
