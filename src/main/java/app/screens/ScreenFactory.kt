/*
 * Turns a screen name string into a new screen object. Each call builds a fresh, unconfigured
 * instance, and the factory keeps no state or cache, so two calls with the same name give two
 * separate objects. The caller must still bind and show the screen. Names are matched as exact,
 * case-sensitive strings. A name that matches no branch gets a plain BaseScreen rather than an
 * error. A misspelt or new name therefore still opens, but without any of the specialised
 * behaviour.
 */
package app.screens

import app.base.BaseScreen
import app.base.CreditCardForm
import app.base.DelayedLoadFragment
import app.base.PaymentScreen
import app.base.PinEntryScreen
import app.cysarex.CysaRexScreen
import login.ActivationLoginScreen
import login.EmployerSearchScreen
import login.LoginScreen

/**
 * The factory has no fields, so any instance behaves the same as any other and can be created
 * wherever it is needed.
 */
class ScreenFactory {


    /**
     * Any string is accepted, including an empty one, and the function never returns null. The
     * mapped class names often differ from the keys: for example, "PharmacySearchViewController"
     * builds a DistanceFormat. Follow this table, not the key's wording, when you trace which
     * class handles a screen.
     */
    fun createController(name: String) : BaseScreen {
        // The when branches are tested from top to bottom, and the first key equal to name wins.
        // If two keys were equal, every entry below the first would never be reached. Adding a key
        // that repeats an earlier one has no effect. Because each branch constructs its screen
        // only when it matches, unmatched screens are never instantiated.
        return when(name) {
            "LoginViewController" -> login.LoginScreen()
            "HaveCodeViewController" -> ActivationLoginScreen()
            "EmployerSearchViewController" -> EmployerSearchScreen()
            "MedicalHistoryViewController" -> MedicationAllergyScreen()
            "AllSetViewController" -> DelayedLoadFragment()
            "PinScreenViewController" -> PinEntryScreen()
            "ConsultSearchViewController" -> LocationSearchController()
            "CreditCardController" -> CreditCardForm()
            "MyGardafenViewController" -> ParallaxHeaderScreen()
            "UpcomingConsultViewController" -> VideoVisitScreen()
            "SettingsLandingViewController" -> SettingsScreen()
            "PaymentScreenViewController" -> PaymentScreen()
            "DoctorsListViewController" -> DoctorsListScreen()
            "DoctorDetailViewController" -> DoctorDetailScreen()
            "DoctorEditViewController" -> ProviderInfoScreen()
            "PharmacyListViewController" -> PharmacyListScreen()
            "PharmacySearchViewController" -> DistanceFormat()
            "DoctorNewViewController" -> DelegateActionScreen()
            "ConsultationListViewController" -> ConsultationListScreen()
            "FilesListViewController" -> FilesListScreen()
            "ConsultationDetailViewController" -> ConsultFormScreen()
            "PharmacyDetailViewController" -> PharmacyDetailsScreen()
            "ManualPharmacyViewController" -> ManualPharmacyScreen()
            "ConsultationImagesPcp" -> PcpInfoScreen()
            "PhotoModalViewController" -> PhotoUploadScreen()
            "ConsultationScheduleViewController" -> ScheduleRequestScreen()
            "ConsultationConfirmationViewController" -> CardPaymentController()
            "SearchMedicationViewController" -> SearchMedicationScreen()
            "AddMedicationViewController" -> MedicationFormScreen()
            "AddAllergyViewController" -> AllergyFormScreen()
            "SearchAllergyViewController" -> SearchAllergyScreen()
            "ImagesListViewController" -> ImagePickerListController()
            "HelpCenterSettingsViewController" -> ReportProblemScreen()
            "AccountBillingEditViewController" -> PaymentCardScreen()
            "PinTouchIDSettingsViewController" -> PinSettingsScreen()
            "DoctorsListEHRViewController" -> DoctorSelectScreen()
            "AccountProfileEditViewController" -> HearingImpairedScreen()
            "AccountSecurityEditViewController" -> PasswordScreen()
            "AccountContactPreferencesViewController" -> NotificationSettingsScreen()
            "AccountEmergencyContactEditViewController" -> SimpleScreen()
            "NewPharmacyViewController" -> PhoneNumberScreen()
            "AuthorizedConsentersListViewController" -> AuthorizedConsentersScreen()
            "AuthorizedConsenterEditViewController" -> NonMemberPrefillScreen()
            "AuthorizedConsenterNewViewController" -> PhoneNumberScreen2()
            "MessageCenterListViewController" -> MessageCenterFragment()
            "MessageCenterDetailViewController" -> ConsultDetailsScreen()
            "MessageCenterReplyViewController" -> MessageCenterHostFragment()
            "MapViewController" -> PharmacyMapScreen()
            "VideoRoomViewController" -> VideoVisitFragment()
            "ConsultationDermIntakeViewController" -> DermAddTreatmentPage()
            "SearchTreatmentViewController" -> TreatmentEditScreen()
            "AddTreatmentViewController" -> TreatmentScreen()
            "ConsultationSuccessViewController" -> ConsultActionScreen()
            "ProviderListViewController" -> BhProviderListScreen()
            "NewProviderListViewController" -> ProviderSearchScreen()
            "FilterViewController" -> FilterScreen()
            "DetailViewController" -> DetailFieldsScreen()
            "PharmacyMapViewController" -> PharmacyMapFragment()
            "PharmacyMapDetailViewController" -> SelectedPharmacyScreen()
            "ConsultationBhScheduleViewController" -> AppointmentScheduleController()
            "ConsultationContactInfo" -> EmailNotificationScreen()
            "ListViewController" -> ResultListScreen()
            "ImageUploadInfoViewController" -> ImageUploadFragment()
            "KinsaViewController" -> KinsaDataScreen()
            "BhIntakeViewController" -> LastCompletedDateScreen()
            "ActivationAccountViewController" -> SignUpScreen()
            "AccountInvoicesListViewController" -> InvoiceListScreen()
            "LocationNotificationsViewController" -> LocationAlertsScreen()
            "SwitchServerViewController" -> ServerSettingsScreen()
            "MenuViewController" -> MenuScreen()
            "CaseDetailsViewController" -> TimelineScreen()
            "SectionedListViewController" -> ProviderSectionScreen()
            "ChatViewController" -> ChatTtsScreen()
            "PermissionsViewController" -> ServiceRequestHandler()
            // This key comes from the class's TAG constant rather than a literal. Renaming that
            // constant changes the name callers must pass to reach the screen. If the constant's
            // value equals a key listed above it, the earlier branch takes that name instead.
            StartupBlockingController.TAG -> StartupBlockingController()
            "QuickBloxViewController" -> QuickBloxChatScreen()
            "MessageRoomViewController" -> MessageRoomScreen()
            "CysaRexViewController" -> CysaRexScreen()
            "CareTeamMembersListController" -> CareTeamMembersListController()
            "CareTeamProfileDetailController" -> CareTeamProfileDetailController()
            "CustomerServiceCategoryViewController" -> CategoryConfirmScreen()
            else -> BaseScreen()
        }
    }

}
