package app.screens;

/**
 * The drug allergy search modal: the medication search on the server's allergy search; the chosen
 * drug opens the allergy's form.
 */
public class SearchAllergyScreen extends SearchMedicationScreen
{
    @Override
    protected String getSearchUrl()
    {
        return "/ehr/allergy_search_v2";
    }
}
