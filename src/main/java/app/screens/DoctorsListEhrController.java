package app.screens;

/**
 * The doctors of the member's health record (EHR), listed like the member's doctors.
 */
public final class DoctorsListEhrController extends DoctorListScreen {
}
