/*
 * A two-field sign-in form. submit signs in through forumManager and, only if that succeeds, saves
 * the name or e-mail and the password in preferences for the module's forum service. done then
 * returns RESULT_OK and closes.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.os.Bundle;

import app.forum.api.ForumApi.ListResult;
import app.forum.data.model.ForumService;

import com.bassim.all2017.R;

/**
 * Signs in with a name or e-mail and a password, and stores them for the service.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        // fields[1] follows the second hint, the password, so its input is masked.
        fields[1].setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected int[] hints() {
        return new int[]{R.string.email_or_name, R.string.password};
    }

    @Override
    protected ListResult<?> submit(String[] values) throws Exception {
        appContext.forumManager.getForumService(moduleId);
        ListResult<?> result = appContext.forumManager.signIn(values[1], values[0]);
        // Credentials are stored only after a successful sign-in, so a failed attempt leaves the
        // saved ones as they were.
        if (result.success) {
            ForumService service = appContext.forumManager.getForumService(moduleId);
            appContext.preferences.setForumEmail(service, values[0]);
            appContext.preferences.setForumPassword(service, values[1]);
        }
        return result;
    }

    @Override
    protected void done(ListResult<?> result) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
