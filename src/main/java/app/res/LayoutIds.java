/*
 * Gives layout resource ids names for inflation with LayoutInflater.inflate. Most fields use a
 * camel-case form of the layout's name, such as carouselPage for carousel_page, while
 * message_inbox_empty_row and message_inbox_row keep the resource names as they are. The fields
 * hold only ids, and each inflation builds a new view tree from the layout. Renaming a layout file
 * means updating its field here.
 */
package app.res;

public final class LayoutIds {
    public static final int carouselPage = R.layout.carousel_page;
    public static final int chatInfoMessage = R.layout.chat_info_message;
    public static final int contentRow = R.layout.content_row;
    public static final int dialogLayout = R.layout.dialog_layout;
    public static final int expandableMessageRow = R.layout.expandable_message_row;
    public static final int layoutFingerprintEnroll = R.layout.layout_fingerprint_enroll;
    public static final int layoutFingerprintPrompt = R.layout.layout_fingerprint_prompt;
    public static final int layoutKeypad = R.layout.layout_keypad;
    /**
     * ExpandableRow and SectionRow both inflate this layout and then bind their labels into it.
     */
    public static final int messageRow = R.layout.message_row;
    public static final int message_inbox_empty_row = R.layout.message_inbox_empty_row;
    public static final int message_inbox_row = R.layout.message_inbox_row;
    public static final int optionRow = R.layout.option_row;
    public static final int optionToggleRow = R.layout.option_toggle_row;
    public static final int pharmacyRow = R.layout.pharmacy_row;
    public static final int pickerDialog = R.layout.picker_dialog;
    public static final int providerTableRow = R.layout.provider_table_row;
    public static final int screen = R.layout.screen;
    public static final int screenContainer = R.layout.screen_container;
    public static final int screenNavigator = R.layout.screen_navigator;
    public static final int sdkScreen = R.layout.sdk_screen;
    public static final int selectedPharmacyCard = R.layout.selected_pharmacy_card;
    public static final int selectionLabel = R.layout.selection_label;
    public static final int simpleTableRow = R.layout.simple_table_row;
    public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int stickyFooterScreen = R.layout.sticky_footer_screen;
    public static final int suggestionItem = R.layout.suggestion_item;
    public static final int timeSlotCalendar = R.layout.time_slot_calendar;
    public static final int tooltipPopup = R.layout.tooltip_popup;
    public static final int webViewModal = R.layout.web_view_modal;
}
