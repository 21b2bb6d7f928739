/*
 * Loads one consumable item's record from a bundled binary table and exposes its values as package
 * fields. The constructor fetches the name from TextTable, decodes the chosen row into eight ints,
 * then copies those slots into named fields. A negative id skips loading, leaving the stats zero
 * and the name empty.
 */
import java.io.InputStream;

public final class DrugData {
    private int[] rawData = new int[8];
    private String drugName = "";
    String displayName = "";
    int effect = 0;
    int price = 0;
    // HP percent of a heal, the rage of effect 3 or the status that effect 4 cures.
    int amount = 0;
    int flatHp = 0;
    int mpPercent = 0;
    int flatMp = 0;
    int scope = 0;
    int count = 0;
    int drugId = 0;

    DrugData(int drugId, int count) {
        this.drugId = drugId;
        this.count = count;
        if (drugId >= 0) {
            loadDrugData("/drug_data", drugId);
        }

        displayName = drugName;
        // Slot 1 of the decoded record is never copied; price comes from slot 2.
        effect = rawData[0];
        price = rawData[2];
        amount = rawData[3];
        flatHp = rawData[4];
        mpPercent = rawData[5];
        flatMp = rawData[6];
        scope = rawData[7];
    }

    private void loadDrugData(String resPath, int drugId) {
        try {
            byte[] header = new byte[2];
            InputStream is = getClass().getResourceAsStream(resPath);
            int outIdx = 0;
            drugName = TextTable.getText("drug_name", drugId);
            // header: row count, values per row (two bytes each)
            is.read(header);
            // Each row holds header[1] two-byte values, so 8 values make a 16-byte row.
            byte[][] raw = new byte[header[0]][header[1] << 1];

            int i;
            for (i = 0; i < raw.length; i++) {
                is.read(raw[i]);
            }

            int[] values = new int[raw[drugId].length];

            int j;
            for (j = 0; j < values.length; j++) {
                values[j] = raw[drugId][j];
            }

            // each scope is a high byte shifted by 7 plus a low byte
            for (j = 0; j < values.length; j++) {
                // The pair (2, 5) gives (2 << 7) + 5 = 261; the odd byte completes the slot and
                // advances outIdx.
                if (j % 2 == 0) {
                    rawData[outIdx] = values[j] << 7;
                }

                if (j % 2 == 1) {
                    rawData[outIdx] += values[j];
                    outIdx++;
                }
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
