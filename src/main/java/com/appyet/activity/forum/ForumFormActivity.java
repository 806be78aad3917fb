package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.france.press.fr.R;

import api.ApiCall;
import support.BackgroundTask;
import util.ErrorLogger;

/**
 * A form sent to the forum by its submit button: success sets result 1 and finishes; a refusal
 * shows the server's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    /** The request, made on the main thread from the form's fields and sent off it. */
    protected interface Request {
        ApiCall.ActionResult send() throws Exception;
    }

    protected abstract int getLayout();

    protected abstract Request prepare();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.submit).setOnClickListener(v -> new SendTask(prepare()).execute());
    }

    protected String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private class SendTask extends BackgroundTask<Void, Void, ApiCall.ActionResult> {
        private final Request request;

        SendTask(Request request) {
            this.request = request;
        }

        @Override
        public void onPreExecute() {
            findViewById(R.id.submit).setEnabled(false);
        }

        @Override
        public ApiCall.ActionResult doInBackground(Void... params) {
            try {
                return request.send();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ApiCall.ActionResult result) {
            findViewById(R.id.submit).setEnabled(true);
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else {
                String message = result != null && result.message != null && result.message.length() > 0
                        ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
