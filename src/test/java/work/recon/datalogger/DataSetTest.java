/*
 * Plain JUnit tests of DataSet's record parsing and its completeness check. They are built on a
 * helper that fills every configuration part with consistent values, so each test can break one
 * piece at a time.
 */
package work.recon.datalogger;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataSetTest {

    private static DataSet config(byte[] sizes, byte[] scales) {
        // config makes the field count, sizes, scales and names (f0, f1, …) the same length and
        // adds one setting with a title, key and control, plus a record length and a 500 sample
        // interval. Together these make isComplete true.
        DataSet set = new DataSet("dev");
        set.fieldCount = sizes.length;
        set.fieldSizes = sizes;
        set.fieldScales = scales;
        set.fieldNames = new String[sizes.length];
        for (int i = 0; i < sizes.length; i++) set.fieldNames[i] = "f" + i;
        set.settingCount = 1;
        set.settingTitles = new String[]{"Rate"};
        set.settingKeys = new String[]{"SR"};
        set.settingControls = new byte[][]{{4}};
        set.recordLength = 1;
        set.sampleInterval = 500;
        return set;
    }

    @Test
    public void parseRecordReadsPackedLittleEndianFieldsWithSignsAndScales() {
        // 1 byte signed, 1 byte unsigned, 2 bytes signed /10, 2 bytes unsigned /100, 4 bytes signed /1000,
        // 3 bytes signed (no sign extension), scale byte with a high nibble.
        DataSet set = config(new byte[]{3, 2, 5, 4, 9, 7, 2}, new byte[]{1, 1, 2, 4, 8, 1, 0x12});
        // The record holds the fields back to back in their configured order. The expected array
        // has one float per field, compared within 1e-4.
        byte[] record = {(byte) 0xFF, (byte) 0xFF, (byte) 0x9C, (byte) 0xFF, 0x34, 0x12,
                (byte) 0x18, (byte) 0xFC, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 100};
        assertArrayEquals(new float[]{-1, 255, -10, 46.6f, -1.0f, 16777215, 10},
                set.parseRecord(record), 1e-4f);
    }

    @Test
    public void isCompleteOnlyWhenEveryPartIsLoaded() {
        assertTrue(config(new byte[]{5}, new byte[]{2}).isComplete());
        // A DataSet with only its name set has nothing loaded, so it is incomplete.
        assertFalse(new DataSet("dev").isComplete());

        // Each case below starts complete and breaks one part: a null field name, a zero size, no
        // sample interval, a field count larger than the arrays, or a null setting key.
        DataSet noName = config(new byte[]{5}, new byte[]{2});
        noName.fieldNames[0] = null;
        assertFalse(noName.isComplete());
        DataSet zeroSize = config(new byte[]{0}, new byte[]{2});
        assertFalse(zeroSize.isComplete());
        DataSet noRate = config(new byte[]{5}, new byte[]{2});
        noRate.sampleInterval = 0;
        assertFalse(noRate.isComplete());
        DataSet shortSizes = config(new byte[]{5}, new byte[]{2});
        shortSizes.fieldCount = 2;
        assertFalse(shortSizes.isComplete());
        DataSet missingSetting = config(new byte[]{5}, new byte[]{2});
        missingSetting.settingKeys[0] = null;
        assertFalse(missingSetting.isComplete());
    }
}
