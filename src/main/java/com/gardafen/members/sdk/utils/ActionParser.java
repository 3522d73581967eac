/*
 * Finds every JSON asset under the Screens asset folder and its subfolders, parses each one into a
 * Screen object tree and hands the resulting list to SdkCore.sdkHelper.mergeItems. Parsing goes
 * top-down: parseScreen builds the screen, then its fields, footer fields, action, conditionals,
 * hidden fields, child screens, dialogs and screen layouts. Each nested object gets a
 * back-reference to its owner (screen, field, dialog, option or layout) as it is created. Outside
 * the SDK runtime, files whose name and app version are already stored are skipped. A file that
 * fails to read or parse is logged and left out without stopping the others.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Rule;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.LayoutSection;
import com.gardafen.members.sdk.views.EdgeInsets;

import app.fieldfactory.DecorationStyle;
import app.fieldfactory.Dimension;
import app.fieldfactory.FontFamily;
import app.fieldfactory.HorizontalAlignment;
import app.fieldfactory.HorizontalPosition;
import app.fieldfactory.TextAlign;
import app.fieldfactory.VerticalAlignment;
import app.fieldfactory.VerticalPosition;
import app.ui2.JsonArrayKt;
import app.ui.ColorHelper;
import app.ui.TdLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionParser {
  /**
   * An IOException while listing assets is swallowed, so the result holds whatever paths were
   * collected before the failure, possibly none.
   */
  private static String[] getScreenFiles(Context context) {
    ArrayList<String> screens = new ArrayList<>();
    try {
      collectJsonAssets(context, "Screens", screens);
    } catch (IOException ignored) {
    }
    return screens.toArray(new String[0]);
  }

  /**
   * Static synchronized, so concurrent calls run the parse and the merge one at a time, locking on
   * the class.
   */
  public static synchronized void loadScreens(Context context) {
    String[] files = getScreenFiles(context);
    int appVersion = SdkUtils.getVersionCode(context);

    List<Screen> screens = parseScreens(files, context, appVersion);
    SdkCore.sdkHelper.mergeItems(screens);
  }

  /**
   * Returns only the screens that parsed without an exception, in the order of filesToLoad; any
   * file that fails is logged and omitted.
   */
  public static List<Screen> parseScreens(String[] files, Context context, int appVersion) {
    List<Screen> screens = new ArrayList<>();
    List<String> filesToLoad = new ArrayList<>();

    if (!SdkUtils.isSdkRuntime()) {
      // Only load screen files not already stored for this app version
      ActiveAndroid.beginTransaction();
      try {
        for (String screen : files) {
          // Reduces an asset path to the bare name stored in Screen.name, e.g.
          // "Screens/onboarding/welcome.json" becomes "Screens/onboarding/welcome" and then
          // "welcome".
          String screenFile = screen.replace(".json", "");
          screenFile = screenFile.substring(screenFile.lastIndexOf("/") + 1, screenFile.length());
          if (!new Select().from(Screen.class)
              .where("name = ? AND appVersion = ?", screenFile, appVersion)
              .exists()) {
            filesToLoad.add(screen);
          }
        }

        // The existence queries run inside one ActiveAndroid transaction, which endTransaction
        // closes in finally even if a query throws.
        ActiveAndroid.setTransactionSuccessful();
      } finally {
        ActiveAndroid.endTransaction();
      }
    } else {
      // In the SDK runtime there is no database check, so every file passed in is parsed.
      filesToLoad.addAll(Arrays.asList(files));
    }

    // When DatabaseHelper.upgradedFrom is neither -1 nor 4 or higher, stored screens are cleared
    // before the new ones are parsed.
    if (DatabaseHelper.upgradedFrom != -1 && DatabaseHelper.upgradedFrom < 4) {
      SdkCore.sdkHelper.clearScreens();
    }

    for (String screen : filesToLoad) {
      Screen parsedScreen = null;
      try {
        String screenText = SdkUtils.readAssetText(context, screen);
        JSONObject root = new JSONObject(screenText);
        parsedScreen = parseScreen(root, null, appVersion);
      } catch (Exception e) {
        String msg = e.getMessage();
        TdLog.logError(ActionParser.class, "exception: " + msg);
      }

      if (parsedScreen != null) {
        screens.add(parsedScreen);
      }
    }
    return screens;
  }

  public static Action parseAction(JSONObject json) {
    return parseActionFor(json, null, null);
  }

  /**
   * Missing string keys come back as "" from optString, not null. Callers pass either a field or a
   * screen as the owner and null for the other.
   */
  private static Action parseActionFor(JSONObject json, Field2 field, Screen screen) {
    if (json == null) {
      return null;
    }

    Action action = new Action();
    action.type = json.optString("type");
    action.value = json.optString("value");
    action.needsValidation = json.optBoolean("needsValidation", false);
    action.field = field;
    action.data = json.optJSONObject("data");
    action.method = json.optString("method");
    action.screen = screen;
    action.trackingKey = json.optString("trackingKey");

    // A pipe-separated string such as "a|b" becomes the two entries "a" and "b" appended to the
    // list.
    String preNavParams = json.optString("preNavigation");
    splitParams(preNavParams, action.preNavigation);

    String postNavParams = json.optString("postNavigation");
    splitParams(postNavParams, action.postNavigation);

    return action;
  }

  /**
   * Each object entry becomes a Conditional owned by the screen; non-object entries are skipped.
   */
  private static void parseConditionals(Screen screen, JSONArray conditionals) {
    if (conditionals == null || conditionals.length() == 0) {
      return;
    }

    for (int i = 0; i < conditionals.length(); i++) {
      JSONObject conditionalObj = conditionals.optJSONObject(i);
      if (conditionalObj == null) {
        continue;
      }

      Conditional conditional = new Conditional();
      conditional.screen = screen;
      conditional.fieldName = conditionalObj.optString("fieldName");
      conditional.type = conditionalObj.optString("type");
      conditional.value = conditionalObj.optString("value");

      // The conditional's fields are attached to both the screen and this conditional, never as
      // footer fields.
      parseFields(
          conditional.fields, conditionalObj.optJSONArray("fields"), false, screen, conditional);

      screen.conditionals.add(conditional);
    }
  }

  /**
   * Dialog fields are parsed with no screen or conditional owner; the dialog itself is linked
   * afterwards through field.dialog.
   */
  private static void parseDialog(JSONObject json, Screen screen) {
    Dialog2 dialog = new Dialog2();
    dialog.setScreen(screen);
    dialog.setName(json.optString("name"));
    dialog.setTransition(json.optString("transition"));
    dialog.setDuration(json.optInt("duration"));
    dialog.setData(json.optJSONObject("data"));
    parseFields(dialog.getFields(), json.optJSONArray("fields"), false, null, null);

    for (Field2 field : dialog.getFields()) {
      field.dialog = dialog;
    }

    // A missing layout object leaves the dialog without a layout, since parseLayout returns at
    // once on null.
    parseLayout(json.optJSONObject("layout"), null, dialog);
    screen.dialogs.add(dialog);
  }

  /**
   * The footer flag decides whether the field points to its screen through screenFooter or screen,
   * so each field sits under only one of the two. field.fields is set to the list the caller will
   * add it to.
   */
  public static Field2 parseField(
      JSONObject jsonField, List<Field2> fields, boolean footer, Screen screen, Conditional conditional) {
    Field2 field = new Field2();
    field.conditional = conditional;
    if (footer) {
      field.screenFooter = screen;
    } else {
      field.screen = screen;
    }

    field.fields = fields;
    field.name = jsonField.optString("name");
    field.type = jsonField.optString("type");

    // Only the "iOS" entry of the osController object is stored.
    JSONObject os = jsonField.optJSONObject("osController");
    if (os != null) {
      field.osController = os.optString("iOS");
    }

    field.requestKey = jsonField.optString("requestKey");
    field.title = jsonField.optString("title");
    field.color = jsonField.optString("color");
    field.textColor = jsonField.optString("textColor");
    field.image = jsonField.optString("image");
    // The field's action is owned by the field, with a null screen.
    field.action = parseActionFor(jsonField.optJSONObject("action"), field, null);
    field.text = jsonField.optString("text");

    if (jsonField.has("accessibility")) {
      JSONObject accessibility = jsonField.optJSONObject("accessibility");
      field.accessibilityLabel = accessibility.optString("label");
    }

    String params = jsonField.optString("params");
    splitParams(params, field.params);

    // The raw padding string is kept in dbPadding; an EdgeInsets is built only when it is
    // non-empty, otherwise padding keeps its default.
    field.dbPadding = jsonField.optString("padding");
    if (!field.dbPadding.isEmpty()) {
      field.padding = new EdgeInsets(field.dbPadding);
    }

    field.placeholder = jsonField.optString("placeholder");

    JSONArray links = jsonField.optJSONArray("links");
    if (links != null) {
      List<Link> parsedLinks = parseLinks(JsonArrayKt.toJsonObjects(links), null, field);
      field.links.addAll(parsedLinks);
    }

    JSONArray jsonOptions = jsonField.optJSONArray("options");
    parseOptions(field, jsonOptions);

    JSONArray rules = jsonField.optJSONArray("rules");
    parseRules(field, rules);

    // The data value is stored under "field_data" as whatever JSON type opt returns, object, array
    // or primitive.
    Object data = jsonField.opt("data");
    if (data != null) {
      field.data.put("field_data", data);
    }

    // Each object in fieldLayouts becomes a FieldLayout attached to this field; non-object entries
    // are skipped.
    JSONArray fieldLayouts = jsonField.optJSONArray("fieldLayouts");
    if (fieldLayouts != null) {
      for (int i = 0; i < fieldLayouts.length(); i++) {
        JSONObject fl = fieldLayouts.optJSONObject(i);
        if (fl != null) {
          parseFieldLayout(fl, field);
        }
      }
    }

    // The layout is parsed last; a missing "layout" key leaves field.layout untouched.
    parseLayout(jsonField.optJSONObject("layout"), field, null);
    return field;
  }

  /**
   * min-width defaults to 0 when absent, since optInt returns 0. Container fields have no screen
   * or conditional and point back here through fieldLayout.
   */
  private static void parseFieldLayout(JSONObject json, Field2 field) {
    FieldLayout fl = new FieldLayout();
    fl.field = field;
    fl.layoutId = json.optString("layout-id");
    fl.minWidth = json.optInt("min-width");

    parseFields(fl.containerFields, json.optJSONArray("containerFields"), false, null, null);
    for (Field2 cf : fl.containerFields) {
      cf.fieldLayout = fl;
    }

    field.fieldLayouts.add(fl);
  }

  /**
   * Appends in array order. Non-object entries are skipped, and nothing happens for a null or
   * empty array.
   */
  public static void parseFields(
      List<Field2> fields, JSONArray arr, boolean footer, Screen screen, Conditional conditional) {
    if (arr == null || arr.length() == 0) {
      return;
    }

    for (int i = 0; i < arr.length(); i++) {
      JSONObject jsonField = arr.optJSONObject(i);
      if (jsonField != null) {
        Field2 field = parseField(jsonField, fields, footer, screen, conditional);
        fields.add(field);
      }
    }
  }

  /**
   * Numeric keys use optDouble, which yields NaN when a key is missing or not numeric, so each NaN
   * check leaves the layout's own default in place. Anchor, wireframe and background-color strings
   * turn "" into null so an unset value is null. visible defaults to true.
   */
  private static void parseLayout(JSONObject json, Field2 field, Dialog2 dialog) {
    if (json == null) {
      return;
    }

    Layout layout = new Layout();
    if (field != null) {
      field.layout = layout;
    }
    if (dialog != null) {
      dialog.setLayout(layout);
    }

    layout.field = field;
    layout.dialog = dialog;
    layout.font = FontFamily.fromCssName(json.optString("font"));
    layout.textAlign = TextAlign.fromValue(json.optString("text-align"));

    double fontSize = json.optDouble("font-size");
    if (!Double.isNaN(fontSize)) {
      layout.fontSize = (float) fontSize;
    }

    double fontSizeMax = json.optDouble("font-size-max");
    if (!Double.isNaN(fontSizeMax)) {
      layout.fontSizeMax = (float) fontSizeMax;
    }

    layout.backgroundStyle = DecorationStyle.fromValue(json.optString("background-style"));

    double cornerRadius = json.optDouble("corner-radius");
    if (!Double.isNaN(cornerRadius)) {
      layout.cornerRadius = (float) cornerRadius;
    }

    double borderThickness = json.optDouble("border-thickness");
    if (!Double.isNaN(borderThickness)) {
      layout.borderThickness = (float) borderThickness;
    }

    String colorStr = json.optString("border-color");
    if (!colorStr.isEmpty()) {
      // The border colour name is resolved against SdkCore.appContext, so that context must be set
      // before layouts are parsed.
      layout.borderColor = ColorHelper.getNamedColor(SdkCore.appContext, colorStr);
    }

    layout.alignXParent = HorizontalAlignment.fromValue(json.optString("align-x-parent"));
    layout.alignYParent = VerticalAlignment.fromValue(json.optString("align-y-parent"));

    String anchorXTo = json.optString("anchor-x-to");
    layout.anchorXTo = anchorXTo.isEmpty() ? null : anchorXTo;

    layout.anchorXAlign = HorizontalPosition.fromValue(json.optString("anchor-x-align"));

    String anchorYTo = json.optString("anchor-y-to");
    layout.anchorYTo = anchorYTo.isEmpty() ? null : anchorYTo;

    layout.anchorYAlign = VerticalPosition.fromValue(json.optString("anchor-y-align"));

    String anchorLeftToLeft = json.optString("anchor-left-to-left");
    layout.anchorLeftToLeft = anchorLeftToLeft.isEmpty() ? null : anchorLeftToLeft;

    String anchorLeftToRight = json.optString("anchor-left-to-right");
    layout.anchorLeftToRight = anchorLeftToRight.isEmpty() ? null : anchorLeftToRight;

    String anchorRightToRight = json.optString("anchor-right-to-right");
    layout.anchorRightToRight = anchorRightToRight.isEmpty() ? null : anchorRightToRight;

    String anchorRightToLeft = json.optString("anchor-right-to-left");
    layout.anchorRightToLeft = anchorRightToLeft.isEmpty() ? null : anchorRightToLeft;

    String anchorTopToTop = json.optString("anchor-top-to-top");
    layout.anchorTopToTop = anchorTopToTop.isEmpty() ? null : anchorTopToTop;

    String anchorTopToBottom = json.optString("anchor-top-to-bottom");
    layout.anchorTopToBottom = anchorTopToBottom.isEmpty() ? null : anchorTopToBottom;

    String anchorBottomToBottom = json.optString("anchor-bottom-to-bottom");
    layout.anchorBottomToBottom = anchorBottomToBottom.isEmpty() ? null : anchorBottomToBottom;

    String anchorBottomToTop = json.optString("anchor-bottom-to-top");
    layout.anchorBottomToTop = anchorBottomToTop.isEmpty() ? null : anchorBottomToTop;

    layout.visible = json.optBoolean("visible", true);
    layout.width = Dimension.parse(json.optString("width"));
    layout.height = Dimension.parse(json.optString("height"));

    double aspectRatio = json.optDouble("aspect-ratio");
    if (!Double.isNaN(aspectRatio)) {
      layout.aspectRatio = (float) aspectRatio;
    }

    String backgroundColor = json.optString("background-color");
    layout.backgroundColor = backgroundColor.isEmpty() ? null : backgroundColor;

    JSONArray belowMultiple = json.optJSONArray("below-multiple");
    if (belowMultiple != null) {
      // If conversion fails, the error is logged and belowMultiple is left unset; the rest of the
      // layout still parses.
      try {
        layout.belowMultiple = JsonUtils.toList(belowMultiple);
      } catch (JSONException e) {
        String msg = e.getMessage();
        TdLog.logError(ActionParser.class, "error: " + msg);
      }
    }

    String imagePaddingStr = json.optString("image-padding");
    if (!imagePaddingStr.isEmpty()) {
      layout.imagePadding = new EdgeInsets(imagePaddingStr);
    }

    String wireframe = json.optString("wireframe");
    layout.wireframe = wireframe.isEmpty() ? null : wireframe;

    double letterSpacing = json.optDouble("letter-spacing");
    if (!Double.isNaN(letterSpacing)) {
      layout.letterSpacing = (float) letterSpacing;
    }

    double lineHeight = json.optDouble("line-height");
    if (!Double.isNaN(lineHeight)) {
      layout.lineHeight = (float) lineHeight;
    }

    double elevation = json.optDouble("elevation");
    if (!Double.isNaN(elevation)) {
      layout.elevation = (float) elevation;
    }
  }

  /**
   * A null list returns null, not an empty list. Callers here pass either an option or a field as
   * owner, with the other null.
   */
  public static List<Link> parseLinks(List<JSONObject> jsonLinks, FieldOption fieldOption, Field2 field) {
    if (jsonLinks == null) {
      return null;
    }

    List<Link> links = new ArrayList<>();
    for (JSONObject jsonLink : jsonLinks) {
      if (jsonLink == null) {
        continue;
      }

      Link link = new Link();
      link.fieldOption = fieldOption;
      link.field = field;
      link.range = jsonLink.optString("range");
      link.string = jsonLink.optString("string");
      link.url = jsonLink.optString("url");
      links.add(link);
    }
    return links;
  }

  /**
   * A string entry sets only the option text; an object entry sets text, value, name, selected
   * (default false), score (default 0) and links. An entry of any other type still adds an option
   * with none of these set. An exception on one entry skips just that entry.
   */
  private static void parseOptions(Field2 field, JSONArray jsonOptions) {
    if (jsonOptions == null) {
      return;
    }

    for (int i = 0; i < jsonOptions.length(); i++) {
      try {
        Object rawOptionValue = jsonOptions.get(i);
        if (rawOptionValue == null) {
          continue;
        }
        FieldOption option = new FieldOption();
        option.field = field;
        if (rawOptionValue instanceof String) {
          String stringValue = (String) rawOptionValue;
          option.text = stringValue;
        } else if (rawOptionValue instanceof JSONObject) {
          JSONObject jsonOptionValue = (JSONObject) rawOptionValue;
          option.text = jsonOptionValue.optString("text");
          option.value = jsonOptionValue.optString("value");
          option.name = jsonOptionValue.optString("name");
          option.selected = jsonOptionValue.optBoolean("selected", false);
          option.score = jsonOptionValue.optInt("score");

          JSONArray optionLinks = jsonOptionValue.optJSONArray("links");
          if (optionLinks != null) {
            List<Link> parsedLinks = parseLinks(JsonArrayKt.toJsonObjects(optionLinks), option, null);
            option.links.addAll(parsedLinks);
          }
        }
        field.options.add(option);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * split takes a regex, so the pipe is escaped to match literally. Inner empty pieces are kept
   * and trailing ones dropped, e.g. "a||b|" gives "a", "" and "b". Empty input adds nothing.
   */
  private static void splitParams(String input, ArrayList<String> target) {
    if (input.isEmpty()) {
      return;
    }

    String[] params = input.split("\\|");
    for (String p : params) {
      target.add(p);
    }
  }

  /**
   * Each object in the array becomes a Rule owned by the field; non-object entries are skipped.
   */
  private static void parseRules(Field2 field, JSONArray rules) {
    if (rules == null) {
      return;
    }

    int rulesLen = rules.length();
    for (int i = 0; i < rulesLen; i++) {
      JSONObject rule = rules.optJSONObject(i);
      if (rule == null) {
        continue;
      }
      List<String> questions = new ArrayList<>();
      JSONArray jsonQuestions = rule.optJSONArray("questions");
      if (jsonQuestions != null) {
        int questionsLen = jsonQuestions.length();
        for (int j = 0; j < questionsLen; j++) {
          try {
            // Each question is stored via toString, so a number such as 3 becomes "3"; a failing
            // entry is logged and skipped.
            questions.add(jsonQuestions.get(j).toString());
          } catch (JSONException e) {
            String msg = e.getMessage();
            TdLog.logError(ActionParser.class, "parseRules, questions parsing error: " + msg);
          }
        }
      }
      // A missing score becomes 0 and missing type or comparator strings become "".
      Rule parsedRule =
          new Rule(
              rule.optString("type"),
              Integer.valueOf(rule.optInt("score")),
              rule.optString("comparator"),
              questions,
              field);
      field.rules.add(parsedRule);
    }
  }

  /**
   * Recursive: each child screen is parsed with this screen as parent and the same appVersion. The
   * hash covers the whole JSON object, child screens included.
   */
  public static Screen parseScreen(JSONObject json, Screen parentScreen, int appVersion) {
    Screen screen = new Screen();
    screen.parentScreen = parentScreen;
    screen.name = json.optString("name");
    screen.appVersion = appVersion;
    screen.hashCode = SdkUtils.hashJsonObject(json);
    screen.timestamp = System.currentTimeMillis();

    // An empty or missing identifier falls back to the screen name.
    screen.identifier = json.optString("identifier");
    if (screen.identifier.isEmpty()) {
      screen.identifier = screen.name;
    }

    screen.saveScreen = json.optBoolean("saveScreen");
    screen.title = json.optString("title");

    JSONObject osObj = json.optJSONObject("osController");
    if (osObj != null) {
      screen.osController = osObj.optString("iOS");
    }

    screen.progress = json.optInt("progress", 0);

    Object json_data = json.opt("data");
    if (json_data != null) {
      screen.data.put("screen_data", json_data);
    }

    // "white" is used both when the key is missing and when it is present but empty.
    screen.backgroundColor = json.optString("backgroundColor", "white");
    if (screen.backgroundColor.isEmpty()) {
      screen.backgroundColor = "white";
    }

    String params = json.optString("params");
    splitParams(params, screen.params);

    screen.backgroundImage = json.optString("backgroundImage");
    screen.barColor = json.optString("barColor");
    parseFields(screen.fields, json.optJSONArray("fields"), false, screen, null);
    parseFields(screen.footerFields, json.optJSONArray("footerFields"), true, screen, null);
    screen.action = parseActionFor(json.optJSONObject("action"), null, screen);
    parseConditionals(screen, json.optJSONArray("conditionals"));

    // Each key becomes a hidden Field2 whose text is the unwrapped value cast to String. Any
    // exception, such as a value that does not cast to String, ends the loop and keeps the fields
    // already added.
    JSONObject hiddenFields = json.optJSONObject("hiddenFields");
    if (hiddenFields != null) {
      try {
        Iterator<String> keys = hiddenFields.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Field2 field = new Field2();
          field.name = key;
          field.text = (String) JsonUtils.unwrapJson(hiddenFields.get(key));
          field.screenHiddenFields = screen;
          screen.hiddenFields.add(field);
        }
      } catch (Exception ignored) {
      }
    }

    JSONArray childScreens = json.optJSONArray("childScreens");
    if (childScreens != null) {
      for (int i = 0; i < childScreens.length(); i++) {
        JSONObject cs = childScreens.optJSONObject(i);
        if (cs != null) {
          Screen child = parseScreen(cs, screen, appVersion);
          screen.childScreens.add(child);
        }
      }
    }

    JSONArray dialogs = json.optJSONArray("dialogs");
    if (dialogs != null) {
      for (int i = 0; i < dialogs.length(); i++) {
        JSONObject dialog = dialogs.optJSONObject(i);
        if (dialog != null) {
          parseDialog(dialog, screen);
        }
      }
    }

    // Each object in screenLayouts becomes a ScreenLayout with its sections attached to this
    // screen.
    JSONArray layouts = json.optJSONArray("screenLayouts");
    if (layouts != null) {
      for (int i = 0; i < layouts.length(); i++) {
        JSONObject ls = layouts.optJSONObject(i);
        if (ls != null) {
          parseScreenLayout(ls, screen);
        }
      }
    }

    return screen;
  }

  /**
   * min-width defaults to 0 when absent; non-object section entries are skipped.
   */
  private static void parseScreenLayout(JSONObject json, Screen screen) {
    ScreenLayout layout = new ScreenLayout();
    layout.screen = screen;
    layout.layoutId = json.optString("layout-id");
    layout.minWidth = json.optInt("min-width");

    JSONArray sections = json.optJSONArray("sections");
    if (sections != null) {
      for (int i = 0; i < sections.length(); i++) {
        JSONObject section = sections.optJSONObject(i);
        if (section != null) {
          parseSection(section, layout);
        }
      }
    }

    screen.screenLayouts.add(layout);
  }

  /**
   * If the fields array cannot be converted, section.fields stays unset and the error is ignored.
   */
  private static void parseSection(JSONObject json, ScreenLayout screenLayout) {
    LayoutSection section = new LayoutSection();
    section.screenLayout = screenLayout;
    section.name = json.optString("name");

    JSONArray fields = json.optJSONArray("fields");
    if (fields != null) {
      try {
        section.fields = JsonUtils.toList(fields);
      } catch (JSONException ignored) {
      }
    }

    screenLayout.sections.add(section);
  }

  /**
   * Builds paths relative to the asset root, such as "Screens/sub/x.json". Every entry not ending
   * in .json is listed again as a subfolder, so the walk covers nested folders.
   */
  private static void collectJsonAssets(Context context, String dir, ArrayList<String> files) throws IOException {
    AssetManager assets = context.getAssets();
    String[] contents = assets.list(dir);

    for (int i = 0; i < contents.length; i++) {
      String path = contents[i];
      if (path.endsWith(".json")) {
        files.add(dir + "/" + path);
      } else {
        collectJsonAssets(context, dir + "/" + path, files);
      }
    }
  }
}
