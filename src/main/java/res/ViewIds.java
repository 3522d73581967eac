/*
 * Public constants for the carouselAuthor and carouselText view ids.
 */
package res;

import com.gardafen.members.R;

public final class ViewIds {
    public static final int carouselAuthor = R.id.carouselAuthor;
    public static final int carouselText = R.id.carouselText;
}
