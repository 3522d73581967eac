package html;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Uses {@link Html#fromHtml(String, int)} on API 24 and above and
 * {@link Html#fromHtml(String)} below.
 **/
@SuppressLint("InlinedApi")
public final class HtmlUtils
{

  /**
   * Below API 24 the flags argument is ignored, since only the single-argument overload exists
   * there.
   */
  @SuppressWarnings("deprecation")
  public static Spanned fromHtml( final String html, final int flags )
  {
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
    {
      return Html.fromHtml( html, flags );
    }

    return Html.fromHtml(html);
  }

}
