// Stand-in for the listener of the android-styled-dialogs library (not served by any registry);
// only the members this app calls.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {
    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);
}
