/*
 * Builds one footer-row cell per JSON object in listData from its section_title and
 * section_subtitle.
 */
package app.screens;

import app.cells.FooterRowData;

import org.json.JSONObject;

public final class ProviderSectionScreen extends ResultListScreen
{
    @Override
    public void parseCells()
    {
        // A null listData leaves the current cells as they are; otherwise cells are rebuilt from
        // scratch.
        if (listData == null) {
            return;
        }

        cells.clear();

        for (int i = 0; i < listData.length(); i++) {
            JSONObject data = listData.optJSONObject(i);

            if (data != null) {
                String alphabet = data.optString("section_title");
                String icon = data.optString("section_subtitle");

                FooterRowData footerRowData = new FooterRowData(alphabet, icon, data, this);
                cells.add(footerRowData);
            }
        }
    }

}
