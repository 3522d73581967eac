/*
 * Builds image views from drawable names and works out the bottom margin of an existing child so
 * that layout code can space the next view. Names resolve through getDrawableId, and both image
 * builders return null when it yields 0. getBottomMarginOf asks the chosen child, or the last view
 * inside a tagged wrapper, for its own margin by checking its concrete type.
 */
package app.ui;

import android.content.Context;
import java.util.Locale;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.fieldfactory.FieldContainerView;
import app.res.ViewIds;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.ActionButtonView;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.ChatBubble;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.FormLabelView;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.OptionListView;
import com.gardafen.members.sdk.views.PaddedImageView;
import com.gardafen.members.sdk.views.TextLabelView;

public final class ViewUtils
{
  public static ImageView createImage(Context context, String imageName)
  {
    int imageResId = getDrawableId(context, imageName);

    // A name with no matching drawable yields null rather than an empty ImageView.
    if (imageResId != 0)
    {
      ImageView iv = new ImageView(context);
      iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      iv.setImageResource(imageResId);
      return iv;
    }

    return null;
  }

  public static PaddedImageView createButton(Context context, Field2 field)
  {
    // The image name comes from the field, which is also handed to the view.
    int imageResId = getDrawableId(context, field.image);

    if (imageResId != 0)
    {
      PaddedImageView iv = new PaddedImageView(context, field);
      iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      iv.setImageResource(imageResId);
      return iv;
    }

    return null;
  }

  /**
   * Lowercases the name and turns hyphens into underscores, so "Chat-Icon" looks up "chat_icon".
   * Returns 0 when no such drawable exists, or no name is given.
   */
  public static int getDrawableId(Context context, String name)
  {
    if (name == null)
      return 0;
    // Locale.ROOT keeps the lowercasing independent of the device language.
    return context.getResources().getIdentifier(name.toLowerCase(Locale.ROOT).replace("-", "_"),
      "drawable", context.getPackageName());
  }

  // Returns the last item's bottom margin in a list (view group parent)
  public static int getLastBottomMargin(ViewGroup parent)
  {
    return getBottomMarginOf(parent, -1);
  }

  public static int getBottomMarginOf(ViewGroup parent, int atIndex)
  {
    // A missing parent and a FieldContainerView parent both get no margin from this lookup.
    if (parent == null || parent instanceof FieldContainerView)
      return 0;

    // An empty parent has no previous view to ask, so the side padding is used as the spacing.
    if (parent.getChildCount() == 0)
      return SdkUtils.getSidePaddingPixels(parent.getContext());

    // atIndex names an insertion position, and the margin comes from the child just before it.
    // Example: atIndex 3 reads child 2, and -1 reads the last child.
    View child = atIndex == -1 ? parent.getChildAt(parent.getChildCount() - 1) : parent.getChildAt(atIndex - 1);

    // The tag alone is not enough; the view must also be a ViewGroup to be unwrapped, and an empty
    // wrapper is used as it is.
    if (child.getTag(ViewIds.wrapperViewTag) != null && child instanceof ViewGroup)
    {
      // For wrapped views, we're getting the bottom margin of the last view inside
      ViewGroup vGroup = (ViewGroup)child;
      if (vGroup.getChildCount() > 0)
        child = vGroup.getChildAt(vGroup.getChildCount() - 1);
    }

    // ActionButtonView is tested first within this branch so that its own getBottomMargin is
    // called.
    if (child instanceof CallToActionView)
    {
      if (child instanceof ActionButtonView)
        return ((ActionButtonView)child).getBottomMargin();

      return ((CallToActionView)child).getBottomMargin();
    }
    else if (child instanceof TextLabelView)
      return ((TextLabelView)child).getBottomMargin();
    else if (child instanceof ChatBubble)
      return ((ChatBubble)child).getBottomMargin();
    else if (child instanceof OptionListView)
      return ((OptionListView) child).getBottomMargin();
    else if (child instanceof FormLabelView)
      return ((FormLabelView) child).getBottomMargin();
    else if (child instanceof FormTextLabelTextView)
      return ((FormTextLabelTextView) child).getBottomMargin();
    else if (child instanceof FieldWidget)
      return ((FieldWidget) child).getBottomMargin();
    else if (child instanceof ChatInputView)
      return ((ChatInputView) child).getBottomMargin();

    // Any other view type adds no margin.
    return 0;
  }
}
