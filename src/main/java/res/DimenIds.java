package res;

import com.gardafen.members.R;

public final class DimenIds {
    public static final int lineHeight = R.dimen.lineHeight;
}
