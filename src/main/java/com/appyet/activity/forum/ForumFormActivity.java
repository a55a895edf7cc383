/*
 * Gives form screens a shared flow. onCreate inflates three text fields into the frame and keeps
 * only as many as hints() returns. Send copies the text of all three fields to a background task,
 * which calls the subclass's submit off the main thread. Back on the main thread, a successful
 * result goes to done() and anything else shows a toast. Subclasses read values by position, in
 * the order of their hints.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.feeditem.helper.AsyncTaskEx;
import app.feeditem.util.Logger;
import app.forum.api.ForumApi.ListResult;

import com.bassim.all2017.R;

/**
 * A forum form of up to three fields; Send runs submit() in the background, then done() on
 * success, or shows the server's message.
 */
public abstract class ForumFormActivity extends ForumActivity {

    /**
     * There are always three entries, in layout order. Hidden fields stay in the array, so the
     * values passed to submit always number three.
     */
    protected EditText[] fields;

    /** The hints of the fields shown, two or three. */
    protected abstract int[] hints();

    /**
     * Runs on a background thread, so it must not touch views; an exception here becomes the
     * failure toast.
     */
    protected abstract ListResult<?> submit(String[] values) throws Exception;

    /**
     * Called on the main thread, and only when submit returned a result with success set.
     */
    protected abstract void done(ListResult<?> result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is inflated into the same frame that showFragment fills.
        getLayoutInflater().inflate(R.layout.forum_form, findViewById(R.id.forum_activity_frame));
        fields = new EditText[]{findViewById(R.id.form_field1), findViewById(R.id.form_field2), findViewById(R.id.form_field3)};
        int[] hints = hints();
        // With two hints the third field is set to GONE; hints past the third are ignored.
        for (int i = 0; i < fields.length; i++) {
            if (i < hints.length) {
                fields[i].setHint(hints[i]);
            } else {
                fields[i].setVisibility(View.GONE);
            }
        }
        findViewById(R.id.form_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden fields are read too, so a two-field form still passes an empty third
                // value.
                String[] values = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = fields[i].getText().toString();
                }
                new SubmitTask().execute(values);
            }
        });
    }

    private class SubmitTask extends AsyncTaskEx<String, Void, ListResult<?>> {

        @Override
        protected ListResult<?> doInBackground(String... values) {
            try {
                // Any exception is logged and turned into null, which onPostExecute treats as a
                // failure.
                return submit(values);
            } catch (Exception e) {
                Logger.error(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ListResult<?> result) {
            if (result != null && result.success) {
                done(result);
            } else {
                // The server's message is shown when it is non-empty; a null result or a null or
                // empty message shows the standard error text instead.
                Toast.makeText(ForumFormActivity.this, result != null && result.message != null && !result.message.isEmpty()
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
