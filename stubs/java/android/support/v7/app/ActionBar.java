/*
 * Stand-in for the support library's android.support.v7.app.ActionBar: the activity's framework
 * action bar (from AppCompatActivity.getSupportActionBar), to which each call is handed on.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }
}
