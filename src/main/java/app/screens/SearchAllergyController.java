package app.screens;

/**
 * Allergy search of the medical history: as the medication search, in the health record's allergy
 * list; the match opens the screen that adds the allergy.
 */
public final class SearchAllergyController extends SearchMedicationScreen {

    @Override
    protected String getSearchEndpoint() {
        // Unlike the medication endpoint, this path starts with a slash; it goes to searchEhr as
        // it is.
        return "/ehr/allergy_search_v2";
    }
}
