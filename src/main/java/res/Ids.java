/*
 * Public constants for view ids. Three names are shorter than their resources: dialogCancel, for
 * example, is dialogCancelButton.
 */
package res;

import com.gardafen.members.R;

public final class Ids {
    public static final int checkView = R.id.checkView;
    public static final int dialogCancel = R.id.dialogCancelButton;
    public static final int dialogOptions = R.id.dialogOptionsGroup;
    public static final int dialogTitle = R.id.dialogTitle;
    public static final int videoContainer = R.id.videoContainer;
}
