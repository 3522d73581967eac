package com.gardafen.members.sdk.views;

/**
 * A chat view offering options that the member may also pick by typing one of them.
 */
public interface ChatOptionsView
{
  /**
   * Selects the option matching the typed text; returns false when none matches.
   */
  boolean selectOption(String text);
}
