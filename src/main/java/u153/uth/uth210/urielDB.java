/*
 * Names one database table and its six columns as string constants, and getColumnNames returns
 * those names in a fixed order, mac first and txt02 last.
 */
package u153.uth.uth210;

public final class urielDB {
    urielDB() {
    }

    public static final class DataTable {
        public static final String COLUMN_INT_01 = "int01";
        public static final String COLUMN_INT_02 = "int02";
        public static final String COLUMN_MAC = "mac";
        public static final String COLUMN_NAME = "nm";
        public static final String COLUMN_TEXT_01 = "txt01";
        public static final String COLUMN_TEXT_02 = "txt02";
        public static final String TABLE_NAME = "pcsTB";

        private DataTable() {
        }

        public String[] getColumnNames() {
            // A new array is built on each call, so a caller may change the one it gets without
            // affecting later calls.
            String[] retData = {COLUMN_MAC, COLUMN_NAME, COLUMN_INT_01, COLUMN_INT_02, COLUMN_TEXT_01, COLUMN_TEXT_02};
            return retData;
        }
    }
}
