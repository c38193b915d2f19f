/*
 * Turns a screen name into a newly built screen object: createController matches the name against
 * a fixed table of string keys and returns a fresh instance of the mapped BaseScreen subclass.
 * Several keys share one class. For example, both consenter keys give ConsenterEditScreen and the
 * three search keys give CurrentLocationSearchController, so a screen cannot tell from its type
 * which key produced it. A name absent from the table gives a plain BaseScreen rather than null or
 * an exception. The factory keeps no state, so each call builds a separate instance.
 */
package app.screens

import app.chat.BaseScreen
import app.chat.CardFormScreen
import app.chat.SplashScreen
import app.cysarex.CysaRexScreen
import login.ActivationScreen
import login.EmployerSearchController
import login.LoginScreen

/**
 * Has no fields, so any instance behaves the same and one can be shared or created per call.
 */
class ControllerFactory {

    /**
     * Matching is exact, case-sensitive string equality, tried top to bottom with the first match
     * winning. For instance, "PharmacySearchV2ViewController" yields
     * CurrentLocationSearchController, while "pharmacySearchV2ViewController" falls through to
     * else and yields a bare BaseScreen. Every input gets a non-null result, so callers cannot
     * spot an unrecognised name with a null check; only the returned type differs.
     */
    fun createController(name: String): BaseScreen {
        // Some other keys also share a class. "CreditCardController" and
        // "PaymentScreenViewController" both build CardFormScreen, and "MapViewController" and
        // "PharmacyMapViewController" both build PharmacyMapScreen2. To route one of these names
        // elsewhere, change only its own branch.
        val baseScreen = when (name) {
            "AccountBillingEditViewController" -> BillingFormScreen()
            "AccountContactPreferencesViewController" -> PermissionSettingsScreen()
            "AccountEmergencyContactEditViewController" -> ConfirmationScreen()
            "AccountInvoicesListViewController" -> AccountInvoicesListController()
            "AccountProfileEditViewController" -> PhoneNumbersScreen()
            "AccountSecurityEditViewController" -> PasswordScreen()
            "ActivationAccountViewController" -> SignUpScreen()
            "AddAllergyViewController" -> AllergyScreen()
            "AddMedicationViewController" -> MedicationScreen()
            "AddTreatmentViewController" -> TreatmentFormScreen()
            "AllSetViewController" -> SplashScreen()
            "AuthorizedConsenterEditViewController" -> ConsenterEditScreen()
            "AuthorizedConsenterNewViewController" -> ConsenterEditScreen()
            "AuthorizedConsentersListViewController" -> AuthorizedConsentersScreen()
            "BhIntakeViewController" -> LastCompletedScreen()
            // These two keys come from the classes' TAG constants instead of literals. Because
            // branches are checked in order, if a TAG value equalled a literal key above it, the
            // earlier branch would win and this one would never be reached.
            BiometricsController.TAG -> BiometricsController()
            BlockingViewController.TAG -> BlockingViewController()
            "CareTeamMembersListController" -> CareTeamListScreen()
            "CareTeamProfileDetailController" -> PushAlertScreenController()
            "CaseDetailsViewController" -> ConnectorLineScreen()
            "ChatViewController" -> ChatScreen()
            "ConsultSearchViewController" -> CurrentLocationSearchController()
            "ConsultationBhScheduleViewController" -> AppointmentFormController()
            "ConsultationConfirmationViewController" -> CreditCardFormController()
            "ConsultationContactInfo" -> EmailNotificationScreen()
            "ConsultationDermIntakeViewController" -> AddTreatmentScreen()
            "ConsultationDetailViewController" -> ConsultationDetailScreen()
            "ConsultationImagesPcp" -> VisitDetailsScreen()
            "ConsultationListViewController" -> ConsultationListScreen()
            "ConsultationScheduleViewController" -> ScheduleRequestScreen()
            "ConsultationSuccessViewController" -> OnDemandConsultScreen()
            "CreditCardController" -> CardFormScreen()
            "CustomerServiceCategoryViewController" -> ConfirmCategoryController()
            "DetailViewController" -> DetailDataScreenController()
            "DoctorDetailViewController" -> DoctorDetailsScreen()
            "DoctorEditViewController" -> ProviderInfoScreen()
            "DoctorNewViewController" -> ConfirmScreen()
            "DoctorsListEHRViewController" -> DoctorsListEhrController()
            "DoctorsListViewController" -> DoctorListScreen()
            "EmployerSearchViewController" -> EmployerSearchController()
            "FilesListViewController" -> FilesListController()
            "FilterViewController" -> FilterScreen()
            "HaveCodeViewController" -> ActivationScreen()
            "CysaRexViewController" -> CysaRexScreen()
            "HelpCenterSettingsViewController" -> ReportProblemScreen()
            "ImageUploadInfoViewController" -> ImageUploadScreen()
            "ImagesListViewController" -> PhotoListController()
            "KinsaViewController" -> KinsaScreen()
            "ListViewController" -> RowListScreen()
            "LocationNotificationsViewController" -> LocationAlertsScreen()
            "LoginViewController" -> LoginScreen()
            "ManualPharmacyViewController" -> PharmacyScreen()
            "MapViewController" -> PharmacyMapScreen2()
            "MedicalHistoryViewController" -> MedicalHistoryScreen()
            "MenuViewController" -> SideMenuScreen()
            "MessageCenterDetailViewController" -> MessageDetailScreen()
            "MessageCenterListViewController" -> MessageCenterScreen()
            "MessageCenterReplyViewController" -> MessageCenterHost()
            "MessageRoomViewController" -> MessageRoomScreen()
            "MyGardafenViewController" -> TopCardScreen()
            "NewPharmacyViewController" -> PhoneInfoScreen()
            "NewProviderListViewController" -> NewProviderListController()
            "PaymentScreenViewController" -> CardFormScreen()
            "PermissionsViewController" -> ServiceRequestController()
            "PharmacyDetailViewController" -> PharmacyScreen2()
            "PharmacyListViewController" -> PharmacyListScreen()
            "PharmacyMapDetailViewController" -> PharmacySelectScreen()
            "PharmacyMapTemplatedViewController" -> PharmacyMapScreen()
            "PharmacyMapViewController" -> PharmacyMapScreen2()
            "PharmacySearchViewController" -> CurrentLocationSearchController()
            "PharmacySearchV2ViewController" -> CurrentLocationSearchController()
            "PhotoModalViewController" -> PhotoUploadController()
            "PinTouchIDSettingsViewController" -> PinTouchIdSettingsController()
            "ProviderListViewController" -> ProviderListController()
            "QuickBloxViewController" -> QuickbloxChatController()
            "SearchAllergyViewController" -> SearchAllergyController()
            "SearchMedicationViewController" -> SearchMedicationScreen()
            "SearchTreatmentViewController" -> TreatmentEditScreen()
            "SectionedListViewController" -> SectionedListController()
            "SettingsLandingViewController" -> SettingsScreen()
            "SwitchServerViewController" -> ServerSelectionScreen()
            "TemplatedListViewController" -> TemplatedListController()
            "UpcomingConsultViewController" -> VideoVisitScreen()
            "VideoRoomViewController" -> VideoVisitScreen2()
            else -> BaseScreen()
        }
        // The else branch makes the when exhaustive, so baseScreen is always assigned before it is
        // returned.
        return baseScreen
    }
}
