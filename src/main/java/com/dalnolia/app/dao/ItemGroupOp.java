/*
 * Reads rows of the ItemGroup SQLite table into RowData objects, which hold the id, mutation date,
 * description, external key and sort order. getRow queries one row by id through the database from
 * SQLiteDatabaseAdapter and fills a RowData through readData. When nothing matches or the query
 * fails, the returned object keeps id 0, so getIsNew reports true. The Picture column is left out
 * of that query; getPicture fetches it with a separate query on its first call and decodes it into
 * a Bitmap. getRowIdList hands the listing of every row, ordered by SortOrder, to RowIdOp.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.common.LogHelper;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ItemGroupOp {

    /**
     * Column names in queries come from these constants through toString, so each constant's name
     * must match a column in the table; RowId overrides toString because its column is named
     * "_id".
     */
    public enum Columns {
        RowId { @Override public String toString() { return "_id"; } },
        MutationDate,
        Description,
        ExtKey,
        SortOrder,
        Picture
    }

    /**
     * Every field keeps its default value, so the id is 0 and both getIsNew and getIsEmpty return
     * true.
     */
    public static RowData newRow(){
        RowData rData = new RowData();
        return rData;
    }

    public static RowData getRow(long id) {
        Cursor cursor = null;
        RowData row = new RowData();
        // The long id is joined straight into the where clause, so an id of 7 gives "_id = 7".
        String whereClause = Columns.RowId.toString() + " = " + id;

        try {
            cursor = SQLiteDatabaseAdapter.getDatabase()
                    .query(ITEM_GROUP_TABLE, RowData.CURSOR_COLUMNS, whereClause, null, null, null, null);
            // moveToFirst is false when no row matches, and row then keeps id 0; only the first
            // row of the result is read.
            if (cursor != null && cursor.moveToFirst()) {
                row.readData(cursor);
            }
        } catch (Exception e) {
            LogHelper.LogError("ItemGroupOp.getRow(id) error.", e);
        } finally {
            // The close sits in finally so the cursor is released even when the query or readData
            // throws; the exception is logged and swallowed, and the caller only sees a row with
            // id 0.
            if (cursor != null) {
                cursor.close();
            }
        }
        return  row;
    }

    public static List<RowIdOp.RowData> getRowIdList() {
        // The clause "1=1 OR _id=0" is true for every row, so all rows of the table come back,
        // ordered by the SortOrder column.
        return RowIdOp.getRowList(ITEM_GROUP_TABLE, "1=1 OR _id=0", Columns.SortOrder.toString());
    }

    /**
     * Fields are set only through private setters called from readData, so code outside this class
     * can read a row but not change it.
     */
    public static class RowData {

        private long mRowId;

        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long rowId) {
            mRowId = rowId;
        }


        private String mMutationDate;

        public String getMutationDate() {
            return mMutationDate;
        }

        private void setMutationDate(String mutationDate) {
            mMutationDate = mutationDate;
        }


        private String mDescription;

        public String getDescription() {
            return mDescription;
        }

        private void setDescription(String description) {
            mDescription = description;
        }

        private String mExtKey;

        public String getExtKey() {
            return mExtKey;
        }

        private void setExtKey(String extKey) {
            mExtKey = extKey;
        }

        private Bitmap mPicture;
        /**
         * Once the flag is set, getPicture never queries again, even when the load produced null.
         */
        private boolean mPictureLoaded = false;
        public Bitmap getPicture() {
            if (!mPictureLoaded && mPicture == null) {
                // The query runs when getPicture is first called, not when the row was read, so it
                // picks up the picture stored at that moment.
                mPicture = readPicture(getRowId());
                mPictureLoaded = true;
            }
            return mPicture;
        }

        private long mSortOrder;

        public long getSortOrder() {
            return mSortOrder;
        }

        private void setSortOrder(long sortOrder) {
            mSortOrder = sortOrder;
        }


        public boolean getIsNew(){
            return mRowId == 0;
        }

        /**
         * equals compares only the row id, so this is true exactly when the id is 0, the same test
         * getIsNew makes.
         */
        public boolean getIsEmpty(){
            RowData rd = new RowData();
            return this.equals(rd);
        }


        /**
         * Picture is left out so that reading rows does not pull image data; readPicture queries
         * that column on its own.
         */
        private static final String[] CURSOR_COLUMNS = {
            Columns.RowId.toString(),
            Columns.MutationDate.toString(),
            Columns.Description.toString(),
            Columns.ExtKey.toString(),
            Columns.SortOrder.toString()
        };

        //private constructor
        private RowData(){
        }

        /**
         * Two rows are equal when they have the same class and the same row id; description, dates
         * and sort order are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) { return false; }
            if (obj == this) { return true; }
            if (obj.getClass() != getClass()) {
                return false;
            }

            RowData rhs = (RowData) obj;
            return new EqualsBuilder()
                    .append(getRowId(), rhs.getRowId())
                    .isEquals();
        }

        /**
         * Only the row id is hashed, in step with equals, so rows that compare equal get the same
         * hash code.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().
                    append(getRowId()).
                    toHashCode();
        }


        /**
         * Each column is looked up by name with getColumnIndex, so the order of CURSOR_COLUMNS can
         * change freely; the cursor must already be on a row.
         */
        private void readData(Cursor cursor) {
            setRowId(cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())));
            setMutationDate(cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())));
            setDescription(cursor.getString(cursor.getColumnIndex(Columns.Description.toString())));
            setExtKey(cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())));
            setSortOrder(cursor.getLong(cursor.getColumnIndex(Columns.SortOrder.toString())));
        }

        /**
         *  Loads the picture on request; tries Base64, the app's own Base64 and a "0x" hex string,
         *  and falls back to the default image from the preferences.
         *  **/
        private static Bitmap readPicture(long rowId) {
            String result = null;
            Bitmap bitmap = null;
            String whereClause = Columns.RowId.toString() + " = " + rowId;
            Cursor cursor = null;
            try {
                cursor = SQLiteDatabaseAdapter.getDatabase().query(ITEM_GROUP_TABLE, new String[]{Columns.Picture.toString()},
                         whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The Picture column is read as text, and each decoder below works on this
                    // string.
                    result = cursor.getString(0);
                }
            } catch (Exception e) {
                LogHelper.LogError("ItemGroupOp.readPicture error.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Each later attempt runs only while bitmap is still null. decodeByteArray returns
            // null for bytes that are not an image, and any exception is also turned into null, so
            // a failure moves on to the next format.
            if (result != null){
                try {
                    byte[] a = Base64.decode(result, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(a, 0, a.length);
                }catch(Exception ex){
                    bitmap = null;
                }
                if (bitmap == null) {
                    try{
                        byte[] a = com.dalnolia.util.Base64.decode(result);
                        bitmap = BitmapFactory.decodeByteArray(a, 0, a.length);
                    }catch(Exception ex2){
                        bitmap = null;
                    }
                }
                if (bitmap == null) {
                    try{
                        // The first two characters, a "0x" prefix, are dropped, so "0x1A2B"
                        // becomes "1A2B" before the hex pairs are turned into bytes.
                        result = result.substring(2, result.length()).trim();
                        byte[] a = ImageProcessing.hexStringToByteArray(result);
                        bitmap = BitmapFactory.decodeByteArray(a, 0, a.length);
                    } catch(Exception ex3){
                        bitmap = null;
                    }
                }
            }
            // Also reached when the row was missing, the Picture value was null or the query
            // threw.
            if (bitmap == null) {
                // A value stored under this preference key must use the same "0x"-prefixed hex
                // form as the built-in default, because only the hex path below is applied to it.
                result = AppPreferences.sharedPreferences().getString("itemGroupDefaultImage", "0x89504E470D0A1A0A0000000D494844520000004800000048080600000055EDB3470000001974455874536F6674776172650041646F626520496D616765526561647971C9653C000005AE4944415478DAEC5B3D6C5357147EB632506571974ADD6C362A454A98105DECA4535171105360C05161438A2D95A5A87232B453A5D81D4B511E4BE85261D3B291C60B154B096DA5B26177AA60A83D14D1EDF57C37F73CDFF7F2ECF7E367E7D9B99F7464C776AEEFFBEE39DF39E7DD6BC3D0D0D0D0D0D0D0D0D0D0D048082CCBCA9095C9DAD236C9B29A18CB5A257B600DC63E5909049E2452B264DBD2531CD879FCABB0EEBF6FDD6F75F136593EE9D7978A1A42F4B04A768DCC7191CF5FFE6DDCDB7B669864BD37FFD9AF9756CE1AC573678CD5731FB887EB90DD233353A95467AA09226216E96143926387098800212006040D43F6BD7789A433C646F1BC78EE424B92D520B27A534190F4969224C621B48DA77F1ACDA72F043951905FC819D7C8B3E05599F953EA5B20A701B288A856220982E0CA105A75C4C3EB2E79CA81613E7E269EC7019003924016488B23045D328085AD4BCFEC442648A6620E2187B77008B5FE688F75C51076A58FCE12594B5E2108AF6AD2459A416580B5101A28BDD4770C07417E825B7FF88B082555702785002158A70B7DEE968141F33EF4D2254E148E318611D48D2AB893428010CC869937C6834761BCC5D3EFF3189E2108822C3B8550F8143EFF2ED175C9B0104C7D723BF4782008440D0A414110D86717C673B8265C34291EE4157A1B17CF1FA9A9A210A4C22B040541F01A10C35FCA64214BD59B88E517B165AC518055AE5E59B63D0773C2DCCA34EF3808E2F02B173F34AA6BCBFD1003416A76F2AA7A47AD79469D30168F170E7365118637ED7F757D6482403AC8C7352372B6EEEF89713D091A56F54E4AC4A10D20058BA5961A5BBB3F3BBC59250884A146C363D870CD2F9C16FFA78E6FFDF8E57082FC52EEA0BE6B541D389C70CE5E10784BADF9C4F33B54822A771E89C5CCCCBFE3BB881CAE0048F51A3F14417E2937CAEAB9C754F5856B19BF90F60A31F63E8CD979D5B51711E070C5EB7EE34722C82FE5866D5CB1E24A8AB53368D0F9F869905B4FC374042313142404BD2A5AFE2CEB0B97166E7D898320C6E69595C3C7DDBDE0772F88A0B9B8441504C32AF38F6C1D81ABEF942F1B3BC665B172BF1161457A8F4393CB8838352C6ECCC53D2087188C4308995078CB4A9F4C5517928CF43807878720B3E43EFDDA2663BDF6836867A6811C2C767A525FF6D7EB9E4DDAB4001A9A36348E2FC434419A200D4DD0905B2BA8E3E63415472BF3EADA0A17B3A62648E90BB76F7CCC3D5B8B6C0B7B72331562E8B75CBB1F81EE246CDFB860B4EF7E06723AF452818829F086E54C7950756DB9473D6046DCC6F0D9D874DDA944155BF1DA2B9B3591CED1C56E11511D78041A658FCD4721C007DFDC1484E2F3F8BF411B8933E541F2C0C3260CE79088882A5916CD71EFCD5BF19983FA4DDE0B33A5D7F426DACD27882C1060E28C016524ECB8E6F9CE0C7AE6A07BF4339FC588086C0436F8B056D8D3222726CD473D462344BA78F470C0D4003B188C711C1415046167B27DF7D640D54F6A6187F93EB87DD5F1F2380832B92E40FAE3F4E8718A22211E734A148498A7B2A9D891C2DB8A9D201A749D1EE136A8077A5C2760A7009624A2D8D379DF5CCE17F35E0A7A202A2CE6D4FA8162B866280791404E7EE1BAA848B125735CF791DD8716246AB25F1AEB61CFB4BBD022AB91C16DD6A5EBDAF10EB72E2B870826D159C38B5DDAD890956F65122761D3C30A2D4954411657B2E3BD20DC3C4A6318468021BEAE106FC946F2D224CF53FBF662103E74B792285BD0A103DDEFBF8835F3615CF654E5E80D0B70E1388E04076E56255108BB9C24CA16F451335F3F33DD52331377D8B97109F0582A69E9DEEB24E815241629E89992DC6B570F378D20C0C84CB5249CB68FDC6AB8321F8E1157FB992FE79BF9F0198FF0346566EA18B308F953A703F5673DED57FF589BBB7BD676F389F8BBFCED4FD6FEEF2FBD7E26B57852FA4210959717ED87F634FC246A9C442DCADF857911533234FA5DB6248A7F9E99D1AC68686868686868686868CC32FE176000B826340C4EB08C480000000049454E44AE426082");
                result = result.substring(2, result.length()).trim();
                byte[] a = ImageProcessing.hexStringToByteArray(result);
                // Unlike the attempts above, this path has no try block, so any exception thrown
                // while decoding the fallback reaches the caller of getPicture.
                bitmap = BitmapFactory.decodeByteArray(a, 0, a.length);
            }
            return bitmap;
        }

    }

    /**
     * The one table name used by getRow, getRowIdList and readPicture.
     */
    private static final String ITEM_GROUP_TABLE = "ItemGroup";
}
