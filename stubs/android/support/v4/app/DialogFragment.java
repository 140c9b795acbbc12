// Stand-in for the support library's android.support.v4.app.DialogFragment: the framework one.
package android.support.v4.app;

/**
 * The support library's DialogFragment extends its own Fragment, not this framework class.
 */
public class DialogFragment extends android.app.DialogFragment {
}
